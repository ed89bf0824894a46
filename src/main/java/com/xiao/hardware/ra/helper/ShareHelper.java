/*
 * Stores the app language in the ra_config preferences under the enum constant's name. init must
 * run before either accessor, and an unset key reads as L_ENGLISH.
 */
package com.xiao.hardware.ra.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiao.hardware.ra.helper.RAConfig.LANGUAGE;

/**
 * 本地配置存储
 */
public class ShareHelper {
    private static final String KEY_LANGUAGE = "language";
    private static SharedPreferences mPreferences;

    public static void init(Context context) {
        mPreferences = context.getSharedPreferences("ra_config", Context.MODE_PRIVATE);
    }

    public static LANGUAGE getLanguage() {
        // A stored name that matches no constant makes valueOf throw.
        return LANGUAGE.valueOf(mPreferences.getString(KEY_LANGUAGE, LANGUAGE.L_ENGLISH.name()));
    }

    public static void setLanguage(LANGUAGE language) {
        mPreferences.edit().putString(KEY_LANGUAGE, language.name()).apply();
    }
}
