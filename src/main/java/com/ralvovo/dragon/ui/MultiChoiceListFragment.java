package com.ralvovo.dragon.ui;

import android.widget.ListView;

/**
 * Only switches the list returned by getListView to multiple choice.
 */
public abstract class MultiChoiceListFragment extends SingleSelectActivity {
    @Override
    public void setupContent() {
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }
}
