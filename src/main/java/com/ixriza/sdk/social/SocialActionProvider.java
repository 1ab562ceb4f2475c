/*
 * The social module's implementation of SocialActionProviderService, registered under ROUTER_PATH.
 * It opens the account logout page in the module's own web view activity. The other two methods
 * store nothing.
 */
package com.ixriza.sdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.service.provider.SocialActionProviderService;
import com.ixriza.sdk.social.web.SocialWebViewActivity;

/**
 * 社区模块对其他模块提供的服务，路由 ROUTER_PATH
 */
public class SocialActionProvider implements SocialActionProviderService {
    public static final String ROUTER_PATH = "/social/action";

    @Override
    public void init(Context context) {
    }

    /**
     * 打开客服网页的注销账号页，source 为打开它的入口
     */
    @Override
    public void showAccountLogout(Activity activity, String source) {
        // Trailing slashes are stripped so that joining never doubles them; a base ending in
        // "faq//" ends in "faq" and the full path becomes "faq/account/logout".
        String base = SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.FAQ_H5).replaceAll("/+$", "");
        // A null source becomes an empty parameter; Uri.encode escapes spaces, ampersands and
        // similar characters so that the source cannot break the query.
        String url = base + "/account/logout?source=" + Uri.encode(source == null ? "" : source);
        // The page is started from the caller's activity, so a null activity throws here.
        activity.startActivity(new Intent(activity, SocialWebViewActivity.class).putExtra(SocialWebViewActivity.KEY_URL, url));
    }

    /**
     * 社区网页从 IxriZaCore 读取角色信息，这里不另存
     */
    @Override
    public void updateGamePlayer(String playerName, String playerId, String playerServerId, String playerPictureUrl, String playerExtra) {
    }

    /**
     * 社区网页没有自己的用户 id
     */
    @Override
    public String getSocialUserId() {
        return "";
    }
}
