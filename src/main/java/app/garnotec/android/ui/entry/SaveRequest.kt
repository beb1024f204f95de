package app.garnotec.android.ui.entry

import app.garnotec.core.MoneyDirection

/** طلب الحفظ: الاتجاه + المبلغ + الفئة + التاريخ المختار + ملاحظة/مكان. */
data class SaveRequest(
    val direction: MoneyDirection,
    /** المبلغ بالوحدة الأصغر للعملة */
    val amountMinor: Long,
    val currency: String,
    val categoryId: String,
    val occurredOn: String,
    val note: String?,
    val place: String = "cash",
)
