// Stand-in for expo-modules-core's ExpoView. Own code, written from this module's callers.
package expo.modules.kotlin.views

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

@SuppressLint("ViewConstructor")
open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context) {
  /**
   * React Native lays out its own views and skips Android's passes; a view that returns true asks for
   * them. This host is a plain Android hierarchy, which always runs them.
   */
  open val shouldUseAndroidLayout: Boolean
    get() = false

  /** Measures the view at its current size exactly, then lays it out. */
  fun measureAndLayout() {
    measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
  }
}
