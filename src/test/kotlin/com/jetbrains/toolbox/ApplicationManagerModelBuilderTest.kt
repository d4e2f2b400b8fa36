/*
 * Tests that the application model builder orders local channels by the user's ordering setting
 * and lists every feed application with its builds newest first. It also checks that filtered
 * types are dropped and that pending actions are marked in the JSON form. Each test makes its
 * channels as directories in a temporary folder. The builder gets plain settings, no channel
 * settings and fixed local items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.OrderingSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// The builder as createToolboxServices makes it, with the program's history holder and filters. The program's
// SettingsManagerImpl, ChannelSettingsManager and LocalApplications fail when first used (empty string tables), so
// the settings, channel settings and local builds come from plain holders here. A channel with a newer or older
// build in the feed that it may install needs an InstallItem, which fails likewise: the channels here have none.
class ApplicationManagerModelBuilderTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own directory, and tearDown
     * removes it.
     */
    private val dir: File = Files.createTempDirectory("model").toFile()

    @AfterEach
    fun tearDown() {
        dir.deleteRecursively()
    }

    /**
     * The channel directory is created under dir and named by the id, so all channel files stay
     * inside the temporary folder.
     */
    private fun channel(type: String, id: String) = LocalChannel(false, File(dir, id).apply { mkdirs() }, type, id, false)

    /**
     * A local build is a path inside its channel directory; the file itself is never created.
     */
    private fun local(channel: LocalChannel, build: String) = File(channel.channelDirectory, build).let {
        LocalFeedItem(RemoteFeedItem(applicationType = channel.applicationType, build = build), it.path, it, channel)
    }

    private fun remote(type: String, build: String) = RemoteFeedItem(applicationType = type, build = build)

    @Test
    fun `the model lists the user's channels in his order and every application of the feed newest first`() = runBlocking {
        val idea = channel("IDEA", "idea-1")
        val webStorm = channel("WebStorm", "ws-1")
        val hidden = channel("Hidden", "hidden-1")
        // Only WebStorm's channel appears in the ordering, and the test expects it first, ahead of
        // IDEA.
        val settings = SelfSettings(ordering = OrderingSettings(local = listOf(ApplicationIdAndChannel("WebStorm", "ws-1"))))
        // IDEA has builds 1 and 2, so its entry must use build 2 and list both builds newest
        // first.
        val builder = builder(settings, listOf(local(idea, "1"), local(idea, "2"), local(webStorm, "5"), local(hidden, "1")))
        // The filter rejects the Hidden type, which must be missing from both the local and the
        // remote entries even though it has a local build and a feed item.
        val filters = ApplicationFilters(arrayOf(object : ApplicationFilter() {
            override fun accept(applicationType: String) = applicationType != "Hidden"
        }))
        // Rider's builds appear as 3 and then 10, but must come out as 10 then 3, so builds are
        // compared as numbers rather than as text.
        val feed = RemoteFeed(listOf(remote("IDEA", "2"), remote("Rider", "3"), remote("WebStorm", "5"), remote("Rider", "10"), remote("Hidden", "1")))

        val model = builder.build(feed, filters)

        assertEquals(listOf("ws-1", "idea-1"), model.localEntries.map { it.channel.channelId })
        val ideaEntry = model.localEntries[1]
        assertEquals("2", ideaEntry.localItem.build)
        assertEquals(listOf("2", "1"), ideaEntry.installedItems.map { it.build })
        assertEquals(listOf("IDEA", "Rider", "WebStorm"), model.remoteEntries.map { it.applicationType })
        assertEquals(listOf("10", "3"), model.findRemoteEntry("Rider")!!.remoteItems.map { it.build })
        assertEquals(null, model.findRemoteEntry("Hidden"))

        val pending = ApplicationPendingActions(ProgressManager())
        // A pending action on IDEA's build in use must show its title in the JSON of the second
        // local entry only.
        pending.subscribe(ideaEntry.localItem, "Updating", ActionProgress.ProgressType.NORMAL)
        val shown = model.toJSON(pending)
        // The pending actions are a coroutine scope, cancelled once the JSON is taken so that its
        // coroutines do not outlive the test.
        pending.cancel()
        assertEquals(listOf(null, "Updating"), shown.local.map { it.pending?.title })
        assertEquals(listOf("IDEA", "Rider", "WebStorm"), shown.remote.map { it.feedItem.applicationType })
    }

    @Test
    fun `an update starts from the build in use, not from the newest build of the feed`() = runBlocking {
        // The newer build has expired, so that no update (an InstallItem) is offered for it
        val newer = RemoteFeedItem(applicationType = "IDEA", build = "3", expirationDate = Instant.EPOCH)
        // With build 2 installed and only an expired build 3 in the feed, the root item must stay
        // at build 2.
        val model = builder(SelfSettings(), listOf(local(channel("IDEA", "idea-1"), "2"))).build(RemoteFeed(listOf(newer)), ApplicationFilters(arrayOf()))
        assertEquals("2", model.localEntries.single().rootItem.build)
    }

    /**
     * Local items are fixed, with no detected or installing items, and the last argument is an
     * empty list.
     */
    private fun builder(settings: SelfSettings, items: List<LocalFeedItem>) =
        ApplicationManagerModelBuilder(Settings(settings), NoChannelSettings, LocalApplicationsHistoryHolderImpl(),
            object : LocalFeedItemsProvider {
                override val localItems = MutableStateFlow(items)
                override val detectedItems = MutableStateFlow(emptyList<LocalFeedItem>())
                override val installingItems = MutableStateFlow(emptyMap<LocalChannel, RemoteFeedItem>())
            }, emptyList())

    /**
     * Serves the given settings from a plain state flow; the signals and proxy fields only satisfy
     * the interface.
     */
    private class Settings(value: SelfSettings) : SettingsManager {
        override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
        override val settings = MutableStateFlow(value)
        override val proxyCredentialsRequired = Signal<String>()
        override val onProxyCredentialsRequired = proxyCredentialsRequired.slot
        override val onModalActionProgress = Signal<String>().slot
        override val onModalActionFinished = Signal<Unit>().slot
        override val isFirstRun = false
        override var proxyPassword = ""
    }

    /**
     * Has no settings for any channel and keeps nothing that is saved.
     */
    private object NoChannelSettings : ChannelSettingsManagerBase {
        override suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings? = null
        override suspend fun saveChannelSettings(item: LocalChannel, settings: ChannelSettings?) = Unit
    }
}
