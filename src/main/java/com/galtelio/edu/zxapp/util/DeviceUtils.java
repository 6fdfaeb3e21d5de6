/*
 * Static device queries: a model and ANDROID_ID string, a navigation-bar check read from build
 * properties, and an SDK-level check.
 */
package com.galtelio.edu.zxapp.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;

public class DeviceUtils {

    /**
     * 登录时上报的设备信息：型号与 ANDROID_ID
     */
    public static String getDeviceInfo(Context context) {
        // The result has the form model, comma, id; if ANDROID_ID comes back null, string
        // concatenation puts the text null after the comma.
        return Build.MODEL + "," + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 系统属性 qemu.hw.mainkeys 为 0 时使用虚拟导航栏
     */
    public static boolean hasNavigationBar() {
        try {
            // A missing property gives null, so only an explicit "0" counts, and a read failure
            // reports no navigation bar.
            return "0".equals(BuildPropReader.load().getProperty("qemu.hw.mainkeys"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 从 KitKat 起每个页面都打开了透明状态栏（见 RoboForActionBarActivity）
     */
    public static boolean isTranslucentStatusEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
