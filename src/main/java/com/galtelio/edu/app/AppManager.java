/*
 * Process-wide singleton that keeps arbitrary objects in memory under int keys. Every access
 * synchronizes on the instance, so threads can share it.
 */
package com.galtelio.edu.app;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用运行期间的内存状态，按整数键存取（进程结束即清空）。
 */
public class AppManager {

    /**
     * Created when the class initialises, so getInstance never returns null.
     */
    private static final AppManager instance = new AppManager();

    private final Map<Integer, Object> values = new HashMap<Integer, Object>();

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Null values can be stored, so contains is what tells a null entry apart from a missing key.
     */
    public synchronized boolean contains(int key) {
        return values.containsKey(key);
    }

    public synchronized Object get(int key) {
        return values.get(key);
    }

    public synchronized void put(int key, Object value) {
        values.put(key, value);
    }

    public synchronized void remove(int key) {
        values.remove(key);
    }
}
