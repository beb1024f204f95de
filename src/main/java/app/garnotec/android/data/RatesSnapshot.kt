package app.garnotec.android.data

import java.time.Instant

/** A parsed rates file. */
class RatesSnapshot(
    /** When these rates were true. */
    val asOf: Instant,
    /** When they were published: what the freshness rule acts on. */
    val fetchedAt: Instant,
    /** Each currency code's rate. */
    val rates: Map<String, String>,
    /** The original JSON body, kept verbatim. */
    val rawJson: String,
)
