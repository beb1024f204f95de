package app.garnotec.android.data

/** Fetches the body at a URL. */
interface RatesApi {
    /** Returns the response body. */
    suspend fun get(url: String): String
}
