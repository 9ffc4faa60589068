/*
 * Serves stored deep-link JSON to the game through the plugin command interface. setJsonStr stores
 * only text that parses as a JSON object. sendCommand with optType 5 returns that text with status
 * 0, or status 4 when nothing is stored. curRequestCode marks a request in progress. On Resume,
 * LinkedME is switched to immediate mode.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;
import com.microquation.linkedme.android.LinkedME;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLinkedME implements InterfacePlugin {

    public PluginLinkedME() {
        super();
    }

    /**
     * Taken from the PluginUtils singleton when the plugin is built, and later used to get the
     * LinkedME instance.
     */
    private Activity mContext         = PluginUtils.getInstance().getMainActivity();
    private int      curRequestCode   = -1;

    private String jsonStr = null;
    public void setJsonStr(String str) {
        try {
            // The parse only checks the text; if it fails, jsonStr keeps its earlier value.
            new JSONObject(str);
            jsonStr = str;
            MoYuLog.i("json" + str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getPluginFunc() {
        return 32;
    }

    public String getPluginInfo() {
        return "PluginLinkedME";
    }

    public void changeConfigs(JSONObject params) {
    }

    public void setDebugMode(boolean debug) {
    }

    public void sendCommand(int requestCode, int optType, JSONObject params) {
        // A value of zero or more means a request is in progress, so the new command gets status 2
        // and the held code stays unchanged.
        if(curRequestCode >= 0)
        {
            PluginUtils.onPluginResultAsync(requestCode, 2, null);
            return;
        }

        curRequestCode = requestCode;

        switch (optType)
        {
            case 5: //request
                if(jsonStr != null) {
                    PluginUtils.onPluginResultAsync(requestCode, 0, jsonStr);
                }
                else
                    PluginUtils.onPluginResultAsync(requestCode, 4, null);
                // The plugin is freed after answering, so the next command is accepted.
                curRequestCode = -1;
                break;
            // Any other command is not served: it fails with code 4 and frees the plugin.
            default:
                PluginUtils.onPluginResultAsync(requestCode, 4, null);
                curRequestCode = -1;
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle otherParam) {
        switch (lifeCycle) {
            case Resume:
                LinkedME lme = LinkedME.getInstance(mContext);
                // If getInstance gives null, the resume is ignored.
                if(lme != null)
                    lme.setImmediate(true);
                break;
            default:
                break;
        }
    }
}
