/*
 * Provides a replaceable global logger. PrintingLogger indents each message by the current
 * thread's depth and hands it to every printer, such as the console or a text file that is
 * appended to. Info output can be switched off, and debug output stays off until debugEnabled is
 * set, while log, warn and error always print. The consoleLog functions forward to whichever
 * logger setLogger installed last.
 */
package io.ralraro.core.log

import io.ralraro.core.utilities.exceptionCauseMessage
import java.io.File

interface LogMessage {
    fun toLogString(): String
}

class StringLog(private val message: String) : LogMessage {
    override fun toLogString(): String = message
}

interface LogPrinter {
    fun print(message: String)
}

object ConsolePrinter : LogPrinter {
    override fun print(message: String) = println(message)
}

class LogDirectory(private val directory: String, private val fileName: String) {
    val file: File get() = File(directory, fileName)
}

class TextFilePrinter(private val logDirectory: LogDirectory) : LogPrinter {
    override fun print(message: String) {
        val file = logDirectory.file
        // The log folder is created on first write; appendText keeps earlier lines, and each
        // message ends with a line separator.
        file.parentFile?.mkdirs()
        file.appendText(message + System.lineSeparator())
    }
}

interface LogStrategy {
    fun log(message: String)
    fun log(message: LogMessage)
    fun log(e: Throwable, message: String? = null)
    fun debug(message: String)
    fun debug(e: Throwable, message: String? = null)
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
    fun boundary()
    fun <T> withIndentation(count: Int, block: () -> T): T
    fun enableInfoLogging()
    fun disableInfoLogging()
    var debugEnabled: Boolean
}

private class PrintingLogger(private val printers: List<LogPrinter>) : LogStrategy {
    /**
     * The depth is kept per thread, so nested withIndentation calls on one thread do not shift
     * lines printed by another thread.
     */
    private val indentation = ThreadLocal.withInitial { 0 }
    private var infoEnabled = true
    override var debugEnabled = false

    private fun print(message: String) {
        // prependIndent indents every line of a multi-line message, such as an HTTP log block, and
        // not just its first line.
        val text = message.prependIndent(" ".repeat(indentation.get()))
        printers.forEach { it.print(text) }
    }

    override fun log(message: String) = print(message)
    override fun log(message: LogMessage) = print(message.toLogString())
    override fun log(e: Throwable, message: String?) = print(listOfNotNull(message, exceptionCauseMessage(e)).joinToString(" "))
    override fun debug(message: String) { if (debugEnabled) print(message) }
    override fun debug(e: Throwable, message: String?) { if (debugEnabled) log(e, message) }
    override fun info(message: String) { if (infoEnabled) print(message) }
    override fun warn(message: String) = print(message)
    override fun error(message: String) = print(message)
    override fun boundary() = print("")
    override fun enableInfoLogging() { infoEnabled = true }
    override fun disableInfoLogging() { infoEnabled = false }

    override fun <T> withIndentation(count: Int, block: () -> T): T {
        val previous = indentation.get()
        indentation.set(previous + count)
        try {
            return block()
        } finally {
            indentation.set(previous)
        }
    }
}

fun newLogger(printers: List<LogPrinter> = listOf(ConsolePrinter)): LogStrategy = PrintingLogger(printers)

var logger: LogStrategy = newLogger()
    private set

fun setLogger(newLogger: LogStrategy) {
    logger = newLogger
}

fun consoleLog(message: String) = logger.log(message)

fun consoleLog(message: LogMessage) = logger.log(message)

fun consoleLog(e: Throwable, message: String? = null) = logger.log(e, message)
