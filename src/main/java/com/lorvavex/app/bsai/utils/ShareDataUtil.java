/*
 * Process-wide access to the private SharedPreferences file "bsai". getInstance creates the single
 * instance and opens the file once, under double-checked locking; context arguments after that are
 * ignored. Getters return fixed defaults for missing keys: "" for strings, MIN_VALUE for numbers,
 * true for booleans and an empty set.
 */
package com.lorvavex.app.bsai.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class ShareDataUtil {

    private static volatile ShareDataUtil shareDataUtil;
    /**
     * Static and set only inside getInstance, so every instance method needs getInstance to have
     * run first.
     */
    private static SharedPreferences sharedPreferences;

    private ShareDataUtil(Context context) {
    }

    public static ShareDataUtil getInstance(Context context) {
        if (shareDataUtil == null) {
            synchronized (ShareDataUtil.class) {
                if (shareDataUtil == null) {
                    shareDataUtil = new ShareDataUtil(context);
                    sharedPreferences = context.getSharedPreferences("bsai", Context.MODE_PRIVATE);
                }
            }
        }
        return shareDataUtil;
    }


    public  void saveString(String key, String value) {
        // apply updates memory at once and writes to disk in the background; clearAllData uses
        // commit, which writes before returning.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public  String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public  void saveInteger(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public  int getInteger(String key) {
        return sharedPreferences.getInt(key, Integer.MIN_VALUE);
    }

    public  void saveLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public  long getLong(String key) {
        return sharedPreferences.getLong(key, Long.MIN_VALUE);
    }

    public  void saveBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public  boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, true);
    }

    public void clearAllData() {
        sharedPreferences.edit().clear().commit();
    }

    public void saveSet(String key, HashSet<String> set) {
        sharedPreferences.edit().remove(key).putStringSet(key, set).apply();
    }

    public Set<String> getSet(String key) {
        Set<String> stringSet = sharedPreferences.getStringSet(key, new HashSet<String>(10));
        // Returns a copy, since the set handed out by getStringSet must not be modified.
        return new HashSet<>(stringSet);
    }

}
