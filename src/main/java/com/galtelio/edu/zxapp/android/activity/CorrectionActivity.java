/*
 * Shows the signed-in user's correction records with summary counts. onCreate attaches the list
 * adapter and a tappable contact line. LoadCorrectionsTask then fetches the records and the
 * analysis off the main thread behind a loading dialog. On success the task stores both into the
 * activity fields corrections and analysis, and refreshViews writes the two counts and tells
 * CorrectionAdapter to redraw. The adapter reads the shared corrections field directly, so it
 * shows nothing until a load succeeds.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.review.ReviewMessages;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.controls.LoadingDialog;
import com.galtelio.edu.zxapp.api.ResultApi;
import com.galtelio.edu.zxapp.commons.http.HttpAsyncTask;
import com.galtelio.edu.zxapp.commons.http.HttpResponse;
import com.galtelio.edu.zxapp.model.CorrectionAnalysis;
import com.galtelio.edu.zxapp.model.CorrectionInfo;
import com.galtelio.edu.zxapp.model.LoginInfo;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class CorrectionActivity extends RoboForActionBarActivity {
	@InjectView(R.id.red_packet_txt)
	private TextView redPacketTxt;
	@InjectView(R.id.gift_bag_txt)
	private TextView giftBagTxt;
	@InjectView(R.id.list_view)
	private ListView listView;
	@InjectView(R.id.message_txt)
	private TextView messageTxt;
	@Inject
	private ResultApi correctionService;
	
	/**
	 * Null until LoadCorrectionsTask succeeds; getCount treats null as zero rows, so the list can
	 * be drawn before data arrives.
	 */
	private List<CorrectionInfo> corrections;
	/**
	 * Also null until the load succeeds; refreshViews reads it, so it is only called from
	 * showResult after both fields are set.
	 */
	private CorrectionAnalysis analysis;
	private CorrectionAdapter adapter;
	
	private LoadingDialog loadingDialog;
	private ReviewMessages labelResolver = new ReviewMessages();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_correction);
		setLeftText("返回");
		setTitle("纠错清单");

		loadingDialog = new LoadingDialog(this);
		adapter = new CorrectionAdapter();
		// The adapter is attached before the load starts, so the later notifyDataSetChanged in
		// refreshViews has a list to update.
		listView.setAdapter(adapter);

		SpannableStringBuilder builder = new SpannableStringBuilder("预约领取请 联系客服>>>\n温馨提示：纠错奖品通常在周一、周四发放。");
		// 可点击部分为“联系客服>>>”（下标 6 到 13）
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-0000000"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
			    // Draws the span in the theme's link color without the default underline.
			    ds.setColor(ds.linkColor);
			    ds.setUnderlineText(false);
			}
	    }, 6, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
		messageTxt.setMovementMethod(LinkMovementMethod.getInstance());
		messageTxt.setText(builder);

		loadCorrections();
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	private void loadCorrections() {
		// The task reads no parameters, so an empty array is passed.
		loadingDialog.executeTask(new LoadCorrectionsTask(), new String[0]);
	}

	private void refreshViews() {
		redPacketTxt.setText(analysis.getCashedCount() + "个纠错红包");
		giftBagTxt.setText(analysis.getGiftedCount() + "个学习礼包");
		adapter.notifyDataSetChanged();
	}

	class LoadCorrectionsTask extends HttpAsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] runInBackground(String... params) throws Exception {
			LoginInfo loginInfo = UserSession.getLoginInfo();
			// Requests page 1 with a page size of 1000, so only that first page of records is
			// loaded.
			List<CorrectionInfo> list = correctionService.getCorrections(loginInfo.getAccess_token(), loginInfo.getAccountId(), 1, 1000);
			CorrectionAnalysis analysis = correctionService.getCorrectionAnalysis(loginInfo.getAccess_token(), loginInfo.getAccountId());
			// Index 0 holds the list and index 1 the analysis; showResult casts them back in that
			// order.
			return new Object[]{list, analysis};
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onSuccess(Object[] result) {
			showResult(result);
		}

		protected void showResult(Object[] result) {
			// Dismisses the dialog first, then stores both results before refreshViews reads them.
			loadingDialog.dismiss();
			corrections = (List<CorrectionInfo>) result[0];
			analysis = (CorrectionAnalysis) result[1];
			refreshViews();
		}

		@Override
		protected void onError(HttpResponse<Object[]> resp, Exception ex) {
			// The fields keep their earlier values, so after a failed first load the list stays
			// empty.
			loadingDialog.dismiss();
			AlertHelper.showError(CorrectionActivity.this, ex);
		}
	}

	class CorrectionAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getCorrection(position);
		}

		@Override
		public int getCount() {
			return corrections == null ? 0 : corrections.size();
		}

		public CorrectionInfo getCorrection(int position) {
			return corrections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its ViewHolder in its tag; only a newly inflated row
			// needs the findViewById lookups.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listview_correction_item, parent, false);
				convertView.setTag(new ViewHolder(convertView));
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			CorrectionInfo correction = getCorrection(position);
			bindView(correction, holder);
			return convertView;
		}

		private void bindView(CorrectionInfo correction, ViewHolder holder) {
			holder.nameTxt.setText(correction.getCorrectName());
			// getCreateTime is passed to Date as epoch milliseconds and shown as year/month/day.
			holder.timeTxt.setText(DateFormatter.format(new Date(correction.getCreateTime()), "yyyy/MM/dd"));
			holder.causeTxt.setText("纠错原因：" + labelResolver.getMessageByIndex(correction.getCorrectType(), ""));
			holder.resultTxt.setText("处理结果：" + labelResolver.getMessageOrDefault(correction.getStatus(), correction.getComment()));
			holder.statusTxt.setText(labelResolver.getStatusText(correction.getStatus()));
			// Putting the constant first makes a null status fall into the confirming style. Both
			// branches set the background and the color because a recycled row keeps the style of
			// whatever record it showed before.
			if ("finish".equals(correction.getStatus())) {
				holder.statusTxt.setBackgroundResource(R.drawable.draw_correction_over);
				holder.statusTxt.setTextColor(getResources().getColor(R.color.correction_over_color));
			} else {
				holder.statusTxt.setBackgroundResource(R.drawable.draw_correction_confirming);
				holder.statusTxt.setTextColor(getResources().getColor(R.color.correction_confirming_color));
			}
		}

		class ViewHolder {
			private TextView nameTxt;
			private TextView timeTxt;
			private TextView causeTxt;
			private TextView resultTxt;
			private TextView statusTxt;

			private ViewHolder(View rootView) {
				nameTxt = (TextView) rootView.findViewById(R.id.correction_name_txt);
				timeTxt = (TextView) rootView.findViewById(R.id.correction_time_txt);
				causeTxt = (TextView) rootView.findViewById(R.id.correction_cause_txt);
				resultTxt = (TextView) rootView.findViewById(R.id.correction_result_txt);
				statusTxt = (TextView) rootView.findViewById(R.id.correction_status_txt);
			}
		}
	}
}
