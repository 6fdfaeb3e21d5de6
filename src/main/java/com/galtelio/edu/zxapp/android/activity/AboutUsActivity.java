/*
 * Shows the about screen with the installed package's version name, and closes when the left
 * button is pressed.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.NetworkUtils;

import roboguice.inject.InjectView;

/**
 * 关于我们：应用名和版本。
 */
public class AboutUsActivity extends RoboForActionBarActivity {

	@InjectView(R.id.version_txt)
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		setTitle("关于我们");
		setLeftText("返回");
		// The version is read from the installed package at run time, not from a resource.
		versionText.setText("版本 " + NetworkUtils.getPackageInfo(this).versionName);
	}

	@Override
	public void onLeftClick() {
		finish();
	}
}
