/*
 * Shows the app's alert dialogs and toasts, and turns exceptions into short error toasts. The
 * dialog helpers each build and show an AlertDialog with either the shared alert_title resource or
 * a caller's title; every one except showAlert is non-cancelable, so the user must press a button.
 * Both toast methods share one static slot: a new toast cancels the previous one first, so only
 * the latest message stays on screen. showError checks connectivity first, then the inform text of
 * an HttpException's response, then the exception message, and falls back to the server_error
 * string.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.galtelio.edu.util.AppInitializer;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.commons.http.ErrorMessageResolver;
import com.galtelio.edu.zxapp.commons.http.HttpException;
import com.galtelio.edu.zxapp.util.NetworkUtils;

/**
 * 
 * Toast、AlertDialog辅助类，弹出新Toast前会取消上一个Toast。
 * 
 */
public final class AlertHelper {

	/**
	 * Holds the toast last shown by showToast or showToastIfConnected, so the next call can cancel
	 * it whichever Context created it.
	 */
	private static Toast currentToast;

	/**
	 * Uses the builder's default cancelable setting and adds no buttons, so back or an outside tap
	 * closes it.
	 */
	public static void showAlert(Context activityContext, String message) {
		new AlertDialog.Builder(activityContext).setTitle(R.string.alert_title)
				.setMessage(message).show();
	}

	public static void showConfirm(Context activityContext, String message,
			DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		// The title is resolved here because showConfirmDialog takes the title as a String.
		String sTitle = activityContext.getString(R.string.alert_title);
		showConfirmDialog(activityContext, sTitle, message, onPositive,
				onNegative);
	}

	/**
	 * Returns the shown dialog so the caller can dismiss it in code; the negative button uses the
	 * alert_neutral label.
	 */
	public static AlertDialog showConfirmDialog(Context activityContext,
			String title, String message, DialogInterface.OnClickListener positiveCallback,
			DialogInterface.OnClickListener negativeCallback) {

		return new AlertDialog.Builder(activityContext)
				.setCancelable(false)

				.setTitle(title)

				.setPositiveButton(R.string.alert_positive, positiveCallback)

				.setNegativeButton(R.string.alert_neutral, negativeCallback)

				.setMessage(message).show();
	}

	/**
	 * Same dialog as showConfirmDialog, but the button labels come from the caller and the dialog
	 * is not returned.
	 */
	public static void showCustomConfirm(Context activityContext, String title,
			String message, String positive, String negative,
			DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		new AlertDialog.Builder(activityContext)
				.setCancelable(false)

				.setTitle(title)

				.setPositiveButton(positive, onPositive)

				.setNegativeButton(negative, onNegative)

				.setMessage(message).show();
	}

	public static void showLabeledConfirm(Context activityContext,
			String message, String positive, String negative,
			DialogInterface.OnClickListener onPositive,
			DialogInterface.OnClickListener onNegative) {
		new AlertDialog.Builder(activityContext)
				.setCancelable(false)

				.setTitle(R.string.alert_title)

				.setPositiveButton(positive, onPositive)

				.setNegativeButton(negative, onNegative)

				.setMessage(message).show();
	}

	/**
	 * With a single button and cancelable false, that button is the only way to close the dialog.
	 */
	public static void showPositiveAlert(Context activityContext,
			String message, DialogInterface.OnClickListener onPositive) {
		new AlertDialog.Builder(activityContext)
				.setCancelable(false)

				.setTitle(R.string.alert_title)

				.setPositiveButton(R.string.alert_positive, onPositive)

				.setMessage(message).show();
	}

	public static void showShortToast(Context context, String message) {
		showToast(context, message, false);
	}

	public static void showToast(Context context, String message,
			boolean useLongDuration) {
		int duration = useLongDuration ? Toast.LENGTH_LONG
				: Toast.LENGTH_SHORT;
		// Cancelling first stops toasts from queuing: three quick calls leave only the third
		// message on screen.
		if (currentToast != null) {
			currentToast.cancel();
			currentToast = null;
		}
		currentToast = Toast.makeText(context, message, duration);
		currentToast.show();
	}

	public static void showToastIfConnected(Context context, String message,
			boolean useLongDuration) {
		// When the network is unavailable, the message is dropped without being shown.
		if (!NetworkUtils.isNetworkUnavailable()) {
			int duration = useLongDuration ? Toast.LENGTH_LONG
					: Toast.LENGTH_SHORT;
			if (currentToast != null) {
				currentToast.cancel();
				currentToast = null;
			}
			currentToast = Toast.makeText(context, message, duration);
			currentToast.show();
		}
	}

	/**
	 * 弹出错误提示
	 */
	public static void showError(Context activityContext, Exception exception) {
		// Covers both the device being offline and an exception classed as a network error; either
		// case shows no_connection and ends here.
		if (NetworkUtils.isNetworkUnavailable() || AppInitializer.isNetworkError(exception)) {
			String mes = activityContext.getString(R.string.no_connection);
			showShortToast(activityContext, mes);
			return;
		}
		
		String inform = extractInform(exception);
		// The inform text is tried before the exception message; for anything other than an
		// HttpException it is null.
		if(ErrorMessageResolver.getInstance().canResolve(inform)){
			showShortToast(activityContext,ErrorMessageResolver.getInstance().resolve(inform));
		}else{
			String message = exception.getMessage();
			if(ErrorMessageResolver.getInstance().canResolve(message)){
				showShortToast(activityContext,ErrorMessageResolver.getInstance().resolve(message));
			}else{
				showShortToast(activityContext, activityContext.getString(R.string.server_error));
			}
		}

	}
	
	/**
	 * Returns null unless the exception is an HttpException, in which case it returns the inform
	 * text of that exception's response.
	 */
	private static String extractInform(Exception exception){
		String message = null;
		if(exception instanceof HttpException){
			HttpException httpException = (HttpException)exception;
			message  = httpException.getResponse().getInform();
		}
		return message;
	}

}
