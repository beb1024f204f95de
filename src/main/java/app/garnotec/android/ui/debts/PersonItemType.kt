package app.garnotec.android.ui.debts

// Rows share no content type.
class PersonItemType(private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // Read only so an out-of-range index throws; the value is unused.
    items[index]
    return null
  }
}
