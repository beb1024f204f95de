/*
 * Adapts an (index, item) key function so callers supply only the index.
 */
package app.garnotec.android.ui.debts

class PersonItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
