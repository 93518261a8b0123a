/*
 * Maps each MainViewModel.Event constant, by its ordinal, to a case number from 1 to 6; the static
 * block fills the table once, at class initialization, so a switch can branch on stable numbers.
 */
package com.ralvovo.dragon.health.comgo.main.view;

import com.ralvovo.dragon.l4.ui.main.model.MainViewModel;

// Ordinal lookup table for switch statements over the main view model events.
public final class MainActionSwitchMap {

    /**
     * Sized by Event.values().length, so every ordinal is in range; an Event constant added later
     * but not listed here reads 0.
     */
    public static final int[] $SwitchMap$com$oplk$dragon$l4$ui$main$model$MainViewModel$Event = new int[MainViewModel.Event.values().length];

    static {
        $SwitchMap$com$oplk$dragon$l4$ui$main$model$MainViewModel$Event[MainViewModel.Event.NONE.ordinal()] = 1;
        $SwitchMap$com$oplk$dragon$l4$ui$main$model$MainViewModel$Event[MainViewModel.Event.SHOW_FIRST_STARTUP.ordinal()] = 2;
        $SwitchMap$com$oplk$dragon$l4$ui$main$model$MainViewModel$Event[MainViewModel.Event.SHOW_TERMS.ordinal()] = 3;
        $SwitchMap$com$oplk$dragon$l4$ui$main$model$MainViewModel$Event[MainViewModel.Event.START_MEASURE_VIEW.ordinal()] = 4;
        $SwitchMap$com$oplk$dragon$l4$ui$main$model$MainViewModel$Event[MainViewModel.Event.START_HISTORY_VIEW.ordinal()] = 5;
        $SwitchMap$com$oplk$dragon$l4$ui$main$model$MainViewModel$Event[MainViewModel.Event.START_REMINDER_VIEW.ordinal()] = 6;
    }
}
