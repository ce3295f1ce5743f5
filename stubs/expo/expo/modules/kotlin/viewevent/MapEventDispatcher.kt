// Stand-in for expo-modules-core's MapEventDispatcher. Own code, written from this module's callers.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** `private val onX by MapEventDispatcher()`: calling `onX(body)` sends event "onX" from that view. */
class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.appContext.dispatch(property.name, body, view) }
}
