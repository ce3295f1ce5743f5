// Stand-in for expo-modules-core's records. Own code, written from this module's callers.
package expo.modules.kotlin.records

/** A class whose @Field properties the host fills from a JavaScript object's keys of the same names. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
