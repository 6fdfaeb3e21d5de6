/*
 * Sets up the whole process once, in onCreate. It configures logging, the crash handler, a
 * RoboGuice injector built from ServiceModule, the custom validation annotation, HTTP requests and
 * the error-message resolver. It then opens the image and object caches, both given the app's
 * version code, and registers the pen broadcast receiver. A static reference to the application is
 * published partway through for getInstance. Memory trims at moderate level or above, and
 * termination, evict the shared ExpiringLruCache.
 */
package com.galtelio.edu.zxapp.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.mobsandgeeks.saripaar.Validator;
import com.galtelio.edu.util.AppInitializer;
import com.galtelio.edu.commons.cache.CacheManager;
import com.galtelio.edu.commons.cache.ExpiringLruCache;
import com.galtelio.edu.zxapp.android.receive.NSPenBroadcastRecevie;
import com.galtelio.edu.zxapp.module.ServiceModule;
import com.galtelio.edu.zxapp.commons.ObjectCache;
import com.galtelio.edu.zxapp.commons.CrashHandler;
import com.galtelio.edu.zxapp.commons.http.HttpRequests;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.commons.validate.MobileValidateCode;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.StoragePaths;

import java.io.File;
import java.io.IOException;

import roboguice.RoboGuice;

public class ZxApplication extends Application {

    /**
     * Stays null until onCreate reaches setInstance, so getInstance called earlier returns null.
     */
    private static ZxApplication instance;

    private BroadcastReceiver nsPenReceiver;

    public static ZxApplication getInstance() {
        return instance;
    }

    private static void setInstance(ZxApplication app) {
        instance = app;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppInitializer.init(this);

        AppLogger.configure();  //日志工具

        CrashHandler.getInstance().init(getApplicationContext(),this);  //崩溃处理

        RoboGuice.setUseAnnotationDatabases(false);
        RoboGuice.overrideApplicationInjector(this, new ServiceModule());
        Validator.registerAnnotation(MobileValidateCode.class);    //验证工具 自定义验证注解

        HttpRequests.init(this);

        // 请求返回的错误信息通过这个类解析。
        ErrorMessageResolver.init(this);

        setInstance(this);

        // Falls back to 1 if the package lookup fails; both caches below receive this value.
        int versionCode = 1;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error("err", e);
        }

        CacheManager.init(new File(StoragePaths.getExternalPath("/zxapp/cache/image")), versionCode); //缓存工具  图片缓存

        try { //序列化对象缓存
            // Failure here is fatal: the LRU cache is evicted through onTerminate and the process
            // is killed, so the pen receiver below is never registered.
            ObjectCache.init(new File(StoragePaths.getAppFilesPath(this, "/obj")), versionCode);
        } catch (IOException e) {
            AppLogger.error("err", e);
            onTerminate();
            Process.killProcess(Process.myPid());
        }

        //注册笔的广播
        nsPenReceiver = new NSPenBroadcastRecevie();
        // Listens only for the action "NSPenBroadcastRecevie.NsRequest".
        registerNsPenReceiver();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        clearCache();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Levels from TRIM_MEMORY_MODERATE up, such as TRIM_MEMORY_COMPLETE, evict the cache.
        // Lower levels such as TRIM_MEMORY_UI_HIDDEN or TRIM_MEMORY_BACKGROUND keep it.
        if (level >= TRIM_MEMORY_MODERATE) {
            clearCache();
        }
    }

    private void clearCache() {
        // Clears the process-wide singleton, so every screen using it loses its cached entries.
        ExpiringLruCache.getInstance().evictAll();
    }

    /**
     * 注册笔的广播
     */
    private void registerNsPenReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("NSPenBroadcastRecevie.NsRequest");
        registerReceiver(nsPenReceiver, filter);
    }
}
