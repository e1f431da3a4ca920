/*
 * Buffers log messages in memory and sends them in batches. LinkLogger writes each message to
 * logcat and appends it to a locked list. LinkTask drains that list and posts it as JSON, and it
 * sends no request while there is no base URL or nothing is queued. The handler thread starts on
 * the first use of handler, which start forces.
 */
package io.enode.link.util

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import io.enode.link.model.Level
import io.enode.link.model.LogRequest
import io.enode.link.model.appJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps LinkKit's log messages until LinkTask sends them, on the logger's own thread, to the
 * API under baseUrl.
 */
object LinkLogger {
    internal const val TAG = "LinkKit"

    /**
     * While this is empty, LinkTask sends nothing and messages stay queued.
     */
    var baseUrl = ""
    /**
     * Sent as the X-Link-State header.
     */
    var state = ""
    var isInitialized = false
    var context: Context? = null

    /**
     * A HandlerThread can be started only once; starting it inside the lazy handler guarantees
     * exactly one start.
     */
    private val thread = HandlerThread("LinkLogger")
    private val messages = mutableListOf<LogRequest.LogMessage>()

    /**
     * The default lazy is synchronized, so concurrent first uses still create a single Handler.
     */
    val handler: Handler by lazy {
        thread.start()
        Handler(thread.looper)
    }

    /** Starts the logger's thread. */
    fun start() {
        handler
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
        keep(msg, Level.info, null)
    }

    fun error(msg: String, throwable: Throwable?) {
        Log.e(TAG, msg, throwable)
        keep(msg, Level.error, throwable)
    }

    private fun keep(msg: String, level: Level, throwable: Throwable?) = synchronized(messages) {
        // The time is in epoch milliseconds, and the stack trace text is null when there is no
        // throwable.
        messages += LogRequest.LogMessage(msg, level, System.currentTimeMillis(), throwable?.stackTraceToString())
    }

    /** Takes out every message kept so far. */
    internal fun drain(): List<LogRequest.LogMessage> = synchronized(messages) {
        // Copying and clearing happen under one lock, so a message kept in between is neither lost
        // nor sent twice.
        messages.toList().also { messages.clear() }
    }
}

/**
 * Sends what LinkLogger holds as one LogRequest JSON, by HTTP POST to baseUrl + /logs with the
 * link state in the X-Link-State header.
 */
class LinkTask : Runnable {
    override fun run() {
        val baseUrl = LinkLogger.baseUrl
        if (baseUrl.isEmpty()) return
        // Once drained, messages are gone from the buffer whatever the POST below does.
        val messages = LinkLogger.drain()
        if (messages.isEmpty()) return
        val body = appJson.encodeToString(LogRequest.serializer(), LogRequest(VERSION, messages))
        try {
            // trimEnd avoids a double slash: base/ and base both give base/logs.
            val connection = URL(baseUrl.trimEnd('/') + "/logs").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Link-State", LinkLogger.state)
            connection.outputStream.use { it.write(body.toByteArray()) }
            // A status outside 200..299 is only logged as a warning.
            if (connection.responseCode !in 200..299) Log.w(LinkLogger.TAG, "The log was refused: ${connection.responseCode}")
            connection.disconnect()
        } catch (e: IOException) {
            Log.e(LinkLogger.TAG, "Sending the log failed", e)
        }
    }

    companion object {
        const val VERSION = "1.0.0"
    }
}
