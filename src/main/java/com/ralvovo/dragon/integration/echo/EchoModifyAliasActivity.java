/*
 * Alias editing screen for Amazon Echo on AliasActivity. saveAlias sends the uid with the old and
 * new alias under the "ECHO" key. getTitleResId maps a device type string to its description text.
 */
package com.ralvovo.dragon.integration.echo;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import com.ralvovo.dragon.alias.AliasActivity;
import com.ralvovo.model.SiteTree;
import com.ralvovo.wwalarmdragon.R;

public class EchoModifyAliasActivity extends AliasActivity
{
    @Override
    protected void saveAlias(String uid, String oldAlias, String newAlias)
    {
        DeviceCommandSender.getInstance().updateDeviceAlias(
            "ECHO",
            uid,
            oldAlias,
            newAlias);
    }

    @Override
    protected SiteTree getAssistantConfig()
    {
        return DeviceManager.getInstance().getAssistantConfig("ECHO");
    }

    @Override
    protected int getTitleResId(String type)
    {
        // Matching is exact and case-sensitive, and "Switch" and "Meter Switch" share one text.
        if ("opu".equals(type))
        {
            return R.string.amazon_echo_opu_alias_desc;
        }
        else if ("Wifi Garage Opener".equals(type))
        {
            return R.string.amazon_echo_opener_alias_desc;
        }
        else if ("Switch".equals(type) || "Meter Switch".equals(type))
        {
            return R.string.amazon_echo_switch_alias_desc;
        }
        else if ("DoorLock".equals(type))
        {
            return R.string.amazon_echo_locker_alias_desc;
        }
        // Any other type, including null, gives -1 instead of a resource id.
        return -1;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.modify_alias_layout;
    }
}
