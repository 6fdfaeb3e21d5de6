/*
 * A lazily created singleton that registers, unregisters and sends broadcasts whose actions are
 * the source names of SourceType constants. One IntentFilter collects every requested source, so a
 * single receiver can listen to several sources. sendSourceBroadcast fires a bare intent with that
 * action, so it reaches every receiver registered for the same SourceType.
 */
package com.galtelio.edu.zxapp.android.activity.segments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 
 * 发送广播及注册接受广播帮助类
 *
 */

public class BroadcastHelper {
    
    //注册接收广播类型
    public enum SourceType {
        /**
         * The string passed here is used as the intent action.
         */
        MAIN_SOURCE("mainSource"),
        READ_SOURCE("readSource");
        private String sourceName;
        
        private SourceType(String sourceName) {
            this.sourceName = sourceName;
        }
        
        public String getSourceName() {
            return sourceName;
        }
    }
    
    private static volatile BroadcastHelper instance;
    
    /**
     * 获取BroadcastHelper实例，BroadcastHelper是一个单例
     */
    public static BroadcastHelper getInstance() {
        // Double-checked locking; the volatile field makes sure other threads see a fully built
        // instance.
        if (instance == null) {
            synchronized (BroadcastHelper.class) {
                if (instance == null) {
                    instance = new BroadcastHelper();
                }
            }
        }
        return instance;
    }
    
    /**
     * 注册接收广播
     * @param context 上下文环境，一般为activity或fragment上下文
     * @param broadcastReceiver 广播接收对象
     * @param broadcastNames 注册广播类型
     */
    public void registerReceiverForSources(Context context, BroadcastReceiver broadcastReceiver,
            SourceType... broadcastNames) {
        if (context == null || broadcastReceiver == null || broadcastNames == null 
                || broadcastNames.length == 0) {
            // Bad arguments return silently without registering, so a later unregisterReceiver for
            // that receiver will throw.
            return;
        }
        IntentFilter mIntentFilter = new IntentFilter();
        for (SourceType broadcastName : broadcastNames) {
            mIntentFilter.addAction(broadcastName.getSourceName());
        }
        context.registerReceiver(broadcastReceiver, mIntentFilter);
    }
    
    /**
     * 取消注册接收广播
     * @param context 上下文环境，一般为activity或fragment上下文
     * @param broadcastReceiver 广播接收对象
     */
    public void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        if (context == null || broadcastReceiver == null) {
            return;
        }
        // The receiver must have been registered with this same context.
        context.unregisterReceiver(broadcastReceiver);
    }
    
    /**
     * 发送广播
     * @param context 上下文环境
     * @param broadcastName 广播类型
     */
    public void sendSourceBroadcast(Context context, SourceType broadcastName) {
        // Unlike the other methods there is no null check, so context and broadcastName must be
        // non-null.
        Intent intent = new Intent(broadcastName.getSourceName());
        context.sendBroadcast(intent);
    }

}
