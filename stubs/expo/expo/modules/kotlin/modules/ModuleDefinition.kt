// Stand-in for expo-modules-core's module definition DSL. Own code, written from this module's
// callers: it records what the block declares and lets the host call it by name.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.views.ViewDefinition
import kotlin.reflect.KClass

@Suppress("FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val events = mutableSetOf<String>()
  var view: ViewDefinition<*>? = null
    private set
  private val functions = mutableMapOf<String, () -> Any?>()
  private val startObserving = mutableMapOf<String, () -> Unit>()
  private val stopObserving = mutableMapOf<String, () -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(event: String, body: () -> Unit) {
    startObserving[event] = body
  }

  fun OnStopObserving(event: String, body: () -> Unit) {
    stopObserving[event] = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun <T : View> View(type: KClass<T>, block: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(type).apply(block)
  }

  // The host's side: what JavaScript and the app's lifecycle do to a module.

  fun callFunction(name: String): Any? = functions.getValue(name)()

  fun startObserving(event: String) = startObserving[event]?.invoke()

  fun stopObserving(event: String) = stopObserving[event]?.invoke()

  fun destroy() = onDestroy.forEach { it() }
}
