/*
 * Lets the user pick a start date and an end date in a popup with two date buttons, one shared
 * DatePicker and a done button, and reports the range to a DateRangeListener. Each button's tag
 * holds a mutable Date that is the current value for that end of the range. The picker edits
 * whichever button is selected, and the other end is moved along so that the start never passes
 * the end. Done checks the order once more, then dismisses the popup and reports both dates. Each
 * show dims the activity window and calls onPopupShow, and dismissing restores the alpha and calls
 * onPopupDismiss.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.DisplayUtils;

import java.util.Date;

public class DateRangePopup implements View.OnClickListener, DatePicker.OnDateChangedListener {
    private Activity activity;
    private DateRangeListener listener;

    private PopupWindow popup;
    private View contentView;

    private Button startDateButton;
    private Button endDateButton;
    private Button doneButton;
    private View selectorLayout;
    private DatePicker datePicker;
    private TextView messageText;
    private TextView failText;

    public DateRangePopup(Activity activity) {
        this.activity = activity;
    }

    public void setListener(DateRangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (contentView == null) {
            // Inflated only on the first show. contentView and the views bound from it persist
            // across later shows, so the last picked dates are kept.
            contentView = LayoutInflater.from(activity).inflate(R.layout.view_date_selector, null);

            popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.setAnimationStyle(android.R.style.Animation_Dialog);

            bindViews();
        }

        if (!popup.isShowing()) {
            final Window window = activity.getWindow();

            // 弹出时设置为半透明
            LayoutParams params = window.getAttributes();
            params.alpha = 0.7f;
            window.setAttributes(params);

            // 弹出列表时回调方法
            listener.onPopupShow(popup, contentView);

            // 关闭列表时回调方法
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    LayoutParams params = window.getAttributes();
                    params.alpha = 1.0f;
                    window.setAttributes(params);

                    listener.onPopupDismiss(popup, contentView);
                }
            });

            // 设置弹窗显示位置
            popup.showAtLocation(window.getDecorView(), Gravity.NO_GRAVITY, 0,
                DisplayUtils.getStatusBarHeight(activity) +
                    DisplayUtils.getNavigationBarHeight(activity) -
                    DisplayUtils.dpToPx(activity, 7));
        }
    }


    private void bindViews() {
        // 取控件
        startDateButton = (Button) contentView.findViewById(R.id.start_date_btn);
        endDateButton = (Button) contentView.findViewById(R.id.end_date_btn);
        doneButton = (Button) contentView.findViewById(R.id.done_btn);
        selectorLayout = contentView.findViewById(R.id.selector_layout);
        datePicker = (DatePicker) contentView.findViewById(R.id.date_picker);
        messageText = (TextView) contentView.findViewById(R.id.message_txt);
        failText = (TextView) contentView.findViewById(R.id.failt_txt);

        // 绑定事件
        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // 初始化数据
        Date startDate = new Date();
        // The end date is a separate copy of the start date because applyDate changes tags in
        // place, and sharing one object would make both ends move together. Both dates start at
        // the same instant, so later comparisons differ only in the year, month and day that
        // applyDate sets.
        Date endDate = (Date) startDate.clone();

        startDateButton.setTag(startDate);
        startDateButton.setText(DateFormatter.format(startDate));

        endDateButton.setTag(endDate);
        endDateButton.setText(DateFormatter.format(endDate));

        // Date.getYear counts from 1900 and getMonth is zero-based like the DatePicker month, so
        // only the year needs adjusting. Passing this as the listener sends every picker change to
        // onDateChanged.
        datePicker.init(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate(), this);
    }

    @Override
    public void onClick(View v) {
        if (v == startDateButton) {
            startDateButton.setSelected(true);
            endDateButton.setSelected(false);
            // Shows the picker area and loads the start date into the picker.
            selectorLayout.setVisibility(View.VISIBLE);

            Date selectedDate = (Date) startDateButton.getTag();
            datePicker.updateDate(
                selectedDate.getYear() + 1900, selectedDate.getMonth(), selectedDate.getDate());

            messageText.setText("设置开始日期");
        } else if (v == endDateButton) {
            endDateButton.setSelected(true);
            startDateButton.setSelected(false);
            selectorLayout.setVisibility(View.VISIBLE);

            Date selectedDate = (Date) endDateButton.getTag();
            datePicker.updateDate(
                selectedDate.getYear() + 1900, selectedDate.getMonth(), selectedDate.getDate());

            messageText.setText("设置结束日期");
        } else if (v == doneButton) {
            confirmSelection();
        }
    }

    private void alignEndToStart() {
        Date startDate = (Date) startDateButton.getTag();

        Date endDate = (Date) endDateButton.getTag();
        // Example: the start is moved to the 20th while the end is the 15th, so the end is
        // overwritten with the 20th and both buttons show the same day.
        if (startDate.after(endDate)) {
            applyDate(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate(), endDateButton);
        }
    }

    private void alignStartToEnd() {
        Date startDate = (Date) startDateButton.getTag();
        Date endDate = (Date) endDateButton.getTag();

        // Mirrors alignEndToStart: an end date picked before the start moves the start back to
        // that same day.
        if (endDate.before(startDate)) {
            applyDate(endDate.getYear() + 1900, endDate.getMonth(), endDate.getDate(), startDateButton);
        }
    }

    private void confirmSelection() {
        Date startDate = (Date) startDateButton.getTag();
        Date endDate = (Date) endDateButton.getTag();

        // If the start is after the end, the popup stays open and shows the failure text instead
        // of reporting the range.
        if (startDate.after(endDate)) {
            failText.setVisibility(View.VISIBLE);
        } else {
            failText.setVisibility(View.GONE);

            // The popup is dismissed before the callback, so onPopupDismiss reaches the listener
            // before onRangeSelected.
            popup.dismiss();
            listener.onRangeSelected(startDate, endDate);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Until either button has been tapped, neither is selected, so picker changes go to the
        // end date branch.
        if (startDateButton.isSelected()) {
            applyDate(year, monthOfYear, dayOfMonth, startDateButton);

            alignEndToStart();
        } else {
            applyDate(year, monthOfYear, dayOfMonth, endDateButton);

            alignStartToEnd();
        }
    }

    private static void applyDate(int year, int month, int date, Button button) {
        Date tag = (Date) button.getTag();
        // Date.setYear takes years since 1900, which undoes the +1900 that callers add. The same
        // Date object stays in the tag, so no setTag call is needed afterwards.
        tag.setYear(year - 1900);
        tag.setMonth(month);
        tag.setDate(date);
        button.setText(DateFormatter.format(tag));
    }

    /***** 弹窗事件定义接口 *****/
    public interface DateRangeListener {
        void onPopupShow(PopupWindow popup, View contentView);
        void onRangeSelected(Date startDate, Date endDate);
        void onPopupDismiss(PopupWindow popup, View contentView);
    }
}
