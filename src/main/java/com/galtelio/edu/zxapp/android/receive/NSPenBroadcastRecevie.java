/*
 * Connects app broadcasts to the pen SDK. The "action_request" code (1 to 6) of an incoming intent
 * selects connect, disconnect, password entry, offline list, offline data sync or status query on
 * the shared PenCtrl instance. The SDK answers asynchronously through the IPenMsgListener
 * callbacks, which this object registers on itself at construction. Each answer becomes a
 * broadcast with action "NSPenBroadcastRecevie.NsResponse", an integer "action_response" code and
 * optional serializable extras. These broadcasts go out through the context stored by the latest
 * connect request, so a connect must arrive before any response can be sent.
 */
package com.galtelio.edu.zxapp.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.text.MessageFormat;

import kr.neolab.sdk.pen.IPenCtrl;
import kr.neolab.sdk.pen.PenCtrl;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;
import kr.neolab.sdk.pen.penmsg.PenMsgType;

/**
 * 接收NS的控制广播
 */
public class NSPenBroadcastRecevie extends BroadcastReceiver implements IPenMsgListener {


    /**
     * The PenCtrl singleton; every request method forwards to it.
     */
    private IPenCtrl penCtrl = null;
    /** Set by the connect request; the pen SDK answers on its own thread. */
    private volatile Context context;

    public NSPenBroadcastRecevie() {
        super();
        // Startup and listener registration run once per receiver instance; because the listener
        // is this object, SDK callbacks arrive in onReceiveMessage and onReceiveDot here.
        penCtrl = PenCtrl.getInstance();
        penCtrl.startup();
        penCtrl.setListener(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing or unknown code reads as 0 or another unmatched value and falls to the default
        // branch, which only logs.
        switch (intent.getIntExtra("action_request", 0)) {
            case 1://请求连接智能笔
                connectPen(context, intent);
                break;

            case 2: //请求断开和智能笔的连接
                disconnectPen();
                break;
            case 3: //请求输入密码
                inputPassword(intent);
                break;

            case 4: //请求同步离线文件列表
                requestOfflineDataList();
                break;
            case 5: //请求同步离线文件
                requestOfflineData(intent);
                break;

            case 6: //请求智能笔当前状态
                requestPenStatus();
                break;
            default:
                //无效的Action
                Log.d("zxapp", "无效的Action");
                break;
        }

    }

    /**
     * 连接智能笔的逻辑
     *
     * @param context
     * @param intent
     */
    private void connectPen(Context context, Intent intent) {
        // Kept for sendResponseWithData, which broadcasts every later SDK answer through this
        // context, including answers to disconnect, status and offline requests.
        this.context = context;
        String macAddress = intent.getStringExtra("macAddress");
        penCtrl.connect(macAddress);
        /**
         * 连接智能笔后,会根据智能笔的连接结果,回调结果参考 {@link #onReceiveMessage(PenMsg msg)}
         */
    }

    /**
     * 断开连接逻辑
     */
    private void disconnectPen() {
        penCtrl.disconnect();
    }

    /**
     * 输入密码逻辑,让用户通过此方法输入密码
     *
     * @param intent
     */
    private void inputPassword(Intent intent) {
        String password = intent.getStringExtra("password");
        penCtrl.inputPassword(password);
    }

    /**
     * 请求离线文件列表
     */
    private void requestOfflineDataList() {
        penCtrl.reqOfflineDataList();
    }

    /**
     * 同步离线文件
     *
     * @param intent
     */
    private void requestOfflineData(Intent intent) {
        // Expects at least three ints in "offinedata_sync"; the first three are passed to
        // reqOfflineData in order, and any further elements are ignored.
        int[] offlineDataSync = intent.getIntArrayExtra("offinedata_sync");
        penCtrl.reqOfflineData(offlineDataSync[0], offlineDataSync[1], offlineDataSync[2]);
    }

    /**
     * 查询智能笔状态
     */
    private void requestPenStatus() {
        penCtrl.reqPenStatus();
    }


    @Override
    public void onReceiveDot(int sectionId, int ownerId, int noteId, int pageId, int x, int y, int fx, int fy, int pressure
            , long timestamp, int type, int color) {
        // Dots are only logged; MessageFormat fills {0} to {11} in parameter order and groups
        // digits by locale, so x = 12345 appears as 12,345 in an English locale.
        Log.d("zxapp", MessageFormat.format("onReceiveDot sectionId:{0},ownerId:{1},noteId:{2},pageId:{3},x:{4},y:{5},fx:{6},fy:{7},pressure:{8},timestamp:{9},type:{10},color:{11}"
                , sectionId, ownerId, noteId, pageId, x, y, fx, fy, pressure, timestamp, type, color));
    }

    /**
     * 本方法会根据连接智能笔的结果,返回连接结果
     * 智能笔连接结果参考{@link kr.neolab.sdk.pen.penmsg.PenMsg}
     *
     * @param msg
     * @see kr.neolab.sdk.pen.penmsg.PenMsg
     */
    @Override
    public void onReceiveMessage(PenMsg msg) {
        // Response codes are distinct powers of two: 2 authorized, 4 connected, 8 connection
        // failed, 16 disconnected, 32 password request, 64 offline list, 128 sync success, 256
        // sync failure, 512 sync progress, 1024 status; OFFLINE_DATA_SEND_START and
        // OFFLINE_DATA_FILE_CREATED are only logged and send nothing.
        switch (msg.penMsgType) {
            case PenMsgType.PEN_CONNECTION_SUCCESS:
                Log.d("zxapp", "智能笔连接成功");
                // The connected device goes under "pen_device", the same key used when
                // authorization succeeds.
                sendResponseWithData(4, new String[]{"pen_device"}, new Serializable[]{penCtrl.getConnectedDevice()});
                break;
            case PenMsgType.PEN_CONNECTION_FAILURE:
                Log.d("zxapp", "智能笔连接失败");
                sendResponse(8);
                break;
            case PenMsgType.PEN_DISCONNECTED:
                Log.d("zxapp", "智能笔成功断开连接");
                sendResponse(16);
                break;
            case PenMsgType.PEN_AUTHORIZED:
                Log.d("zxapp", "智能笔登录成功");
                sendResponseWithData(2, new String[]{"pen_device"}, new Serializable[]{penCtrl.getConnectedDevice()});
                break;
            case PenMsgType.PASSWORD_REQUEST:
                Log.d("zxapp", "智能笔登录请求");
                // The message content string is forwarded unchanged under "input_password_count".
                sendResponseWithData(32, new String[]{"input_password_count"}, new Serializable[]{msg.getContent()});
                break;
            case PenMsgType.PEN_STATUS:
                Log.d("zxapp", "笔状态请求");
                sendResponseWithData(1024, new String[]{"pen_status"}, new Serializable[]{msg.getContent()});
                break;
            case PenMsgType.OFFLINE_DATA_NOTE_LIST:
                Log.d("zxapp", "离线文件列表请求");
                Log.d("zxapp", msg.getContent());
                sendResponseWithData(64, new String[]{"offinedata_list"}, new Serializable[]{msg.getContent()});
                break;
            case PenMsgType.OFFLINE_DATA_SEND_START:
                Log.d("zxapp", "同步离线文件开始");
                break;
            case PenMsgType.OFFLINE_DATA_SEND_STATUS:
                Log.d("zxapp", "同步离线数据得到进度");
                Log.d("zxapp", msg.getContent());
                sendResponseWithData(512, new String[]{"offinedata_sync_status"}, new Serializable[]{msg.getContent()});
                break;
            case PenMsgType.OFFLINE_DATA_SEND_SUCCESS:
                Log.d("zxapp", "同步离线文件成功");
                sendResponse(128);
                break;
            case PenMsgType.OFFLINE_DATA_SEND_FAILURE:
                Log.d("zxapp", "同步离线文件失败");
                sendResponse(256);
                break;
            case PenMsgType.OFFLINE_DATA_FILE_CREATED:
                Log.d("zxapp", "创建离线文件");
                Log.d("zxapp", msg.getContent());
                break;
            default:
                break;
        }


    }

    /**
     * Sends only the code: with null keys and values, "action_response" is the only extra set.
     */
    private void sendResponse(int response) {
        sendResponseWithData(response, null, null);
    }

    private void sendResponseWithData(int response, String[] keys, Serializable[] values) {
        Intent intent = new Intent("NSPenBroadcastRecevie.NsResponse");
        intent.putExtra("action_response", response);
        // Extras are added only when both arrays exist and have equal length; on a mismatch the
        // response still goes out with just its code. keys[i] pairs with values[i], so keys
        // {"pen_status"} with values {content} adds one extra, "pen_status".
        if (keys != null && values != null && keys.length == values.length) {
            int i = 0, len = keys.length;
            for (; i < len; i++) {
                intent.putExtra(keys[i], values[i]);
            }
        }
        context.sendBroadcast(intent);
    }
}
