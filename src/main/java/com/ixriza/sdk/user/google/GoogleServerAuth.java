/*
 * Builds and sends the three Google account requests (login, bind and register) through
 * IxriZaHttp, and logs failed server auth attempts. Each request marks the identity type as gg and
 * sends the auth code as ggauthcode. Bind also sends the current user and security state. Each
 * reply goes to the UserAccountSubscriber the caller passes in, which turns it into callback
 * results.
 */
package com.ixriza.sdk.user.google;

import android.app.Activity;
import android.util.Log;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

final class GoogleServerAuth {

    /**
     * The auth code is captured by the generator and sent as-is; this method only schedules the
     * request and returns before any reply.
     */
    static void loginWithGoogle(final Activity activity,
                                final String authCode,
                                final UserAccountSubscriber subscriber) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // Values are read only when IxriZaHttp calls the generator, not when this method is
                // called.
                Map<String, Object> params = new HashMap<>();
                params.put("identifytype", "gg");
                params.put("ggauthcode", authCode);
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .login(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, subscriber);
    }

    /**
     * Same pattern as login, but the body also names the signed-in user and game context so the
     * server can attach the Google identity to that account.
     */
    static void bindGoogleAccount(final Activity activity,
                                  final String authCode,
                                  final UserAccountSubscriber subscriber) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // Because these singletons are read inside the generator, the body reflects user
                // and security state when IxriZaHttp builds the request.
                Map<String, Object> params = new HashMap<>();
                params.put("identifytype", "gg");
                params.put("userid", AccountManager.getInstance().getUserId());
                params.put("ggauthcode", authCode);
                // sptoken is included only when the user has a security password enabled;
                // otherwise the key is absent, not empty.
                if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {
                    params.put("sptoken", SecurityPwdManager.getInstance().getSecurityPwdToken());
                }
                // serverid and paylevel are always sent, whatever value SecurityPwdManager
                // returns, including null.
                params.put("serverid", SecurityPwdManager.getInstance().getGameServerId());
                params.put("paylevel", SecurityPwdManager.getInstance().getGameVipLevel());
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .bind(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, subscriber);
    }

    /**
     * Sends only the identity type and auth code, like login, but to the register endpoint.
     */
    static void registerWithGoogle(final Activity activity,
                                   final String authCode,
                                   final UserAccountSubscriber subscriber) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> params = new HashMap<>();
                params.put("identifytype", "gg");
                params.put("ggauthcode", authCode);
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .register(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, subscriber);
    }

    /**
     * Logs the failed request's full stack trace under the tag accountGoogleServerAuth. The where
     * value names the reporting spot.
     */
    static void reportServerAuthError(Throwable e) {
        try {
            Map<String, String> errorInfo = new HashMap<>();
            errorInfo.put("where", "GoogleManager|reportGoogleServerAuthError");
            errorInfo.put("exception", Log.getStackTraceString(e));
            IxriZaLogger.logInfo("accountGoogleServerAuth", errorInfo);
        } catch (Throwable t) {
            LogUtil.e(Log.getStackTraceString(t));
        }
    }

}
