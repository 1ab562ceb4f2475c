/*
 * Opens the FAQ web page in SocialWebViewActivity, with the caller's source as its query
 * parameter.
 */
package com.ixriza.sdk.user.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ixriza.sdk.core.http.SdkHttpUrlManager
import com.ixriza.sdk.social.web.SocialWebViewActivity

/**
 * The customer-service FAQ pages (faqH5) the user centre sends users to.
 */
object FAQServiceManager {
    @JvmStatic
    fun showFAQForCloseSecurityPwd(activity: Activity, source: String) = showFAQ(activity, source)

    @JvmStatic
    fun showFAQ(activity: Activity, source: String?) {
        // The trailing slash is trimmed so a base ending in .../h5/ still joins as .../h5/faq, not
        // .../h5//faq; a null source is sent as source= with an empty value.
        val base = SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.FAQ_H5).trimEnd('/')
        activity.startActivity(Intent(activity, SocialWebViewActivity::class.java)
            .putExtra(SocialWebViewActivity.KEY_URL, "$base/faq?source=" + Uri.encode(source.orEmpty())))
    }
}
