// Stand-in for expo-modules-core's Module. Own code, written from this module's callers.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host (AppContext.load) before the definition is read. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.dispatch(name, body, null)
}
