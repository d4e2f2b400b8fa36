/*
 * Merges the accounts of several providers into one observable list and persists that list to a
 * JSON file. At start-up a coroutine reads the file, hands the stored accounts to every provider,
 * rewrites tokens on Windows, and then writes the merged list back each time it changes. A mutex
 * keeps file reads and writes from overlapping. A scheduler calls refreshIfNeeded on every
 * provider and reports user states. URIs are routed to the first provider that accepts them.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

@Suppress("EXPERIMENTAL_API_USAGE")
class AccountManagerImpl(
    private val accountsFile: File,
    @Deprecated("Temporary solution") private val windowsKeychainFixer: WindowsKeychainFixer,
    backgroundTaskScheduler: BackgroundTaskScheduler,
    providers: List<AccountProvider<out Account, out SecureAccountToken>>,
    val statisticsManager: StatisticsManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : AccountManager, CoroutineScope {

    /**
     * The unchecked cast lets the out-projected list be used with invariant Account and token
     * types. The cast reuses the same list object.
     */
    @Suppress("UNCHECKED_CAST")
    override val providers = providers as List<AccountProvider<Account, SecureAccountToken>>

    /**
     * Held by both loadAccounts and storeAccounts, so a store never runs in the middle of a load.
     */
    private val accountFileMutex = Mutex()

    /**
     * Each provider gets its own collector. On any change, the whole list is rebuilt from every
     * provider's current value, so entries follow provider order. Eager sharing starts at
     * construction with an empty list.
     */
    override val accounts: StateFlow<List<Account>> = channelFlow<List<Account>> {
        providers.forEach { provider ->
            launch { provider.accounts.collectLatest { send(providers.flatMap { it.accounts.value }) } }
        }
    }.stateIn(this, SharingStarted.Eagerly, emptyList())

    /**
     * Interleaves every provider's events into one stream. With no replay, a subscriber sees only
     * events emitted after it subscribes.
     */
    override val authEvent: SharedFlow<AuthEvent> = providers.map {
        it.authEvent
    }.merge().shareIn(this, SharingStarted.Eagerly)

    init {
        // Steps run in sequence. Tokens are fixed only after loading, and storing starts last, so
        // the file is read before anything is written to it.
        launch {
            loadAccounts()
            fixTokens()

            delay(10)
            statisticsManager.reportUserStates(this@AccountManagerImpl)
            // collectLatest cancels a store still waiting for the mutex when a newer list arrives.
            accounts.collectLatest { storeAccounts(it) }
        }

        backgroundTaskScheduler.runAndSchedule(30000L) {
            providers.forEach {
                it.refreshIfNeeded()
            }
        }

        backgroundTaskScheduler.schedule { statisticsManager.reportUserStates(this@AccountManagerImpl) }
    }

    private fun fixTokens() {
        if (!OS.isWindows()) {
            return
        }

        windowsKeychainFixer.rewriteTokens(providers)
    }

    private fun loadAccountsJson(): AccountsJson {
        return try {
            val accountsString = accountsFile.readText()
            // An empty file counts as no stored accounts rather than a parse error.
            if (accountsString.isEmpty()) {
                AccountsJson()
            } else {
                jsonx.decodeFromString(AccountsJson.serializer(), accountsString)
            }
        } catch (e: Throwable) {
            Logger.warn(strings[2] + e.message)
            AccountsJson()
        }
    }

    private suspend fun loadAccounts() {
        accountFileMutex.withLock {
            val storedAccounts = loadAccountsJson().accounts

            providers.forEach { it.tryLoadAccounts(storedAccounts) }
        }
    }

    private suspend fun storeAccounts(accounts: List<Account>) {
        accountFileMutex.withLock {
            // If there is nothing to store and no file yet, no file is created. An existing file
            // is still overwritten with an empty list.
            if (accounts.isEmpty() && !accountsFile.exists()) {
                Logger.info(strings[11])
                return
            }

            // Lists each account as its class name, then the separator, then its id. Two accounts
            // give two comma-separated entries.
            val accountsDebug = accounts.joinToString { "${it::class.simpleName}$accountLabelSeparator${it.id}" }

            Logger.info(strings[14] + accountsDebug)

            val accountsString = accountJson.encodeToString(AccountsJson.serializer(), AccountsJson(accounts))

            accountsFile.writeText(accountsString)
        }
    }

    override fun canHandle(uri: URI): Boolean {
        return providers.any { it.canHandle(uri) }
    }

    override suspend fun handle(uri: URI) {
        // When several providers accept a URI, the first in list order wins. When none accepts it,
        // the call only logs.
        val provider = providers.firstOrNull { it.canHandle(uri) }
        if (provider != null) {
            Logger.debug(strings[5] + provider.displayName + strings[0] + uri)
        } else {
            Logger.debug(strings[3] + uri)
        }

        provider?.handle(uri)
    }

    companion object {
        private val strings: Array<String> = decodePool(
            arrayOf(Triple("", 5, 78), Triple("", 17, 125)),
            intArrayOf(25, 17, 119, 85, 98, 90, 2),
            2
        )

        private val accountLabelSeparator: String = decodePool(
            arrayOf(Triple("", 2, 54)),
            intArrayOf(58, 55, 20, 69, 8, 5, 47),
            0x2f
        )[1]

        /**
         * Used only for writing. Because encodeDefaults is set, fields left at their default value
         * are still written to the file.
         */
        private val accountJson: Json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }

        // Each part is (encoded data, length of the first chunk, key); every chunk is followed by the length of the next one.
        private fun decodePool(parts: Array<Triple<String, Int, Int>>, table: IntArray, singleCharXor: Int): Array<String> {
            val result = ArrayList<String>()
            for ((data, firstChunk, key) in parts) {
                var chunk = firstChunk
                var index = -1
                while (true) {
                    index++
                    result.add(decode(key, prepare(data.substring(index, index + chunk), singleCharXor), table))
                    index += chunk
                    if (index >= data.length) {
                        break
                    }
                    // The character after each chunk holds the length of the next chunk. The
                    // increment at the top of the loop then skips that length character.
                    chunk = data[index].code
                }
            }
            return result.toTypedArray()
        }

        /**
         * A chunk shorter than two characters gets an extra XOR with singleCharXor before the
         * shared decode step.
         */
        private fun prepare(value: String, singleCharXor: Int): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharXor).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor table[index % 7], so the table pattern repeats
         * every seven characters; with index 8, table[1] is used.
         */
        private fun decode(key: Int, chars: CharArray, table: IntArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
            }
            // intern returns the pooled String instance for equal contents.
            return String(chars).intern()
        }
    }
}
