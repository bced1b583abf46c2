/*
 * Hosts the Compose UI over one MandazaAppState built from the application context. Deep links
 * from the launching intent and from later intents both go through handleDeepLink. Each permission
 * answer is passed on by rereading the record-audio grant from the system.
 */
package com.norveren.mandaza

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    private lateinit var state: MandazaAppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content may draw behind the system bars, so the composables must handle insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        state = MandazaAppState(applicationContext)
        // A link that launched the activity is applied before the first composition, once: a
        // recreated activity keeps the pattern the user has made since.
        if (savedInstanceState == null) state.handleDeepLink(intent?.data)
        setContent { MandazaApp(state) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later intent reads see it instead of the launching one.
        setIntent(intent)
        state.handleDeepLink(intent.data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode and grantResults are not read, so the result of any request updates
        // micGranted.
        state.micGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
}
