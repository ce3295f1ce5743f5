/*
 * Drives one ExercisePagerView through Host, which sets props, calls view functions and moves the
 * main looper's clock. The tests check the events the view sends and the state of its players and
 * pages, read from private fields. They cover which pages get players, the audio and pause props,
 * seeking, the page-look props, quality caps, taps and scrubs in gesture zones, and retries after
 * load failures. Each test gets a new Host, and releasePlayers destroys its view afterwards. Touch
 * coordinates go in as pixels and come back in events as dp.
 */
package app.caltatix.exercisepager

import android.graphics.Rect
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ExercisePagerViewTest {
  private val host = Host()

  @After
  fun releasePlayers() = host.destroyView()

  @Test
  fun pagesPlayTheCurrentPageAndLoadItsNeighbours() {
    val requests = mutableListOf<Pair<String, String?>>()
    // Port 0 takes a free port. The handler records each request's path and X-Token header and
    // answers with the test clip of the same name.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      synchronized(requests) { requests += exchange.requestURI.toString() to exchange.requestHeaders.getFirst("X-Token") }
      val body = Host::class.java.getResource("/clips${exchange.requestURI.path}")!!.readBytes()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    val base = "http://127.0.0.1:${server.address.port}"
    try {
      val headers = mapOf("X-Token" to "t1")
      host.prop("pages", listOf(page("a", "$base/portrait.mp4", headers), page("b", "$base/landscape.mp4"), page("c", "$base/portrait.mp4")))
      host.playUntil { host.events("onPlaybackEnd").isNotEmpty() }

      // Page c, two away, has no player; only the current page and its neighbour do.
      assertEquals(setOf(0, 1), host.players.keys)
      assertEquals(mapOf("index" to 0), host.events("onPlaybackEnd").single())
      // portrait.mp4 is a 90x160 clip, reported with its page index.
      assertTrue(mapOf("index" to 0, "width" to 90, "height" to 160) in host.events("onRendition"))
      assertEquals(setOf(0, 1), host.events("onFirstFrame").map { it["index"] }.toSet())
      // Durations are reported in seconds.
      assertTrue(host.events("onProgress").any { it["index"] == 0 && it["duration"] == 2.0 })
      assertTrue(synchronized(requests) { requests.all { it.second == "t1" } })

      // Same ids, and only page b's content changes: only b reloads.
      val before = synchronized(requests) { requests.size }
      host.prop("pages", listOf(page("a", "$base/portrait.mp4", headers), page("b", "$base/landscape.mp4?v=2"), page("c", "$base/portrait.mp4")))
      host.playUntil { synchronized(requests) { requests.any { it.first.endsWith("v=2") } } }
      host.play(300)
      // Pages a and c keep their ids and their uri-and-headers keys, so after the change the
      // server sees only b's new uri.
      assertEquals(listOf("/landscape.mp4?v=2"), synchronized(requests) { requests.drop(before).map { it.first }.distinct() })
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun setPageImmediateAndIndexMoveThePager() {
    // Kept until pages arrive, then applied clamped.
    host.prop("index", 7)
    host.prop("pages", listOf(page("a", clip("portrait")), page("b", clip("landscape")), page("c", clip("portrait"))))
    // With three pages it lands on 2, the last one, and is reported once.
    assertEquals(listOf(mapOf("index" to 2)), host.events("onPageSelected"))

    host.call("setPageImmediate", 0)
    assertEquals(mapOf("index" to 0), host.events("onPageSelected").last())
    // Back on page 0, page 2's player is gone.
    assertEquals(setOf(0, 1), host.players.keys)

    host.prop("index", 1)
    // Unlike setPageImmediate, the index prop is checked only after the clock has run.
    host.play(1_000)
    assertEquals(mapOf("index" to 1), host.events("onPageSelected").last())
    // On the middle page both neighbours have players.
    assertEquals(setOf(0, 1, 2), host.players.keys)
  }

  @Test
  fun pausedMutedAndVolumeDriveTheCurrentPlayer() {
    host.prop("pages", listOf(page("a", clip("portrait")), page("b", clip("landscape"))))
    val current = host.players.getValue(0)
    val neighbour = host.players.getValue(1)
    assertTrue(current.playWhenReady && host.view.keepScreenOn)
    // Volume is 0 before muted is set to false, so the view starts muted.
    assertEquals(0f, current.volume)

    host.prop("muted", false)
    host.prop("volume", 0.5)
    assertEquals(0.5f, current.volume)
    // Only the current player takes the volume.
    assertEquals(0f, neighbour.volume)

    host.prop("paused", true)
    // keepScreenOn follows whether the current page plays.
    assertFalse(current.playWhenReady || host.view.keepScreenOn)
    host.prop("paused", false)
    assertTrue(current.playWhenReady && host.view.keepScreenOn)
    assertFalse(neighbour.playWhenReady)
  }

  @Test
  fun seekMovesTheCurrentPageAndSeekToPageLandsOnTheNeighbour() {
    host.prop("pages", listOf(page("a", clip("portrait")), page("b", clip("landscape"))))
    // Both players are ready before the seeks.
    host.playUntil { host.players.values.all { it.playbackState == Player.STATE_READY } }

    host.call("seek", 1.0)
    // seek takes seconds; the next progress event shows the new time within 0.05 s.
    assertEquals(1.0, host.events("onProgress").last()["currentTime"] as Double, 0.05)

    host.call("seekToPage", 1, 1.5)
    host.playUntil { host.events("onPageSelected").isNotEmpty() }
    host.play(300)
    assertEquals(mapOf("index" to 1), host.events("onPageSelected").single())
    // 1.5 s becomes at least 1500 ms on the neighbour's player.
    assertTrue(host.players.getValue(1).currentPosition >= 1_500)
  }

  @Test
  fun pageLookReachesEachBoundPage() {
    host.prop("pages", listOf(page("a", clip("landscape")), page("b", clip("landscape"))))
    host.playUntil { host.events("onRendition").isNotEmpty() }
    host.play(100)
    val page = host.pages.getValue(0)
    // Child 1 is the TextureView, because PageLayout adds the fill, the video and the poster in
    // that order.
    val video = page.getChildAt(1)
    // A 160x90 frame, contained: full width, placed within the page's height.
    assertEquals(page.width, video.width)
    assertEquals(page.width * 90 / 160.0, video.height.toDouble(), 1.0)
    // With the default bottom alignment and no inset, the video ends at the page's bottom.
    assertEquals(page.height, video.bottom)
    host.prop("videoAlignment", "top")
    assertEquals(0, video.top)
    host.prop("videoAlignment", "center")
    assertEquals((page.height - video.height) / 2.0, video.top.toDouble(), 1.0)

    host.prop("blurBackground", false)
    host.prop("featherLength", 12.0)
    for (layout in host.pages.values) {
      // Child 0 is the fill, hidden on every bound page.
      assertEquals(View.GONE, layout.getChildAt(0).visibility)
      assertEquals(12, host.field<Int>("featherPx", layout))
    }
  }

  @Test
  fun videoQualityCapsEveryPlayer() {
    // Width and height bound, and whether the highest rendition within them is forced, per player.
    fun caps() = host.pool.map { player ->
      val parameters = player.trackSelectionParameters
      listOf(parameters.maxVideoWidth, parameters.maxVideoHeight, if (parameters.forceHighestSupportedBitrate) 1 else 0)
    }
    host.prop("videoQuality", "720p")
    // 720p caps each player at 720x1280 and forces the highest supported bitrate within that cap.
    assertEquals(List(host.pool.size) { listOf(720, 1280, 1) }, caps())
    host.prop("videoQuality", "auto")
    // auto lifts both bounds and no longer forces it.
    assertEquals(List(host.pool.size) { listOf(Int.MAX_VALUE, Int.MAX_VALUE, 0) }, caps())
  }

  /**
   * At xhdpi the density is 2, so 1 dp is 2 px in this test and in the next zone test.
   */
  @Test
  @Config(qualifiers = "xhdpi")
  fun tapsAndScrubsInGestureZones() {
    host.prop("pages", listOf(page("a", clip("portrait"))))
    host.prop("gestureZones", listOf(mapOf("id" to "bar", "top" to 100, "bottom" to 150)))
    // The zone from 100 to 150 dp becomes the band from 200 to 300 px, across the view's width,
    // excluded from system gestures.
    assertEquals(listOf(Rect(0, 200, host.view.width, 300)), host.view.systemGestureExclusionRects)

    host.touch(MotionEvent.ACTION_DOWN, 100f, 50f, 0)
    host.touch(MotionEvent.ACTION_UP, 100f, 50f, 50)
    // A tap at (100, 50) px is reported as (50, 25) dp with its page index.
    assertEquals(listOf(mapOf("index" to 0, "x" to 50.0, "y" to 25.0)), host.events("onTap"))

    host.touch(MotionEvent.ACTION_DOWN, 100f, 250f, 1_000)
    host.touch(MotionEvent.ACTION_MOVE, 160f, 254f, 1_020)
    host.touch(MotionEvent.ACTION_MOVE, 200f, 256f, 1_040)
    host.touch(MotionEvent.ACTION_UP, 220f, 256f, 1_060)
    // The drag starts at y 250 px (125 dp), inside the zone. start is reported at the first move's
    // x, 160 px or 80 dp, not at the down; end is reported at the up's 220 px, or 110 dp.
    assertEquals(listOf("start" to 80.0, "move" to 100.0, "end" to 110.0), host.events("onScrub").map { it["phase"] to it["x"] })
    // The scrub adds no tap.
    assertEquals(1, host.events("onTap").size)
  }

  @Test
  fun aMissingClipReportsAnErrorAndRetries() {
    host.prop("pages", listOf(page("a", MISSING)))
    val log = host.record(host.players.getValue(0))
    host.playUntil { host.events("onError").isNotEmpty() }
    // Between the failure and the retry, the last buffering event still says buffering.
    assertEquals(mapOf("index" to 0, "buffering" to true), host.events("onBuffering").last())
    host.play(1_000)
    assertEquals(listOf("error", "prepare"), log.map { it.first })
    // The first retry comes 1000 ms after the failure on the looper's clock.
    assertEquals(1_000L, log[1].second - log[0].second)
  }

  @Test
  fun destroyingTheViewReleasesItsPlayers() {
    host.prop("pages", listOf(page("a", clip("portrait")), page("b", clip("landscape"))))
    val players = host.pool.toList()
    host.destroyView()
    // Every player in the pool is released, not only the assigned ones.
    assertTrue(players.all { it.isReleased })
  }

  @Test
  fun nullPropsTakeTheirDefaults() {
    host.prop("pages", listOf(page("a", clip("landscape")), page("b", clip("landscape"))))
    host.playUntil { host.events("onRendition").isNotEmpty() }
    host.prop("muted", false)
    // Each prop is first set away from its default and then to null.
    for ((name, value) in listOf("blurBackground" to false, "volume" to 0.2, "featherLength" to 4.0, "videoAlignment" to "top", "videoQuality" to "480p")) {
      host.prop(name, value)
      host.prop(name, null)
    }
    val page = host.pages.getValue(0)
    assertEquals(View.VISIBLE, page.getChildAt(0).visibility)
    // Volume 1 is the default volume, heard because muted is false.
    assertEquals(1f, host.players.getValue(0).volume)
    assertEquals(0, host.field<Int>("featherPx", page))
    // Bottom alignment again: the video ends at the page's bottom.
    assertEquals(page.height, page.getChildAt(1).bottom)
    assertEquals(Int.MAX_VALUE, host.players.getValue(0).trackSelectionParameters.maxVideoWidth)
    host.prop("pages", null)
    // Null pages leave no players and no bound pages.
    assertTrue(host.players.isEmpty() && host.pages.isEmpty())
  }

  @Test
  fun indexRequestsIgnoreNegativesAndWaitForAMoveToEnd() {
    host.prop("pages", listOf(page("a", clip("portrait")), page("b", clip("portrait")), page("c", clip("portrait"))))
    host.call("setPageImmediate", 2)
    // Ignored, so not kept for the next pages either.
    host.prop("index", -1)
    host.prop("pages", listOf(page("d", clip("portrait")), page("e", clip("portrait")), page("f", clip("portrait"))))
    // The new pages keep index 2 without a new selection event, and the ignored -1 was not kept.
    assertEquals(listOf(2), selected())

    // Asked during a drag that springs back: applied once the pager stops.
    host.call("setPageImmediate", 0)
    host.touch(MotionEvent.ACTION_DOWN, 100f, 300f, 0)
    // A 40 px upward drag over half a second, too short to change page.
    host.touch(MotionEvent.ACTION_MOVE, 100f, 260f, 500)
    host.prop("index", 2)
    // Index 2 is not applied while the finger is still down.
    assertEquals(listOf(2, 0), selected())
    host.touch(MotionEvent.ACTION_UP, 100f, 260f, 1_000)
    host.play(1_000)
    // After release and the spring back to 0, the waiting index 2 is applied.
    assertEquals(listOf(2, 0, 2), selected())

    // Asked during a drag that lands on another page: dropped.
    host.call("setPageImmediate", 0)
    host.touch(MotionEvent.ACTION_DOWN, 100f, 350f, 2_000)
    // A 300 px upward drag, far enough to land on page 1.
    host.touch(MotionEvent.ACTION_MOVE, 100f, 50f, 3_000)
    host.prop("index", 2)
    host.touch(MotionEvent.ACTION_UP, 100f, 50f, 4_000)
    host.play(1_000)
    // The drag lands on 1, and the index 2 asked for during the drag is dropped.
    assertEquals(listOf(2, 0, 2, 0, 1), selected())
  }

  @Test
  fun retriesBackOffThenGiveUp() {
    host.prop("pages", listOf(page("a", MISSING)))
    val log = host.record(host.players.getValue(0))
    // 100 ms steps cover up to five minutes of looper time.
    host.playUntil(300_000, 100) { host.events("onBuffering").lastOrNull()?.get("buffering") == false }
    val delays = log.zipWithNext().filter { it.first.first == "error" && it.second.first == "prepare" }.map { it.second.second - it.first.second }
    // The delays double from 1 s to 8 s, then eight more retries follow at a 15 s cap, twelve in
    // all, after which buffering turns false.
    assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L) + List(8) { 15_000L }, delays)
    // Errors are reported for the first failure and after each fast retry.
    assertEquals(5, host.events("onError").size)
  }

  @Test
  fun noRetriesWhilePausedOrHiddenAndResumingStartsAFreshBudget() {
    host.prop("pages", listOf(page("a", MISSING)))
    val log = host.record(host.players.getValue(0))
    host.playUntil { host.events("onError").size == 1 }
    host.play(1_000)
    host.playUntil { host.events("onError").size == 2 }
    host.prop("paused", true)
    // Twenty paused seconds add nothing to the log.
    host.play(20_000, 100)
    // Resuming prepares at once, without waiting for the backoff.
    host.prop("paused", false)
    host.playUntil { host.events("onError").size == 3 }
    // A hidden window holds off retries in the same way.
    host.view.dispatchWindowVisibilityChanged(View.GONE)
    host.play(20_000, 100)
    host.view.dispatchWindowVisibilityChanged(View.VISIBLE)
    host.playUntil { host.events("onError").size == 4 }
    host.play(1_000)
    // error, retry, error, (paused, resumed) prepare, error, (hidden, shown) prepare, error, retry.
    assertEquals(listOf("error", "prepare", "error", "prepare", "error", "prepare", "error", "prepare"), log.map { it.first })
    // The last error's retry again waits 1 s, the first backoff step, so the count started over.
    assertEquals(listOf(1_000L, 1_000L), listOf(log[1].second - log[0].second, log[7].second - log[6].second))
  }

  @Test
  fun playingFiveSecondsPastAFailureResetsTheRetryCount() {
    // createTempFile followed by delete leaves a usable path with no file behind it yet.
    val file = File.createTempFile("clip", ".mp4").apply { delete() }
    host.prop("pages", listOf(page("a", file.toURI().toString())))
    // Five reported errors use up the fast retries.
    host.playUntil(60_000, 100) { host.events("onError").size == 5 }
    // Filling the path lets a later 15 s retry load the clip.
    Host::class.java.getResourceAsStream("/clips/long.mp4")!!.use { Files.copy(it, file.toPath()) }
    // Plays past 5.2 s, beyond the five seconds that reset the count.
    host.playUntil(60_000, 50) { host.players.getValue(0).currentPosition > 5_200 }
    // With the count still at five, this failure would not be reported.
    host.prop("pages", listOf(page("a", MISSING)))
    // The new uri changes the page's key, so the page reloads, and its failure is reported as the
    // sixth error.
    host.playUntil { host.events("onError").size == 6 }
    file.delete()
  }

  @Test
  fun aReconnectPreparesAFailedPlayerAtOnce() {
    host.prop("pages", listOf(page("a", MISSING)))
    val log = host.record(host.players.getValue(0))
    host.playUntil { host.events("onError").isNotEmpty() }
    // The single network callback the view registered.
    val callback = shadowOf(host.activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
    val network = ShadowNetwork.newInstance(1)
    callback.onLost(network)
    // A loss followed by availability acts as a reconnect.
    callback.onAvailable(network)
    // idle runs pending work without moving the clock.
    host.idle()
    assertEquals(listOf("error", "prepare"), log.map { it.first })
    // The prepare comes sooner than the first 1 s backoff step.
    assertTrue(log[1].second - log[0].second < 1_000)
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun scrubsStartOnlyForHorizontalOneFingerDragsInsideAZone() {
    host.prop("pages", listOf(page("a", clip("portrait"))))
    host.prop("gestureZones", listOf(mapOf("id" to "bar", "top" to 100, "bottom" to 150)))
    var at = 0L
    // Each drag starts a second after the one before it.
    fun drag(y: Float, dy: Float, secondFinger: Boolean = false) {
      host.touch(MotionEvent.ACTION_DOWN, 100f, y, at)
      if (secondFinger) {
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 100f; this.y = y } }
        val action = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // A second pointer goes down before the move.
        host.view.dispatchTouchEvent(MotionEvent.obtain(0, at + 5, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
      }
      host.touch(MotionEvent.ACTION_MOVE, 160f, y + dy, at + 20)
      host.touch(MotionEvent.ACTION_UP, 160f, y + dy, at + 40)
      at += 1_000
    }
    // dx 60 px against dy 80 px: mostly vertical, so no scrub.
    drag(250f, 80f)
    // Two fingers, so no scrub.
    drag(250f, 0f, secondFinger = true)
    // y 300 px is 150 dp, the zone's bottom edge, and starts nothing.
    drag(300f, 0f)
    assertTrue(host.events("onScrub").isEmpty())
    // y 200 px is 100 dp, the zone's top edge, and starts a scrub.
    drag(200f, 0f)
    // A single move gives only start and end.
    assertEquals(listOf("start", "end"), host.events("onScrub").map { it["phase"] })
  }

  private fun selected() = host.events("onPageSelected").map { it["index"] }

  private companion object {
    /**
     * A file uri with no file behind it, so every load fails.
     */
    const val MISSING = "file:///nonexistent/clip.mp4"
  }
}
