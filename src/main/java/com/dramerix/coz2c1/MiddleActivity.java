/*
 * Reads deep-link properties from the launching intent, adds a new-install flag, and passes them
 * as JSON to the game before opening Coz2cActivity and closing itself. On the GL thread the JSON
 * goes out as event 5/5 and is also stored in a loaded PluginLinkedME, so later game requests can
 * fetch it.
 */
package com.dramerix.coz2c1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginLinkedME;
import com.velverel.plugin.PluginUtils;
import com.microquation.linkedme.android.util.LinkProperties;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class MiddleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            LinkProperties linkProperties = getIntent()
                    .getParcelableExtra("lmLinkProperties");
            if (linkProperties != null) {
                HashMap<String, String> map = linkProperties.getControlParams();
                // The boolean becomes the string "true" or "false" because the map holds only
                // strings.
                map.put("isNewInstall", linkProperties.isLMNewUser() + "");

                final JSONObject jsonParams = new JSONObject(map);
                // jsonParams is final so the Runnable can capture it.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        VelverelActivity.sendEvent(5, 5, jsonParams.toString());

                        PluginLinkedME linkedme = (PluginLinkedME)PluginUtils.loadPlugin("com/velverel/plugin/PluginLinkedME");
                        linkedme.setJsonStr(jsonParams.toString());
                    }
                });
            }
        }

        // This runs whether or not link properties were found, and finish() takes this activity
        // off the back stack.
        Intent intent = new Intent(this, Coz2cActivity.class);
        startActivity(intent);
        this.finish();
    }
}
