/*
 * Holds the window's navigation state: the current screen as a flow that the window follows, and
 * the tab chosen on the main page.
 */
package compose.navigation

import com.jetbrains.toolbox.Tab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import navigation.Screen

/** Which screen of the window is shown, and which tab of its main page. */
class Navigator {
    private val _current = MutableStateFlow(Screen.Main)
    val current: StateFlow<Screen> = _current.asStateFlow()

    var mainPageTab: Tab = Tab.Tools
        private set

    /**
     * Switches to the main screen first, so choosing a tab always brings the main page into view.
     */
    fun changeTab(tab: Tab) {
        _current.value = Screen.Main
        mainPageTab = tab
    }
}
