/*
 * Base class for pen screens, which talk to the pen service only through broadcasts. The request
 * methods send coded requests, and responses are turned into calls to the empty hooks. A subclass
 * pairs startReceiving with stopReceiving and overrides only the hooks it needs. The single
 * responseReceiver field is the only state, and it guards against registering twice. Offline pages
 * come from local files: getOfflineFiles lists the zip files in the offline directory, and
 * loadOfflineStrokes parses one of them into strokes.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;

import kr.neolab.sdk.ink.structure.Stroke;
import kr.neolab.sdk.pen.offline.OfflineFile;
import kr.neolab.sdk.pen.offline.OfflineFileParser;

/**
 * 智能笔页面的基类。
 * 请求以广播 "NSPenBroadcastRecevie.NsRequest" 发给 NSPenBroadcastRecevie，笔的结果以广播
 * "NSPenBroadcastRecevie.NsResponse" 返回，startReceiving 之后按 action_response 分发到下面的空钩子，
 * 由子类覆盖。接收器注册时没有指定 Handler，所以钩子都在主线程执行。
 */
public class NsActivity extends RoboForActionBarActivity {

    private static final String ACTION_REQUEST = "NSPenBroadcastRecevie.NsRequest";
    private static final String ACTION_RESPONSE = "NSPenBroadcastRecevie.NsResponse";

    private BroadcastReceiver responseReceiver;

    /**
     * 注册笔的结果广播，已注册时不再重复注册
     */
    protected void startReceiving() {
        // A second receiver would run every hook twice per response, so a repeated call is
        // ignored.
        if (responseReceiver != null) {
            return;
        }
        responseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatchResponse(intent);
            }
        };
        registerReceiver(responseReceiver, new IntentFilter(ACTION_RESPONSE));
    }

    /**
     * 注销笔的结果广播，没有注册时什么也不做
     */
    protected void stopReceiving() {
        if (responseReceiver != null) {
            // Clearing the field lets startReceiving register again later and makes a second
            // stopReceiving do nothing.
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /** MyCenterActivity 调用，标题栏已由基类设置，这里不需要再做什么 */
    protected void setupActionBar() {
    }

    private void dispatchResponse(Intent intent) {
        // A response without action_response reads as 0 and is dropped by the default branch, as
        // is any code not listed.
        switch (intent.getIntExtra("action_response", 0)) {
            case 2: // 登录成功(已授权)
                Serializable device = intent.getSerializableExtra("pen_device");
                // The device extra is passed on as its toString text; a missing extra gives null.
                onPenConnected(device != null ? device.toString() : null);
                break;
            case 8: // 连接失败
                onConnectFailed();
                break;
            case 16: // 已断开
                onPenDisconnected();
                break;
            case 32: // 请求输入密码
                onPasswordCountReceived(intent.getStringExtra("input_password_count"));
                break;
            case 64: // 离线文件列表
                onOfflineListReceived(intent.getStringExtra("offinedata_list"));
                break;
            case 128: // 同步离线文件成功
                onSyncSucceeded();
                break;
            case 256: // 同步离线文件失败
                onSyncFailed();
                break;
            case 512: // 同步进度
                onSyncProgress(intent.getStringExtra("offinedata_sync_status"));
                break;
            case 1024: // 笔状态
                onPenStatusChanged(intent.getStringExtra("pen_status"));
                break;
            default:
                break;
        }
    }

    /**
     * Every request is the same action with its code in the action_request extra: 1 connect, 2
     * disconnect, 3 password, 4 offline list, 5 sync, 6 status.
     */
    private Intent newRequest(int action) {
        Intent intent = new Intent(ACTION_REQUEST);
        intent.putExtra("action_request", action);
        return intent;
    }

    /** 请求连接智能笔 */
    protected void requestConnect(String macAddress) {
        Intent intent = newRequest(1);
        intent.putExtra("macAddress", macAddress);
        sendBroadcast(intent);
    }

    /** 请求断开智能笔 */
    protected void requestDisconnect() {
        sendBroadcast(newRequest(2));
    }

    /** 输入智能笔密码 */
    protected void sendPassword(String password) {
        Intent intent = newRequest(3);
        intent.putExtra("password", password);
        sendBroadcast(intent);
    }

    /** 请求离线文件列表 */
    protected void requestOfflineData() {
        sendBroadcast(newRequest(4));
    }

    /** 请求同步一个笔记本的离线文件 */
    protected void requestOfflineSync(int sectionId, int ownerId, int noteId) {
        Intent intent = newRequest(5);
        // The array order is fixed as section, owner, note, the same triple the offline list
        // reports.
        intent.putExtra("offinedata_sync", new int[]{sectionId, ownerId, noteId});
        sendBroadcast(intent);
    }

    /** 请求智能笔状态(电量、已用空间) */
    protected void requestPenStatus() {
        sendBroadcast(newRequest(6));
    }

    /**
     * 本地离线文件(离线目录下的 *.zip，已打包的 *.used 不算)，目录未设置或不存在时为null
     */
    public String[] getOfflineFiles() {
        String path = OfflineFile.getOfflineFilePath();
        if (path == null) {
            return null;
        }
        // File.list returns null when the directory is missing or unreadable, so callers must
        // handle null here too; the names come back without the directory.
        return new File(path).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        });
    }

    /**
     * 解析离线目录下的一个离线文件，读取失败时为null
     */
    public Stroke[] loadOfflineStrokes(String file) {
        try {
            // file is a bare name as getOfflineFiles returns it, appended to the offline path
            // string with no separator added. Only IOException turns into null.
            return new OfflineFileParser(OfflineFile.getOfflineFilePath() + file).parse();
        } catch (IOException e) {
            return null;
        }
    }

    /** 智能笔已登录(授权)，mac 为笔的地址 */
    protected void onPenConnected(String mac) {
    }

    /** 智能笔连接失败 */
    protected void onConnectFailed() {
    }

    /** 智能笔已断开 */
    protected void onPenDisconnected() {
    }

    /** 智能笔要求输入密码，data 为 {retry_count, reset_count} */
    protected void onPasswordCountReceived(String data) {
    }

    /** 离线文件列表，data 为 [{section_id, owner_id, note_id}] */
    protected void onOfflineListReceived(String data) {
    }

    /**
     * Called when the offline files of a note have been synced; the default does nothing.
     */
    protected void onSyncSucceeded() {
    }

    /**
     * Called when syncing offline files fails; the default does nothing.
     */
    protected void onSyncFailed() {
    }

    /** 同步进度，data 为 {total_size, received_size} */
    protected void onSyncProgress(String data) {
    }

    /** 笔状态，data 为 {battery, used_memory} */
    protected void onPenStatusChanged(String data) {
    }
}
