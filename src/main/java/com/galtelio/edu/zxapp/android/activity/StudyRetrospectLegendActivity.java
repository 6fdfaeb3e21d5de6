/*
 * Shows the legend screen for the study review, opened from the help icon of
 * StudyRetrospectActivity; it sets its layout, title and back label, and the left action closes
 * it.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galtelio.edu.zxapp.R;

public class StudyRetrospectLegendActivity extends RoboForActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_retrospect_legend);

        setTitle("学习回顾 - 图例");
        setLeftText("返回");
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_study_retropect_legend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
