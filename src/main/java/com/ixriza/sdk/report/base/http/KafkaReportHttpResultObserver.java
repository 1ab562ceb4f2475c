/*
 * Turns each Kafka report response into either onSuccess with URL-decoded text or onFailed through
 * dispatchError. A successful result has its data decoded as UTF-8. A failed result, or an
 * exception while decoding or inside onSuccess, becomes a ServerError and is logged first.
 * Transport errors arriving in doOnError are logged, dispatched the same way, then doOnComplete is
 * called. Subclasses supply onSuccess and may override the two handle hooks, returning true to
 * stop onFailed.
 */
package com.ixriza.sdk.report.base.http;

import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.http.observer.BaseObserver;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.report.base.KafkaReportHttpResultModel;

import java.net.ConnectException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class KafkaReportHttpResultObserver extends BaseObserver<KafkaReportHttpResultModel> {

    /**
     * Code given to the ServerError raised when a successful response cannot be processed, so that
     * case follows the same dispatch path as server failures.
     */
    private static final String LOCAL_ERROR_CODE = "LocalError";
    private static final String LOCAL_ERROR_MESSAGE = "rspdata decryption failure";

    private static final String UTF8 = "UTF-8";

    /**
     * When true, a ServerError with both a non-empty code and a non-empty message shows its
     * message as a short toast before handleServerError runs.
     */
    private boolean showToast = false;

    protected abstract void onSuccess(String data) throws Exception;

    protected void onFailed(Throwable e) {

    }

    @Override
    protected void doOnStart() {

    }

    @Override
    protected void doOnComplete() {

    }

    /**
     * Returning true marks a ConnectException as handled, so onFailed is skipped for it.
     */
    protected boolean handleNetworkUnavailableError(Throwable e) {
        return false;
    }

    /**
     * Receives the ServerError code after any toast has been shown; returning true skips onFailed.
     */
    protected boolean handleServerError(String code) {
        return false;
    }

    public KafkaReportHttpResultObserver() {

    }

    public KafkaReportHttpResultObserver(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * Each logging step has its own catch, so a logger failure cannot stop dispatchError or the
     * explicit doOnComplete call that follows.
     */
    @Override
    protected void doOnError(Throwable e) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("where", "KafkaReportHttpResultObserver|doOnError");
            params.put("exception", Log.getStackTraceString(e));
            IxriZaLogger.logInfo("api", "networkError", params);
        } catch (Throwable ex) {
            LogUtil.e(Log.getStackTraceString(ex));
        }
        if (e != null) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        dispatchError(e);
        doOnComplete();
    }

    /**
     * Only ConnectException and ServerError reach a hook; any other Throwable goes straight to
     * onFailed, and a null error calls onFailed(null).
     */
    private void dispatchError(Throwable e) {
        if (e == null) {
            onFailed(null);
            return;
        }
        boolean isHandled = false;
        if (e instanceof ConnectException) {
            isHandled = handleNetworkUnavailableError(e);
        } else if (e instanceof ServerError) {
            ServerError serverError = (ServerError) e;
            // e.getMessage() and serverError.getMessage() are the same message, passed to super in
            // the ServerError constructor.
            if (showToast && !TextUtils.isEmpty(serverError.rtnCode) && !TextUtils.isEmpty(e.getMessage())) {
                handleShowServerErrorToast(serverError.rtnCode, serverError.getMessage());
            }
            isHandled = handleServerError(serverError.rtnCode);
        }
        if (!isHandled) {
            onFailed(e);
        }
    }

    protected void handleShowServerErrorToast(String rtnCode, String rtnMessage) {
        ToastUtil.showToastShort(IxriZaCore.getApplicationContext(), rtnMessage);
    }

    public boolean isShowToast() {
        return showToast;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    @Override
    protected void doOnNext(KafkaReportHttpResultModel sdkHttpResult) {
        if (sdkHttpResult.isSuccess()) {
            try {
                // Non-string data is turned into text with String.valueOf before decoding, and
                // null data becomes "".
                String data = sdkHttpResult.getData() == null ? "" : String.valueOf(sdkHttpResult.getData());
                // Empty or absent data yields "" without calling the decoder.
                String decode = "";
                if (!TextUtils.isEmpty(data)) {
                    decode = URLDecoder.decode(data, UTF8);
                }
                // onSuccess runs inside the try, so an exception thrown by a subclass is also
                // reported as code "LocalError" with the decryption-failure message. The return
                // keeps the error path from running after success.
                onSuccess(decode);
                return;
            } catch (Throwable e) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("where", "SdkHttpResultObserver|doOnNext");
                    params.put("what", sdkHttpResult.toString());
                    params.put("exception", Log.getStackTraceString(e));
                    IxriZaLogger.logInfo("serverApiParseError", params);
                } catch (Throwable ex) {
                    LogUtil.e(Log.getStackTraceString(ex));
                }
                dispatchError(new ServerError(LOCAL_ERROR_CODE, LOCAL_ERROR_MESSAGE));
            }
        } else {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("where", "SdkHttpResultObserver|doOnNext");
                params.put("what", sdkHttpResult.toString());
                IxriZaLogger.logInfo("serverApiError", params);
            } catch (Throwable e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
            // Response code and message go into the ServerError; an empty code or message
            // suppresses the toast but still reaches handleServerError.
            dispatchError(new ServerError(sdkHttpResult.getCode(), sdkHttpResult.getMessage()));
        }
    }

    /**
     * Non-static inner class, so each instance is tied to its observer; extending Throwable lets
     * it pass through dispatchError's instanceof check.
     */
    public class ServerError extends Throwable {
        String rtnCode;

        ServerError(String rtnCode, String rtnMessage) {
            super(rtnMessage);
            this.rtnCode = rtnCode;
        }
    }
}
