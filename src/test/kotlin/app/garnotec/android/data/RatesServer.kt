package app.garnotec.android.data

import java.io.File

/** stubs/rates_server.py on a free port, serving [rates] (one "CODE rate" a line), with the app pointed at it. */
internal class RatesServer(rates: String) : AutoCloseable {
    val file: File = File.createTempFile("rates", ".txt").apply { writeText(rates) }
    private val process = ProcessBuilder("python3", "stubs/rates_server.py", "--port", "0", "--rates", file.path)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    init {
        val port = process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
        System.setProperty("garnotec.rates_url", "http://127.0.0.1:$port/api")
    }

    override fun close() {
        System.clearProperty("garnotec.rates_url")
        process.destroy()
        file.delete()
    }
}
