package app.valbefen.music.ui

/** Основные вкладки главного экрана. */
enum class HomeTab { FEED, CREATE, FAVORITES }
