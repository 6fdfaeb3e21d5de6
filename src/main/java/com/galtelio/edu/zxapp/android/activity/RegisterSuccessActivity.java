/*
 * Shown after registration; its two buttons open the class-joining screen or the main screen when
 * UserSession holds login info, and send the user to LoginActivity otherwise.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.util.UserSession;

import roboguice.inject.InjectView;

public class RegisterSuccessActivity extends RoboForActionBarActivity implements View.OnClickListener {

	@InjectView(R.id.join_class_btn)
	private TextView joinClassButton;
	@InjectView(R.id.use_btn)
	private Button useButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_register_success);
		setTitle("注册成功");
		joinClassButton.setOnClickListener(this);
		useButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == joinClassButton) {
			if (isLoggedIn()) {
				Intent intent = new Intent(this, JoinClassActivity.class);
				// resultType 2 is passed to JoinClassActivity, and this activity stays open
				// underneath.
				intent.putExtra("resultType", 2);
				startActivity(intent); 
			} else {
				AlertHelper.showAlert(this, "加入一个班级请先登录哦！");
				goToLogin();
				finish();
			}
		} else if (v == useButton) {
			if(isLoggedIn()){
				startActivity(new Intent(this, AppMainActivity.class));
				finish();
			}else{
				goToLogin();
			}
			// Runs on both branches, so this screen always closes after the use button.
			finish();
		}
	}
 
	private void goToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}
	
	private boolean isLoggedIn() {
		return UserSession.getLoginInfo() != null;
	}
	
}
