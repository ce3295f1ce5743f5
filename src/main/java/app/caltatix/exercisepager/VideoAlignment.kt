package app.caltatix.exercisepager

// Where a contained video sits in its page.
enum class VideoAlignment {
  TOP,
  CENTER,
  BOTTOM;

  companion object {
    fun from(value: String?): VideoAlignment = when (value) {
      "top" -> TOP
      "center" -> CENTER
      else -> BOTTOM
    }
  }
}
