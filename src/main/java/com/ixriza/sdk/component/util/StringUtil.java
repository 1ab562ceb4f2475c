/*
 * Small string helpers: a blank check that also treats whitespace as empty, and a substitution of
 * the {0} placeholder in localized text.
 */
package com.ixriza.sdk.component.util;

import android.text.TextUtils;

public class StringUtil {

    /**
     * 多语言文案中的占位符
     */
    public static final String DOCUMENT_PLACEHOLDER = "{0}";

    public static boolean isEmpty(String str) {
        // Trimming makes "  " count as empty, which TextUtils.isEmpty would not.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 用 value 替换文案中的占位符
     */
    public static String documentReplace(String document, String value) {
        if (TextUtils.isEmpty(document)) {
            return "";
        }
        // Every occurrence of {0} is replaced, not just the first one, and a null value removes
        // the placeholder.
        return document.replace(DOCUMENT_PLACEHOLDER, value == null ? "" : value);
    }
}
