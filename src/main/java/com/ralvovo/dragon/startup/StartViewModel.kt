/*
 * Turns start screen actions into navigation targets published through one LiveData. The default
 * shared preferences are used to publish the first startup view only once, until that preference
 * is cleared.
 */
package com.ralvovo.dragon.startup

import android.app.Application
import android.preference.PreferenceManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * View model for the start screen.
 * Currently the logic just checks if the first startup
 * has been done or not.
 */
class StartViewModel(
    application: Application
) : AndroidViewModel(application),
    StartNavigator {

    private val navigationEvents = MutableLiveData<StartNavigator.NavTarget>()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication())

    override fun getNavigationEvents(): LiveData<StartNavigator.NavTarget> {
        return navigationEvents
    }

    override fun openMeasureView() {
        // Setting value must happen on the main thread, and each open method replaces the last
        // published target.
        navigationEvents.value = StartNavigator.NavTarget.START_MEASURE_VIEW
    }

    override fun openHistoryView() {
        navigationEvents.value = StartNavigator.NavTarget.START_HISTORY_VIEW
    }

    override fun openReminderView() {
        navigationEvents.value = StartNavigator.NavTarget.START_REMINDER_VIEW
    }

    override fun checkFirstStartup() {
        val isFirstStartupDone = preferences.getBoolean(
            COMGO_FIRST_STARTUP_DONE, false
        )
        if (!isFirstStartupDone) {
            // The flag is written before the event is published, so later calls publish nothing;
            // apply writes it to disk in the background.
            preferences.edit().putBoolean(
                COMGO_FIRST_STARTUP_DONE, true
            ).apply()
            navigationEvents.value = StartNavigator.NavTarget.SHOW_FIRST_STARTUP
        }
    }

    companion object {
        private const val COMGO_FIRST_STARTUP_DONE = "COMGO_FIRST_STARTUP_DONE"
    }
}
