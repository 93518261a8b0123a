package com.ralvovo.dragon.innovateCda.view

/**
 * A fixed set of named constants with no fields or behavior of their own.
 */
enum class ViewEvent {
    OK,
    ERROR,
    LOGOUT_DISABLE,
    LOGOUT_ENABLE,

    LOADING,
    LOADED,

    PROGRESSING,
    COMPLETED,

    FINISH,
    REQ_PERMISSION_LOCATION,

    OPEN_WEB_STORE,
    OPEN_WIFI_SETTING,

    OPEN_LOGIN_PAGE
}
