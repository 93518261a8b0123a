/*
 * Google Assistant screen on the shared ControlPagerActivity, supplying the "GOOGLE_ASSISTANT"
 * config, texts, layout and tab drawable. When a device is ready it asks for the aliases, and its
 * pages open GoogleAssistantModifyAliasActivity.
 */
package com.ralvovo.dragon.integration.google;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import com.ralvovo.dragon.alias.ControlPagerActivity;
import com.ralvovo.model.SiteTree;
import com.ralvovo.wwalarmdragon.R;

public class GoogleAssistantActivity extends ControlPagerActivity {

    @Override
    protected SiteTree getAssistantConfig()
    {
        // Uses the same "GOOGLE_ASSISTANT" key as GoogleAssistantModifyAliasActivity, so both
        // screens read one config.
        return DeviceManager.getInstance().getAssistantConfig("GOOGLE_ASSISTANT");

    }

    @Override
    protected String getNoDeviceMessage()
    {
        return getString(R.string.no_google_assistant_device_connected);
    }

    @Override
    protected Class getPageClass()
    {
        return GoogleAssistantModifyAliasActivity.class;
    }

    @Override
    protected String getPageTitle()
    {
        return getString(R.string.google_assistant);
    }

    @Override
    protected void onDeviceReady()
    {
        // Requests the current Google Assistant aliases once the base activity reports a device.
        DeviceCommandSender.getInstance().getDeviceAlias("GOOGLE_ASSISTANT");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_google_assistant;
    }

    @Override
    protected int getTitleResId() {
        return R.drawable.tab_google_assistant;
    }
}
