package app.garnotec.android.ui.entry

import app.garnotec.android.data.Category

/** مدخلات اللوحة: الفئات وعدد استخدامها والعملة. */
internal class PadInputs(
    val categories: List<Category>,
    val usage: Map<String, Int>,
    val currency: String,
)
