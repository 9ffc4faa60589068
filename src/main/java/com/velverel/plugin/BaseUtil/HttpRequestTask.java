/*
 * Sends a form-encoded POST of a string map to one URL on an AsyncTask background thread, then
 * hands the outcome to a TaskCallback on the main thread. Success gives true with the response
 * body, and failure gives false with a small JSON error string. Set the parameters with setParams
 * or setGenerateParams before execute, because doInBackground walks the map without a null check.
 * doInBackground records each failure in errorMessage and returns null, and onPostExecute uses
 * that null to choose the callback branch.
 */
package com.velverel.plugin.BaseUtil;

import android.os.AsyncTask;

import com.velverel.plugin.helper.MoYuLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<Void, Integer, String> {
    private String url;
    private TaskCallback listener;
    private Map<String, String> params;
    /**
     * Written only on the failure paths of doInBackground and read in onPostExecute; AsyncTask
     * makes the background write visible on the main thread.
     */
    private String errorMessage;

    public HttpRequestTask(String _url, TaskCallback _listener) {
        this.url = _url;
        this.listener = _listener;

        this.errorMessage = null;
    }

    public void setParams(Map<String, String> _params) {
        this.params = _params;
    }

    /**
     * Replaces any earlier map with this fixed set of eight keys. optString yields an empty string
     * for a key missing from the JSON, so every key is still sent.
     */
    public void setGenerateParams(int clientId, String category, JSONObject _params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("clientId", String.valueOf(clientId));
        map.put("func", category);
        map.put("product", _params.optString("product"));
        map.put("uid", _params.optString("uid"));
        map.put("sid", _params.optString("sid"));
        map.put("plat", _params.optString("plat"));
        map.put("lan", _params.optString("lan"));
        map.put("ext", _params.optString("ext"));

        this.setParams(map);
    }

    @Override
    protected String doInBackground(Void... param) {
        try {
            HttpPost httpRequest = new HttpPost(this.url);
            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                for (String key : this.params.keySet()) {
                    String value = this.params.get(key);
                    nvps.add(new BasicNameValuePair(key, value));
                }
                // Encodes names and values as UTF-8 form fields; HashMap iteration order means the
                // field order in the body is not fixed.
                httpRequest.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            }
            catch (UnsupportedEncodingException e1) {
                errorMessage = "{\"reason\":\"http error\"}";
                MoYuLog.i("PluginWallet0:" + e1);
                return null;
            }

            HttpClient httpclient = new DefaultHttpClient();
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body only for a status below 300 and throws for
                // any other status, so an error status also ends in the "http error" branch.
                return httpclient.execute(httpRequest, responseHandler);
            }
            catch (Exception e) {
                errorMessage = "{\"reason\":\"http error\"}";
                MoYuLog.i("PluginWallet1:" + e);
                return null;
            }
            finally {
                // Runs after the return value or the catch, so the client's connections are
                // released on every path.
                httpclient.getConnectionManager().shutdown();
            }
        }
        catch (Exception e) {
            // Catches failures outside the two inner blocks, such as an invalid URL rejected by
            // the HttpPost constructor or a null params map.
            errorMessage = "{\"reason\":\"other error\"}";
            MoYuLog.i("PluginWallet2:" + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // If execute returns null without throwing, errorMessage is still null and the callback
        // gets false with null.
        if (result != null) {
            listener.onTaskCallback(true, result);
        }
        else {
            listener.onTaskCallback(false, errorMessage);
        }
    }

}
