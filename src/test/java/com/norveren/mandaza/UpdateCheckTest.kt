/*
 * Tests the update check in two ways. One runs a real activity against a local UpdateServer that
 * serves a catalog file from a temporary folder. The other calls UpdateChecker's parsing and
 * version comparison directly. The helpers build the catalog as a JSON array of apps, each with a
 * slug and a list of platform and version pairs.
 */
package com.norveren.mandaza

import android.content.Intent
import androidx.activity.compose.tapText
import androidx.activity.compose.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import updates.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun catalog(vararg apps: String) = "[${apps.joinToString(",")}]"
    private fun app(slug: String, vararg distributions: Pair<String, String>) =
        """{"slug":"$slug","distributions":[${distributions.joinToString(",") { """{"platform":"${it.first}","version":"${it.second}"}""" }}]}"""

    @Test
    fun aNewerVersionShowsABannerOnceADay() {
        folder.newFolder("downloads").resolve("catalog.json")
            .writeText(catalog(app("other", "Android" to "99.0"), app("mandaza", "iOS" to "8.0", "Android" to "2.1.0")))
        UpdateServer(folder.root).use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val banner = "Version 2.1.0 is available"
            activity.runUntil { activity.texts().any { it.first == banner } }
            activity.tapText("Download")
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to UpdateChecker.downloadPage, opened.action to opened.dataString)
            // The first start queries the server exactly once.
            assertEquals(1, server.requests.get())

            // A second start right after makes no further request and shows no banner.
            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            again.run(5)
            assertFalse(again.texts().any { it.first == banner })
            assertEquals(1, server.requests.get())
        }
    }

    @Test
    fun catalogAndVersionRules() {
        // Compared against 1.2.0: 1.3 is newer, while 1.2 and 1.1.9 are not, and a different slug
        // or platform yields nothing.
        fun find(catalog: String) = UpdateChecker.findUpdate(catalog, "1.2.0")?.version
        assertEquals("1.3", find(catalog(app("mandaza", "Android" to "1.3"))))
        assertNull(find(catalog(app("mandaza", "Android" to "1.2"))))
        assertNull(find(catalog(app("mandaza", "Android" to "1.1.9"))))
        assertNull(find(catalog(app("other", "Android" to "9.0"))))
        assertNull(find(catalog(app("mandaza", "iOS" to "9.0"))))
        // A -beta suffix does not make a version newer by itself: 1.2.0-beta is not newer than
        // 1.2.0, but 1.2.1-beta is newer than 1.2; parts compare as numbers, so 1.10 beats 1.9.9.
        assertTrue(UpdateChecker.isNewerVersion("1.2.1-beta", "1.2"))
        assertFalse(UpdateChecker.isNewerVersion("1.2.0-beta", "1.2.0"))
        assertTrue(UpdateChecker.isNewerVersion("1.10", "1.9.9"))
    }
}
