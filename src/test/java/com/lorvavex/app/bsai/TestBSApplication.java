package com.lorvavex.app.bsai;

import com.lorvavex.app.bsai.utils.ShareDataUtil;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application of the tests (robolectric.properties): Robolectric gives every test a new
 * Application but keeps static fields, so the app's process-wide singletons (the preferences, the
 * database, the event bus and the sync time) are cleared before BSApplication starts. The crash
 * reporter's handler, which would end the whole test JVM on a stray background exception, is taken off.
 */
public class TestBSApplication extends BSApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ShareDataUtil.class, "shareDataUtil", null);
        ReflectionHelpers.setStaticField(BSApplication.class, "dataBaseUtils", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // These statics would otherwise carry one test's sync time and preview list into the next
        // test.
        Constant.PreSyncImageTime = 0;
        Constant.previewphotoBeans = null;
        // The handler is read before super.onCreate() installs the crash reporter's, then put
        // back. If it were read afterwards, the crash reporter's handler would be kept.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
