package com.ralvovo.dragon.startup

import androidx.lifecycle.LiveData

/**
 * Navigation events sent from the start screen to the view.
 */
interface StartNavigator {
    /**
     * Targets published through getNavigationEvents. LiveData keeps only the latest value, so a
     * new target replaces one the view has not observed yet.
     */
    enum class NavTarget {
        NONE,
        SHOW_FIRST_STARTUP,
        SHOW_TERMS,
        START_MEASURE_VIEW,
        START_HISTORY_VIEW,
        START_REMINDER_VIEW
    }

    /**
     * Live data that publishes starting points for the navigation.
     */
    fun getNavigationEvents(): LiveData<NavTarget>

    /**
     * Publishes the first startup view once, if the first startup has not been done yet.
     */
    fun checkFirstStartup()

    /**
     * Call when measurement view should be shown.
     */
    fun openMeasureView()

    /**
     * Call when history view should be shown.
     */
    fun openHistoryView()

    /**
     * Call when reminder view should be shown.
     */
    fun openReminderView()
}
