/*
 * Opens the named SQLite database at the given version with the default cursor factory. Its create
 * and upgrade callbacks do nothing, so this helper neither builds nor changes any schema itself.
 */
package com.lorvavex.app.bsai.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类，表由 DataBaseUtils.createTable 创建
 */
public class BSDatabaseHelper extends SQLiteOpenHelper {

    public BSDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
