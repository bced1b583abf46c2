package com.norveren.mandaza

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity

/**
 * Panels this file can show. Private, so only this file uses it.
 */
private enum class Sheet { History, Favorites, Settings }

@Composable
fun MandazaApp(state: MandazaAppState) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        MandazaCanvas(
            seed = state.seed,
            paletteId = state.paletteId,
            config = state.config,
            canvasWidth = with(density) { maxWidth.toPx() },
            canvasHeight = with(density) { maxHeight.toPx() },
            tilt = Offset.Zero,
            parallaxAmount = state.parallaxAmount,
            audioLevel = 0f,
            reactivity = state.reactivity,
            paperTheme = state.paperTheme,
            modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { state.newPattern() }) },
        )
    }
}
