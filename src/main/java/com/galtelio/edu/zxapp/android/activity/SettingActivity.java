/*
 * Settings screen whose buttons open the password, feedback and about screens, launch the app
 * market, start an update check, or log out. onCreate binds one click handler for all buttons,
 * shows the update tip from a value held in AppManager, and picks either an account section or a
 * pen section by account type. Logging out either goes through requestDisconnect or calls
 * onPenDisconnected directly; that override clears the session and stored entries, opens the login
 * screen and broadcasts FINISH_ALL. The UpdateChecker reports back through the three callback
 * methods near the end.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galtelio.edu.app.AppManager;
import com.galtelio.edu.util.AppInitializer;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.model.UpdateValidateInfo;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.FlagChecker;
import com.galtelio.edu.zxapp.util.NetworkUtils;
import com.galtelio.edu.zxapp.util.UpdateChecker;
import com.galtelio.edu.zxapp.util.UpdatePrompter;
import com.galtelio.edu.zxapp.util.UserSession;

import roboguice.inject.InjectView;

public class SettingActivity extends NsActivity implements View.OnClickListener, UpdateChecker.UpdateCallback {

	@InjectView(R.id.about_btn)
	private View aboutBtn;

	@InjectView(R.id.feedback_btn)
	private View feedbackBtn;

	@InjectView(R.id.update_tip)
	private TextView updateTip;

	@InjectView(R.id.logout_btn)
	private View logoutBtn;

	@InjectView(R.id.rating_btn)
	private View ratingBtn;

	@InjectView(R.id.validate_update_btn)
	private View validateUpdateBtn;

	@InjectView(R.id.switch_pen_btn)
	private View switchPenBtn;

	@InjectView(R.id.modify_pass_btn)
	private View modifyPassBtn;
	
	@InjectView(R.id.pen_layout)
	private View penLayout;
	
	@InjectView(R.id.account_layout)
	private View accountLayout;
	
	@InjectView(R.id.account_txt)
	private TextView accountTxt;

	private UpdateChecker updateChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setTitle("设置");
		setLeftText("返回");
		aboutBtn.setOnClickListener(this);
		feedbackBtn.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
		ratingBtn.setOnClickListener(this);
		validateUpdateBtn.setOnClickListener(this);
		switchPenBtn.setOnClickListener(this);
		modifyPassBtn.setOnClickListener(this);

		// This activity serves as both the context and the callback for update checks.
		updateChecker = new UpdateChecker(this, this);

		// Paired with stopReceiving in onDestroy.
		startReceiving();

		// The tip is shown only when entry 3 holds the Integer 1; any other value hides it, and
		// with no entry the layout's own visibility stays.
		if (AppManager.getInstance().contains(3)) {
			int updateFlag = ((Integer) AppManager.getInstance().get(3)).intValue();
			boolean hasUpdate = (updateFlag == 1);
			updateTip.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
		}
		
		LoginInfo loginInfo = UserSession.getLoginInfo();
		// Only the account type studentc gets the account section, filled with the login name;
		// every other type, null included, gets the pen section.
		if("studentc".equals(loginInfo.getAccountType())){
			showAccountLayout();
			accountTxt.setText(loginInfo.getLoginName());
		} else{
			showPenLayout();
		}
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The action_settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify_pass_btn:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;

		case R.id.feedback_btn:
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.about_btn:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.logout_btn:
			logout();
			break;
		case R.id.switch_pen_btn:

				// The confirm button runs logout, and the cancel side passes null.
				AlertHelper.showConfirmDialog(this, "更换智能笔", "更换智能笔需要退出当前帐号并重新登录。", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				}, null);
			break;
		case R.id.rating_btn:
			openMarket();
			break;
		case R.id.validate_update_btn:
			updateChecker.check();
			break;
		default:
			break;
		}
	}

	private void openMarket() {
		try {
			// The market: URI opens the store page for this package; if no app handles it, the
			// ActivityNotFoundException is caught, logged and shown as a toast.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
			goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goMarket);
		} catch (ActivityNotFoundException e2) {
			AppLogger.error("调用应用市场失败 ", e2);
			AlertHelper.showShortToast(this, "Couldn't launch the market !");
		}
	}

	private void logout() {
		// The outcome depends on FlagChecker. A connected pen is disconnected first, and its
		// disconnect report runs the logout override below.
		if (FlagChecker.isFlagSet()) {

			requestDisconnect();
		} else {
			onPenDisconnected();
		}
	}

	private void showUpdateDialog(UpdateValidateInfo updateInfo) {
		UpdatePrompter prompter = new UpdatePrompter(this, updateInfo);
		prompter.showOptionalUpdate();
	}

	@Override
	protected void onPenDisconnected() {
		// The login screen is started first, and FINISH_ALL then closes every activity that
		// registered the base class's receiver, this one included.
		UserSession.logout();
		AppManager.getInstance().remove(4);
		AppManager.getInstance().remove(9);
		com.umeng.analytics.MobclickAgent.onProfileSignOff();

		startActivity(new Intent(this, LoginActivity.class));
		sendFinishAllBroadcast();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopReceiving();
	}

	// 检查是否最新版本回调
	@Override
	public void onUpdateAvailable(UpdateValidateInfo updateInfo) {
		// No dialog is shown once the activity is finishing, since it would be attached to a
		// closing window.
		if (!isFinishing()) {
			showUpdateDialog(updateInfo);
		}
	}

	@Override
	public void onNoUpdate(UpdateValidateInfo updateInfo) {
		// The toast names the installed versionName read from the package info.
		AlertHelper.showShortToast(this, "目前已经是最新版本.版本号：" + NetworkUtils.getPackageInfo(this).versionName);
	}

	@Override
	public void onCheckFailed(Exception e) {
		// A missing network and an exception classed as a network error both count as no
		// connection; anything else is reported as a server error.
		if (NetworkUtils.isNetworkUnavailable() || AppInitializer.isNetworkError(e)) {
			AlertHelper.showShortToast(this, getString(R.string.no_connection));
		} else {
			AlertHelper.showShortToast(this, getString(R.string.server_error));
		}
	}
	
	/**
	 * The two sections exclude each other: each helper shows one and hides the other.
	 */
	private void showPenLayout(){
		accountLayout.setVisibility(View.GONE);
		penLayout.setVisibility(View.VISIBLE);
	}
	
	private void showAccountLayout(){
		accountLayout.setVisibility(View.VISIBLE);
		penLayout.setVisibility(View.GONE);
	}
}
