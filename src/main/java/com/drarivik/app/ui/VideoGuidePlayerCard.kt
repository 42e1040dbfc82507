/*
 * Shows a card that plays a bundled 16:9 video guide alongside a separate voice track and step
 * callouts. The steps for each language are read once from a JSON asset. The chosen language picks
 * the callout texts and which voice track loadVoiceTrack loads into a single shared MediaPlayer. A
 * 250 ms polling loop copies the video position into posSec, and posSec decides the active step,
 * its callout and its highlighted chip. Each control that moves or pauses the video repeats the
 * same action on the voice player so the two stay aligned, and the player is released when the
 * card leaves composition.
 */
package com.drarivik.app.ui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.drarivik.app.R
import kotlinx.coroutines.delay
import org.json.JSONObject
import com.drarivik.app.theme.BurgundyPrimary
import com.drarivik.app.theme.ChocolateSurface
import com.drarivik.app.theme.ForestSuccess

/**
 * Гибридный проигрыватель видео-инструкции SWAP Life: видео 16:9 с
 * комикс-выносками по тайм-кодам шагов и озвучкой на выбранном языке
 * (локальный raw-ресурс или MP3 с веб-хоста).
 */
@Composable
fun VideoGuidePlayerCard(defaultLang: String, apiBaseUrl: String) {
  val context = LocalContext.current
  // Parsed once per composition. Any missing key or malformed value throws inside runCatching and
  // leaves the whole map empty, which hides the language chips, the step chips and the callout.
  val langPacks: Map<String, GuideLangUi> = remember {
    runCatching {
      val text = context.assets.open("guide_manifest.json").bufferedReader().use { it.readText() }
      val root = JSONObject(text)
      val langs = root.getJSONObject("languages")
      buildMap<String, GuideLangUi> {
        for (key in langs.keys()) {
          val node = langs.getJSONObject(key)
          val steps = node.getJSONArray("steps")
          val parsed = buildList<GuideStepUi> {
            for (i in 0 until steps.length()) {
              val s = steps.getJSONObject(i)
              add(
                GuideStepUi(
                  id = s.getInt("id"),
                  startSec = s.getDouble("startSec").toFloat(),
                  endSec = s.getDouble("endSec").toFloat(),
                  boxX = s.getDouble("boxX").toFloat(),
                  boxY = s.getDouble("boxY").toFloat(),
                  title = s.getString("title"),
                  badge = s.getString("badge"),
                  comicText = s.getString("comicText"),
                ),
              )
            }
          }
          put(
            key,
            GuideLangUi(
              code = key,
              label = node.getString("label"),
              flag = node.getString("flag"),
              voiceUrl = node.getString("voiceUrl"),
              steps = parsed,
            ),
          )
        }
      }
    }.getOrElse { emptyMap() }
  }
  // Takes the first two letters of defaultLang, so en-US gives en, which is used if the manifest
  // has it. Otherwise de is used if present, else the first manifest key, and ru only when the
  // manifest is empty.
  val initial = defaultLang.lowercase().take(2).let { if (it in langPacks) it else "de"
      .let { de -> if (de in langPacks) de else langPacks.keys.firstOrNull() ?: "ru" } }
  // Keyed on defaultLang and langPacks, so a new default resets the choice, while the user's chip
  // selection survives ordinary recomposition.
  var langCode by remember(defaultLang, langPacks) { mutableStateOf(initial) }
  var started by remember { mutableStateOf(false) }
  var playing by remember { mutableStateOf(false) }
  var voiceOn by remember { mutableStateOf(true) }
  var posSec by remember { mutableFloatStateOf(0f) }
  var videoView by remember { mutableStateOf<VideoView?>(null) }
  // One player serves every language: loadVoiceTrack resets it instead of creating new instances,
  // so only the dispose step below releases it.
  val voicePlayer = remember { MediaPlayer() }
  DisposableEffect(Unit) {
    onDispose {
      // runCatching absorbs the IllegalStateException these calls throw when the player is in a
      // state that does not allow them.
      runCatching {
        if (voicePlayer.isPlaying) voicePlayer.pause()
        voicePlayer.reset()
        voicePlayer.release()
      }
    }
  }

  // Falls back to the first pack when langCode is not a manifest key. It is null only when the
  // manifest is empty or failed to parse.
  val active = langPacks[langCode] ?: langPacks.values.firstOrNull()
  // A position outside every [startSec, endSec) range, such as a gap between steps, still shows
  // the first step rather than no callout.
  val activeStep: GuideStepUi? = active?.steps?.let { steps ->
    steps.firstOrNull { posSec >= it.startSec && posSec < it.endSec } ?: steps.firstOrNull()
  }

  // Голос: при смене языка подгружаем трек, начиная с текущей позиции видео.
  LaunchedEffect(langCode, started) {
    // Nothing loads before the user opens the player. The effect reruns on each language change
    // and whenever started flips.
    if (!started) return@LaunchedEffect
    // The new track resumes where the video is now, or at 0 when no VideoView exists yet, and it
    // starts at once only if the video is playing.
    val curMs = videoView?.currentPosition ?: 0
    // voiceOn is passed as a lambda so that a later prepared callback reads the current toggle
    // rather than the value at launch.
    loadVoiceTrack(voicePlayer, context, apiBaseUrl, { voiceOn }, langCode, curMs, playing)
  }
  // Тик позиции видео для выбора активного шага.
  LaunchedEffect(playing, started) {
    // Keyed on playing and started, so pausing or stopping cancels this loop and ends it. A
    // position of 12340 ms becomes posSec 12.34.
    while (playing && started) {
      videoView?.let { posSec = it.currentPosition / 1000f }
      delay(250)
    }
  }

  Card(border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary)) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("🎬 Гибридная видео-инструкция SWAP Life", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
      Text(
        "Комиксы возле кнопок + музыка + живая озвучка на 37 языках (автовыбор языка пользователя, включая DE для Германии).",
        fontSize = 12.sp,
      )

      // The language chips appear only when the manifest loaded at least one language.
      if (langPacks.isNotEmpty()) {
        Row(
          Modifier.horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          langPacks.values.forEach { l ->
            FilterChip(
              selected = l.code == langCode,
              onClick = { langCode = l.code },
              label = { Text("${l.flag} ${l.code.uppercase()}", fontSize = 11.sp) },
            )
          }
        }
      }

      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilterChip(
          selected = voiceOn,
          onClick = {
            voiceOn = !voiceOn
            runCatching {
              // Turning voice off pauses it. Turning it on resyncs to the video position only
              // while the video plays, so a paused video keeps the voice silent until Continue.
              if (!voiceOn && voicePlayer.isPlaying) voicePlayer.pause()
              else if (voiceOn && playing) {
                val pos = videoView?.currentPosition ?: 0
                voicePlayer.seekTo(pos)
                voicePlayer.start()
              }
            }
          },
          label = { Text(if (voiceOn) "🔊 Голос + Комиксы" else "🔇 Комиксы + Музыка", fontSize = 11.sp) },
        )
      }

      if (!started) {
        Button(onClick = { started = true }, modifier = Modifier.fillMaxWidth()) {
          Text("▶ Открыть гибридную видео-инструкцию (${langCode.uppercase()})")
        }
      } else {
        BoxWithConstraints(
          Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(14.dp))
            .background(ChocolateSurface),
        ) {
          AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
              VideoView(ctx).apply {
                // The video is the same bundled raw resource for every language; only the voice
                // track and the callouts change.
                setVideoURI(Uri.parse("android.resource://${ctx.packageName}/${R.raw.swap_life_base}"))
                setOnPreparedListener {
                  start(); playing = true
                  // Once the video is ready it starts, and the voice is reloaded from 0, so both
                  // begin together even if the earlier effect loaded it at another offset.
                  loadVoiceTrack(voicePlayer, context, apiBaseUrl, voiceEnabled = { voiceOn }, code = langCode, seekMs = 0, autoStart = voiceOn)
                }
                // At the end of the video the voice is paused and playing is cleared, which also
                // stops the position loop.
                setOnCompletionListener { playing = false; runCatching { voicePlayer.pause() } }
                // Keeps the view so the buttons, chips and effects can read its position and
                // control it.
                videoView = this
              }
            },
          )
          // Выноска у верхнего края: справа или слева в зависимости от boxX шага.
          activeStep?.let { step ->
            val alignment = if (step.boxX > 45) Alignment.TopEnd else Alignment.TopStart
            // Steps with boxX above 45 put the callout top-right and the others top-left, so 60
            // goes right and 45 goes left. The width is capped at 64% of the video box.
            Surface(
              modifier = Modifier
                .align(alignment)
                .padding(8.dp)
                .widthIn(max = maxWidth * 0.64f),
              shape = RoundedCornerShape(12.dp),
              color = Color(0xF5FFFBF8),
              border = BorderStroke(1.5.dp, BurgundyPrimary),
              shadowElevation = 6.dp,
            ) {
              Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(step.badge, color = ForestSuccess, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                Text(step.title, color = BurgundyPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(step.comicText, color = Color(0xFF6E2F41), fontSize = 10.sp, lineHeight = 13.sp)
              }
            }
          }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          // Resuming seeks the voice to the video's current position before starting it, so both
          // continue from the same point.
          Button(onClick = {
            val vv = videoView ?: return@Button
            if (vv.isPlaying) { vv.pause(); playing = false; runCatching { voicePlayer.pause() } }
            else { vv.start(); playing = true; if (voiceOn) runCatching { voicePlayer.seekTo(vv.currentPosition); voicePlayer.start() } }
          }) { Text(if (playing) "⏸ Пауза" else "▶ Продолжить") }
          // Clearing started removes the VideoView from composition and brings back the open
          // button. The stopped voice player is brought back to Idle by the reset in the next
          // loadVoiceTrack.
          OutlinedButton(onClick = {
            started = false; playing = false
            runCatching { voicePlayer.stop() }
          }) { Text("⏹ Стоп") }
        }
        // Быстрый переход к шагам по их тайм-кодам.
        if (active != null) {
          Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            active.steps.forEach { s ->
              val selected = activeStep?.id == s.id
              // A chip jumps both the video and the voice to the step start, so a startSec of 12.5
              // seeks to 12500 ms. posSec is set at once so the highlight moves before the next
              // tick.
              FilterChip(
                selected = selected,
                onClick = {
                  videoView?.seekTo((s.startSec * 1000).toInt())
                  posSec = s.startSec
                  runCatching {
                    voicePlayer.seekTo((s.startSec * 1000).toInt())
                    // The voice starts only when it is enabled, the video is playing and the voice
                    // is not already running.
                    if (voiceOn && playing && !voicePlayer.isPlaying) voicePlayer.start()
                  }
                },
                label = { Text(s.title, fontSize = 11.sp) },
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Points the shared player at the voice track for code and positions it at seekMs. It starts
 * playback only if autoStart is set and voiceEnabled still returns true. Four codes use bundled
 * raw audio that is prepared synchronously. Any other code streams an MP3 from the web host and is
 * prepared asynchronously, with the seek and start moved into the prepared listener. Any exception
 * is swallowed, leaving the voice silent.
 */
private fun loadVoiceTrack(
  voicePlayer: MediaPlayer,
  context: Context,
  apiBaseUrl: String,
  voiceEnabled: () -> Boolean,
  code: String,
  seekMs: Int,
  autoStart: Boolean,
) {
  runCatching {
    // setDataSource is only allowed in the Idle state, and reset brings the player there from
    // whatever state the previous track left it in. reset keeps listeners, so a web track's
    // prepared listener is dropped here.
    voicePlayer.reset()
    voicePlayer.setOnPreparedListener(null)
    // ru/en/de/kk — локальные raw-ресурсы, работают офлайн.
    val localRaw = when (code) {
      "ru" -> R.raw.voice_ru
      "en" -> R.raw.voice_en
      "de" -> R.raw.voice_de
      "kk" -> R.raw.voice_kk
      else -> null
    }
    // prepare blocks until the track is ready, so the seek and start can follow directly. A
    // negative seekMs is clamped to 0.
    if (localRaw != null) {
      val afd = context.resources.openRawResourceFd(localRaw)
      voicePlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
      afd.close()
      voicePlayer.prepare()
      voicePlayer.seekTo(seekMs.coerceAtLeast(0))
      if (autoStart && voiceEnabled()) voicePlayer.start()
    } else {
      // Остальные языки подгружаются с веб-хоста: /videos/voices/{code}.mp3
      val webHost = apiBaseUrl.replace(":4000/api/v1", ":3000").removeSuffix("/api/v1").trimEnd('/')
      voicePlayer.setDataSource("$webHost/videos/voices/$code.mp3")
      voicePlayer.setOnPreparedListener { mp ->
        mp.seekTo(seekMs.coerceAtLeast(0))
        if (autoStart && voiceEnabled()) mp.start()
      }
      // Returns immediately. The listener above seeks and starts later, by which time the user may
      // have toggled voice, which is why voiceEnabled is checked there.
      voicePlayer.prepareAsync()
    }
  }
}
