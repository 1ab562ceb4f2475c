/*
 * Maps an IxriZaLanguage to a Locale through its language tag and applies that locale to a
 * Context's resources in place.
 */
package com.ixriza.sdk.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixriza.sdk.core.IxriZaLanguage;

import java.util.Locale;

public class LanguageUtil {

    /**
     * @return 游戏语言对应的 Locale，没有对应时为 null
     */
    public static Locale getLocaleForLang(IxriZaLanguage language) {
        if (language == null) {
            return null;
        }
        // forLanguageTag does not return null, so a null result here comes only from a null
        // language.
        return Locale.forLanguageTag(language.getCode());
    }

    /**
     * 把 Context 的资源语言切换为游戏语言
     */
    @SuppressWarnings("deprecation")
    public static void updateLanguage(Context context, IxriZaLanguage language) {
        Locale locale = getLocaleForLang(language);
        if (context == null || locale == null) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // updateConfiguration changes the Resources that this Context holds, so strings loaded
        // from it afterwards use the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
