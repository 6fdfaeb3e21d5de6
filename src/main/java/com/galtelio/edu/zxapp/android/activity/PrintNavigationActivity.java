/*
 * Shows a fixed HTML message with one inline picture and a back action, and reports an analytics
 * event each time the screen comes to the foreground.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.tracking.analytics.AnalyticsAgent;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class PrintNavigationActivity extends RoboForActionBarActivity {
    @InjectView(R.id.message_txt)
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_navigation);
        this.setLeftText("返回");
        // The ImageGetter ignores the src value, so any img tag in the markup renders the same
        // bundled drawable; the null tag handler leaves unknown tags to Html's default handling.
        messageText.setText(Html.fromHtml("请访问<img src='img.png'/><p>下载准星pc客户端打印，或联系客服。</p>", new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        Drawable drawable = PrintNavigationActivity.this.getResources().getDrawable(R.drawable.iclassedu);
                        // Bounds must be set or the image span draws nothing; dividing by 1.3
                        // shrinks the picture, e.g. a 130x65 intrinsic size becomes 100x50.
                        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / 1.3), (int) (drawable.getIntrinsicHeight() / 1.3));
                        return drawable;
                    }
                }, null
        ));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first launch, so coming back from another screen
        // logs the event again; getLoginInfo() must return a logged-in user here or the chained
        // call fails.
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("UserId", UserSession.getLoginInfo().getLoginName());
        AnalyticsAgent.onEvent(this, "ERROR_NOTE_PRINT_BUTTON_CLICK", attr);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_print_navigation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consuming the settings item without acting on it keeps it from reaching the
            // superclass handler.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
