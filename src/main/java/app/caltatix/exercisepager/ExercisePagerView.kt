package app.caltatix.exercisepager

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class ExercisePagerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  // Events sent to JS; the property names are the event names.
  private val onPageSelected by MapEventDispatcher()
  private val onPageScroll by MapEventDispatcher()
  private val onProgress by MapEventDispatcher()
  private val onPlaybackEnd by MapEventDispatcher()
  private val onFirstFrame by MapEventDispatcher()
  private val onError by MapEventDispatcher()
  private val onTap by MapEventDispatcher()
  private val onScrub by MapEventDispatcher()
  private val onRendition by MapEventDispatcher()
  private val onBuffering by MapEventDispatcher()

  // Reports single taps that did not turn into a scrub.
  private val tapDetector =
      GestureDetector(
              context,
              object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                  // The index is set only once a scrub has started, so a touch that became a scrub
                  // is not also reported as a tap.
                  if (scrubTouch?.index == null) {
                    onTap(mapOf("index" to currentIndex, "x" to e.x.dp, "y" to e.y.dp))
                  }
                  return false
                }
              }
          )
          .apply {
            // With long press off, a touch held still still ends in onSingleTapUp.
            setIsLongpressEnabled(false)
            // Without a double-tap listener, the second tap of a quick double tap also reaches
            // onSingleTapUp.
            setOnDoubleTapListener(null)
          }
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

  // Vertical pager; each page shows one exercise video.
  private val pager = ViewPager2(context)
  /**
   * ViewPager2's first child is its internal RecyclerView. If the cast fails, isPagerMoving falls
   * back to pager.scrollState.
   */
  private val pagerList = pager.getChildAt(0) as? RecyclerView
  private val adapter = PageAdapter()
  private val handler = Handler(Looper.getMainLooper())
  private var specs: List<PageSpec> = emptyList()
  private var currentIndex = 0
  // A requested index that arrived before this view had a size or pages waits here; it is
  // applied once there's something to scroll within.
  private var pendingIndex: Int? = null
  // Intentional JS index changes must not fight a thumb-driven scroll. We keep the newest
  // requested target (never a queue) and apply it only once the current scroll has finished.
  private val applyDeferred = Runnable { applyDeferredIndex() }
  /**
   * The deferral also records pageChanges. If the pager lands on another page before the deferral
   * is applied, applyDeferredIndex drops the request.
   */
  private var deferredIndex: DeferredIndex? = null
  private var pageChanges = 0
  // Touch that started in a gesture zone; it becomes a scrub once it moves horizontally.
  private var scrubTouch: ScrubTouch? = null
  private var gestureZones: List<GestureZone> = emptyList()

  private var isPaused = false
  private var isMuted = true
  private var videoAlignment: VideoAlignment = VideoAlignment.BOTTOM
  private var blurBackground = true
  private var volume = 1f
  private var featherPx = 0

  // Bottom inset of the tappable navigation bar (0 when the bar is hidden), passed to each page.
  private var bottomInset = 0
  private val insetsListener = ViewTreeObserver.OnGlobalLayoutListener { updateBottomInset() }
  private var isHidden = false

  // Pages currently bound by the adapter, by index.
  private val boundPages = mutableMapOf<Int, PageLayout>()

  // Player pool sized to the window of pages around the current one (current ± 1).
  private val poolSize = 3
  private val pool = mutableListOf<ExoPlayer>()
  private val freePlayers = ArrayDeque<ExoPlayer>()
  /**
   * Holds at most poolSize entries, all within windowIndices().
   */
  private val assignment = mutableMapOf<Int, ExoPlayer>() // absolute index -> player
  /**
   * Entries survive release, so a player given back to the page it last held skips reloading.
   */
  private val loadedKeys = mutableMapOf<ExoPlayer, String>() // content loaded on each player
  // Adaptive bitrate selection starting from a 5 Mbps estimate.
  private val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
      .setInitialBitrateEstimate(5_000_000L)
      .build()
  /**
   * Media3 adaptive selection: at least 4 s buffered before switching up, down-switches allowed
   * with up to 25 s buffered, 25 s kept after a discard, and 70% of the measured bandwidth used.
   */
  private val trackSelectionFactory = AdaptiveTrackSelection.Factory(
      4_000,
      25_000,
      25_000,
      0.7f
  )
  private var videoQuality: VideoQuality = VideoQuality.AUTO
  private val httpFactory = DefaultHttpDataSource.Factory()
  private var listeningTo: ExoPlayer? = null
  private var bufferingIndex: Int? = null

  // Reports buffering start/end to JS; at most one page is reported as buffering at a time.
  private fun setBuffering(buffering: Boolean) {
    if (buffering) {
      if (bufferingIndex == currentIndex) return
      // The page previously reported as buffering gets its end event before the new page's start.
      bufferingIndex?.let { onBuffering(mapOf("index" to it, "buffering" to false)) }
      bufferingIndex = currentIndex
      onBuffering(mapOf("index" to currentIndex, "buffering" to true))
    } else {
      bufferingIndex?.let {
        bufferingIndex = null
        onBuffering(mapOf("index" to it, "buffering" to false))
      }
    }
  }

  /**
   * A failed player with a retry pending counts as stalled, so the buffering state stays on
   * between retries.
   */
  private fun updateBuffering(player: ExoPlayer) {
    val visible = !isPaused && !isHidden
    val stalled = (player.playbackState == Player.STATE_BUFFERING) ||
        (player.playerError != null && retryPending)
    setBuffering(visible && stalled)
  }

  private val activeListener = object : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
      // activeListener is attached only to the current page's player (see applyPlaybackState), so
      // events are attributed to currentIndex.
      if (state == Player.STATE_ENDED) onPlaybackEnd(mapOf("index" to currentIndex))
      assignment[currentIndex]?.let {
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) emitProgress(it)
        updateBuffering(it)
      }
      updateTicker()
    }

    // Report the position where playback stopped.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
      updateTicker()
      if (!isPlaying && !isHidden) {
        assignment[currentIndex]?.takeIf { it.duration > 0 }?.let(::emitProgress)
      }
    }

    // Report the new position after a seek or jump.
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
      assignment[currentIndex]?.takeIf { it.duration > 0 }?.let(::emitProgress)
    }

    // The error is reported only during the fast retries; the retry schedule takes over.
    override fun onPlayerError(error: PlaybackException) {
      // scheduleRetry increments retryCount only after this check, so the error is sent while the
      // count is 0 through 4: for the first failure and for the failure after each fast retry, but
      // not during the slow retries.
      if (retryCount <= retryDelaysMs.size) {
        onError(mapOf("index" to currentIndex, "message" to (error.message ?: "playback failed")))
      }
      assignment[currentIndex]?.let(::scheduleRetry)
      updateTicker()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
      emitRendition(videoSize)
    }
  }

  private data class DeferredIndex(val index: Int, val pageChanges: Int)

  private fun emitRendition(size: VideoSize) {
    /**
     * The size is 0×0 until the video's dimensions are known. That size is not reported.
     */
    if (size.width <= 0 || size.height <= 0) return
    onRendition(mapOf("index" to currentIndex, "width" to size.width, "height" to size.height))
  }

  // Fallback: scroll to the seeked page even if its frame hasn't rendered yet.
  private val pageSeekTimeout = Runnable {
    pageSeek?.let { startPageSeekScroll(it) }
  }

  // Target of a scroll started from code; cleared once the pager is no longer settling.
  private var programmaticTarget: Int? = null

  // Emits progress every 100 ms while the current player is playing.
  private var tickerRunning = false
  private val ticker = object : Runnable {
    override fun run() {
      val player = assignment[currentIndex]
      // The ticker stops itself and clears tickerRunning, so updateTicker can post it again later.
      if (isPaused || isHidden || player == null || !player.isPlaying) {
        tickerRunning = false
        return
      }
      emitProgress(player)
      handler.postDelayed(this, 100)
    }
  }

  // Retry backoff: the fast delays first, then up to maxSlowRetries retries at the slow delay.
  private val retryDelaysMs = longArrayOf(1_000, 2_000, 4_000, 8_000)
  private val slowRetryDelayMs = 15_000L
  private val maxSlowRetries = 8

  // After enough forward progress past the last failure, the retry counter starts over.
  private val recoveredAfterMs = 5_000L
  private var retryCount = 0
  private var retryPending = false
  private var failedAtMs = 0L
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  // Set on loss so onAvailable can tell a reconnect apart from a plain default-network change.
  private var networkLost = false
  private val retry = Runnable {
    retryPending = false
    // A retry that fires while paused or hidden is dropped. Resuming or becoming visible
    // re-prepares instead.
    if (isPaused || isHidden) return@Runnable
    val player = assignment[currentIndex] ?: return@Runnable
    // A player that recovered by other means, such as the network callback, is left alone.
    if (player.playerError != null) {
      // Re-prepare the failed item.
      player.playWhenReady = true
      player.prepare()
      updateBuffering(player)
    }
  }

  fun setVolume(value: Float) {
    // Only the current page is audible, and only when unmuted.
    volume = value.coerceIn(0f, 1f)
    for ((i, player) in assignment) {
      player.volume = if (!isMuted && i == currentIndex) volume else 0f
    }
  }

  fun setFeatherLength(lengthDp: Double) {
    // For example, 12 dp at density 2.625 is 31.5, which rounds to 32 px. A negative length
    // becomes 0.
    val px = (lengthDp.coerceAtLeast(0.0) * resources.displayMetrics.density).roundToInt()
    if (px == featherPx) return
    featherPx = px
    for (layout in boundPages.values) layout.setFeatherPx(px)
  }

  fun setVideoAlignment(alignment: VideoAlignment) {
    if (alignment == videoAlignment) return
    videoAlignment = alignment
    for (layout in boundPages.values) layout.setAlignment(alignment)
  }

  // Blurred video fill behind each page.
  fun setBlurBackground(enabled: Boolean) {
    if (enabled == blurBackground) return
    blurBackground = enabled
    for (layout in boundPages.values) layout.setShowsBlurredFill(enabled)
  }

  fun setVideoQuality(quality: VideoQuality) {
    if (quality == videoQuality) return
    videoQuality = quality
    for (player in pool) applyVideoQuality(player)
  }

  // Zones are in dp; they are also excluded from system gestures.
  fun setGestureZones(zones: List<GestureZone>) {
    // Zones are compared on id, top and bottom only. An unchanged list skips recomputing the
    // exclusion.
    if (zones.size == gestureZones.size && zones.zip(gestureZones).all { (a, b) ->
            a.id == b.id && a.top == b.top && a.bottom == b.bottom
        }) return
    gestureZones = zones
    updateGestureExclusion()
  }

  private fun updateGestureExclusion() {
    val density = resources.displayMetrics.density
    // Each rect spans the full view width. It is recomputed on size changes because it uses width.
    ViewCompat.setSystemGestureExclusionRects(this, gestureZones.map { zone ->
      Rect(0, (zone.top * density).roundToInt(), width, (zone.bottom * density).roundToInt())
    })
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    updateGestureExclusion()
    val target = pendingIndex ?: return
    if (h <= 0 || specs.isEmpty()) return
    pendingIndex = null
    val clamped = target.coerceIn(0, specs.size - 1)
    // settle is also called directly, because setCurrentItem does not report a selection when the
    // item is unchanged.
    pager.setCurrentItem(clamped, false)
    settle(clamped)
  }

  // Seeks the current page's player without moving the pager.
  fun seekActive(seconds: Double) {
    assignment[currentIndex]?.seekTo((seconds * 1000).toLong())
  }

  // Seek on a neighbouring page: the pager scrolls there once the seek has rendered.
  private var pageSeek: PageSeek? = null

  private class PageSeek(val index: Int, val positionMs: Long) {
    var player: ExoPlayer? = null
    var listener: Player.Listener? = null
    var scrolling = false
    var issued = false // seekTo already issued on the page's player; settle() need not seek again
  }

  fun seekToPage(index: Int, seconds: Double) {
    if (index == currentIndex) return seekActive(seconds)
    // Only an adjacent, existing page can be seek-scrolled to.
    if (abs(index - currentIndex) != 1 || index !in specs.indices) return
    if (isPagerMoving() || scrubTouch?.index != null) return
    cancelPageSeek()

    val seek = PageSeek(index, (seconds.coerceAtLeast(0.0) * 1000).toLong())
    pageSeek = seek
    val player = assignment[index]
    if (player == null) return startPageSeekScroll(seek)

    // Only a ready player that has to move to a new position is worth waiting for.
    val awaitsFrame = player.playbackState == Player.STATE_READY && player.currentPosition != seek.positionMs
    player.seekTo(seek.positionMs)
    // settle() reads issued so the seek is not repeated after the scroll lands.
    seek.issued = true
    if (!awaitsFrame) return startPageSeekScroll(seek)

    val hasSurface = index in boundPages
    val listener = object : Player.Listener {
      // After a seek, the next rendered frame shows the new position.
      override fun onRenderedFirstFrame() = startPageSeekScroll(seek)

      // Without a bound surface no frame renders; READY is the signal instead.
      override fun onPlaybackStateChanged(state: Int) {
        if (!hasSurface && state == Player.STATE_READY) startPageSeekScroll(seek)
      }
    }
    player.addListener(listener)
    seek.player = player
    seek.listener = listener
    // If no frame arrives within 500 ms, pageSeekTimeout scrolls anyway.
    handler.postDelayed(pageSeekTimeout, PAGE_SEEK_SCROLL_DELAY_MS)
  }

  private fun startPageSeekScroll(seek: PageSeek) {
    // The identity check ignores the frame listener or timeout of a seek that has since been
    // replaced. The scrolling flag stops the frame callback and the timeout from both starting the
    // scroll.
    if (pageSeek !== seek || seek.scrolling) return
    stopWaiting(seek)
    // Scroll only if the page is still adjacent and nothing else is moving or scrubbing.
    if (abs(seek.index - currentIndex) != 1 || isPagerMoving() || scrubTouch?.index != null) {
      pageSeek = null
      return
    }
    seek.scrolling = true
    // A touch during this animated scroll snaps it to the target.
    programmaticTarget = seek.index
    pager.setCurrentItem(seek.index, true)
  }

  private fun stopWaiting(seek: PageSeek) {
    handler.removeCallbacks(pageSeekTimeout)
    seek.listener?.let { seek.player?.removeListener(it) }
    seek.listener = null
    seek.player = null
  }

  private fun cancelPageSeek() {
    pageSeek?.let(::stopWaiting)
    pageSeek = null
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // The tap detector sees every event, including those the pager or a scrub consumes. Its result
    // is ignored.
    tapDetector.onTouchEvent(event)
    return super.dispatchTouchEvent(event)
  }

  // A touch in a gesture zone is taken over as a scrub once it moves past the touch slop more
  // horizontally than vertically; until then the touch stays with the pager and the parent.
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Snapping any code-started scroll first lets canStartScrub see an idle pager for this
        // touch.
        finishProgrammaticScroll()
        val zone = if (canStartScrub()) zoneAt(ev.y) else null
        scrubTouch =
          zone?.let { ScrubTouch(it.id, ev.getPointerId(0), ev.x, ev.y) }
      }

      MotionEvent.ACTION_MOVE -> {
        val touch = scrubTouch ?: return false
        val index = ev.findPointerIndex(touch.pointerId).takeIf { it >= 0 } ?: return false
        val dx = abs(ev.getX(index) - touch.downX)
        val dy = abs(ev.getY(index) - touch.downY)
        // Inside the touch slop the direction is still undecided.
        if (dx <= touchSlop && dy <= touchSlop) return false
        // A mostly vertical move is left to the pager.
        if (dx <= dy || !canStartScrub()) return false.also { scrubTouch = null }
        // Setting index marks the scrub as started. The tap detector and onTouchEvent both test
        // for it.
        touch.index = currentIndex
        touch.lastX = ev.getX(index)
        parent?.requestDisallowInterceptTouchEvent(true)
        emitScrub(touch, "start")
        return true
      }

      // A second finger, or the touch ending before the slop is passed, drops the scrub candidate.
      MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
        scrubTouch = null
    }
    return false
  }

  // Streams move/end/cancel of a started scrub.
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Until a scrub has started, touches get the default handling.
    val touch = scrubTouch?.takeIf { it.index != null } ?: return super.onTouchEvent(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_MOVE -> event.findPointerIndex(touch.pointerId)
        .takeIf { it >= 0 }?.let {
          touch.lastX = event.getX(it)
          emitScrub(touch, "move")
        }
      MotionEvent.ACTION_UP -> {
        event.findPointerIndex(touch.pointerId).takeIf { it >= 0 }?.let {
          touch.lastX = event.getX(it)
        }
        emitScrub(touch, "end")
        scrubTouch = null
      }
      MotionEvent.ACTION_CANCEL -> {
        emitScrub(touch, "cancel")
        scrubTouch = null
      }
    }
    // Every event of a started scrub is consumed.
    return true
  }

  private class ScrubTouch(
      val zone: String,
      val pointerId: Int,
      val downX: Float,
      val downY: Float,
  ) {
    var index: Int? = null
    var lastX: Float = downX
  }

  private fun canStartScrub() = !isPagerMoving() && pageSeek == null

  private fun isPagerMoving(): Boolean =
    (pagerList?.scrollState ?: pager.scrollState) != RecyclerView.SCROLL_STATE_IDLE

  // A new touch ends a scroll started from code by snapping straight to its target page.
  private fun finishProgrammaticScroll() {
    val target = programmaticTarget ?: return
    programmaticTarget = null
    if (pager.scrollState == RecyclerView.SCROLL_STATE_IDLE) return
    val list = pagerList
    val targetView = list?.layoutManager?.findViewByPosition(target)
    if (list != null && targetView != null) {
      list.stopScroll()
      // This scrolls the target page's top onto the list's top edge. For example, a target top at
      // 300 px scrolls by 300 px.
      list.scrollBy(0, targetView.top - list.paddingTop)
    } else {
      // The target page has no laid-out view to measure, so it is jumped to without animation.
      jump(target)
    }
  }

  private fun postApplyDeferred() {
    if (deferredIndex == null) return
    // Removing before posting leaves at most one pending apply, although both scroll listeners
    // call this.
    handler.removeCallbacks(applyDeferred)
    handler.post(applyDeferred)
  }

  private fun applyDeferredIndex() {
    val deferred = deferredIndex ?: return
    // Still moving: the request stays, and the next idle scroll state posts this again.
    if (isPagerMoving()) return
    deferredIndex = null
    // A page change since the deferral means the user moved on, so the request is dropped. A
    // target that is already current needs no scroll.
    if (deferred.pageChanges != pageChanges || deferred.index == currentIndex) return
    if (deferred.index !in specs.indices) return
    programmaticTarget = deferred.index
    pager.setCurrentItem(deferred.index, true)
  }

  // The gesture zone containing the given y (px), or null. Zones are in dp.
  private fun zoneAt(yPx: Float): GestureZone? {
    val dp = yPx.dp
    // top is inclusive and bottom exclusive, so adjacent zones don't overlap.
    return gestureZones.firstOrNull { dp >= it.top && dp < it.bottom }
  }

  // Sends scrub events in dp; nothing is sent before the scrub has started.
  private fun emitScrub(touch: ScrubTouch, phase: String) {
    val index = touch.index ?: return
    onScrub(mapOf(
      "index" to index,
      "zone" to touch.zone,
      "phase" to phase,
      "x" to touch.lastX.dp,
      "startX" to touch.downX.dp,
    ))
  }

  /**
   * Px to dp, for example 300 px at density 3 is 100 dp.
   */
  private val Float.dp: Double get() = (this / resources.displayMetrics.density).toDouble()

  private val connectivityManager =
      context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

  private fun registerNetworkCallback() {
    if (networkCallback != null) return
    val manager = connectivityManager ?: return
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onLost(network: Network) {
        // Network callbacks arrive off the main thread. State is only touched on the main handler.
        handler.post { networkLost = true }
      }

      override fun onAvailable(network: Network) {
        handler.post {
          val wasLost = networkLost
          networkLost = false
          if (isPaused || isHidden) return@post
          val player = assignment[currentIndex] ?: return@post
          // Re-prepares only when the player is in error, or when this is a reconnect after a loss
          // while a retry is pending. A default-network change without an error is ignored.
          if (player.playerError == null && (!wasLost || !retryPending)) return@post
          handler.removeCallbacks(retry)
          retryPending = false
          // A reconnect starts a fresh retry budget.
          retryCount = 0
          player.playWhenReady = true
          player.prepare()
          updateBuffering(player)
        }
      }
    }
    // Keep the callback only if registration succeeded.
    runCatching { manager.registerDefaultNetworkCallback(callback) }.onSuccess {
      networkCallback = callback
    }
  }

  private fun unregisterNetworkCallback() {
    val callback = networkCallback ?: return
    networkCallback = null
    // Unregistering may throw; that is ignored.
    runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
  }

  private fun emitProgress(player: ExoPlayer) {
    // Playback has moved well past the last failure: the retry counter starts over.
    if (retryCount > 0 && player.playerError == null && player.currentPosition > failedAtMs + recoveredAfterMs) {
      retryCount = 0
    }
    // An unknown duration is negative in Media3 and is sent as 0.
    val duration = if (player.duration > 0) player.duration / 1000.0 else 0.0
    onProgress(
      mapOf(
        "index" to currentIndex,
        "currentTime" to player.currentPosition / 1000.0,
        "duration" to duration,
      )
    )
  }

  private fun updateTicker() {
    val playing = !isPaused && !isHidden && assignment[currentIndex]?.isPlaying == true
    // Posting only on a change keeps one ticker loop at most.
    if (playing == tickerRunning) return
    tickerRunning = playing
    handler.removeCallbacks(ticker)
    if (playing) handler.post(ticker)
  }

  private fun buildPlayer(): ExoPlayer =
    ExoPlayer.Builder(context)
      .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory)))
      .setBandwidthMeter(bandwidthMeter)
      .setTrackSelector(DefaultTrackSelector(context, trackSelectionFactory))
      .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(),
          false
      )
      // Short buffers: playback starts after 500 ms and resumes 1 s after a rebuffer.
      .setLoadControl(
          DefaultLoadControl.Builder()
            .setBufferDurationsMs(2_000, 15_000, 500, 1_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
      )
      .build()
      .apply {
        // A new player stays silent and idle until it is assigned and made current.
        repeatMode = Player.REPEAT_MODE_OFF
        playWhenReady = false
        volume = 0f
        applyVideoQuality(this)
      }

  private fun applyVideoQuality(player: ExoPlayer) {
    // A null bound (AUTO) removes the size limit.
    val ceiling = videoQuality.bound
    val builder = player.trackSelectionParameters.buildUpon()
    if (ceiling == null) {
      builder.clearVideoSizeConstraints()
    } else {
      builder.setMaxVideoSize(ceiling.width, ceiling.height)
    }
    // A bounded quality always takes the highest rendition within its bound.
    builder.setForceHighestSupportedBitrate(ceiling != null)
    player.trackSelectionParameters = builder.build()
  }

  private inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
    override fun getItemCount() = specs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
      val layout = PageLayout(context)
      layout.setLayoutParams(
          RecyclerView.LayoutParams(
              RecyclerView.LayoutParams.MATCH_PARENT,
              RecyclerView.LayoutParams.MATCH_PARENT
          )
      )
      return PageHolder(layout)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
      val layout = holder.pageLayout
      // A holder may be rebound to another position: drop its old entry first.
      boundPages.entries.removeAll { it.value === layout }

      boundPages[position] = layout
      layout.setAlignment(videoAlignment)
      layout.setBottomInset(bottomInset)
      layout.setShowsBlurredFill(blurBackground)
      layout.setFeatherPx(featherPx)
      layout.setOnFirstFrame {
        // position is captured at bind time. A rebind installs a new callback.
        onFirstFrame(mapOf("index" to position))
        // The current page reports its progress as soon as its first frame shows.
        if (position == currentIndex) assignment[currentIndex]?.takeIf { it.duration > 0 }?.let(::emitProgress)
      }
      val spec = specs[position]
      layout.setPoster(spec.thumbnailUri, spec.headerMap)
      val player = assignment[position]
      if (player != null) {
        layout.attach(player)
      } else {
        // Pages outside the player window show their poster.
        layout.detach()
        layout.coverWithPoster()
      }
    }

    override fun onViewRecycled(holder: PageHolder) {
      // A recycled page stops receiving setters and its player.
      boundPages.entries.removeAll { it.value === holder.pageLayout }
      holder.pageLayout.cancelPoster()
      holder.pageLayout.detach()
    }
  }

  private inner class PageHolder(val pageLayout: PageLayout) : RecyclerView.ViewHolder(pageLayout)

  // Bottom inset of the tappable navigation bar, or 0 when the bar is hidden.
  private fun updateBottomInset() {
    val insets = ViewCompat.getRootWindowInsets(this) ?: return
    val bar = insets.isVisible(WindowInsetsCompat.Type.navigationBars())
    /**
     * The tappable-element inset applies only while the navigation bar is visible.
     */
    val bottom = if (bar) insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom else 0
    if (bottom == bottomInset) return
    bottomInset = bottom
    for (layout in boundPages.values) layout.setBottomInset(bottom)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The insets are re-read on every layout pass. updateBottomInset returns early when nothing
    // changed.
    viewTreeObserver.addOnGlobalLayoutListener(insetsListener)
    updateBottomInset()
    registerNetworkCallback()
    updateTicker()
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver.removeOnGlobalLayoutListener(insetsListener)
    unregisterNetworkCallback()
    // Stop the ticker and any pending retry while detached.
    handler.removeCallbacks(ticker)
    tickerRunning = false
    handler.removeCallbacks(retry)
    retryPending = false
    super.onDetachedFromWindow()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    // Any state other than VISIBLE counts as hidden.
    val hidden = visibility != VISIBLE
    if (hidden == isHidden) return
    isHidden = hidden
    setKeepScreenOn(!isHidden && !isPaused)
    if (hidden) {
      handler.removeCallbacks(retry)
      retryPending = false
      assignment[currentIndex]?.playWhenReady = false
    } else {
      applyPlaybackState()
      // Coming back visible gives a failed player a fresh retry.
      if (!isPaused) assignment[currentIndex]?.let {
        if (it.playerError != null) {
          handler.removeCallbacks(retry)
          retryPending = false
          retryCount = 0
          it.prepare()
        }
      }
    }
    assignment[currentIndex]?.let(::updateBuffering)
    updateTicker()
  }

  fun setPages(next: List<PageSpec>) {
    // Pages are matched by id only. Matching ids keep the players and only reload changed content.
    val sameIds = next.size == specs.size && next.zip(specs).all { (new, old) -> new.id == old.id }
    specs = next
    // All players share httpFactory, so the headers of the first page that has any are sent with
    // every request.
    httpFactory.setDefaultRequestProperties(next.firstOrNull { it.headerMap.isNotEmpty() }?.headerMap ?: emptyMap())

    if (!sameIds) {
      // Page identities changed: drop the old window and rebuild it against the new pages.
      cancelPageSeek()
      deferredIndex = null
      // Players are detached before the adapter rebinds, so no page attaches a player from the old
      // list.
      releaseAssignments()
      adapter.notifyDataSetChanged()
      // An empty list leaves currentIndex at 0.
      currentIndex = currentIndex.coerceIn(0, (specs.size - 1).coerceAtLeast(0))
      refreshWindow()
      applyPlaybackState()
      pendingIndex?.let { target ->
        pendingIndex = null
        jump(target)
      }
      return
    }

    // Same identities: refresh content in place. A player whose content changed reloads,
    // the current page resuming near its position.
    for ((index, player) in assignment) {
      if (index >= specs.size) continue
      val spec = specs[index]
      if (loadedKeys[player] != spec.key) {
        // Only the current page resumes. For example, 12 300 ms resumes there, while 400 ms
        // restarts at 0.
        val resumeAt = if (index == currentIndex) player.currentPosition else 0L
        if (index == currentIndex) {
          handler.removeCallbacks(retry)
          retryPending = false
        }
        load(spec, player, resumeAt.takeIf { it > 500 } ?: 0L)
      }
      boundPages[index]?.setPoster(spec.thumbnailUri, spec.headerMap)
    }
  }

  // Scrolls to the index requested by JS. Before pages or layout exist it is kept for later;
  // while the pager is moving it is deferred until the scroll ends.
  fun setDesiredIndex(index: Int) {
    // Negative indices are ignored.
    if (index < 0) return
    // An index outside the current pages is kept. setPages or onSizeChanged later applies it,
    // clamped.
    if (specs.isEmpty() || index !in specs.indices) {
      pendingIndex = index
      return
    }
    // A newer request replaces any deferred one.
    deferredIndex = null
    if (index == currentIndex) {
      pendingIndex = null
      return
    }
    // Without a size or layout, an animated scroll isn't possible, so jump keeps or applies the
    // index.
    if (height == 0 || !pager.isLaidOut) return jump(index)
    if (isPagerMoving()) {
      deferredIndex = DeferredIndex(index, pageChanges)
      return
    }
    programmaticTarget = index
    pager.setCurrentItem(index, true)
  }

  fun setPaused(paused: Boolean) {
    if (paused == isPaused) return
    isPaused = paused
    val player = assignment[currentIndex]
    if (paused) {
      // No retries while paused.
      handler.removeCallbacks(retry)
      retryPending = false
      player?.playWhenReady = false
    } else {
      // Playback resumes only while the window is visible.
      player?.playWhenReady = !isHidden
      // Resuming gives a failed player a fresh retry.
      if (!isHidden && player?.playerError != null) {
        handler.removeCallbacks(retry)
        retryPending = false
        retryCount = 0
        player.prepare()
      }
    }
    player?.let(::updateBuffering)
    setKeepScreenOn(!paused && !isHidden)
    updateTicker()
  }

  fun setMuted(muted: Boolean) {
    isMuted = muted
    for ((i, player) in assignment) {
      player.volume = if (!muted && i == currentIndex) volume else 0f
    }
  }

  // Moves to a page without animation, or keeps the index until pages and a size exist.
  fun jump(index: Int) {
    // onSizeChanged or setPages applies the pending index later.
    if (specs.isEmpty() || height == 0) {
      pendingIndex = index
      return
    }
    val clamped = index.coerceIn(0, specs.size - 1)
    pager.setCurrentItem(clamped, false)
    // Lay out now so the page is in place before settling.
    measureAndLayout()
    // settle is called directly because no selection callback comes for an unchanged item.
    settle(clamped)
  }

  /**
   * For example, with 5 pages, index 0 gives {0, 1} and index 4 gives {3, 4}.
   */
  private fun windowIndices(): Set<Int> =
    if (specs.isEmpty()) emptySet()
    else (currentIndex - 1..currentIndex + 1).filter { it in specs.indices }.toSet()

  // Releases players outside the window and hands free ones to window pages, nearest first.
  private fun refreshWindow() {
    val keep = windowIndices()
    // The keys are copied because entries are removed while iterating.
    for (index in assignment.keys.toList()) {
      if (index !in keep) {
        val player = assignment.remove(index) ?: continue
        boundPages[index]?.apply {
          attach(null)
          coverWithPoster()
        }
        release(player)
      }
    }
    // The current page is served first, so it gets a player even if the pool runs short.
    for (index in keep.sortedBy { abs(it - currentIndex) }) {
      if (index in assignment) continue
      val player = freePlayers.removeLastOrNull() ?: continue
      assignment[index] = player
      val spec = specs[index]
      // A player still holding this page's content keeps its buffer and position.
      if (loadedKeys[player] != spec.key) load(spec, player)
      player.volume = if (!isMuted && index == currentIndex) volume else 0f
      boundPages[index]?.attach(player)
    }
  }

  private fun release(player: ExoPlayer) {
    player.playWhenReady = false
    if (listeningTo === player) {
      player.removeListener(activeListener)
      listeningTo = null
    }
    // This guard keeps a player from entering the free queue twice.
    if (player !in freePlayers) freePlayers.addLast(player)
  }

  private fun releaseAssignments() {
    for ((index, player) in assignment) {
      boundPages[index]?.attach(null)
      release(player)
    }
    assignment.clear()
  }

  private fun load(spec: PageSpec, player: ExoPlayer, startPositionMs: Long = 0L) {
    player.setMediaItem(MediaItem.fromUri(spec.uri), startPositionMs)
    player.prepare()
    loadedKeys[player] = spec.key
  }

  private fun applyPlaybackState() {
    for ((index, player) in assignment) {
      if (index == currentIndex) {
        player.volume = if (isMuted) 0f else volume
        player.playWhenReady = !isPaused && !isHidden
        // activeListener is moved so that only the current player is observed. The rendition is
        // re-sent for it.
        if (listeningTo !== player) {
          listeningTo?.removeListener(activeListener)
          player.addListener(activeListener)
          listeningTo = player
          emitRendition(player.videoSize)
        }
      } else {
        // Other pages stay muted, paused and rewound.
        player.volume = 0f
        player.playWhenReady = false
        // Neighbours are rewound, so swiping to them starts from the beginning.
        player.seekTo(0)
      }
    }
    setKeepScreenOn(!isHidden && !isPaused)
    updateTicker()
  }

  private fun settle(position: Int) {
    // An empty list settles on 0.
    val clamped = position.coerceIn(0, (specs.size - 1).coerceAtLeast(0))
    val moved = clamped != currentIndex
    // A page seek survives only its own scroll landing on its page.
    pageSeek?.let { seek ->
      if (!seek.scrolling || seek.index != clamped) cancelPageSeek()
    }
    // Retries belonged to the previous page.
    if (moved) {
      // Leaving a page also resets its retry count and buffering report.
      cancelRetry()
      setBuffering(false)
    }
    // currentIndex changes before refreshWindow, so the ±1 window is centred on the new page.
    currentIndex = clamped
    refreshWindow()
    // This runs after refreshWindow so the landed page already has a player. The seek is issued
    // here only if it wasn't issued before the scroll.
    pageSeek?.let { seek ->
      if (!seek.issued) assignment[clamped]?.seekTo(seek.positionMs)
      pageSeek = null
    }
    applyPlaybackState()
    assignment[currentIndex]?.takeIf { it.duration > 0 }?.let(::emitProgress)
    if (moved) {
      // The new page's player may have failed already. Its retry schedule starts from a count of
      // 0, which cancelRetry reset.
      assignment[currentIndex]?.takeIf { it.playerError != null }?.let(::scheduleRetry)
    }
    if (moved) {
      // Bumping pageChanges invalidates any DeferredIndex recorded before this change.
      pageChanges += 1
      onPageSelected(mapOf("index" to currentIndex))
    }
  }

  private fun cancelRetry() {
    handler.removeCallbacks(retry)
    retryPending = false
    retryCount = 0
  }

  private fun scheduleRetry(player: ExoPlayer) {
    // A hidden or paused page does not retry.
    if (isPaused || isHidden) return updateBuffering(player)
    val fastBudget = retryDelaysMs.size
    val totalBudget = fastBudget + maxSlowRetries
    // Out of retries: stop showing the buffering state.
    if (retryCount >= totalBudget) return setBuffering(false)
    // For example, a count of 2 waits 4000 ms, and a count of 6 waits 15 000 ms.
    val delay = if (retryCount < fastBudget) retryDelaysMs[retryCount] else slowRetryDelayMs
    // Records where playback failed, for the recovery check in emitProgress.
    failedAtMs = player.currentPosition
    handler.removeCallbacks(retry)
    handler.postDelayed(retry, delay)
    retryPending = true
    retryCount += 1
    updateBuffering(player)
  }

  fun releaseAll() {
    unregisterNetworkCallback()
    cancelPageSeek()
    scrubTouch = null
    tickerRunning = false
    retryPending = false
    // This removes every posted callback: ticker, retry, deferred index and page-seek timeout.
    handler.removeCallbacksAndMessages(null)
    setKeepScreenOn(false)
    listeningTo?.removeListener(activeListener)
    listeningTo = null
    // Pages detach before their players are released.
    for (layout in boundPages.values) {
      layout.cancelPoster()
      layout.detach()
    }
    boundPages.clear()
    assignment.clear()
    freePlayers.clear()
    // Players are built only once, in init, and are released only here.
    for (player in pool) player.release()
    pool.clear()
    loadedKeys.clear()
  }

  // Lets Android measure and lay out the child views.
  override val shouldUseAndroidLayout: Boolean
    get() = true

  init {
    setBackgroundColor(Color.BLACK)
    pager.orientation = ViewPager2.ORIENTATION_VERTICAL
    // One offscreen page on each side keeps the neighbours bound, matching the ±1 player window.
    pager.offscreenPageLimit = 1
    pager.adapter = adapter
    pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        onPageScroll(mapOf("position" to position, "offset" to positionOffset.toDouble()))
      }

      override fun onPageSelected(position: Int) {
        settle(position)
      }

      override fun onPageScrollStateChanged(state: Int) {
        // programmaticTarget is meaningful only while the pager settles toward it.
        if (state != ViewPager2.SCROLL_STATE_SETTLING) programmaticTarget = null
        // A user drag cancels a page seek that hasn't started scrolling.
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
          pageSeek?.let { if (!it.scrolling) cancelPageSeek() }
        }
        // Both this callback and the RecyclerView listener post. postApplyDeferred keeps one
        // pending.
        if (state == ViewPager2.SCROLL_STATE_IDLE) postApplyDeferred()
      }
    })
    pagerList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) postApplyDeferred()
      }
    })
    addView(pager, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    repeat(poolSize) {
      val player = buildPlayer()
      pool.add(player)
      freePlayers.addLast(player)
    }
  }

  private companion object {
    // How long a page seek waits for its frame before scrolling anyway.
    const val PAGE_SEEK_SCROLL_DELAY_MS = 500L
  }

}
