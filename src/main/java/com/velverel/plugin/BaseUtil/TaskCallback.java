package com.velverel.plugin.BaseUtil;

/**
 * Hears how an HttpRequestTask ended: the response body, or a JSON reason on failure.
 */
public interface TaskCallback {
    /**
     * When success is false, response is the JSON failure reason, not a body.
     */
    void onTaskCallback(boolean success, String response);
}
