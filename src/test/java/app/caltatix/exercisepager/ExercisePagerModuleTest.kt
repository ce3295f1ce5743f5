/*
 * Tests the module's audio functions against Robolectric's shadow AudioManager. otherAudioState
 * should report another app's playback. Observing onOtherAudioStart should make the module hold
 * transient, duckable focus, so that another app's permanent takeover arrives as a single event.
 * JUnit builds a new instance for each test, so each test starts with a fresh module and an empty
 * event list. The shadow's last requested and last abandoned focus requests show what the module
 * asked of the system.
 */
package app.caltatix.exercisepager

import android.media.AudioManager
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExercisePagerModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Lets tests set whether music is active and how the next focus request is answered.
   */
  private val audio = shadowOf(context.getSystemService(AudioManager::class.java))
  private val appContext = AppContext(context)
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val module = appContext.load(ExercisePagerModule())

  init {
    // Only the name and body are kept; the third argument, the view, is ignored.
    appContext.eventSink = { name, body, _ -> events += name to body }
  }

  @Test
  fun otherAudioStateReportsOtherPlayback() {
    audio.setIsMusicActive(true)
    assertEquals(mapOf("otherAudioPlaying" to true, "silenceHint" to false, "activePlaybacks" to 0), module.callFunction("otherAudioState"))
  }

  @Test
  fun anotherAppTakingFocusIsReportedOnce() {
    module.startObserving("onOtherAudioStart")
    val request = audio.lastAudioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.audioFocusRequest.focusGain)
    request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    // A permanent loss produces exactly one event, tagged with its source.
    assertEquals(listOf("onOtherAudioStart" to mapOf("source" to "audioFocus")), events)
    // The same request is abandoned, so the module no longer holds focus.
    assertSame(request.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
  }

  @Test
  fun destroyingTheModuleGivesFocusBack() {
    module.startObserving("onOtherAudioStart")
    module.destroy()
    assertSame(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
  }

  @Test
  fun focusIsRequestedOnceAndOnlyWhenItCanBeHad() {
    // Not while another app plays.
    audio.setIsMusicActive(true)
    module.startObserving("onOtherAudioStart")
    // No request at all is made while music is active.
    assertNull(audio.lastAudioFocusRequest)
    audio.setIsMusicActive(false)

    // A denied request lets the next start try again.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    module.startObserving("onOtherAudioStart")
    val denied = audio.lastAudioFocusRequest.audioFocusRequest
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
    module.startObserving("onOtherAudioStart")
    val granted = audio.lastAudioFocusRequest
    // A new request object after the denial, not the denied one again.
    assertNotSame(denied, granted.audioFocusRequest)

    // Held focus is not requested again, and a transient loss keeps it.
    module.startObserving("onOtherAudioStart")
    // The same object as before: no second request while focus is held.
    assertSame(granted, audio.lastAudioFocusRequest)
    granted.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertTrue(events.isEmpty())
    // A transient loss sends no event and does not abandon focus.
    assertNull(audio.lastAbandonedAudioFocusRequest)
  }
}
