/*
 * Application entry point that keeps a static context and lazily builds one shared database
 * wrapper. The wrapper is created on first request: it opens the database, creates three tables
 * and an index, then publishes the instance for later callers.
 */
package com.lorvavex.app.bsai;

import android.app.Application;
import android.content.Context;

import com.lorvavex.app.bsai.adapter.BSDatabaseHelper;
import com.lorvavex.app.bsai.database.DataBaseUtils;
import com.tencent.bugly.Bugly;

public class BSApplication extends Application {
    /**
     * Set in onCreate, so getDBSignalInstance must not run before the application has been
     * created.
     */
    private static Context mContext;
    /**
     * Volatile so other threads see the fully set-up wrapper once it is assigned.
     */
    private static volatile DataBaseUtils dataBaseUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static context is the application itself, so it outlives every activity.
        mContext = this;
        // isDebug：自定义调试开关，true表示开启sdk的调试，false表示关闭sdk的调试（即关闭控制台log）
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    /**
     * Double-checked locking means concurrent first calls build the wrapper only once, and later
     * calls skip the lock.
     */
    public static DataBaseUtils getDBSignalInstance() {
        if (BSApplication.dataBaseUtils == null) {
            synchronized (DataBaseUtils.class) {
                if (BSApplication.dataBaseUtils == null) {
                    // The database name comes from Constant, with schema version 1.
                    BSDatabaseHelper helper = new BSDatabaseHelper(mContext, Constant.DATABASENAME, 1);
                    // Built in a local and published only once its tables exist.
                    DataBaseUtils dataBaseUtils = new DataBaseUtils(mContext, helper);
                    dataBaseUtils.open();
                    dataBaseUtils.createTable(Constant.IMAGETABLE, new String[]{"id", "imageSrc", "state", "teamId", "gmtCreate", "grouptime", "createtime", "userid"});
                    dataBaseUtils.createTable(Constant.ROOTDIRTABLE, new String[]{"teamId", "name", "chooseFlag", "createtime", "userid"});
                    dataBaseUtils.createTable(Constant.SUBDIRTABLE, new String[]{"name", "state", "teamName", "teamId", "createtime", "userid"});
                    // Composite index on the image table over teamId, state and userid, created
                    // only if absent.
                    String query = "CREATE INDEX if not exists unionIndex ON " + Constant.IMAGETABLE + "(teamId,state,userid);";
                    dataBaseUtils.exeSql(query);
                    BSApplication.dataBaseUtils = dataBaseUtils;
                }
            }
        }
        return dataBaseUtils;
    }

}
