/*
 * Adapts a per-item content-type function to index form by looking up items[index].
 */
package com.torvavia.qa.ui.screens

internal class ItemContentTypeAt(
  val contentType: (Any?) -> Any?,
  val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
