/*
 * Runs an external program to completion on the calling thread: it writes a byte array to the
 * program's stdin and streams its stdout and stderr, as decoded text, to two callbacks. Each
 * stream gets its own daemon thread, started through a helper that returns only once the thread is
 * running. The main method waits with an optional timeout, kills a process that is still alive,
 * interrupts and joins the helpers, and then checks the exit code. Log and error text comes from
 * string tables that the object's initializer fills by XOR-decoding chunked strings.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared across all calls: the counter used to name runs and the message tables, which are built
 * once when the object is initialized.
 */
object ProcessesRunnerBlocking {

    /**
     * Blocks the caller until the process has ended and the helper threads have been interrupted
     * and joined. Start failures and non-zero exit codes go to errorResult.
     */
    fun executeProcessWithInputAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        input: ByteArray,
        additionalEnvironment: Map<String, String>,
        timeout: Long,
        onOutput: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        val flags = sharedStrings
        Logger.info("${decodedStrings[18]}$path${decodedStrings[20]}${arguments.joinToString("")}")

        // The user environment is prepared first, then the working directory is set. All three
        // streams are piped so this runner owns them, and stderr is kept separate so onError only
        // ever sees stderr.
        val builder = ProcessBuilder().apply {
            ProcessRunnerEnvironment.prepareUserEnvironment(this, additionalEnvironment)

            if (workingDir != null) {
                directory(workingDir)
            }

            redirectError(ProcessBuilder.Redirect.PIPE)
            redirectInput(ProcessBuilder.Redirect.PIPE)
            redirectOutput(ProcessBuilder.Redirect.PIPE)
            redirectErrorStream(false)
            // The executable and each argument are passed as separate command entries, so no shell
            // parses them.
            command(path.path, *arguments.toTypedArray())
        }

        // A failed start is logged and passed to errorResult before any helper thread exists.
        val process = try {
            builder.start()
        } catch (t: Throwable) {
            Logger.debug(t, "${decodedStrings[15]}$path${decodedStrings[21]}${arguments.joinToString("")}${decodedStrings[7]}${t.message}")
            errorResult("${decodedStrings[6]}${t.message}", t)
        }

        // Names the run from the file name plus a counter. For example, the first two runs of
        // "tool" get counters 42 and 43, so concurrent runs stay distinguishable in thread names
        // and logs.
        val myProcessName = "${path.name}${decodedStrings[8]}${processCounter.getAndIncrement()}"
        val charset = OS.getSystemCharset()

        Logger.debug("${decodedStrings[9]}$myProcessName${decodedStrings[23]}$charset${decodedStrings[12]}")

        // The whole input is written at once, then closed by use so the child sees end of input.
        // Doing this on its own thread means a child that fills its stdout before reading stdin
        // cannot deadlock the writer.
        val inputThread = thread(myProcessName, decodedStrings[14]) {
            process.outputStream.use { it.write(input) }
        }

        // Both readers wrap their callback in safeHandler, so an exception in user code is logged
        // instead of ending the reader.
        val outputThread = readThread(charset, myProcessName, decodedStrings[3], process, { it.inputStream }, safeHandler(myProcessName, decodedStrings[13], onOutput))
        val errorsThread = readThread(charset, myProcessName, decodedStrings[19], process, { it.errorStream }, safeHandler(myProcessName, decodedStrings[16], onError))

        val threads = listOf(inputThread, outputThread, errorsThread)
        val exitCode = try {
            try {
                // A timeout of zero or less means waiting with no limit.
                if (timeout <= 0) {
                    process.waitFor()
                }
                if (timeout > 0 || flags == null) {
                    // With a timeout of 5000, this waits up to 5 seconds. After that the process
                    // is killed just below.
                    if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                        Logger.debug(decodedStrings[10])
                    }
                }
            } catch (t: Throwable) {
                Logger.warn(t, "${decodedStrings[26]}${t.message}")
            }

            // Waiting after the forcible kill ensures the process has exited, so exitValue does
            // not throw.
            if (process.isAlive) {
                process.destroyForcibly().waitFor()
            }

            process.exitValue()
        } finally {
            // Threads are interrupted before being joined so the readers leave their polling loop,
            // drain what remains and return.
            for (thread in threads) {
                thread.interrupt()
                if (flags == null) {
                    break
                }
            }
            for (thread in threads) {
                thread.join()
                if (flags == null) {
                    break
                }
            }
        }

        Logger.debug("${decodedStrings[9]}$myProcessName${decodedStrings[4]}$exitCode")

        // An exit code of 0 returns normally; any other value is reported with the code.
        if (exitCode != 0) {
            errorResult("${decodedStrings[5]}$exitCode")
        }
    }

    /**
     * Starts a daemon thread named from the process and thread names and returns it only after it
     * has begun running.
     */
    private fun thread(processName: String, threadName: String, action: () -> Unit): Thread {
        val sem = Semaphore(0)
        val thread = kotlin.concurrent.thread(start = true, isDaemon = true, name = "$processName$threadName") {
            try {
                // Released first so the caller's acquire below returns as soon as the thread is
                // actually running.
                sem.release()
                action()
            } catch (t: Throwable) {
                // Interruption is the normal stop signal from the runner, so it is not logged; any
                // other failure is.
                if (t !is InterruptedException) {
                    Logger.error(t, "${threadMessages[0]}$processName${threadMessages[1]}$threadName${threadMessages[2]}${t.message}")
                }
            }
        }
        try {
            sem.acquire()
        } catch (t: InterruptedException) {
            Logger.warn(t, "${decodedStrings[9]}$processName${decodedStrings[0]}${t.message}")
            thread.interrupt()
        }
        return thread
    }

    @JvmStatic
    var sharedStrings: Array<String?>? = null
    private val decodedStrings: Array<String>
    private val threadMessages: Array<String>
    private val handlerMessages: Array<String>

    /**
     * Reader loop: it polls the stream while the process lives, hands bytes to
     * ProcessOutputDecoder, and after exit or interrupt drains the rest of the stream.
     */
    private fun readThread(
        charset: Charset,
        processName: String,
        threadName: String,
        process: Process,
        processStream: (Process) -> InputStream,
        callback: (String) -> Unit
    ): Thread {
        return thread(processName, threadName) {
            val buff = CharBuffer.allocate(CHAR_BUFFER_SIZE)
            val decoder = ProcessOutputDecoder(charset, buff, callback)
            var iterations = 0

            val flags = sharedStrings
            val bbuff = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
            processStream(process).use { stream ->
                try {
                    // Polling stops once the process exits or the runner interrupts this thread.
                    while (process.isAlive && !Thread.currentThread().isInterrupted) {
                        val status = stream.readAvailableByteBuffer(bbuff)
                        when (status) {
                            ReadResult.NOT_AVAILABLE -> {
                                // Counts consecutive polls that found no data; any arrival resets
                                // it.
                                iterations++

                                // Sleep a bit if no data is received
                                process.waitFor(100, TimeUnit.MILLISECONDS)

                                if (flags == null) {
                                    iterations = 0
                                    decoder.decode(bbuff)
                                }
                            }
                            ReadResult.NEW_DATA_ARRIVED -> {
                                // Feed the decoder with the encoded data
                                iterations = 0
                                decoder.decode(bbuff)
                            }
                            else -> {
                            }
                        }

                        // More than 5 means the sixth idle poll in a row, each waiting up to 100
                        // ms, so roughly 600 ms of silence before the decoder is forced.
                        if (iterations > 5) {
                            // Force the stream decoder if unable to read from the stream for several waits
                            iterations = 0
                            decoder.force()

                            if (flags == null) {
                                break
                            }
                        }
                    }

                    // Drain what is left in the stream once the process is gone or the thread is interrupted
                    while (true) {
                        // Each pass fills bbuff from the stream until it is full or a read returns
                        // no bytes, then decodes the filled part.
                        var total = 0
                        while (true) {
                            // Reads straight into the backing array at the buffer's position, then
                            // advances the position by hand so decode sees the new bytes.
                            val read = stream.read(bbuff.array(), bbuff.arrayOffset() + bbuff.position(), bbuff.remaining())
                            if (read > 0) {
                                total += read
                                bbuff.position(bbuff.position() + read)
                                Thread.yield()
                                if (bbuff.hasRemaining()) {
                                    continue
                                }
                            }
                            break
                        }
                        // A pass that read nothing means end of stream, so draining stops.
                        if (total == 0) {
                            break
                        }
                        decoder.decode(bbuff)
                        if (flags == null) {
                            break
                        }
                    }
                } finally {
                    // Called in finally so bytes the decoder still holds are delivered even if
                    // reading throws.
                    decoder.end(bbuff)
                }
            }

            if (ApplicationHandler.sharedText == null) {
                sharedStrings = arrayOfNulls(5)
            }
        }
    }

    /**
     * This part of the Base process is intended to make sure we don't die because of error in buggy
     * user handlers.
     *
     * @param processName  The name of the current process
     * @param threadName   The name of the handler we customize, used only for diagnostic reasons
     * @param anotherHandler The actual user handler
     */
    private fun safeHandler(processName: String, threadName: String, anotherHandler: (String) -> Unit): (String) -> Unit {
        // The handler tables are captured once here; the returned lambda runs on the reader
        // threads.
        val messages = handlerMessages
        return { string ->
            val flags = sharedStrings
            // Each line of the chunk is logged at debug level before the user handler sees the
            // whole chunk.
            for (line in string.lineSequence()) {
                Logger.debug("$processName${messages[3]}$threadName${messages[2]}$line")
                if (flags == null) {
                    break
                }
            }

            val errorPrefix = messages[4] + processName + messages[1]
            // Any throwable from the user handler is logged with the process name and swallowed.
            try {
                anotherHandler(string)
            } catch (t: Throwable) {
                Logger.error(t, "$errorPrefix${t.message}")
            }
        }
    }

    /**
     * Atomic so simultaneous calls never get the same number.
     */
    private val processCounter = AtomicLong(42)

    /**
     * The object's initializer runs before any method, so every table is filled before its first
     * use.
     */
    init {
        sharedStrings = arrayOfNulls(3)

        val strings = Array(28) { "" }
        // The 28-entry table is filled in two passes with different keys; the second pass starts
        // at the index returned by the first.
        val next = decodeChunks(strings, 0, "", '1'.code) { decodeString(69, it.decodeChars()) }
        decodeChunks(strings, next, "", '$'.code) { decodeString(119, it.decodeChars()) }
        decodedStrings = strings

        val handlerStrings = Array(5) { "" }
        val handlerNext = decodeChunks(handlerStrings, 0, "", 5) { decodeHandlerString(51, it.decodeHandlerChars()) }
        decodeChunks(handlerStrings, handlerNext, "", 3) { decodeHandlerString(73, it.decodeHandlerChars()) }
        handlerMessages = handlerStrings

        val threadStrings = Array(3) { "" }
        decodeChunks(threadStrings, 0, "", '&'.code) { decodeThreadString(13, it.decodeThreadChars()) }
        threadMessages = threadStrings
    }

    /**
     * Splits [encoded] into chunks, each prefixed by its length as a char (the first length is [firstLength]),
     * decodes them into [target] starting at [start] and returns the next free index.
     */
    private inline fun decodeChunks(
        target: Array<String>,
        start: Int,
        encoded: String,
        firstLength: Int,
        decode: (String) -> String
    ): Int {
        var index = start
        var chunkLength = firstLength
        var offset = 0
        while (true) {
            target[index++] = decode(encoded.substring(offset, offset + chunkLength))
            offset += chunkLength
            if (offset >= encoded.length) {
                break
            }
            // The next chunk's length is the code of the char right after the previous chunk, and
            // that char is skipped.
            chunkLength = encoded[offset].code
            offset++
        }
        return index
    }

    /**
     * Only a one-character chunk gets an extra XOR before the per-position decoding; longer chunks
     * pass through unchanged.
     */
    private fun String.decodeChars(): CharArray {
        val charArray = this.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 118).toChar()
        }
        return charArray
    }

    /**
     * XORs each char with variant XOR a key that repeats every 7 positions. Running it twice with
     * the same variant restores the input, and the result is interned so equal strings share one
     * instance.
     */
    private fun decodeString(variant: Int, chars: CharArray): String {
        chars.indices.forEach { idx ->
            val keyMatch = when (idx % 7) {
                0 -> 19
                1 -> 52
                2 -> 9
                3 -> 55
                4 -> 105
                5 -> 81
                else -> 118
            }
            val xorMask = variant xor keyMatch
            chars[idx] = (chars[idx].code xor xorMask).toChar()
        }
        return String(chars).intern()
    }

    private fun String.decodeThreadChars(): CharArray {
        val charArray = this.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 55).toChar()
        }
        return charArray
    }

    /**
     * Uses the same per-position XOR scheme as decodeString, with its own 7-entry key, for the
     * thread messages.
     */
    private fun decodeThreadString(mask: Int, chars: CharArray): String {
        chars.indices.forEach { idx ->
            val keyMatch = when (idx % 7) {
                0 -> 95
                1 -> 13
                2 -> 93
                3 -> 40
                4 -> 91
                5 -> 65
                else -> 55
            }
            chars[idx] = (chars[idx].code xor (mask xor keyMatch)).toChar()
        }
        return String(chars).intern()
    }

    private fun String.decodeHandlerChars(): CharArray {
        val charArray = this.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 51).toChar()
        }
        return charArray
    }

    /**
     * Uses the same scheme with a third 7-entry key, for the handler messages.
     */
    private fun decodeHandlerString(key: Int, chars: CharArray): String {
        chars.indices.forEach { idx ->
            val keyMatch = when (idx % 7) {
                0 -> 26
                1 -> 5
                2 -> 67
                3 -> 88
                4 -> 107
                5 -> 62
                else -> 51
            }
            val xorMask = key xor keyMatch
            chars[idx] = (chars[idx].code xor xorMask).toChar()
        }
        return String(chars).intern()
    }
}
