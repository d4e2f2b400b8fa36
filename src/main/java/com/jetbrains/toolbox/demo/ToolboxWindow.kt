package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.FeedjetManagerImpl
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
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import compose.SnackbarManagerImpl
import compose.navigation.Navigator
import java.awt.BorderLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The program's window, in its plainest form: the list of the tools on this machine, from the
 * application manager's state, and the snackbar of the moment with its action.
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
    val navigator = Navigator()

    private val tools = DefaultListModel<String>()
    private val snackbarText = JLabel()
    private val snackbarAction = JButton()
    private var frame: JFrame? = null

    init {
        applicationManager.launch {
            applicationManager.state.collectLatest { model -> SwingUtilities.invokeLater { showTools(model) } }
        }
        applicationManager.launch {
            snackbarManager.current.collectLatest { shown ->
                SwingUtilities.invokeLater {
                    snackbarText.text = shown?.info?.message ?: ""
                    snackbarAction.text = shown?.info?.actionLabel ?: ""
                    snackbarAction.isVisible = shown?.info?.actionLabel != null
                }
            }
        }
        snackbarAction.isVisible = false
        snackbarAction.addActionListener { snackbarManager.answer(true) }
    }

    /** The lines of the tool list: each tool's name and version. */
    internal fun showTools(model: ModelJson) {
        tools.clear()
        model.local.forEach { tools.addElement(it.feedItem.presentableFullNameAndVersion) }
    }

    fun show() = SwingUtilities.invokeLater {
        val window = frame ?: createFrame().also { frame = it }
        window.isVisible = true
        window.toFront()
    }

    fun hideAndDispose() = SwingUtilities.invokeLater {
        frame?.dispose()
        frame = null
    }

    private fun createFrame() = JFrame(TITLE).apply {
        defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        contentPane.add(JScrollPane(JList(tools)), BorderLayout.CENTER)
        contentPane.add(JPanel(BorderLayout()).apply {
            add(snackbarText, BorderLayout.CENTER)
            add(snackbarAction, BorderLayout.EAST)
        }, BorderLayout.SOUTH)
        addWindowListener(object : WindowAdapter() {
            override fun windowActivated(e: WindowEvent) = onActivated(navigator)
            override fun windowDeactivated(e: WindowEvent) = onDeactivated()
            override fun windowClosed(e: WindowEvent) {
                frame = null
            }
        })
        setSize(400, 600)
        setLocationRelativeTo(null)
    }

    companion object {
        const val TITLE = "Toolbox"
    }
}
