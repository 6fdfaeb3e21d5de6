/*
 * Main tab panel of entry buttons, each opening its own screen, with count badges on some icons.
 * initViews() inflates the layout into this view, keeps the button and icon views in fields and
 * routes their clicks to onClick(), which matches the clicked view by reference. The count setters
 * lazily attach a BadgeView to an icon, cache it in that icon's tag so later calls reuse it, and
 * hide it when the count is zero.
 */
package com.galtelio.edu.zxapp.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.galtelio.edu.commons.controlle.BadgeView;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.AnalysisCompleteV2Activity;
import com.galtelio.edu.zxapp.android.activity.AnswerStatisticsActivity;
import com.galtelio.edu.zxapp.android.activity.MessageCenterListActivity;
import com.galtelio.edu.zxapp.android.activity.StudentBook2Activity;
import com.galtelio.edu.zxapp.android.activity.StudentExamListActivity;
import com.galtelio.edu.zxapp.android.activity.TrainingWebViewActivity;
import com.galtelio.edu.zxapp.android.activity.WebViewActivity;
import com.galtelio.edu.zxapp.android.activity.WrongQuestionsActivity;
import com.galtelio.edu.zxapp.util.UserSession;

public class MainTabView extends LinearLayout implements View.OnClickListener {
	private View examAnalysisBtn;
	private View completedBtn;
	private View wrongQuestionsBtn;
	private View msgCenterBtn;
	private View msgCenterLayout;
	private View assistantImg;
	private View examAnalysisImg;
	private View completedImg;
	private View studentBookBtn;
	private View answerLayout;
    private View knowledgeBtn;                  // 我的知识图谱
	private View trainingBtn;

	public MainTabView(Context context) {
		super(context);
		initViews();
	}

	public MainTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MainTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super
				.onLayout(changed, l, t, r,b);
	}

	/**
	 * Every constructor runs this before any setter or click can happen, because the badge and
	 * click code reads these fields.
	 */
	protected void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_main_tab, this);
		msgCenterLayout = findViewById(R.id.msg_center_layout);
		completedBtn = findViewById(R.id.completed_btn);
		completedImg = findViewById(R.id.completed_img);
		examAnalysisBtn = findViewById(R.id.exam_analysis_btn);
		examAnalysisImg = findViewById(R.id.exam_analysis_img);
		assistantImg = findViewById(R.id.assistant_img);
		studentBookBtn = findViewById(R.id.student_book_btn);
		knowledgeBtn = findViewById(R.id.knowledge_btn);
		trainingBtn = findViewById(R.id.training_btn);
        wrongQuestionsBtn = findViewById(R.id.wrong_questions_btn);
		msgCenterBtn = findViewById(R.id.msg_center_btn);
		answerLayout = findViewById(R.id.answer_layout);
		completedBtn.setOnClickListener(this);
		examAnalysisBtn.setOnClickListener(this);
		wrongQuestionsBtn.setOnClickListener(this);
		msgCenterBtn.setOnClickListener(this);
		studentBookBtn.setOnClickListener(this);
		answerLayout.setOnClickListener(this);
        knowledgeBtn.setOnClickListener(this);
		trainingBtn.setOnClickListener(this);
	}

	/**
	 * The badge text is always the fixed ellipsis, so count only decides between shown (any
	 * non-zero value, negatives included) and hidden (zero).
	 */
	public void setMessageCenterBadge(int count) {
		// The tag doubles as the cache for this icon's badge, so it must not be reused for other
		// data.
		BadgeView badgeView = (BadgeView) msgCenterLayout.getTag();
		if (badgeView == null) {
			badgeView = new BadgeView(getContext(), msgCenterLayout);
			badgeView.setBadgePosition(2);
			badgeView.setBadgeMargin(0);
			badgeView.setupBadge();
			msgCenterLayout.setTag(badgeView);
		}
		badgeView.setText("...");
		if (count == 0) {
			badgeView.hide();
		} else {
			badgeView.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == examAnalysisBtn) {
			getContext().startActivity(new Intent(getContext(), StudentExamListActivity.class));
		} else if (v == completedBtn) {
			getContext().startActivity(new Intent(getContext(), AnalysisCompleteV2Activity.class));
		}  else if (v == wrongQuestionsBtn) {
			getContext().startActivity(new Intent(getContext(), WrongQuestionsActivity.class));
		} else if (v == msgCenterBtn) {
			getContext().startActivity(new Intent(getContext(), MessageCenterListActivity.class));
			// Opening the message center also removes all push notifications the app has posted.
			JPushInterface.clearAllNotifications(getContext());
		} else if (v == studentBookBtn) {
			getContext().startActivity(new Intent(getContext(), StudentBook2Activity.class));
		} else if (v == answerLayout) {
			getContext().startActivity(new Intent(getContext(), AnswerStatisticsActivity.class));
		} else if (v == knowledgeBtn) {
			// 我的知识图谱
			openWebPage("/phone.html#/knowledge", "知识图谱");
		} else if (v == trainingBtn) {
			openTrainingPage();
		}

	}


	/**
	 * For the account type matched here the count goes to setAssistantTocCount, which leaves every
	 * badge untouched. Other accounts get a numbered badge on the assistant icon: count 3 shows
	 * "3", and 0 hides it while keeping it cached.
	 */
	public void setAssistantCount(int count) {
		if("studentc".equals(UserSession.getAccountType())) {
			setAssistantTocCount(count);
		} else {
			BadgeView badgeView = (BadgeView) assistantImg.getTag();
			if (badgeView == null) {
				badgeView = new BadgeView(getContext(), assistantImg);
				badgeView.setBadgePosition(2);
				badgeView.setBadgeMargin(0);
				badgeView.setupBadge();
				assistantImg.setTag(badgeView);
			}
			badgeView.setText("" + count);
			if (count == 0) {
				badgeView.hide();
			} else {
				badgeView.show();
			}
		}
	}

	/**
	 * The given path is appended to a fixed base address and sent with the title as the url and
	 * title extras; the knowledge button passes its page path and heading this way.
	 */
	private void openWebPage(String url,String title){
		Intent intent = new Intent(getContext(),WebViewActivity.class);
		intent.putExtra("url","http://test.portal.example" + url);
		intent.putExtra("title",title);
		getContext().startActivity(intent);
	}

	private void openTrainingPage() {
		Intent intent = new Intent(getContext(), TrainingWebViewActivity.class);
		getContext().startActivity(intent);
	}

	// 不显示计数
	private void setAssistantTocCount(int count){

	}


	/**
	 * Same lazy, tag-cached badge as setAssistantCount, attached to the exam analysis icon.
	 */
	public void setAnalysisCount(int count) {
		BadgeView badgeView = (BadgeView) examAnalysisImg.getTag();
		if (badgeView == null) {
			badgeView = new BadgeView(getContext(), examAnalysisImg);
			badgeView.setBadgePosition(2);
			badgeView.setBadgeMargin(0);
			badgeView.setupBadge();
			examAnalysisImg.setTag(badgeView);
		}
		badgeView.setText("" + count);
		if (count == 0) {
			badgeView.hide();
		} else {
			badgeView.show();
		}
	}

	/**
	 * Same pattern on the completed icon: the number is shown as text, and zero hides the badge
	 * but keeps it for reuse.
	 */
	public void setCompleteCount(int count) {
		BadgeView badgeView = (BadgeView) completedImg.getTag();
		if (badgeView == null) {
			badgeView = new BadgeView(getContext(), completedImg);
			badgeView.setBadgePosition(2);
			badgeView.setBadgeMargin(0);
			badgeView.setupBadge();
			completedImg.setTag(badgeView);
		}
		badgeView.setText("" + count);
		if (count == 0) {
			badgeView.hide();
		} else {
			badgeView.show();
		}
	}

}
