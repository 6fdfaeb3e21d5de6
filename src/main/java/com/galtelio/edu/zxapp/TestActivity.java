/*
 * Launches the tracking gallery screen with a fixed sample marking result when the single button
 * is tapped. onCreate inflates the layout and calls initViews, which makes this activity the
 * button's click listener. onClick then sends the JSON string as the "MarkingInfo" extra.
 */
package com.galtelio.edu.zxapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galtelio.edu.zxapp.android.activity.TrackingGalleryActivity;

public class TestActivity extends Activity implements View.OnClickListener {

    private Button button;

    /**
     * Sample payload: an "imgpath" plus a "judgeResult" array of six marks. Each mark has a type
     * (error, right, help or font), an x/y position and width/height plus itemWidth/itemHeight
     * sizes. It is sent as raw text, never parsed here.
     */
    String judgeJson="{\"imgpath\": \"http://www.learning.example/group3/M00/00/00/wKhkH1djz-qIPuD5AAF5HMxRxkwAAAAQwMNLO8AAXk0460.gif?access_token=YOUR_ACCESS_TOKEN\",\"judgeResult\": [{\"text\": \"计算错误\",\"other\": true,\"height\": 30,\"check\": false,\"font\": false,\"width\": 30,\"konwledges\": [],\"itemWidth\": 60,\"type\": \"error\",\"y\": 525,\"itemHeight\": 50,\"x\": 438},{\"other\": true,\"height\": 30,\"check\": false,\"font\": false,\"width\": 30,\"konwledges\": [],\"itemWidth\": 60,\"type\": \"right\",\"y\": 180,\"itemHeight\": 50,\"x\": 494 },{\"other\": true,\"height\": 30,\"check\": false,\"font\": false,\"width\": 30,\"konwledges\": [],\"itemWidth\": 60, \"type\": \"right\",\"y\": 810,\"itemHeight\": 50,\"x\": 399},{\"other\": true,\"height\": 30,\"check\": false,\"font\": false,\"width\": 30,\"konwledges\": [],\"itemWidth\": 60,\"type\": \"right\",\"y\": 353,\"itemHeight\": 50,\"x\": 428},{\"text\": \"注意规范格式\",\"other\": true,\"height\": 30,\"check\": false,\"font\": false,\"width\": 30,\"konwledges\": [],\"itemWidth\": 60,\"type\": \"help\",\"y\": 880,\"itemHeight\": 50,\"x\": 475},{\"text\": \"注意规范格式\",\"other\": false,\"height\": 80,\"font\": true,\"width\": 200,\"itemWidth\": 200,\"type\": \"font\",\"y\": 880,\"itemHeight\": 80,\"x\": 545}]}";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
        // Must run after setContentView, because findViewById looks up btMag in the inflated
        // layout; before that the button would be null and setOnClickListener would throw.
        initViews();

    }

    private void initViews() {
        button=(Button)findViewById(R.id.btMag);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // In this class, initViews registers only btMag, so the default branch does nothing.
        switch (v.getId()){
            case R.id.btMag:
                Intent intent=new Intent(this, TrackingGalleryActivity.class);
                // The extra key must match the name the gallery activity reads the payload under.
                intent.putExtra("MarkingInfo",judgeJson);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
