/*
 * Receives JPush broadcasts and branches on the intent action. Registration ids, custom messages
 * and connection changes are logged. A received notification raises a stored counter and announces
 * the change, and an opened notification launches MessageCenterListActivity with the push extras.
 * Every branch first logs the whole extras bundle through bundleToString, which reads each known
 * key with its matching typed getter. A custom message also triggers
 * AppMainBroadcasts.sendChangeStateQuiet after it is handled.
 */
package com.galtelio.edu.zxapp.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.galtelio.edu.zxapp.android.activity.MessageCenterListActivity;
import com.galtelio.edu.zxapp.android.activity.segments.AppMainBroadcasts;
import com.galtelio.edu.zxapp.util.VersionUpdatePrefs;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送接收Client，接收服务端推送的消息
 */
public class JPushClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 没有附加数据的广播按空 Bundle 处理
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // The dump runs before the action is checked, so every action is logged with its extras,
        // including unhandled ones.
        Log.d("JPush", "[JPushClientReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("JPush", "[JPushClientReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d("JPush", "[JPushClientReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            handleMessage(context, bundle);
            AppMainBroadcasts.sendChangeStateQuiet(context);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d("JPush", "[JPushClientReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("JPush", "[JPushClientReceiver] 接收到推送下来的通知的ID: " + notificationId);
            //记录收到消息数
            long messageCount = VersionUpdatePrefs.getLongOr(context, "messsageCount", 0l);
            VersionUpdatePrefs.putLong(context, "messsageCount", messageCount+1);
            // Sent after the write, so the stored count already includes this notification.
            AppMainBroadcasts.sendMessageChange(context);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("JPush", "[JPushClientReceiver] 用户点击打开了通知");
            //打开自定义的Activity
            Intent i = new Intent(context, MessageCenterListActivity.class);
            i.putExtras(bundle);
            // A receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start one; CLEAR_TOP removes any activities above an existing
            // MessageCenterListActivity in its task instead of stacking another copy on top.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d("JPush", "[JPushClientReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // The connection state is read from the intent itself, not the bundle, and defaults to
            // false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("JPush", "[JPushClientReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d("JPush", "[JPushClientReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * Builds a log string with one "\nkey:..., value:..." line per bundle entry; the notification
     * id is read as an int, the connection flag as a boolean, and every other key as a string.
     */
    private static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty extra adds nothing to the output, only an info log.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                    Log.i("JPush", "This message has no Extra data");
                    continue;
                }

                try {
                    // The extra is a JSON object flattened to one line per member, each labelled
                    // with the outer key; for example {"a":1,"b":"x"} gives the lines "value: [a -
                    // 1]" and "value: [b - x]", because optString turns the number into "1".
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and skipped; the remaining bundle keys are still
                    // added.
                    Log.e("JPush", "Get message extra JSON error!", e);
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }


    private void handleMessage(Context context, Bundle bundle) {

    }

}
