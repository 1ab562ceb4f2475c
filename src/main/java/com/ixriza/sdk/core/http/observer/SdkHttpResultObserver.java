/*
 * Adapts BaseObserver to the SDK envelope. doOnNext handles a parsed response, and doOnError
 * handles a transport failure. Every failure is logged through IxriZaLogger, and the logging is
 * guarded so a logger error cannot stop delivery. Every failure then goes through dispatchError,
 * which routes it by type to a hook and, if the hook does not consume it, to onFailed.
 */
package com.ixriza.sdk.core.http.observer;

import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.http.observer.BaseObserver;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.model.SdkHttpResult;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns an SDK server response into onSuccess with its data, or into onFailed. Connection and
 * server errors are first offered to the handle* hooks; a hook that returns true keeps the error
 * from onFailed.
 */
public abstract class SdkHttpResultObserver extends BaseObserver<SdkHttpResult> {

    /**
     * Code used when onSuccess itself throws, so the caller sees a ServerError even though the
     * server reported success.
     */
    private static final String LOCAL_ERROR_CODE = "LocalError";
    private static final String LOCAL_ERROR_MESSAGE = "rspdata decryption failure";

    /**
     * When true, a server error with a non-empty code and message is toasted before the handlers
     * run.
     */
    private boolean showToast = false;

    public SdkHttpResultObserver() {
    }

    public SdkHttpResultObserver(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * data is SdkHttpResult.getData and may be null. Anything thrown here is logged and reported
     * as a LocalError ServerError.
     */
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
     * Called only for ConnectException; other transport errors, such as timeouts, go straight to
     * onFailed.
     */
    protected boolean handleNetworkUnavailableError(Throwable e) {
        return false;
    }

    /**
     * Called for every ServerError, including the local failure raised when onSuccess throws,
     * after any toast.
     */
    protected boolean handleServerError(String rtnCode, String rtnMessage) {
        return false;
    }

    /**
     * The default goes through ToastUtil, which is given the application context and moves to the
     * main thread itself.
     */
    protected void handleShowServerErrorToast(String rtnCode, String rtnMessage) {
        ToastUtil.showToastShort(IxriZaCore.getApplicationContext(), rtnMessage);
    }

    public boolean isShowToast() {
        return showToast;
    }

    @Override
    protected void doOnError(Throwable e) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("where", "SdkHttpResultObserver|doOnError");
            params.put("exception", Log.getStackTraceString(e));
            IxriZaLogger.logInfo("api", "networkError", params);
        } catch (Throwable ex) {
            LogUtil.e(Log.getStackTraceString(ex));
        }
        dispatchError(e);
        // Completion work also runs on the error path, after the failure has been dispatched.
        doOnComplete();
    }

    @Override
    protected void doOnNext(SdkHttpResult sdkHttpResult) {
        if (sdkHttpResult.isSuccess()) {
            try {
                onSuccess(sdkHttpResult.getData());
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
                // onFailed gets this ServerError, not the original exception, which is kept only
                // in the log.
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
            // For example, code "1001" with message "expired" becomes ServerError("1001",
            // "expired"), which is toasted if showToast is set.
            dispatchError(new ServerError(sdkHttpResult.getCode(), sdkHttpResult.getMessage()));
        }
    }

    private void dispatchError(Throwable e) {
        boolean isHandled = false;
        // A non-ServerError throwable other than ConnectException goes to onFailed with no hook.
        if (e instanceof ConnectException) {
            isHandled = handleNetworkUnavailableError(e);
        } else if (e instanceof ServerError) {
            ServerError serverError = (ServerError) e;
            // The toast needs both a code and a message, and it is shown even if handleServerError
            // then consumes the error.
            if (showToast && !TextUtils.isEmpty(serverError.rtnCode) && !TextUtils.isEmpty(e.getMessage())) {
                handleShowServerErrorToast(serverError.rtnCode, serverError.getMessage());
            }
            isHandled = handleServerError(serverError.rtnCode, serverError.getMessage());
        }
        if (!isHandled) {
            onFailed(e);
        }
    }

    /**
     * 服务端返回的错误：携带返回码与提示
     */
    public static class ServerError extends Throwable {
        /**
         * May be null when the response had no code; the message may be null too.
         */
        private final String rtnCode;

        public ServerError(String rtnCode, String message) {
            super(message);
            this.rtnCode = rtnCode;
        }

        public String getRtnCode() {
            return rtnCode;
        }
    }
}
