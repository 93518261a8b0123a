/*
 * Amazon Echo screen on the shared ControlPagerActivity, supplying the "ECHO" assistant config,
 * texts, layout and tab drawable. When a device is ready it asks for the Echo aliases, and its
 * pages open EchoModifyAliasActivity.
 */
package com.ralvovo.dragon.integration.echo;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import com.ralvovo.dragon.alias.ControlPagerActivity;
import com.ralvovo.model.SiteTree;
import com.ralvovo.wwalarmdragon.R;

public class EchoActivity extends ControlPagerActivity {
    @Override
    protected SiteTree getAssistantConfig()
    {
        // Uses the same "ECHO" key as EchoModifyAliasActivity, so both screens read one config.
        return DeviceManager.getInstance().getAssistantConfig("ECHO");
    }

    @Override
    protected String getNoDeviceMessage()
    {
        return getString(R.string.no_echo_device_connected);
    }

    @Override
    protected Class getPageClass()
    {
        return EchoModifyAliasActivity.class;
    }

    @Override
    protected String getPageTitle()
    {
        return getString(R.string.amazon_echo);
    }

    @Override
    protected void onDeviceReady()
    {
        // Requests the current Echo aliases once the base activity reports a device.
        DeviceCommandSender.getInstance().getDeviceAlias("ECHO");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_echo;
    }

    @Override
    protected int getTitleResId()
    {
        return R.drawable.tab_echo;
    }
}
