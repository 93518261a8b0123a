/*
 * Shows emergency controls as a swipeable pager over DeviceManager's filtered device list, with a
 * circle indicator and a no-sensor message. The adapter is rebuilt on every resume so it reflects
 * the current list. The pager appears only when the session is logged in and the device count is
 * above zero. The page the user selects is stored in AppSession.selectedPage, and the title shows
 * the firmware string of the device at that position.
 */
package com.ralvovo.dragon;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.EmergencyPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;

import java.util.ArrayList;

public class OGEmergencyActivity extends BaseActivity {

    private TextView noSensorView;

    private EmergencyPagerAdapter pagerAdapter;
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;

    private ActionBar actionBar;
    
    /**
     * Show the device controls pager with correct data
     * @param pos
     */
    private void showPage(int pos) {
    	// A position at or beyond the list size, or a null list, leaves the title and page
    	// unchanged. The pager is moved to AppSession.selectedPage rather than pos; both callers
    	// make these equal.
    	ArrayList<Device> filtered= DeviceManager.getInstance().getFilteredOpus();
    	if (filtered != null) {
    		if (pos < filtered.size()) {
    			Device opu = filtered.get(pos);
    			actionBar.setTitle(opu.getFirmware());
    			pager.setCurrentItem(AppSession.selectedPage);
    		}
    	}
    }
	
    /**
     * Initialize GUI elements and set up event notifications
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_layout);

        // initialize GUI elements.
        actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.emergency));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        
        noSensorView = (TextView)findViewById(R.id.no_sensor);

        pageIndicator = (CirclePageIndicator)findViewById(R.id.controlsPageIndicator);
        pager = (ViewPager)findViewById(R.id.controlsPager);
        // The pager stays hidden here; onResume decides whether to show it.
        pager.setVisibility(View.GONE);
        pagerAdapter = new EmergencyPagerAdapter(this, DeviceManager.getInstance().getFilteredOpus());
        pager.setAdapter(pagerAdapter);
        pageIndicator.setOnPageChangeListener(new PageChangeListener());
        
        DragonUiHelper.setupTabBar(this, R.drawable.tab_emergency);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
        // The activity has become visible (it is now "resumed").
    	super.onResume();
    	// A fresh adapter is built on each resume so devices added or removed while away are
    	// shown; the indicator is then bound to the pager again.
    	pagerAdapter = new EmergencyPagerAdapter(this, DeviceManager.getInstance().getFilteredOpus());
    	pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        if ( AppSession.isLoggedIn() && DeviceManager.getInstance().getOpuCount() > 0 ) {
            pager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
            noSensorView.setVisibility(View.GONE);
            showPage(AppSession.selectedPage);
        } else {
            noSensorView.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        }
    }    
    
    class PageChangeListener extends SimplePageChangeListener {
    	@Override
    	public void onPageSelected(int position) {
    		// The selection is stored before showPage runs, because showPage reads the page from
    		// AppSession.
    		AppSession.setSelectedPage(position);
    		showPage(position);
    	}
    }
}
