/*
 * wrap copies the Context's current configuration, sets the given locale on the copy and wraps the
 * configuration context built from it, leaving the original Context's resources untouched.
 */
package com.ixriza.sdk.entry.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 以游戏语言创建 Context，供 Activity.attachBaseContext 使用
 */
public class IxrizaContextWrapper extends ContextWrapper {

    public IxrizaContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new IxrizaContextWrapper(context.createConfigurationContext(configuration));
    }
}
