/*
 * Base class for wizard step pages. It binds to the host activity on attach and inflates either
 * the layout id given to newInstance or the one returned by getLayoutId. Its default Next handling
 * moves the host on.
 */
package com.ralvovo.dragon.cda;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvovo.wwalarmdragon.R;

public class WifiStepFragment extends Fragment {

    protected GuideStepHost host;
    protected int setupType = 1;
    protected boolean nextEnabled = false;

    public static WifiStepFragment newInstance(int layoutId) {
        WifiStepFragment f = new WifiStepFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutId);
        f.setArguments(args);
        return f;
    }

    public void disableNext() {
        nextEnabled = false;
    }

    public void submit() {
        if (host != null) {
            host.moveToNextStep();
        }
    }

    public void enableNext() {
        nextEnabled = true;
        if (host != null) {
            host.showActionButton(R.string.next, View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (GuideStepHost) activity;
        // The activity must be an AddWifiDeviceActivity that implements GuideStepHost, or these
        // casts throw ClassCastException. The device type code replaces the default setup type of
        // 1.
        setupType = ((AddWifiDeviceActivity)activity).getDeviceTypeCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int layoutId = 0;
        if (args != null) {
            layoutId = args.getInt("layoutId");
        }
        // A nonzero layoutId argument wins. Otherwise the subclass's getLayoutId override supplies
        // the layout; for example, SelectWifiFragment returns R.layout.select_ap.
        return (ViewGroup) inflater.inflate(layoutId == 0 ? getLayoutId() : layoutId, container, false);
    }

    int getLayoutId(){
        return 0;
    }
}
