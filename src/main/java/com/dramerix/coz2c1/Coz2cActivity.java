package com.dramerix.coz2c1;

import android.os.Bundle;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

/**
 * The launcher: the game's activity, with TalkingData taking the life-cycle events from Create on.
 */
public class Coz2cActivity extends VelverelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so TalkingData also hears the Create event;
        // registering after it would miss Create.
        PluginUtils.getInstance().registerLifeCycle("com/velverel/plugin/PluginTalkingData");
        super.onCreate(savedInstanceState);
    }
}
