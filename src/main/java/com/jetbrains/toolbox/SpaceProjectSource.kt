/*
 * Lists the repositories of every signed-in Space account and publishes them as projects. The
 * coroutine started in init reruns the search whenever the account list changes and cancels any
 * search still running. forcedSearch starts one more search with the current accounts. Each search
 * runs in a download session and asks each server's repositories endpoint using the account's
 * bearer token. Every repository becomes a Space project whose path is its clone URL. An account
 * that fails adds no projects but does not stop the others.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * The repositories of the user's Space servers, one project each, asked of every server that a
 * Space account signs in to.
 */
class SpaceProjectSource(
    private val downloadManager: DownloadManager,
    private val spaceAccountProvider: SpaceAccountProvider,
    private val timeProvider: TimeProvider,
) : ProjectSource, CoroutineScope {
    /**
     * SupervisorJob keeps a failed search from cancelling the scope, and with it the account
     * watcher.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler

    private val _projects = MutableStateFlow(listOf<Project>())
    override val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    init {
        launch { spaceAccountProvider.accounts.collectLatest { search(it) } }
    }

    override fun forcedSearch() {
        launch { search(spaceAccountProvider.accounts.value) }
    }

    private suspend fun search(accounts: List<SpaceAccount>) = withContext(downloadManager.createSession()) {
        // The whole list is replaced at once, so an account that is removed loses its projects at
        // the next search.
        _projects.value = accounts.flatMap { account ->
            try {
                repositories(account)
            } catch (e: Exception) {
                Logger.warn(e, "Cannot list the repositories of ${account.instanceUrl}")
                emptyList()
            }
        }
    }

    private suspend fun repositories(account: SpaceAccount): List<Project> {
        val token = spaceAccountProvider.getToken(account.id)
        // Trailing slashes are trimmed, so an instance URL ending in "/" does not produce a double
        // slash before the API path.
        val url = account.instanceUrl.trimEnd('/') + REPOSITORIES_PATH
        // Destructures the answer into the response status and the raw body bytes.
        val (result, body) = getSession(kotlin.coroutines.coroutineContext).getAsync(url, -1, authorization = "Bearer ${token.accessToken}")
        // An unsuccessful response gives no projects for this account, and nothing is logged.
        if (!result.isSuccessful) return emptyList()
        val domain = SpaceServiceInstance(account.instanceUrl).domain
        // All repositories get the same time, the moment of the search, since only the name and
        // clone URL are read from the response.
        val seen = Instant.ofEpochSecond(timeProvider.nowInSeconds())
        // Unknown JSON keys are ignored, and a missing data field gives an empty list.
        return json.decodeFromString<Repositories>(body.decodeToString()).data.map { repository ->
            Project(repository.name, repository.cloneUrl, repository.cloneUrl, seen, ProjectType.Space).also {
                it.addVcsItem(VcsInfo(repository.cloneUrl, RepoProvider(RepoType.Space, domain)))
            }
        }
    }

    /**
     * Only the fields read here are declared, and the other keys in the response are skipped.
     */
    @Serializable
    private class Repositories(val data: List<Repository> = emptyList())

    @Serializable
    private class Repository(val name: String, val cloneUrl: String)

    companion object {
        const val REPOSITORIES_PATH = "/api/http/projects/repositories"
        private val json = Json { ignoreUnknownKeys = true }
    }
}
