package app.caltatix.exercisepager

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

// A horizontal band of the view, in dp, where a horizontal drag scrubs instead of paging.
class GestureZone : Record {
  @Field val id: String = ""
  @Field val top: Double = 0.0
  @Field val bottom: Double = 0.0
}
