/*
 * Puts an icon with a two-item menu into the system tray when asked to and when the platform
 * supports it, and keeps it for the life of this object. Clicking the icon and choosing the first
 * menu item both show the window, and the second item calls onExit. Any failure while building or
 * adding the icon is logged, and then there is no icon.
 */
package unnamed

import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow
import com.sun.jna.Pointer
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.image.BufferedImage
import org.tinylog.kotlin.Logger
import java.awt.TrayIcon as AwtTrayIcon

/**
 * The program's icon in the system tray: a click shows the window, its menu can also end the
 * program. Where the desktop has no tray (or [visible] is false) there is no icon.
 */
class TrayIcon(
    visible: Boolean,
    private val themeManager: ThemeManagerImpl,
    private val uiGlobalState: UIGlobalState,
    private val window: ToolboxWindow,
    private val onExit: () -> Unit,
) {
    /** Native handle of the icon, for the global hotkey; the AWT tray has none. */
    val trayIconPtr: Pointer? = null

    /**
     * Built once, at construction; null means there is no icon, whether by choice, for lack of
     * tray support or after a failure.
     */
    private val icon: AwtTrayIcon? = if (visible && SystemTray.isSupported()) createIcon() else null

    private fun createIcon(): AwtTrayIcon? = try {
        val menu = PopupMenu().apply {
            add(MenuItem(ToolboxWindow.TITLE).apply { addActionListener { window.show() } })
            add(MenuItem("Exit").apply { addActionListener { onExit() } })
        }
        AwtTrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), ToolboxWindow.TITLE, menu).also {
            it.isImageAutoSize = true
            it.addActionListener { window.show() }
            SystemTray.getSystemTray().add(it)
        }
    } catch (e: Exception) {
        Logger.warn(e, "No tray icon")
        null
    }
}
