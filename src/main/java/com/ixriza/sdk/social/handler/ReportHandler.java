/*
 * Writes the page's reportInfo and reportError requests to the SDK logger, tagged with the trace
 * id the handler was built with, and always answers the page with an empty object.
 */
package com.ixriza.sdk.social.handler;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.social.web.JsResponseHandler;
import com.ixriza.sdk.social.web.model.JsRequestDataWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * reportInfo / reportError：页面上报的信息与错误，带上本次页面的 traceId 写入日志
 */
public class ReportHandler {
    private final JsResponseHandler responseHandler;
    private final String traceId;

    public ReportHandler(JsResponseHandler responseHandler, String traceId) {
        this.responseHandler = responseHandler;
        this.traceId = traceId;
    }

    public void doRequest(String action, JsRequestDataWrapper wrapper) {
        Map<String, Object> content = GsonUtil.parseToMapWithTypeToken(wrapper.getParams());
        Map<String, Object> map = new HashMap<>();
        map.put("reporter", "h5");
        map.put("traceId", traceId);
        // Params that cannot be parsed are logged as an empty map, so the entry is still written.
        map.put("content", content == null ? new HashMap<>() : content);
        // Any action other than reportError is logged as info under the h5trace tag.
        if ("reportError".equals(action)) {
            Object message = content == null ? null : content.get("message");
            // The error is wrapped in a new Exception whose message is content.message, or "null"
            // when that is absent.
            IxriZaLogger.logError2(new Exception(String.valueOf(message)), map);
        } else {
            IxriZaLogger.logInfo("h5trace", map, null);
        }
        // The answer is the same whatever the logging does.
        responseHandler.response(wrapper, new HashMap<String, Object>());
    }
}
