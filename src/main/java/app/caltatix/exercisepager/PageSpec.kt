package app.caltatix.exercisepager

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

// One page of the `pages` prop.
class PageSpec : Record {
  @Field val id: String = ""
  @Field val uri: String = ""
  @Field val thumbnailUri: String? = null
  // Request headers sent with the video and the thumbnail.
  @Field val headers: Map<String, String>? = null

  val headerMap: Map<String, String>
    get() = headers ?: emptyMap()

  // Identifies the loaded content: a player reloads when its page's key changes.
  val key: String
    get() = "$uri ${headerMap.toSortedMap()}"
}
