package app.garnotec.android.ui.shop

/** Which strip row is being built. */
internal enum class SummaryRowKind { OWED_TO_ME, I_OWE, CHEQUES_OUT, CHEQUES_IN }
