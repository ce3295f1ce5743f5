package app.caltatix.exercisepager

import android.util.Size

// A cap on the rendition the players pick; bound is the largest portrait frame, null for none.
enum class VideoQuality(val bound: Size?) {
  AUTO(null),
  P480(Size(480, 854)),
  P720(Size(720, 1280)),
  P1080(Size(1080, 1920));

  companion object {
    fun from(value: String?): VideoQuality = when (value) {
      "480p" -> P480
      "720p" -> P720
      "1080p" -> P1080
      else -> AUTO
    }
  }
}
