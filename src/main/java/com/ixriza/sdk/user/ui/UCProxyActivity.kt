/*
 * Opens a page chosen by intent extras and keeps itself alive only while a visible page is left.
 * onCreateActivity reads a target string, using an empty string when it is missing, and an
 * optional bundle, and passes both to RouteUtil.open. It then watches fragment destruction and
 * finishes once no unhidden BaseFragment remains. Activity results are handed on by reflection to
 * a method that is looked up by name.
 */
package com.ixriza.sdk.user.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ixriza.sdk.core.widget.activity.BaseActivity
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.RouteUtil

/**
 * 中转页面：根据 intent 参数打开目标页面，没有可见的页面时自行结束
 */
class UCProxyActivity : BaseActivity() {
    private val fragmentLifecycleCallback: FragmentManager.FragmentLifecycleCallbacks =
        object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                super.onFragmentDestroyed(fm, f)
                // The whole fragment list is checked after every destruction, not just f; hidden
                // fragments and fragments that are not a BaseFragment do not keep the activity
                // open.
                val fragments =
                    supportFragmentManager.fragments.filter { !it.isHidden && it is BaseFragment }
                if (fragments.isEmpty()) {
                    finish()
                }
            }
        }

    override fun onCreateActivity(savedInstanceState: Bundle?) {
        val target = intent.getStringExtra(StringFog.decrypt("")) ?: ""
        val bundle: Bundle? = intent.getBundleExtra(StringFog.decrypt(""))
        RouteUtil.open(this, target, bundle, false)
        // Passing false limits the callback to fragments held directly by this manager, so
        // destroying nested child fragments does not trigger the check.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallback, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            Class.forName(StringFog.decrypt("")).let { aClass ->
                val method = aClass.getMethod(
                    StringFog.decrypt(""),
                    Int::class.java,
                    Int::class.java,
                    Intent::class.java
                )
                // The Class object is passed as the receiver, so the call works for a static
                // method. Any failure in the lookup or the call is caught and printed, and the
                // result is dropped instead of crashing.
                method.invoke(aClass, requestCode, resultCode, data)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
