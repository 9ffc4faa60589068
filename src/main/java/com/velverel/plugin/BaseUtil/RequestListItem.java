/*
 * Holds one plugin request's code, function id, opaque plugin parameter and JSON parameters, and
 * passes its result to PluginUtils.onPluginResultAsync.
 */
package com.velverel.plugin.BaseUtil;

import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;

public class RequestListItem {
    int requestCode, func;
    Object pluginParam;
    JSONObject params;
    public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
        this.requestCode = requestCode;
        this.func = func;
        this.pluginParam = pluginParam;
        this.params = params;
    }

    public void result(int errorCode, String statusMessage) {
        // A negative request code suppresses the report, and the result is dropped.
        if (requestCode >= 0) {
            PluginUtils.onPluginResultAsync(requestCode, errorCode, statusMessage);
        }
    }

    public int getRequestCode() { return requestCode; }
    public int getFunc() { return func; }
    public Object getPluginParam() { return pluginParam; }
    public JSONObject getParams() { return params; }
}
