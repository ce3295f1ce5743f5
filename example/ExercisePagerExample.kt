// The start: does the Expo host's part for one ExercisePager, with Robolectric as the Android host
// and the device stand-in from stubs/, and prints every event that reaches the host. Run it with
//   mvn -B -q -Pexample test -Dtest=ExercisePagerExample [-Dexample.pages=URI,URI]
// Without pages it plays the clips in example/clips.
package app.caltatix.exercisepager

import android.app.Activity
import android.os.Looper
import app.caltatix.exercisepager.device.Device
import expo.modules.kotlin.AppContext
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExercisePagerExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    Device.install(activity)
    val appContext = AppContext(activity)
    var ended = 0
    appContext.eventSink = { name, body, view ->
      println("${if (view == null) "module" else "view"} $name $body")
      if (name == "onPlaybackEnd") ended++
    }
    val module = ExercisePagerModule()
    val definition = appContext.load(module)
    val views = definition.view!!
    val view = views.createView(activity, appContext)
    activity.setContentView(view)

    val given = System.getProperty("example.pages").orEmpty().split(',').filter { it.isNotBlank() }
    val clips = File(System.getProperty("example.dir"), "clips").listFiles()!!.sorted()
    val uris = given.ifEmpty { clips.map { it.toURI().toString() } }
    views.setProp(view, "pages", uris.mapIndexed { i, uri -> mapOf("id" to "page$i", "uri" to uri) })
    views.setProp(view, "muted", false)
    println("otherAudioState ${definition.callFunction("otherAudioState")}")
    definition.startObserving("onOtherAudioStart")
    play(30_000) { ended == 1 }

    println("call setPageImmediate(1)")
    views.call(view, "setPageImmediate", 1)
    play(1_000)
    println("call seek(0.5)")
    views.call(view, "seek", 0.5)
    play(2_000)
    println("call seekToPage(${uris.size - 1}, 1.0)")
    views.call(view, "seekToPage", uris.size - 1, 1.0)
    play(30_000) { ended == 2 }

    views.destroyView(view)
    definition.stopObserving("onOtherAudioStart")
    definition.destroy()
  }

  // Lets playback run for ms, or until done: the players' time moves only with the main looper's clock.
  private fun play(ms: Long, done: () -> Boolean = { false }) {
    repeat((ms / 10).toInt()) {
      if (done()) return
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(1)
    }
  }
}
