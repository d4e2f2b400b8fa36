package navigation

/** The screens of the window. */
enum class Screen { Main }
