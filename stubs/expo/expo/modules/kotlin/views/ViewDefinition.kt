// Stand-in for expo-modules-core's view definition DSL. Own code, written from this module's
// callers. Values arrive as JavaScript sends them (numbers, strings, booleans, lists, maps) and are
// converted to the declared Kotlin types.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Records what a view definition declares and lets the host create views, set props and call
 * functions by name; unlike expo-modules-core, an AsyncFunction here runs at once on the calling
 * thread and its result is returned directly, with no promise.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinition<V : View>(private val type: KClass<V>) {
  val events = mutableSetOf<String>()
  val props = mutableMapOf<String, (V, Any?) -> Unit>()
  val functions = mutableMapOf<String, (V, List<Any?>) -> Any?>()
  private val onDestroys = mutableListOf<(V) -> Unit>()

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified T> Prop(name: String, noinline body: (V, T) -> Unit) {
    val argType = typeOf<T>()
    props[name] = { view, value -> body(view, convert(value, argType) as T) }
  }

  inline fun <reified A> AsyncFunction(name: String, noinline body: (V, A) -> Any?) {
    val a = typeOf<A>()
    functions[name] = { view, args -> body(view, convert(args[0], a) as A) }
  }

  inline fun <reified A, reified B> AsyncFunction(name: String, noinline body: (V, A, B) -> Any?) {
    val a = typeOf<A>()
    val b = typeOf<B>()
    functions[name] = { view, args -> body(view, convert(args[0], a) as A, convert(args[1], b) as B) }
  }

  fun OnViewDestroys(body: (V) -> Unit) {
    onDestroys += body
  }

  // The host's side.

  fun createView(context: Context, appContext: AppContext): V =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) = props.getValue(name)(view as V, value)

  fun call(view: View, name: String, vararg args: Any?): Any? = functions.getValue(name)(view as V, args.toList())

  fun destroyView(view: View) = onDestroys.forEach { it(view as V) }

  fun convert(value: Any?, type: KType): Any? {
    if (value == null) return null
    val cls = (type.classifier as KClass<*>).java
    if (value is List<*> && List::class.java.isAssignableFrom(cls)) {
      val element = type.arguments[0].type!!
      return value.map { convert(it, element) }
    }
    return convert(value, cls)
  }

  private fun convert(value: Any?, cls: Class<*>): Any? = when {
    value == null -> null
    cls == Int::class.java || cls == Int::class.javaObjectType -> (value as Number).toInt()
    cls == Double::class.java || cls == Double::class.javaObjectType -> (value as Number).toDouble()
    cls == Float::class.java || cls == Float::class.javaObjectType -> (value as Number).toFloat()
    Record::class.java.isAssignableFrom(cls) -> cls.getDeclaredConstructor().newInstance().also { record ->
      val map = value as Map<*, *>
      for (field in cls.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }) {
        if (!map.containsKey(field.name)) continue
        field.isAccessible = true
        field.set(record, convert(map[field.name], field.type))
      }
    }
    else -> value
  }
}
