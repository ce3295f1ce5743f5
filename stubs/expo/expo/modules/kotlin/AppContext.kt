// Stand-in for expo-modules-core: the Expo / React Native host can't run here. Own code, written
// from this module's callers.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** What a module and its views reach of the host: the Android context and the host's event sink. */
class AppContext(val reactContext: Context?) {
  /** Receives every declared event: module events with a null view, view events with their view. */
  var eventSink: (name: String, body: Map<String, Any?>, view: View?) -> Unit = { _, _, _ -> }
  private val declaredEvents = mutableSetOf<String>()

  /** Loads a module as an app does: hands it this context and returns its definition. */
  fun load(module: Module): ModuleDefinition {
    module.appContext = this
    return module.definition().also { definition ->
      declaredEvents += definition.events
      definition.view?.let { declaredEvents += it.events }
    }
  }

  /** Events that no definition declares never reach JavaScript. */
  fun dispatch(name: String, body: Map<String, Any?>, view: View?) {
    if (name in declaredEvents) eventSink(name, body, view)
  }
}
