/*
 * Builds the whole main screen from one MandazaAppState. A full-size pattern canvas is fed by the
 * seed, palette and engine config, and takes tilt and microphone levels only while those settings
 * are on. A tap on the canvas makes a new pattern, and a long press flips zen mode. Zen mode hides
 * the top buttons, the update banner and any open sheet, but leaves the clock. The top buttons
 * open one sheet at a time for history, favorites or settings, and every settings edit is written
 * through state.persist() at once. The tilt and audio monitors are remembered for the life of the
 * composition and are started and stopped by effects keyed on their settings.
 */
package com.norveren.mandaza

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norveren.mandaza.core.EngineConfig
import com.norveren.mandaza.core.MandazaPalettes
import com.norveren.mandaza.core.MandazaSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Names which bottom sheet is open; each entry's name is also its top button label and its sheet
 * title, so renaming an entry changes visible text.
 */
private enum class Sheet { History, Favorites, Settings }

@Composable
fun MandazaApp(state: MandazaAppState) {
    // Null means no sheet is shown; because this single value selects the sheet, at most one can
    // be open.
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same monitor survives recomposition; the effect is keyed on
    // parallaxEnabled, so turning it off disposes the effect and stops the sensor, and turning it
    // on starts it again.
    val tilt = remember { TiltMonitor(context) }
    DisposableEffect(state.parallaxEnabled) {
        if (state.parallaxEnabled) tilt.start()
        onDispose { tilt.stop() }
    }
    // Checked once a start, off the main thread; dismissing sets it back to null.
    var update by remember { mutableStateOf<AvailableUpdate?>(null) }
    LaunchedEffect(Unit) { update = UpdateChecker.checkIfNeeded(context) }
    // Created once; the canvas reads its level only while music reactivity is on.
    val audio = remember { AudioLevelMonitor() }
    // Keyed on both flags, so flipping the setting or receiving the grant re-runs this block, and
    // onDispose stops the previous monitor before any new start; while the setting is on without
    // the grant, each run asks again with request code 1.
    DisposableEffect(state.musicResponsive, state.micGranted) {
        // Without the mic permission it is asked for; MainActivity sets micGranted from the answer.
        if (state.musicResponsive && state.micGranted) audio.start()
        else if (state.musicResponsive) (context as? Activity)?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        onDispose { audio.stop() }
    }
    // Paper theme selects the light Material scheme; the clock picks its own ink colour from the
    // same flag.
    MaterialTheme(colorScheme = if (state.paperTheme) lightColorScheme() else darkColorScheme()) {
        // BoxWithConstraints reports the available size in dp, and the current density converts it
        // to pixels for the canvas, e.g. 360 dp at density 3 becomes 1080 px.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            // Tilt and audio fall back to Offset.Zero and 0f when their settings are off, so a
            // stopped monitor's last value cannot move the pattern.
            MandazaCanvas(
                seed = state.seed,
                paletteId = state.paletteId,
                config = state.config,
                canvasWidth = with(density) { maxWidth.toPx() },
                canvasHeight = with(density) { maxHeight.toPx() },
                tilt = if (state.parallaxEnabled) tilt.offset else Offset.Zero,
                parallaxAmount = state.parallaxAmount,
                audioLevel = if (state.musicResponsive) audio.level else 0f,
                reactivity = state.reactivity,
                paperTheme = state.paperTheme,
                modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                    // A tap makes a new pattern; a long press toggles zen mode and saves it, and
                    // it is the way back out of zen mode because every button is hidden while zen
                    // mode is on.
                    detectTapGestures(
                        onTap = { state.newPattern() },
                        onLongPress = { state.zenMode = !state.zenMode; state.persist() },
                    )
                },
            )
            // The clock is drawn over the canvas even in zen mode; only the controls below are
            // hidden.
            if (state.showClock) Clock(state, Modifier.align(Alignment.Center))
            if (!state.zenMode) {
                FlowRow(Modifier.align(Alignment.TopCenter).padding(top = 24.dp)) {
                    TextButton(onClick = { state.newPattern() }) { Text("New") }
                    // The label is read from state.isFavorite() during composition, so it flips
                    // once the toggle causes a recomposition.
                    TextButton(onClick = { state.toggleFavorite() }) { Text(if (state.isFavorite()) "Unfavorite" else "Favorite") }
                    // One button per Sheet entry, labelled with its name; pressing it replaces
                    // whichever sheet was open.
                    Sheet.entries.forEach { entry -> TextButton(onClick = { sheet = entry }) { Text(entry.name) } }
                    TextButton(onClick = {
                        scope.launch {
                            // Saving runs in the composition's coroutine scope; any exception from
                            // the exporter becomes a toast reading "Save failed: " plus its
                            // message, and success shows "Saved " plus whatever save returns.
                            val message = runCatching { "Saved ${MandazaExporter.save(context, state.seed, state.paletteId, state.config)}" }
                                .getOrElse { "Save failed: ${it.message}" }
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    }) { Text("Save") }
                }
                // Shown only when a check found an update and zen mode is off; Download hands the
                // page to whatever handles ACTION_VIEW for it, and Dismiss clears the remembered
                // value, which hides the banner until the composition is rebuilt.
                update?.let { available ->
                    Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Version ${available.version} is available", Modifier.weight(1f))
                            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(available.downloadPage))) }) { Text("Download") }
                            TextButton(onClick = { update = null }) { Text("Dismiss") }
                        }
                    }
                }
                // The sheet covers the lower 60 percent of the screen and scrolls; choosing a
                // history or favorite entry loads it and closes the sheet, while the settings
                // sheet stays open across edits.
                sheet?.let { open ->
                    Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.6f)) {
                        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(open.name, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                                TextButton(onClick = { sheet = null }) { Text("Close") }
                            }
                            when (open) {
                                Sheet.History -> Snapshots(state.history) { state.load(it); sheet = null }
                                Sheet.Favorites -> Snapshots(state.favorites) { state.load(it); sheet = null }
                                Sheet.Settings -> Settings(state)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each snapshot becomes a button labelled with its palette name and the first eight characters of
 * its seed, e.g. palette name P with seed "f3a91c07d2" reads "P · f3a91c07"; an empty list shows
 * the placeholder text and no buttons.
 */
@Composable
private fun Snapshots(snapshots: List<MandazaSnapshot>, onChoose: (MandazaSnapshot) -> Unit) {
    if (snapshots.isEmpty()) Text("Nothing saved yet")
    // Both lists keep the newest entry first.
    snapshots.forEach { snapshot ->
        TextButton(onClick = { onChoose(snapshot) }) { Text("${MandazaPalettes.byId(snapshot.paletteId).name} · ${snapshot.seed.take(8)}") }
    }
}

/**
 * App-level flags are written straight to state, while engine options go through config(), which
 * builds a new EngineConfig with copy and assigns it, so the canvas receives a changed config
 * object; both paths end in persist().
 */
@Composable
private fun Settings(state: MandazaAppState) {
    // Every change is saved at once, so it survives a restart.
    fun edit(change: () -> Unit) { change(); state.persist() }
    // Applies a transform such as copy(glow = true) to the current config and stores the result
    // through edit, so engine changes persist like the rest.
    fun config(change: EngineConfig.() -> EngineConfig) = edit { state.config = state.config.change() }
    val config = state.config
    Toggle("Random palette", state.randomPalette) { edit { state.randomPalette = it } }
    Toggle("Zen mode", state.zenMode) { edit { state.zenMode = it } }
    Toggle("Paper theme", state.paperTheme) { edit { state.paperTheme = it } }
    Toggle("Show clock", state.showClock) { edit { state.showClock = it } }
    Toggle("Seconds", state.showSeconds) { edit { state.showSeconds = it } }
    Toggle("Date", state.showDate) { edit { state.showDate = it } }
    // The clock form is stored as the plain string "digital" or "analog"; Clock only checks for
    // "analog", so any other value draws the digital form.
    FlowRow {
        listOf("digital", "analog").forEach { form ->
            FilterChip(state.clockForm == form, onClick = { edit { state.clockForm = form } }, label = { Text(form) })
        }
    }
    Toggle("Music reactivity", state.musicResponsive) { edit { state.musicResponsive = it } }
    // Reactivity and parallax amount are kept as 0..1 floats and reach the canvas unchanged.
    Slide("Reactivity", state.reactivity, 0f..1f) { edit { state.reactivity = it } }
    Toggle("Parallax", state.parallaxEnabled) { edit { state.parallaxEnabled = it } }
    Slide("Parallax amount", state.parallaxAmount, 0f..1f) { edit { state.parallaxAmount = it } }
    Text("Palette")
    // One chip per palette; the selected chip is the one whose id equals state.paletteId.
    FlowRow {
        MandazaPalettes.all.forEach { palette ->
            FilterChip(state.paletteId == palette.id, onClick = { edit { state.paletteId = palette.id } }, label = { Text(palette.name) })
        }
    }
    Toggle("Random cell size", config.cellSizeRandom) { config { copy(cellSizeRandom = it) } }
    Slide("Density", config.density.toFloat(), 0f..1f) { config { copy(density = it.toDouble()) } }
    Toggle("Random pattern", config.randomPattern) { config { copy(randomPattern = it) } }
    // With range 0..6 and five steps, the slider stops only at 0, 1, 2, 3, 4, 5 and 6, and
    // Math.round turns the reported float into the Int geometry, e.g. 2.9999 becomes 3.
    Slide("Geometry", config.geometry.toFloat(), 0f..6f, steps = 5) { config { copy(geometry = Math.round(it)) } }
    Toggle("Margin", config.withMargin) { config { copy(withMargin = it) } }
    Toggle("Concentric", config.concentric) { config { copy(concentric = it) } }
    Toggle("Centered", config.centered) { config { copy(centered = it) } }
    // Regularity uses a 0..100 scale, unlike the 0..1 sliders around it.
    Slide("Regularity", config.regularity.toFloat(), 0f..100f) { config { copy(regularity = it.toDouble()) } }
    Slide("Draw speed", config.drawSpeed.toFloat(), 0f..1f) { config { copy(drawSpeed = it.toDouble()) } }
    Toggle("Glow", config.glow) { config { copy(glow = it) } }
    // The lower bound of 0.18 keeps the slider above 0.1, a glow strength that EngineConfig
    // reports as not valid for external rendering.
    Slide("Glow strength", config.glowStrength.toFloat(), 0.18f..1f) { config { copy(glowStrength = it.toDouble()) } }
    Toggle("Idle pulse", config.idlePulse) { config { copy(idlePulse = it) } }
    // Line width runs from 0.1 to 10; a config with line width 10 and regularity 100 is accepted
    // as valid for external rendering.
    Slide("Line width", config.lineWidth.toFloat(), 0.1f..10f) { config { copy(lineWidth = it.toDouble()) } }
}

/**
 * A labelled switch row: a tap anywhere on the row sends the inverse of checked, and the switch
 * itself sends its new value, so both paths reach the same onChange.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * Shows the label with the value to two decimals, e.g. 0.456 reads 0.46, above a Slider over the
 * range; steps counts the stops between the ends, and 0 gives a continuous slider.
 */
@Composable
private fun Slide(label: String, value: Float, range: ClosedFloatingPointRange<Float>, steps: Int = 0, onChange: (Float) -> Unit) {
    Text("$label: ${"%.2f".format(value)}")
    Slider(value, onChange, valueRange = range, steps = steps)
}

/** Digital or analog clock over the pattern, ticking every second, with the date under it when set. */
@Composable
private fun Clock(state: MandazaAppState, modifier: Modifier) {
    // Starts from the current time and wakes on each whole second: from 12_345 ms the delay is 655
    // ms, so the next reading lands near 13_000 and the seconds change on the boundary instead of
    // up to a second late; the loop ends when Clock leaves composition.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000 - value % 1_000)
            value = System.currentTimeMillis()
        }
    }
    // The 24-hour time text, with or without seconds; the analog face also uses it as its content
    // description.
    val time = SimpleDateFormat(if (state.showSeconds) "HH:mm:ss" else "HH:mm").format(Date(now))
    val ink = if (state.paperTheme) Color(0xFF1C1B1F) else Color.White
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        if (state.clockForm == "analog") {
            // The hands move smoothly: at 3:30:15, minutes is 30 + 15/60 = 30.25 and hours is 3 +
            // 30.25/60 ≈ 3.504, so the hour hand sits halfway between 3 and 4; Calendar.HOUR runs
            // 0..11, matching a 12-hour face.
            val calendar = Calendar.getInstance().apply { timeInMillis = now }
            val minutes = calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) / 60f
            val hours = calendar.get(Calendar.HOUR) + minutes / 60f
            Canvas(Modifier.size(140.dp).semantics { contentDescription = time }) {
                drawCircle(ink.copy(alpha = 0.25f))
                drawCircle(ink, style = Stroke(3.dp.toPx()))
                // Each hand is a line from the centre straight up, rotated clockwise by its
                // fraction of a turn, e.g. hours 3.5 gives 3.5/12 × 360 = 105 degrees; length is a
                // fraction of the face radius, so the hour hand reaches half way out and the
                // minute hand 80 percent.
                fun hand(turns: Float, length: Float, width: Float) = rotate(turns * 360f) {
                    drawLine(ink, center, Offset(center.x, center.y - size.minDimension / 2 * length), width.dp.toPx(), StrokeCap.Round)
                }
                hand(hours / 12f, 0.5f, 5f)
                hand(minutes / 60f, 0.8f, 3f)
                // Unlike the other two hands, the second hand uses whole seconds, so it jumps once
                // a second.
                if (state.showSeconds) hand(calendar.get(Calendar.SECOND) / 60f, 0.9f, 1f)
            }
        } else {
            Text(time, color = ink, fontSize = 56.sp)
        }
        // Weekday name, day number and month name, formatted in the device locale.
        if (state.showDate) Text(SimpleDateFormat("EEEE d MMMM").format(Date(now)), color = ink, fontSize = 18.sp)
    }
}
