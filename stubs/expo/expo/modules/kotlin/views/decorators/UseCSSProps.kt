// Stand-in for expo-modules-core's UseCSSProps decorator. This host has no CSS layer, so it adds nothing.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinition

@Suppress("FunctionName")
fun ViewDefinition<*>.UseCSSProps() = Unit
