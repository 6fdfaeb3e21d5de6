/*
 * Base activity that replaces the support action bar with a custom layout, sends taps on its parts
 * to empty hook methods that subclasses override, and tints the status bar on KitKat and later.
 * Every instance registers a receiver in onCreate and drops it in onDestroy, so one FINISH_ALL
 * broadcast closes every open activity built on this class. Subclasses call setContentView, which
 * may push content below the bar, and then use the setters to fill the bar's title, texts and
 * icons.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.CircleImageView;
import com.galtelio.edu.zxapp.util.DeviceUtils;
import com.galtelio.edu.zxapp.util.DisplayUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import roboguice.activity.RoboActionBarActivity;

public class RoboForActionBarActivity extends RoboActionBarActivity {

	private CircleImageView leftImage;
	private ImageView leftIcon;
	private ImageView rightIcon;
	private TextView rightBtn;
	private TextView secondLeftBtn;
	private TextView leftBtn;
	private TextView titleView;

	private boolean hideActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window and the action bar are built
		// with it.
		setTheme(R.style.Theme_Custom_AppCompat);
		// requestWindowFeature only takes effect before the window's content is set up, so it has
		// to come before super.onCreate and any setContentView.
		if (hideActionBar) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);

		// The bar views below are only looked up in this branch; with hideActionBar true they stay
		// null, and the title, text and icon setters further down rely on them.
		if (!hideActionBar) {
			ActionBar bar = getSupportActionBar();

			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			bar.setDisplayShowCustomEnabled(true);

			bar.setCustomView(R.layout.action_bar_layout);
			// Each lookup searches the inflated custom bar layout, not the activity's content
			// view.
			leftBtn = (TextView) bar.getCustomView().findViewById(R.id.bar_left_btn);
			titleView = (TextView) bar.getCustomView().findViewById(R.id.bar_title);
			leftIcon = (ImageView) bar.getCustomView().findViewById(R.id.left_icon);
			rightIcon = (ImageView) bar.getCustomView().findViewById(R.id.right_icon);
			rightBtn = (TextView) bar.getCustomView().findViewById(R.id.bar_right_btn);
			secondLeftBtn = (TextView) bar.getCustomView().findViewById(R.id.bar_second_left_btn);
			leftImage = (CircleImageView) bar.getCustomView().findViewById(R.id.left_img);

			// The left text and the left icon share this one listener, so a tap on either calls
			// onLeftClick.
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onLeftClick();
				}
			};

			leftBtn.setOnClickListener(listener);
			leftIcon.setOnClickListener(listener);

			View.OnClickListener rightIconListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onRightIconClick();
				}
			};
			rightIcon.setOnClickListener(rightIconListener);

			View.OnClickListener rightBtnListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onRightBtnClick();
				}
			};
			rightBtn.setOnClickListener(rightBtnListener);

			View.OnClickListener secondLeftListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onSecondLeftClick();
				}
			};
			secondLeftBtn.setOnClickListener(secondLeftListener);

			View.OnClickListener leftImageListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onLeftImageClick();
				}
			};
			leftImage.setOnClickListener(leftImageListener);

			// Status bar tint is only applied when the custom bar is shown.
			applySystemBarTint(this);
		}

		// The receiver is created and registered whether or not the bar is hidden, and onDestroy
		// unregisters it.
		finishReceiver = new FinishReceiver();

		registerFinishReceiver();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// On KitKat and later with translucent status on, the status bar overlays the window, so
		// the first child of the content frame is moved down by hand. For example, a status bar of
		// 50 and a bar of 112 give a top margin of 162. fitsSystemWindows is turned off so the
		// system does not add its own padding as well.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DeviceUtils.isTranslucentStatusEnabled()) {
			ViewGroup view = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			View child = view.getChildAt(0);

			if (child.getFitsSystemWindows() && getSupportActionBar().isShowing()) {
				int statusBarHeight = DisplayUtils.getStatusBarHeight(this);
				int actionbarHeight = DisplayUtils.getActionBarHeight(this);

				child.setFitsSystemWindows(false);
				// The cast relies on the content frame's children using FrameLayout layout params.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
				lp.setMargins(0, statusBarHeight + actionbarHeight, 0, 0);
				child.requestLayout();
			}
		}
	}

	private FinishReceiver finishReceiver;

	/**
	 * Calls finish on the enclosing activity for each FINISH_ALL intent; other actions are
	 * ignored.
	 */
	class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("FINISH_ALL".equals(intent.getAction())) {
				finish();
			}
		}
	}

	protected void registerFinishReceiver() {
		IntentFilter filter = new IntentFilter("FINISH_ALL");
		registerReceiver(finishReceiver, filter);
	}

	/**
	 * Must stay paired with registerFinishReceiver, because unregistering a receiver that was
	 * never registered throws IllegalArgumentException.
	 */
	protected void unregisterFinishReceiver() {
		unregisterReceiver(finishReceiver);
	}

	/**
	 * 发关闭所有Activity的广播
	 */
	public void sendFinishAllBroadcast() {
		// The sending activity is registered too, so it also receives this broadcast and finishes.
		Intent intent = new Intent("FINISH_ALL");
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterFinishReceiver();
	}

	/**
	 * Empty hooks called from the bar's click listeners; subclasses override the ones they need.
	 */
	public void onLeftClick() {
	}

	public void onRightIconClick() {
	}

	public void onRightBtnClick() {
	}

	public void onSecondLeftClick() {
	}

	public void onLeftImageClick() {
	}

	public void setRightIcon(Drawable drawable) {
		rightIcon.setImageDrawable(drawable);
	}

	public void setRightIconResource(int resId) {
		rightIcon.setImageResource(resId);
	}

	public void setRightText(CharSequence text) {
		rightBtn.setText(text);
		// Null hides the right text button, and any non-null text, even empty, shows it.
		if (text != null) {
			rightBtn.setVisibility(View.VISIBLE);
		} else {
			rightBtn.setVisibility(View.GONE);
		}
	}

	public void setLeftText(CharSequence text) {
		leftBtn.setText(text);
		if (text != null) {
			leftIcon.setVisibility(View.VISIBLE);
		} else {
			leftIcon.setVisibility(View.GONE);
		}
	}
	
	public CharSequence getLeftText(){
		return leftBtn.getText();
	}

	public void setSecondLeftText(CharSequence text) {
		secondLeftBtn.setText(text);
		if (text != null) {
			secondLeftBtn.setVisibility(View.VISIBLE);
		} else {
			secondLeftBtn.setVisibility(View.GONE);
		}
	}

	public void setLeftImage(int resId, boolean customStyle) {
		leftImage.setImageResource(resId);
		leftImage.setVisibility(View.VISIBLE);
		// With customStyle false the image switches to the default style and is redrawn; with true
		// the current style is left as it is.
		if (!customStyle) {
			leftImage.setUseDefaultStyle(true);
			leftImage.invalidate();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Titles go to the custom bar's text view, and setTitle(int) resolves its string and ends
		// up here too.
		titleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getText(titleId));
	}

	public CircleImageView getLeftImage() {
		return leftImage;
	}

	private void applySystemBarTint(Activity activity) {

		// Below KitKat the window and the status bar are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			setTranslucentStatus(activity, true);

			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.bar_tint);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// OR sets the translucent-status bit and AND with its complement clears it; setAttributes
		// applies the edited params to the window.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
}
