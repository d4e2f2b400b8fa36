/*
 * Shows a plain Swing window driven by the application manager. Tool state and snackbar flows are
 * collected on the manager's coroutine scope and handed to the Swing thread, where showTools
 * refreshes the list and the button states. Buttons and menu items find the selected tool through
 * items and launch the manager's suspend calls on that same scope. Opening the window, and every
 * licence prompt before an install, first go through afterAgreement. The frame is built lazily,
 * kept in frame, and cleared on close or hideAndDispose, so the next show builds a fresh one.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.ItemJson
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.Jsonx
import com.jetbrains.toolbox.datamodel.JsonxPrettyPrinted
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import compose.SnackbarManagerImpl
import compose.navigation.Navigator
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

/**
 * The program's window, in its plainest form: the list of the tools on this machine and of the feed, from the
 * application manager's state, with buttons for the selected tool, menus for all tools, the account and the
 * settings, and the snackbar of the moment with its action. Nothing opens before the end-user agreement is accepted.
 */
class ToolboxWindow(
    private val onActivated: (Navigator) -> Unit,
    private val onDeactivated: () -> Unit,
    private val themeManager: ThemeManagerImpl,
    private val applicationManager: ApplicationManagerImpl,
    private val projectsManager: ProjectsManagerImpl,
    private val accountManager: AccountManager,
    private val updateManager: UpdateManagerImpl,
    private val applicationDiskUsage: ApplicationDiskUsageImpl,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManagerImpl,
    private val settingsManager: SettingsManagerImpl,
    private val storageManager: StorageManagerImpl,
    private val feedjetManager: FeedjetManagerImpl,
    private val endUserAgreementManager: EndUserAgreementManager,
    private val resourceLoader: ResourceLoader,
    private val statisticsManager: StatisticsManagerImpl,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseInvitationManager: EnterpriseInvitationManagerImpl,
    private val serviceManager: ServiceManagerImpl,
    private val onboardingManager: OnboardingManagerImpl,
) {
    /**
     * Handed to onActivated each time the frame becomes active.
     */
    val navigator = Navigator()

    /**
     * Holds only display text; the tool behind each line is found at the same index in items.
     */
    private val tools = DefaultListModel<String>()
    private val toolList = JList(tools)

    /** The tools behind the lines of [tools]: the installed ones, then those of the feed. */
    private var items = emptyList<ItemJson>()
    /**
     * Lines before this index are installed tools and lines from it on are feed tools;
     * enableToolButtons relies on this split.
     */
    private var installedCount = 0
    /**
     * Three columns and as many rows as needed, holding the buttons made by addToolButtons in the
     * order they are added.
     */
    private val toolButtons = JPanel(GridLayout(0, 3))
    private val snackbarText = JLabel()
    private val snackbarAction = JButton()
    /**
     * Null while no window is open; it is only read and written on the Swing thread.
     */
    private var frame: JFrame? = null

    init {
        // collectLatest drops a model still waiting for its turn when a newer one arrives, and
        // invokeLater keeps Swing changes on the Swing thread.
        applicationManager.launch {
            applicationManager.state.collectLatest { model -> SwingUtilities.invokeLater { showTools(model) } }
        }
        applicationManager.launch {
            // With no snackbar shown, the label is emptied and the action button is hidden.
            snackbarManager.current.collectLatest { shown ->
                SwingUtilities.invokeLater {
                    snackbarText.text = shown?.info?.message ?: ""
                    snackbarAction.text = shown?.info?.actionLabel ?: ""
                    snackbarAction.isVisible = shown?.info?.actionLabel != null
                }
            }
        }
        // Hidden until a snackbar with an action label arrives.
        snackbarAction.isVisible = false
        // Answers true to the snackbar shown at the time of the click.
        snackbarAction.addActionListener { snackbarManager.answer(true) }
        // Only the item is used from the pair. The end-user agreement must be accepted before the
        // licence is asked for, and both run on the Swing thread.
        applicationManager.askToAcceptLicenseAgreement { (_, item) ->
            SwingUtilities.invokeLater { endUserAgreementManager.afterAgreement { acceptLicenseAndInstall(item) } }
        }
        // Each selection change enables the buttons that fit the newly selected line.
        toolList.addListSelectionListener { enableToolButtons() }
        addToolButtons()
    }

    /** The lines of the tool list: each tool's name and version, and the action running on it; then the tools of the feed. */
    internal fun showTools(model: ModelJson) {
        // The order, installed tools first and then the feed, must match the order of the lines
        // built below, since indexes are shared.
        items = model.local + model.remote
        installedCount = model.local.size
        // A custom name is added in parentheses only when it is not empty.
        val lines = model.local.map { tool ->
            val name = tool.feedItem.presentableFullNameAndVersion + if (tool.customName.isEmpty()) "" else " (${tool.customName})"
            // A pending action adds its title, plus a percentage only when totalSteps is positive,
            // so zero steps cannot divide by zero. Integer division rounds down: step 3 of 8 shows
            // 37%.
            name + (tool.pending?.let { " - ${it.title}" + if (it.totalSteps > 0) " ${100 * it.currentStep / it.totalSteps}%" else "" } ?: "")
        } + model.remote.map { "Available: ${it.feedItem.presentableFullNameAndVersion}" }
        // Lines are replaced in place, so that the selection stays while the progress moves.
        while (tools.size() > lines.size) tools.remove(tools.size() - 1)
        lines.forEachIndexed { i, line -> if (i < tools.size()) tools.set(i, line) else tools.addElement(line) }
        // The number of installed tools may have changed, so the button states are worked out
        // again.
        enableToolButtons()
    }

    /**
     * Runs on the Swing thread and waits for the end-user agreement; repeated calls reuse the open
     * frame and bring it to the front.
     */
    fun show() = SwingUtilities.invokeLater {
        endUserAgreementManager.afterAgreement {
            // The frame is created on the first show, or again after it was closed or disposed.
            val window = frame ?: createFrame().also { frame = it }
            window.isVisible = true
            window.toFront()
        }
    }

    /** The licence agreement that installApplication asks for: once it is accepted, the build is installed. */
    private fun acceptLicenseAndInstall(item: RemoteFeedItem) {
        // A build without a licence agreement is not installed here, and nothing is shown.
        val agreement = item.licenseAgreement ?: return
        // The dialog's parent is the frame, or none when no window is open.
        if (accepts(frame, item.presentableFullNameAndVersion, JEditorPane("text/html", agreement.fullHtml).apply { isEditable = false })) {
            // The acceptance is recorded before the install starts, because the two run in
            // sequence in one coroutine.
            launch {
                applicationManager.acceptLicenseAgreement(agreement)
                applicationManager.installApplication(item.applicationType, item.build)
            }
        }
    }

    /**
     * selectedIndex is -1 when nothing is selected, which gives null, so buttons then do nothing.
     */
    private fun selectedTool(): ItemJson? = items.getOrNull(toolList.selectedIndex)

    /** A button for the selected tool, usable when the tool is [installed], or when it is one of the feed. */
    private fun toolButton(label: String, installed: Boolean = true, action: (ItemJson) -> Unit) {
        // The INSTALLED flag is stored on the button itself, so enableToolButtons can read it
        // without a separate list.
        toolButtons.add(JButton(label).apply {
            putClientProperty(INSTALLED, installed)
            // The tool is looked up at click time, so the action always gets the line selected
            // now.
            addActionListener { selectedTool()?.let(action) }
        })
    }

    /** A button that calls [call] with the selected tool's type and channel. */
    private fun channelButton(label: String, call: suspend (String, String) -> Unit) =
        toolButton(label) { tool -> launch { call(tool.feedItem.applicationType, tool.channelId) } }

    /**
     * A button is enabled only when a valid line is selected and its INSTALLED flag matches that
     * line's side of installedCount. With 2 installed tools, selecting index 3 (a feed tool)
     * enables only Install.
     */
    private fun enableToolButtons() {
        val index = toolList.selectedIndex
        toolButtons.components.forEach {
            it.isEnabled = index in items.indices && (index < installedCount) == (it as JButton).getClientProperty(INSTALLED)
        }
    }

    /**
     * Buttons appear in the grid in the order they are added here.
     */
    private fun addToolButtons() {
        // Installs the feed item's own build.
        toolButton("Install", installed = false) { tool ->
            launch { applicationManager.installApplication(tool.feedItem.applicationType, tool.feedItem.build) }
        }
        // The null third argument is passed as is.
        channelButton("Run") { type, channelId -> applicationManager.activateApplication(type, channelId, null) }
        toolButton("Run with arguments...") { tool ->
            ask("Arguments", "")?.let { arguments ->
                launch {
                    // Arguments are split on single spaces and empty pieces are dropped, so "a  b"
                    // becomes ["a", "b"]. An argument that contains a space cannot be passed.
                    applicationManager.startApplication(tool.feedItem.applicationType, tool.channelId, arguments.split(' ').filter { it.isNotEmpty() })
                }
            }
        }
        toolButton("Open project...") { tool ->
            choose("Project", projectsManager.projects) { it.path }?.let { project ->
                val item = OpenItem(tool.feedItem.applicationType, tool.channelId, tool.feedItem.build, tool.feedItem.presentableFullName, true)
                launch { applicationManager.openProject(project.fullPath, item, project.openItems()) }
            }
        }
        // Uses the same type-and-channel signature as the three buttons below, so a function
        // reference is enough.
        channelButton("Update", applicationManager::updateApplication)
        channelButton("Skip update", applicationManager::skipDefaultUpdateItem)
        channelButton("Roll back", applicationManager::rollbackApplication)
        channelButton("Downgrade", applicationManager::downgradeApplication)
        // The uninstall starts only after the user confirms with Yes.
        toolButton("Uninstall") { tool ->
            if (JOptionPane.showConfirmDialog(frame, "Uninstall ${tool.feedItem.presentableFullNameAndVersion}?", TITLE, JOptionPane.YES_NO_OPTION) ==
                JOptionPane.YES_OPTION) launch { applicationManager.uninstallApplication(tool.feedItem.applicationType, tool.channelId) }
        }
        // The OS integration manager is passed along for opening the file.
        channelButton("VM options") { type, channelId -> applicationManager.openUserVmOptionsFile(type, channelId, osIntegrationManager) }
        toolButton("Rename...") { tool ->
            ask("Name", tool.customName)?.let { name ->
                launch { applicationManager.renameApplication(tool.feedItem.applicationType, tool.channelId, name) }
            }
        }
        // The tool's current settings model, or an empty one, is edited as JSON and applied only
        // when it decodes.
        toolButton("Settings...") { tool ->
            editJson("Tool settings", ToolSettingsModel.serializer(), tool.settingsModel ?: ToolSettingsModel())?.let { model ->
                launch { applicationManager.applySettingsModel(tool.feedItem.applicationType, tool.channelId, model) }
            }
        }
    }

    private fun menuItem(label: String, action: () -> Unit) = JMenuItem(label).apply { addActionListener { action() } }

    /**
     * Everything the window starts runs on the application manager's scope, not on the Swing
     * thread.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) = applicationManager.launch(block = block)

    /**
     * single() throws unless exactly one provider of this type is registered, so each account menu
     * item depends on that.
     */
    private val jba: JetBrainsAccountProviderImpl
        get() = accountManager.providers.filterIsInstance<JetBrainsAccountProviderImpl>().single()

    private fun createMenuBar() = JMenuBar().apply {
        add(JMenu("Tools").apply {
            add(menuItem("Update all") { launch { applicationManager.updateAllInstalledApplications() } })
            add(menuItem("Clean up old versions") { launch { applicationManager.purgeOldVersions(false) } })
            add(menuItem("Install location...") {
                // Starts from the current install folder; cancelling the dialog leaves the folder
                // unchanged.
                ask("Install location", settingsManager.settings.value.getApplicationInstallDirectory())?.let {
                    launch { applicationManager.updateToolsInstallLocation(it) }
                }
            })
            add(menuItem("Settings...") {
                // The whole edited settings value replaces the current one in a single assignment.
                editJson("Settings", SelfSettings.serializer(), settingsManager.settings.value)?.let { settingsManager.settings.value = it }
            })
        })
        add(JMenu("Account").apply {
            add(menuItem("Sign in") { launch { jba.initiateLogin(false) } })
            // Accounts are listed by email, and the chosen account's id is passed to
            // switchAccount.
            add(menuItem("Switch account...") { choose("Account", jba.accounts.value) { it.email }?.let { launch { jba.switchAccount(it.id) } } })
            // Does nothing when no account is active.
            add(menuItem("Sign out") { jba.activeAccount.value?.let { launch { jba.logout(it.id) } } })
        })
    }

    /**
     * Returns null when the dialog is cancelled.
     */
    private fun ask(question: String, initial: String): String? = JOptionPane.showInputDialog(frame, question, initial)

    private fun <T> choose(question: String, choices: List<T>, name: (T) -> String): T? {
        val names = choices.map(name)
        // The first name is preselected; with no choices, null is preselected.
        val chosen = JOptionPane.showInputDialog(frame, question, TITLE, JOptionPane.QUESTION_MESSAGE, null, names.toTypedArray(), names.firstOrNull())
        // A cancelled dialog gives null, and indexOf(null) is -1, so the result is null. When two
        // choices share a name, the first one is returned.
        return choices.getOrNull(names.indexOf(chosen))
    }

    /** [value] as JSON text to edit (written and read as the settings file is); null when cancelled or not readable. */
    private fun <T> editJson(title: String, serializer: KSerializer<T>, value: T): T? {
        // The text is pretty-printed for editing but read back with Jsonx, so layout changes do
        // not matter when decoding.
        val text = JTextArea(JsonxPrettyPrinted.encodeToString(serializer, value), 25, 60)
        if (JOptionPane.showConfirmDialog(frame, JScrollPane(text), title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null
        // Any decoding error is shown to the user and turns into null, so the caller applies
        // nothing.
        return runCatching { Jsonx.decodeFromString(serializer, text.text) }
            .onFailure { JOptionPane.showMessageDialog(frame, it.message, title, JOptionPane.ERROR_MESSAGE) }
            .getOrNull()
    }

    /**
     * Runs on the Swing thread, so it is ordered with show.
     */
    fun hideAndDispose() = SwingUtilities.invokeLater {
        frame?.dispose()
        // Cleared so the next show builds a new frame rather than reusing a disposed one.
        frame = null
    }

    private fun createFrame() = JFrame(TITLE).apply {
        // Closing disposes the frame, which fires windowClosed below and clears frame.
        defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        jMenuBar = createMenuBar()
        contentPane.add(JScrollPane(toolList), BorderLayout.CENTER)
        contentPane.add(JPanel(BorderLayout()).apply {
            add(toolButtons, BorderLayout.NORTH)
            add(snackbarText, BorderLayout.CENTER)
            add(snackbarAction, BorderLayout.EAST)
        }, BorderLayout.SOUTH)
        addWindowListener(object : WindowAdapter() {
            // Passes the same navigator on every activation.
            override fun windowActivated(e: WindowEvent) = onActivated(navigator)
            override fun windowDeactivated(e: WindowEvent) = onDeactivated()
            // Covers closes by the user; hideAndDispose clears frame itself as well.
            override fun windowClosed(e: WindowEvent) {
                frame = null
            }
        })
        setSize(600, 600)
        setLocationRelativeTo(null)
    }

    companion object {
        const val TITLE = "Toolbox"
        /**
         * Client property key that marks buttons for installed tools.
         */
        private const val INSTALLED = "installed"
    }
}

/**
 * Shared by every call to afterAgreement. It is only touched from the Swing thread in the calls
 * shown here, so it needs no locking.
 */
private val waitingForAgreement = mutableListOf<() -> Unit>()

/**
 * Runs [then], on the Swing thread, once the end-user agreement is accepted: when it is not, its text is shown first
 * (once, however many callers wait), and declining it ends the program (EndUserAgreementManagerImpl).
 */
internal fun EndUserAgreementManager.afterAgreement(then: () -> Unit) {
    // Once the agreement is accepted, callers run at once.
    if (accepted) return then()
    waitingForAgreement += then
    // A caller that arrives while the modal dialog is open, since Swing keeps handling events
    // under it, only joins the list and returns. The dialog is shown only once.
    if (waitingForAgreement.size > 1) return
    // The dialog has no parent, since no window may exist yet.
    accepted = accepts(null, "End-user agreement", JTextArea(euaText).apply { isEditable = false; lineWrap = true; wrapStyleWord = true })
    // Copied before clearing, so callbacks that call afterAgreement again do not change the list
    // being run.
    val waiting = waitingForAgreement.toList()
    waitingForAgreement.clear()
    // When the agreement is declined, the waiting callbacks are dropped, not run.
    if (accepted) waiting.forEach { it() }
}

/** Shows an agreement; true when the user accepts it. */
private fun accepts(parent: Component?, title: String, text: JComponent) = JOptionPane.showOptionDialog(
    parent, JScrollPane(text).apply { preferredSize = Dimension(600, 400) }, title, JOptionPane.DEFAULT_OPTION,
    JOptionPane.PLAIN_MESSAGE, null, arrayOf("Accept", "Decline"), "Decline"
) == 0
