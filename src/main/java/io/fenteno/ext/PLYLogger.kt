/*
 * Logs the SDK's messages. Each line at or above Fenteno.logLevel goes to Logcat under one tag. It
 * is also recorded in logs while Fenteno.recordLogs is on, and handed to every registered
 * PLYLogging.
 */
package io.fenteno.ext

import android.util.Log

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

/** Receives every log line at or above [Fenteno.logLevel]. */
interface PLYLogging {
    fun log(message: String, throwable: Throwable?, level: LogLevel)
}

internal object PLYLogger {
    private const val TAG = "Fenteno"

    val loggers: MutableList<PLYLogging> = mutableListOf()

    /** Lines recorded while [Fenteno.recordLogs] is on, returned by [Fenteno.retrieveLogs]. */
    val logs: MutableList<String> = mutableListOf()

    fun d(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.DEBUG)
    fun i(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.INFO)
    fun w(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.WARN)
    fun e(message: String, throwable: Throwable? = null) = log(message, throwable, LogLevel.ERROR)

    /** Timing lines of the SDK itself, kept at debug level. */
    fun internalLog(message: String) = log(message, null, LogLevel.DEBUG)

    fun log(message: String, throwable: Throwable?, level: LogLevel) {
        // Compares by declaration order: with logLevel WARN, DEBUG and INFO lines return here
        // before reaching any sink.
        if (level < Fenteno.logLevel) return
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
        if (Fenteno.recordLogs) {
            // Locks on logs, since lines may come from several threads; a line reads like "ERROR:
            // message (exception)".
            synchronized(logs) { logs.add("${level.name}: $message" + (throwable?.let { " ($it)" } ?: "")) }
        }
        // Iterates a copy, so a logger may add or remove loggers while it is called.
        loggers.toList().forEach { it.log(message, throwable, level) }
    }
}
