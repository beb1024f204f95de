package app.garnotec.android.ui.entry

import app.garnotec.android.data.Category
import app.garnotec.core.MoneyDirection

/**
 * النتيجة: بيانات العملية المحفوظة + الفئة.
 */
data class SavedEntry(
    val entryId: String,
    val direction: MoneyDirection,
    val amountText: String,
    val amountMinor: Long,
    val currency: String,
    val categoryId: String,
    val category: Category?,
    /** اليوم المختار، أو null عند تعذّره. */
    val selectedDay: String?,
    /** نص الملاحظة كما حُفظ. */
    val note: String,
    val place: String = "cash",
)
