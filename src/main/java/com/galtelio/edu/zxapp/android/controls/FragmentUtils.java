/*
 * Finds the Fragment that a FragmentPagerAdapter placed in a ViewPager at a given position by
 * rebuilding the tag the adapter gives it.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galtelio.edu.zxapp.util.AppLogger;

public class FragmentUtils {
    /**
     * 使用ViewPager结合Fragment的情况下，取得position对应的Fragment对象
     */
    public static Fragment getFragment(int containerId, int position, FragmentManager fragmentManager, FragmentPagerAdapter pagerAdapter) {
        Fragment f = null;

        try {
            // Returns null when no fragment with that tag is attached yet, or when the lookup
            // throws an exception, which is logged.
            f = fragmentManager.findFragmentByTag(makeFragmentTag(containerId, pagerAdapter.getItemId(position)));
        } catch (Exception ex) {
            AppLogger.error("err", ex);
        }

        return f;
    }

    private static String makeFragmentTag(int containerId, long id) {
        return "android:switcher:" + containerId + ":" + id;
    }
}
