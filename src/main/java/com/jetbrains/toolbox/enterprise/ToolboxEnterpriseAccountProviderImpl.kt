/*
 * Manages enterprise accounts that sign in through OAuth against the server named in the machine
 * config, building on the generic account provider. activeAccount joins the stored accounts with
 * the current config, and the init block turns that into a debounced loginRequired signal. A login
 * runs from initiateLogin through the base class to handle, which fetches the user's details,
 * stores the account with its token and ends the login. In snapshot builds an environment variable
 * can trigger an immediate scripted login during construction. All literal text comes from the
 * companion's strings table, which is filled once before any instance is built.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.getSession
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.jsonObject
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.tinylog.kotlin.Logger
import kotlin.text.Charsets

class ToolboxEnterpriseAccountProviderImpl(
  downloadManager: DownloadManager,
  keychain: Keychain,
  osIntegrationManager: OSIntegrationManager,
  notifications: Notifications,
  private val timeProvider: TimeProvider,
  val enterpriseConfigManager: EnterpriseConfigManager,
  statisticsManager: StatisticsManager,
  clientProvider: ClientProvider
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(strings[18], strings[27], strings[6], OAuthSecureToken.serializer(), keychain, downloadManager, osIntegrationManager, notifications, statisticsManager, FusEnums.Account.TBE, timeProvider, clientProvider), ToolboxEnterpriseAccountProvider {
  /**
   * Private emitter; callers only see its slot through loginRequired.
   */
  private val _loginRequired: Signal<Boolean> = Signal()

  override val loginRequired: Slot<Boolean>
    get() = _loginRequired.slot

  /**
   * The active account is the stored account whose tbeServerUrl equals the current config's. It is
   * recomputed whenever either source changes and starts eagerly with null.
   */
  override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> =
    enterpriseConfigManager.solidConfig.combine(
      accounts
    ) { tbeConfig, accounts ->
      accounts.firstOrNull { it.tbeServerUrl == tbeConfig?.tbeServerUrl }
    }.stateIn(this, SharingStarted.Eagerly, null)

  init {
    // Runs only in snapshot builds, and only when the environment variable is set. The whole login
    // runs synchronously inside the constructor, so any failure here throws out of construction.
    if (Build.isSNAPSHOT) {
      val url = System.getenv(strings[31])
      if (url != null) {
        Logger.error(strings[7] + url + strings[9])
        OkHttpClient.Builder().build().run {
          val requestBuilder = Request.Builder()
            .url(url.toHttpUrl().newBuilder(strings[45])!!.build())
            .post(
              FormBody.Builder()
                .add(strings[37], strings[15])
                .add(strings[8], strings[22])
                .add(strings[19], strings[13])
                .add(strings[2], strings[42])
                .build()
            )

          // This is a blocking call on the constructing thread.
          val response = newCall(requestBuilder.build()).execute()

          if (!response.isSuccessful) {
            throw java.lang.IllegalArgumentException(strings[12] + url + strings[0] + response)
          }
          // An empty or missing body becomes "", which fails JSON parsing and throws.
          val parsedResponse = jsonx.parseToJsonElement(response.body?.bytes()?.decodeToString() ?: "").jsonObject
          // Only the field names are logged; the values are tokens
          Logger.debug(strings[29] + parsedResponse.keys)
          val accessToken = parsedResponse[strings[24]].asText()
          // expiresIn is 1 and createdAt is 15 minutes in the past, so the token already counts as
          // expired. For example, a token created at now minus 900000 ms with a 1-second lifetime
          // has passed its expiry, which makes refreshIfNeeded below refresh it at once.
          val exampleTokenResponse = OAuth2Token(
            accessToken = accessToken,
            idToken = parsedResponse[strings[10]].asText(),
            tokenType = strings[1],
            expiresIn = 1,
            refreshExpiresIn = 1,
            createdAt = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15)
          )

          // Requires a config to be loaded already; a null config throws here.
          val tbeConfig = enterpriseConfigManager.solidConfig.value!!

          val authConfiguration = createAuthConfiguration(tbeConfig)
            .copy(useTokenRedirectUri = true)
          // Steps run in order: initiateLogin sets up the login state that handle reads through
          // authState, and refreshIfNeeded then works on the account that handle stored.
          runBlocking(downloadManager.createSession()) {
            initiateLogin(authConfiguration)
            handle(exampleTokenResponse, authConfiguration)
            refreshIfNeeded()
          }
        }
      }
    }

    // Login is required only while a config exists and there is no matching account or it has
    // expired. The 100 ms debounce collapses bursts of changes from the two flows, and
    // collectLatest forwards only the newest value.
    launch {
      activeAccount.combine(enterpriseConfigManager.solidConfig) { account, config ->
        config != null && (account == null || account.expired)
      }.debounce(100L).collectLatest { needsLogin ->
        _loginRequired.invoke(needsLogin)
      }
    }
  }


  /**
   * Refresh goes to a path on the account's own server, with no extra parameters or authorization
   * and a JSON body.
   */
  override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount): RefreshConfiguration {
    return RefreshConfiguration(
      refreshUrl = account.tbeServerUrl + strings[17],
      parameters = emptyMap(),
      authorization = null,
      contentType = RefreshConfiguration.ContentType.JSON,
    )
  }

  override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token): OAuthSecureToken {
    return previousToken.updateFrom(newToken)
  }

  /**
   * Returns a copy; the original account is left unchanged.
   */
  override fun updateAccountTimestamp(account: ToolboxEnterpriseAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?): ToolboxEnterpriseAccount {
    return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
  }

  /**
   * If no login is in progress (authState is null), the token is dropped and nothing is stored.
   * Otherwise the authState value serves as the server base URL for the user-details request.
   */
  override suspend fun handle(token: OAuth2Token, authConfiguration: AuthConfiguration) {
    val secureToken = OAuthSecureToken(token)
    val account =
      requestUserDetails(secureToken, authState.value ?: return)
    add(account.copy(lastRefreshedAt = timeProvider.nowInSeconds(), refreshExpiresIn = token.refreshExpiresIn), secureToken, authConfiguration)
    cancelLogin()
    Logger.info(strings[3] + account.fullName + strings[4] + account.email + "" + account.id + "")
  }

  /**
   * Fetches the user profile with the token's authorization header and turns the UTF-8 response
   * body into an account tied to baseUrl.
   */
  private suspend fun requestUserDetails(secureToken: OAuthSecureToken, baseUrl: String): ToolboxEnterpriseAccount {
    val url = baseUrl + strings[34]
    val session = coroutineScope { getSession(coroutineContext) }
    val me = session.getAsync(
      url,
      0L,
      null,
      secureToken.authorizationHeader
    ).second.toString(Charsets.UTF_8)
    return ToolboxEnterpriseAccount.fromUserDetails(me, baseUrl)
  }

  /**
   * Every endpoint is derived from the config's server URL, and the token endpoint extends the
   * login URL. authState is the server URL, which handle later uses as the base for the
   * user-details request.
   */
  private fun createAuthConfiguration(config: TbeMachineConfig): AuthConfiguration {
    val tbeServerUrl = config.tbeServerUrl
    val loginUrl = tbeServerUrl + strings[16]
    return AuthConfiguration(
      authRequestParameters = mapOf(strings[43] to strings[41]),
      tokenRequestParameters = emptyMap(),
      authEndpoint = loginUrl,
      redirectUriTemplate = null,
      tokenEndpoint = loginUrl + strings[11],
      useTokenRedirectUri = false,
      authState = tbeServerUrl,
      appAuth = null,
      logoutEndpoint = strings[25],
      badResponseActionLabel = strings[40],
      contentType = RefreshConfiguration.ContentType.JSON,
    )
  }

  override fun initiateLogin(config: TbeMachineConfig) {
    initiateLogin(createAuthConfiguration(config))
  }

  /**
   * Returns null for accounts of any other type.
   */
  override fun tryCast(account: Account): ToolboxEnterpriseAccount? {
    return account as? ToolboxEnterpriseAccount
  }

  private companion object {
    // Text constants, unpacked once from two length-prefixed blocks
    private val strings: Array<String> = unpackStrings()

    /**
     * Walks each block one chunk at a time. The first chunk's length is fixed ('2'.code, i.e. 50,
     * then 14 for the second block). After that, the char that follows each chunk gives the next
     * chunk's length. Position starts at -1 and is incremented before each read, which skips the
     * length char. All 46 slots must be filled before the cast at the end.
     */
    private fun unpackStrings(): Array<String> {
      val table = arrayOfNulls<String>(46)
      var index = 0
      var block = ""
      var blockLength = block.length
      var chunkLength = '2'.code
      var position = -1
      var seed = 55
      var lastBlock = false
      while (true) {
        position++
        val chunk = block.substring(position, position + chunkLength)
        table[index++] = unmask(seed, toChars(chunk))
        position += chunkLength
        if (position < blockLength) {
          chunkLength = block[position].code
          continue
        }
        if (lastBlock) {
          break
        }
        block = ""
        blockLength = block.length
        chunkLength = 14
        position = -1
        // The second block is unmasked with its own seed.
        seed = 25
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // Single-char chunks get an extra XOR with 0x26 before the common unmask.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x26).toChar()
      }
      return chars
    }

    private fun unmask(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 chars and is combined with the seed. For example, index 8 with
        // seed 55 gives 8 % 7 = 1, so mask 60, and 55 xor 60 = 11 is XORed into that char.
        val mask = when (index % 7) {
          0 -> 9
          1 -> 60
          2 -> 61
          3 -> 89
          4 -> 72
          5 -> 112
          else -> 38
        }
        chars[index] = (chars[index].code xor (seed xor mask)).toChar()
      }
      // Interning makes each unpacked constant share one String instance with any equal interned
      // string.
      return String(chars).intern()
    }
  }
}
