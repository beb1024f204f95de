package app.garnotec.core

import java.util.Locale

/** The currencies offered for each region, in display order. */
private val currenciesByRegion: Map<String, List<String>> = mapOf(
    "PS" to listOf("ILS", "JOD", "USD"),
    "JO" to listOf("JOD", "USD"),
    "IL" to listOf("ILS", "USD", "JOD"),
    "SA" to listOf("SAR", "USD"),
    "AE" to listOf("AED", "USD"),
    "KW" to listOf("KWD", "USD"),
    "QA" to listOf("QAR", "USD"),
    "BH" to listOf("BHD", "USD"),
    "OM" to listOf("OMR", "USD"),
    "EG" to listOf("EGP", "USD"),
    "LB" to listOf("LBP", "USD"),
    "SY" to listOf("SYP", "USD", "TRY"),
    "IQ" to listOf("IQD", "USD"),
    "YE" to listOf("YER", "SAR", "USD"),
    "SD" to listOf("SDG", "USD"),
    "LY" to listOf("LYD", "USD"),
    "TN" to listOf("TND", "USD"),
    "DZ" to listOf("DZD", "USD"),
    "MA" to listOf("MAD", "USD"),
    "MR" to listOf("MRU", "USD"),
    "SO" to listOf("SOS", "USD"),
    "DJ" to listOf("DJF", "USD"),
    "KM" to listOf("KMF", "USD"),
    "TR" to listOf("TRY", "USD"),
    "PK" to listOf("PKR", "USD", "SAR", "AED"),
    "ID" to listOf("IDR", "USD"),
    "BD" to listOf("BDT", "USD"),
)

/** The currencies for [region] in order, limited to known codes. An unmapped region gets USD. */
fun regionCurrencies(region: String?): List<String> =
    (currenciesByRegion[region?.uppercase(Locale.ROOT)] ?: listOf("USD"))
        .filter { Currencies.find(it) != null }

/** The currencies the picker offers for a region: the region's currencies first and in their order, then the
 *  base currency and the sorted in-use codes not already listed. */
fun pickerCurrencies(region: String?, inUse: List<String>, base: String): List<String> {
    // This starts from the region's filtered list, so an unmapped region starts with USD alone.
    val codes = regionCurrencies(region).toMutableList()
    (listOf(base) + inUse.sorted()).forEach { code ->
        if (code !in codes) codes.add(code)
    }
    // Codes already present keep their earlier position, and repeats in inUse are added once. For
    // example, with region JO, base EUR and inUse [USD, GBP], the result is [JOD, USD, EUR, GBP]
    // when JOD and USD are known codes.
    return codes
}
