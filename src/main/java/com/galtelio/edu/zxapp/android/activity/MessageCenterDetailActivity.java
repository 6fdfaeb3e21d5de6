/*
 * Shows one message received through the intent extras, marks it read when the caller says it was
 * unread, and sends a tap on the analysis button to another screen chosen by the message's remark.
 * The remark is a JSON string. Its "type" field decides both whether onCreate hides the button and
 * which activity onClick opens, and the other keys the target screen needs are read from the same
 * object. The click listener is registered only when messageInfo is present, so onClick never runs
 * without a message.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.segments.message.MessageMarker;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.api.MessageApi;
import com.galtelio.edu.zxapp.model.MessageInfo;
import com.galtelio.edu.zxapp.util.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class MessageCenterDetailActivity extends RoboForActionBarActivity implements View.OnClickListener {

    /**
     * The message to show. onClick reads it without a null check, which is sound only because the
     * listener is set only when this is non-null.
     */
    @InjectExtra("messageInfo")
    private MessageInfo messageInfo;
    /**
     * False makes onCreate mark the message read through MessageMarker as soon as the screen
     * opens.
     */
    @InjectExtra("read")
    private boolean read;
    @InjectView(R.id.title)
    private TextView titleText;
    @InjectView(R.id.date_text)
    private TextView dateText;
    @InjectView(R.id.content_text)
    private TextView contentText;
    @InjectView(R.id.analysis_btn)
    private TextView analysisButton;
    @Inject
    private MessageApi messageService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center_detail);

        setTitle("消息");
        setLeftText("返回");
        if (messageInfo == null) {
            AlertHelper.showShortToast(this, "MessageInfo is null");
        } else {
            titleText.setText(messageInfo.getTitle());
            dateText.setText(messageInfo.getSendTime());
            contentText.setText(messageInfo.getContent());
            analysisButton.setOnClickListener(this);
            if (!read) {
                markRead(messageInfo);
            }
            // The button stays visible only when the remark is not a parse failure and also passes
            // every substring check in shouldHideAnalysis.
            if (isParseFailed() || shouldHideAnalysis()) {
                analysisButton.setVisibility(View.GONE);
            }
        }
    }

    private void markRead(final MessageInfo messageInfo) {
        MessageMarker.markMessageRead(messageService, messageInfo);
    }

    /**
     * True only when the remark parses as JSON and its "type" equals "parse_failed". A remark that
     * is not JSON or has no "type" throws, is logged, and yields false, which leaves the decision
     * to shouldHideAnalysis.
     */
    private boolean isParseFailed() {
        try {
            final JSONObject jo = new JSONObject(messageInfo.getRemark());
            final String type = jo.getString("type");
            return "parse_failed".equals(type);
        } catch (Exception e) {
            AppLogger.error("err", e);
            return false;
        }
    }

    /**
     * Checks the raw remark text, not the parsed JSON. An empty remark, or one that contains
     * either marker anywhere in it, hides the button.
     */
    private boolean shouldHideAnalysis() {
        return Strings.isEmpty(messageInfo.getRemark()) ||
                messageInfo.getRemark().contains("homework.s.paper") ||
                messageInfo.getRemark().contains("exerhome.create");
    }

    @Override
    public void onClick(View v) {
        // A remark that is blank after trimming gets the same toast as one that fails to parse, so
        // the user sees one message for both cases.
        if (null == messageInfo.getRemark() || "".equals(messageInfo.getRemark().trim())) {
            AlertHelper.showShortToast(this, "remark信息不完整");
        } else {
            try {
                final JSONObject jo = new JSONObject(messageInfo.getRemark());
                final String type = jo.getString("type");
                // Only these four types open a screen, and any other type shows an unknown-type
                // toast. A JSONException thrown by the open helpers for a missing key is also
                // caught below.
                switch (type) {
                    case "training.t.studentAnalysis":
                        openStudentPaper(jo);
                        break;
                    case "examination.s.analysis":
                        openExamAnalysis(jo);
                        break;
                    case "joined":
                        openMyClass();
                        break;
                    case "ques_week":
                        openAnswerStatistics();
                        break;
                    default:
                        AlertHelper.showShortToast(this, "未知的消息类型");
                }
            } catch (JSONException e) {
                AppLogger.error("err", e);
                AlertHelper.showShortToast(this, "remark信息不完整");
            }
        }
    }

    /**
     * Both keys are read before the intent is built. A missing key throws before any activity
     * starts, and onClick turns that into a toast.
     */
    private void openStudentPaper(JSONObject jo) throws JSONException {
        String examId = jo.getString("examId");
        String paperId = jo.getString("paperId");
        Intent intent = new Intent(this, StudentPaperActivity.class);
        intent.putExtra("examId", examId);
        intent.putExtra("paperId", paperId);
        startActivity(intent);
    }

    private void openMyClass() {
        Intent intent = new Intent(this, MyClassActivity.class);
        startActivity(intent);
    }

    private void openAnswerStatistics() {
        Intent intent = new Intent(this, AnswerStatisticsActivity.class);
        startActivity(intent);
    }

    /**
     * The address template keeps its ":examId/:date/:classId" placeholders as they are. startTime
     * is passed through DateFormatter.reformat with the given pattern before it is added as
     * "examTime".
     */
    private void openExamAnalysis(JSONObject jo) throws JSONException {
        String examId = jo.getString("examId");
        String startTime = jo.getString("startTime");
        Intent intent = new Intent(this, AnalysisActivity.class);
        intent.putExtra("analysisAddress", "/phone.html#/examination/student/:examId/:date/:classId");
        intent.putExtra("analysisTitle", "考试分析");
        intent.putExtra("examTime", DateFormatter.reformat(startTime, "yyyy-MM-dd HH:mm:ss"));
        intent.putExtra("examId", examId);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_center_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is reported as handled with no other action, and any other item falls
        // through to the superclass.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    public void onLeftClick() {
        finish();
    }
}
