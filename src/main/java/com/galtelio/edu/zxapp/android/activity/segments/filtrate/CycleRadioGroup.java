/*
 * Lets the user choose a time window through five mutually exclusive radio buttons: one week, two
 * weeks, one month, two months and a custom range. Presets count back from the current moment. The
 * custom option reveals a date row whose start and end text views open date pickers and keep the
 * chosen Date in their view tags. getStartTime, getEndTime and getSelectedText turn the checked
 * button into a range or a label.
 */
package com.galtelio.edu.zxapp.android.activity.segments.filtrate;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;

import java.util.Calendar;
import java.util.Date;

public class CycleRadioGroup extends LinearLayout implements View.OnClickListener {
    /**
     * Order matters: index 4 is the custom range, and indexes 0 to 3 map to one week, two weeks,
     * one month and two months in getStartTime and getSelectedText.
     */
    private int[] radioIds = new int[]{R.id.rb_ow, R.id.rb_tw, R.id.rb_om, R.id.rb_tm, R.id.rb_cu,};

    public CycleRadioGroup(Context context) {
        super(context);
        initView();
    }

    public CycleRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Must be inflated before checkDefault and bindListeners look up the buttons; the one-week
        // button starts checked.
        inflate(getContext(), R.layout.radiogroup_cycle, this);
        checkDefault();
        bindListeners();
    }

    private void bindListeners() {
        for (int id : radioIds) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.tv_start_date).setOnClickListener(new DateClickListener());
        findViewById(R.id.tv_end_date).setOnClickListener(new DateClickListener());
    }

    private void checkDefault() {
        ((RadioButton) findViewById(radioIds[0])).setChecked(true);
    }

    private boolean isChecked(int id) {
        return ((RadioButton) findViewById(id)).isChecked();
    }

    @Override
    public void onClick(View v) {
        // Single selection is kept here by clearing every button and then checking the clicked
        // one; only the custom button shows the date row.
        uncheckAll();
        ((RadioButton) v).setChecked(true);
        if (v.getId() == radioIds[4]) {
            // 自定义时段时显示日期选择
            findViewById(R.id.ll_select_date).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.ll_select_date).setVisibility(GONE);
        }
    }

    private void uncheckAll() {
        for (int id : radioIds) {
            ((RadioButton) findViewById(id)).setChecked(false);
        }
    }

    public Date getStartTime() {
        Date date = null;
        // For the custom range the start is the Date stored by the start picker, null until one is
        // picked. Presets subtract from getEndTime, which for them is now; the two-week option
        // gives now minus two weeks.
        if (isChecked(radioIds[4])) {
            date = (Date) findViewById(R.id.tv_start_date).getTag();
        } else if (isChecked(radioIds[3])) {
            date = DateFormatter.addMonths(getEndTime(), -2);
        } else if (isChecked(radioIds[2])) {
            date = DateFormatter.addMonths(getEndTime(), -1);
        } else if (isChecked(radioIds[1])) {
            date = DateFormatter.addWeeks(getEndTime(), -2);
        } else if (isChecked(radioIds[0])) {
            date = (DateFormatter.addWeeks(getEndTime(), -1));
        }
        return date;
    }

    public Date getEndTime() {
        // For the custom range this is the end picker's stored Date, or null; every preset ends at
        // the current time.
        if (isChecked(radioIds[4])) {
            return (Date) findViewById(R.id.tv_end_date).getTag();
        } else {
            return getNow();
        }
    }

    public String getSelectedText() {
        String text = null;
        // The custom label formats both stored dates with the full date-time pattern; preset
        // labels are fixed text.
        if (isChecked(radioIds[4])) {
            text = DateFormatter.formatDate(getStartTime(), "yyyy-MM-dd HH:mm:ss");
            text += " - ";
            text += DateFormatter.formatDate(getEndTime(), "yyyy-MM-dd HH:mm:ss");
        } else if (isChecked(radioIds[3])) {
            text = "近两月";
        } else if (isChecked(radioIds[2])) {
            text = "近一月";
        } else if (isChecked(radioIds[1])) {
            text = "近两周";
        } else if (isChecked(radioIds[0])) {
            text = "近一周";
        }
        return text;
    }

    private Date getNow() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    private class DateClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_start_date:
                    showStartPicker();
                    break;
                case R.id.tv_end_date:
                    showEndPicker();
                    break;
                default:
                    break;
            }
        }

        private void showStartPicker() {
            Date date = getStartTime();
            if (date == null) {
                date = getNow();
            }

            // Opens on the current start, or now. Date.getYear counts from 1900 and getMonth is
            // zero-based like the dialog's month, so only the year needs adjusting.
            DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, hence the +1, and there is no zero padding; day 5
                    // of the first month gives Y-1-5. The tag holds that day at 00:00:00.
                    String dateValue = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                    ((TextView) findViewById(R.id.tv_start_date)).setText(dateValue);
                    Date date = DateFormatter.parseDate(dateValue + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                    findViewById(R.id.tv_start_date).setTag(date);
                }
            }, date.getYear() + 1900, date.getMonth(), date.getDate());

            // The start cannot be picked after getEndTime; with a custom range and no end chosen
            // yet, no cap is set.
            Date max = getEndTime();
            if (max != null) {
                dialog.getDatePicker().setMaxDate(max.getTime());
            }
            dialog.show();
        }

        private void showEndPicker() {
            Date date = getEndTime();
            if (date == null) {
                date = getNow();
            }
            DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    String dateValue = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                    ((TextView) findViewById(R.id.tv_end_date)).setText(dateValue);
                    // Stored at 23:59:59 so the chosen last day is included in full.
                    Date date = DateFormatter.parseDate(dateValue + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                    findViewById(R.id.tv_end_date).setTag(date);
                }
            }, date.getYear() + 1900, date.getMonth(), date.getDate());

            // The end cannot be picked before getStartTime, which for a preset is that preset's
            // computed start.
            Date min = getStartTime();
            if (min != null) {
                dialog.getDatePicker().setMinDate(min.getTime());
            }
            dialog.show();
        }
    }

}
