/*
 * Exposes a native paging video view to JavaScript and reports when another app starts playing
 * audio. Detection holds transient, duckable audio focus only while JavaScript observes
 * onOtherAudioStart. Starting to observe requests focus, and stopping or destroying the module
 * gives it back. A permanent focus loss emits the event and then releases focus itself. The view
 * block maps props onto ExercisePagerView fields, substitutes defaults for nulls, and forwards
 * seek and jump commands.
 */
package app.caltatix.exercisepager

import android.content.Context
import android.media.AudioManager
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ExercisePagerModule : Module() {
    // Other-app audio detection: while observed, the module holds transient audio focus; losing it
    // means another app started playing, which is reported as onOtherAudioStart.
    private var focusRequest: android.media.AudioFocusRequest? = null
    /**
     * At most one of these two holders is non-null: the request on API 26 and later, the bare
     * listener below it.
     */
    private var legacyFocusListener: android.media.AudioManager.OnAudioFocusChangeListener? = null
    private val audioManager: android.media.AudioManager?
        get() = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager

    private fun startWatchingOtherAudio() {
        val am = audioManager ?: return
        // Either holder being set means focus is already held, so a repeated start never stacks a
        // second request.
        if (focusRequest != null || legacyFocusListener != null) return
        // Another app is already playing: don't take focus from it.
        if (am.isMusicActive) return
        // Only a permanent loss counts. Transient and can-duck losses fall through and keep focus
        // held. After firing, focus is released, so the event fires once until observing starts
        // again.
        val listener = android.media.AudioManager.OnAudioFocusChangeListener { change ->
            if (change == android.media.AudioManager.AUDIOFOCUS_LOSS) {
                sendEvent("onOtherAudioStart", mapOf("source" to "audioFocus"))
                stopWatchingOtherAudio()
            }
        }
        // API 26 and later needs an AudioFocusRequest. Older levels use the deprecated
        // stream-based request with the same transient-may-duck gain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val req = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(listener)
                .build()
            // The holder is stored only when focus is granted. A denied request leaves both
            // holders null, so a later start can try again.
            if (am.requestAudioFocus(req) == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) focusRequest = req
        } else {
            // Pre-O path: the listener itself is the handle later passed to abandonAudioFocus.
            @Suppress("DEPRECATION")
            if (am.requestAudioFocus(listener, android.media.AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) legacyFocusListener = listener
        }
    }

    private fun stopWatchingOtherAudio() {
        // The manager is read again here and may be null. The holders are still cleared, so the
        // next start is not blocked.
        val am = audioManager
        // When nothing is held, both let blocks skip and this method only resets the fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let { am?.abandonAudioFocusRequest(it) }
        @Suppress("DEPRECATION")
        legacyFocusListener?.let { am?.abandonAudioFocus(it) }
        focusRequest = null
        legacyFocusListener = null
    }

    override fun definition() = ModuleDefinition {
        Name("ExercisePager")

        // Snapshot of other-app audio activity for JS; silenceHint is always false.
        Function("otherAudioState") {
            val am = audioManager
            // -1 means unknown: either the API level is below 26 or no AudioManager is available.
            // The elvis operator also covers a null manager on newer levels.
            val activePlaybacks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) am?.activePlaybackConfigurations?.size ?: -1 else -1
            mapOf(
                "otherAudioPlaying" to (am?.isMusicActive ?: false),
                "silenceHint" to false,
                "activePlaybacks" to activePlaybacks,
            )
        }

        // Fired when another app takes audio focus while the event is observed.
        Events("onOtherAudioStart")
        OnStartObserving("onOtherAudioStart") { startWatchingOtherAudio() }
        OnStopObserving("onOtherAudioStart") { stopWatchingOtherAudio() }
        // Give audio focus back when the module is destroyed.
        OnDestroy { stopWatchingOtherAudio() }

        View(ExercisePagerView::class) {
            UseCSSProps()
            Events("onPageSelected", "onPageScroll", "onProgress", "onPlaybackEnd", "onFirstFrame", "onError", "onTap", "onScrub", "onRendition", "onBuffering")

            // `pages` is nullable so JS can send null.
            Prop("pages") { view: ExercisePagerView, pages: List<PageSpec>? -> view.setPages(pages ?: emptyList()) }
            // The index is stored as a desired value for the view to apply, not as the current
            // page.
            Prop("index") { view: ExercisePagerView, index: Int -> view.setDesiredIndex(index) }
            Prop("paused") { view: ExercisePagerView, paused: Boolean -> view.setPaused(paused) }
            Prop("muted") { view: ExercisePagerView, muted: Boolean -> view.setMuted(muted) }
            // A null string is passed straight through, so VideoAlignment.from decides the
            // fallback.
            Prop("videoAlignment") { view: ExercisePagerView, v: String? -> view.setVideoAlignment(VideoAlignment.from(v)) }
            // Blur-fill behind contained videos (null → default: on).
            Prop("blurBackground") { view: ExercisePagerView, b: Boolean? -> view.setBlurBackground(b ?: true) }
            // A missing volume becomes 1.0, then narrows to the Float the view stores.
            Prop("volume") { view: ExercisePagerView, volume: Double? -> view.setVolume((volume ?: 1.0).toFloat()) }
            // A missing feather length becomes 0.0.
            Prop("featherLength") { view: ExercisePagerView, length: Double? -> view.setFeatherLength(length ?: 0.0) }
            // As with alignment, VideoQuality.from receives the raw, possibly null, string.
            Prop("videoQuality") { view: ExercisePagerView, q: String? -> view.setVideoQuality(VideoQuality.from(q)) }
            Prop("gestureZones") { view: ExercisePagerView, zones: List<GestureZone>? -> view.setGestureZones(zones ?: emptyList()) }

            // The value is forwarded unchanged to seekActive. This command acts on the view's
            // active page.
            AsyncFunction("seek") { view: ExercisePagerView, seconds: Double -> view.seekActive(seconds) }
            // Passes the index straight to jump, unlike the index prop, which only records a
            // desired index.
            AsyncFunction("setPageImmediate") { view: ExercisePagerView, index: Int -> view.jump(index) }

            // Targets a specific page plus an offset, rather than the active page as seek does.
            AsyncFunction("seekToPage") { view: ExercisePagerView, page: Int, offset: Double -> view.seekToPage(page, offset) }

            // Release the view's players when it is destroyed.
            OnViewDestroys { view -> view.releaseAll() }
        }
    }

}
