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

    private val _mainPageTab = MutableStateFlow(Tab.Tools)
    val mainPageTabs: StateFlow<Tab> = _mainPageTab.asStateFlow()

    val mainPageTab: Tab
        get() = _mainPageTab.value

    fun changeTab(tab: Tab) {
        _current.value = Screen.Main
        _mainPageTab.value = tab
    }
}
