package com.ralvovo.dragon.ui;

import android.widget.ListView;

public abstract class SingleChoiceListFragment extends SingleSelectActivity {

    @Override
    public void setupContent() {
        ListView listView = getListView();
        // Only one row of the list returned by getListView can be checked at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }
}
