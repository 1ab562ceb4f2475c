/*
 * The list is parsed lazily once per process; lookups match region codes case-insensitively.
 * getDefaultCountry falls back from the saved choice to the locale's country to the first entry.
 */
package com.ixriza.sdk.user.base.country;

import android.text.TextUtils;

import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 国家/地区与手机区号（res/raw/uc_country_codes：地区码、区号、是否热门、号码格式），以及用户上次选择的国家
 */
public class CountryManager {
    private static final String SP_NAME = "ixriza_user_country";
    private static final String KEY_LAST_SELECT = "lastSelect";

    /**
     * Stays null until the first successful read. A failed read is not cached, so the next call
     * tries again.
     */
    private List<CountryMobileAreaCodeInfo> countries;

    private CountryManager() {
    }

    private static class SingletonHolder {
        private static final CountryManager INSTANCE = new CountryManager();
    }

    public static CountryManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Synchronized so that concurrent first calls parse the resource once and the other callers
     * get the cached list.
     */
    public synchronized List<CountryMobileAreaCodeInfo> getCountries() {
        if (countries == null) {
            List<CountryMobileAreaCodeInfo> list = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    IxriZaCore.getApplicationContext().getResources().openRawResource(R.raw.uc_country_codes), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Fields are split on single spaces after trimming, and any line without
                    // exactly four fields, such as a blank line, is skipped.
                    String[] fields = line.trim().split(" ");
                    if (fields.length == 4) {
                        list.add(country(fields));
                    }
                }
            } catch (IOException e) {
                return Collections.emptyList();
            }
            countries = list;
        }
        return countries;
    }

    /**
     * The line US 1 0 [0-9]{10} gives region US, area code +1, not hot, pattern ^[0-9]{10}$. Each
     * letter is offset from U+1F1E6, so US gives U+1F1FA U+1F1F8; the code needs two characters.
     */
    private static CountryMobileAreaCodeInfo country(String[] fields) {
        CountryMobileAreaCodeInfo info = new CountryMobileAreaCodeInfo();
        info.setRegionCode(fields[0]);
        info.setAreaCode("+" + fields[1]);
        info.setHot("1".equals(fields[2]));
        info.setRegex("^" + fields[3] + "$");
        info.setName(new Locale("", fields[0]).getDisplayCountry());
        // 国旗：两个区域指示符号
        info.setIcon(new String(Character.toChars(0x1F1E6 + fields[0].charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + fields[0].charAt(1) - 'A')));
        return info;
    }

    public CountryMobileAreaCodeInfo getCountryByRegionCode(String regionCode) {
        if (TextUtils.isEmpty(regionCode)) {
            return null;
        }
        for (CountryMobileAreaCodeInfo info : getCountries()) {
            if (regionCode.equalsIgnoreCase(info.getRegionCode())) {
                return info;
            }
        }
        return null;
    }

    /**
     * 用户上次选择的国家
     */
    public CountryMobileAreaCodeInfo getCacheCountry() {
        // A saved code that is no longer in the list, or none saved, gives null.
        return getCountryByRegionCode(new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME).getString(KEY_LAST_SELECT));
    }

    public void saveLastSelectCountry(CountryMobileAreaCodeInfo info) {
        if (info != null) {
            new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME).putString(KEY_LAST_SELECT, info.getRegionCode());
        }
    }

    /**
     * 上次选择的国家，没有时为系统所在地区，再没有时为列表中的第一个
     */
    public CountryMobileAreaCodeInfo getDefaultCountry() {
        CountryMobileAreaCodeInfo info = getCacheCountry();
        if (info == null) {
            info = getCountryByRegionCode(Locale.getDefault().getCountry());
        }
        List<CountryMobileAreaCodeInfo> all = getCountries();
        // Null only when the list itself is empty.
        return info != null || all.isEmpty() ? info : all.get(0);
    }
}
