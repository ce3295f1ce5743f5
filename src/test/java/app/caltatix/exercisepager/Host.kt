package app.caltatix.exercisepager

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.caltatix.exercisepager.device.Device
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Expo host's part, as an app does it: one module and one pager view in an Activity. */
class Host {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val appContext = AppContext(activity)
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val definition = appContext.load(ExercisePagerModule())
  private val views = definition.view!!
  val view = views.createView(activity, appContext) as ExercisePagerView

  init {
    Device.install(activity)
    appContext.eventSink = { name, body, _ -> events += name to body }
    activity.setContentView(view)
    idle()
  }

  fun prop(name: String, value: Any?) {
    views.setProp(view, name, value)
    idle()
  }

  fun call(name: String, vararg args: Any?) {
    views.call(view, name, *args)
    idle()
  }

  fun destroyView() = views.destroyView(view)

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  // Moves the main looper's clock; the players' threads get a moment of real time each step.
  fun play(ms: Long, stepMs: Long = 10) {
    repeat((ms / stepMs).toInt()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
      Thread.sleep(2)
    }
  }

  fun playUntil(timeoutMs: Long = 30_000, stepMs: Long = 10, done: () -> Boolean) {
    var waited = 0L
    while (!done() && waited < timeoutMs) {
      play(stepMs, stepMs)
      waited += stepMs
    }
    assertTrue("not reached in $timeoutMs ms", done())
  }

  // Players by page index, all players, and the bound pages, as the view holds them.
  val players: Map<Int, ExoPlayer> get() = field("assignment")
  val pool: List<ExoPlayer> get() = field("pool")
  val pages: Map<Int, PageLayout> get() = field("boundPages")

  // When (on the main looper's clock) the player failed and was prepared again.
  fun record(player: ExoPlayer): List<Pair<String, Long>> {
    val log = mutableListOf<Pair<String, Long>>()
    player.addListener(object : Player.Listener {
      override fun onPlayerError(error: PlaybackException) {
        log += "error" to SystemClock.uptimeMillis()
      }

      override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_BUFFERING) log += "prepare" to SystemClock.uptimeMillis()
      }
    })
    return log
  }

  fun touch(action: Int, x: Float, y: Float, at: Long) {
    val event = MotionEvent.obtain(0, at, action, x, y, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> field(name: String, of: Any = view): T =
    of.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(of) as T
}

fun clip(name: String): String = Host::class.java.getResource("/clips/$name.mp4")!!.toString()

fun page(id: String, uri: String, headers: Map<String, String>? = null) = mapOf("id" to id, "uri" to uri, "headers" to headers)
