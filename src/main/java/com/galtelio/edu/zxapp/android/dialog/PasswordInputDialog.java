/*
 * A small dialog that shows how many password attempts remain and hands a non-empty entry to the
 * owning BoundDeviceListActivity. Pressing confirm calls submitPassword and then closes the
 * dialog; an empty field only shows a toast and leaves it open.
 */
package com.galtelio.edu.zxapp.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.BoundDeviceListActivity;

/**
 * 输入密码
 */
public class PasswordInputDialog extends Dialog {

	private BoundDeviceListActivity activity;
	public EditText passwordInput;
	public Button confirmButton;

	public PasswordInputDialog(Context context, BoundDeviceListActivity act, int remain,int total) {
		super(context);
		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Leaves the screen behind the dialog undimmed.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.activity = act;
		setContentView(R.layout.dialog_input_password);
		((TextView) findViewById(R.id.remain_count_txt)).setText("还可以尝试" + remain + "次（共" + total + "次）");
		passwordInput = (EditText) findViewById(R.id.inputPassword);
		confirmButton =(Button) findViewById(R.id.btnInputPassword);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(passwordInput.length() > 0){
					submitPassword();
					cancel();
				}else{

					Toast.makeText(activity, "please input your password !!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void submitPassword(){
        // The activity receives the text as typed, with no trimming or checks.
        activity.savePassword(passwordInput.getText().toString());

	}

    @Override
    public void cancel() {
        super.cancel();
    }
}
