/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package com.torvavia.qa.ui.screens

internal class ItemKeyAt(
  val key: (Any?) -> Any?,
  val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
