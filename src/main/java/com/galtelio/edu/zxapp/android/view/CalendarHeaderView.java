/*
 * Builds a month calendar from view_calendar_header and keeps the shown year and month in fields.
 * showMonth is the one place that changes the month: it rebuilds the DateView for that month,
 * clears availability and selection, and marks today's cell. changeMonth wraps across year ends
 * before calling showMonth and then tells the listener.
 */
package com.galtelio.edu.zxapp.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtelio.edu.commons.date.DateFormatter;
import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.CalendarGrid;
import com.galtelio.edu.zxapp.android.controls.DateView;

import java.util.Calendar;
import java.util.Date;

/**
 * 日历头：月份标题、上月/下月按钮和当月的 DateView。
 * 开始时显示今天所在的月并标出今天；换月和点选日期都通知监听者。
 */
public class CalendarHeaderView extends LinearLayout {

    private final TextView monthText;
    private final DateView dateView;
    private CalendarHeaderListener listener;

    private int year;
    /** 1-12 */
    private int month;

    public CalendarHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_calendar_header, this);
        monthText = (TextView) findViewById(R.id.month_txt);
        dateView = (DateView) findViewById(R.id.date_view);

        findViewById(R.id.prev_month_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        findViewById(R.id.next_month_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        dateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter items are CalendarDay cells; the tapped cell becomes the selection
                // before the listener hears of it.
                CalendarGrid.CalendarDay day = (CalendarGrid.CalendarDay) parent.getItemAtPosition(position);
                dateView.setSelectedItem(position);
                if (listener != null) {
                    listener.onDateSelected(day.getDate());
                }
            }
        });

        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-12 month field.
        showMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);

        // 监听者在构造之后才设置，所以首月的通知推迟到视图挂上窗口之后
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMonthChanged(year, month);
                }
            }
        });
    }

    /**
     * 每个日历格子一项（最多 6 周 42 格），初始都不可选
     */
    public static boolean[] createAvailables() {
        // A fresh all-false array on each call, so every month starts with no day available.
        return new boolean[42];
    }

    /**
     * Replaces any earlier listener; with null, no notices are sent.
     */
    public void setLinstener(CalendarHeaderListener listener) {
        this.listener = listener;
    }

    public DateView getDateView() {
        return dateView;
    }

    /**
     * Example: month 1 with delta -1 gives m = 0, which becomes month 12 of year - 1; month 12
     * with +1 becomes month 1 of year + 1. The wrap handles only steps of one month.
     */
    private void changeMonth(int delta) {
        int m = month + delta;
        int y = year;
        if (m < 1) {
            m = 12;
            y--;
        } else if (m > 12) {
            m = 1;
            y++;
        }
        showMonth(y, m);
        // Later changes notify at once, after the grid already shows the new month.
        if (listener != null) {
            listener.onMonthChanged(y, m);
        }
    }

    private void showMonth(int y, int m) {
        year = y;
        month = m;
        monthText.setText(y + "年" + m + "月");
        dateView.setDate(y, m);
        // Availability and selection are cleared on every change, so nothing carries over from the
        // previous month's cells.
        dateView.setAvailables(createAvailables());
        dateView.setSelectedItem(-1);

        // 今天在本月的格子
        int todayIndex = -1;
        Date today = new Date();
        // Scans every cell and keeps the first one on today's date; todayIndex stays -1 when no
        // cell matches.
        for (int i = 0; i < dateView.getAdapter().getCount(); i++) {
            CalendarGrid.CalendarDay day = (CalendarGrid.CalendarDay) dateView.getAdapter().getItem(i);
            if (DateFormatter.isSameDay(day.getDate(), today)) {
                todayIndex = i;
                break;
            }
        }
        dateView.setTodaySelectedItem(todayIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 放在列表头部时高度不受限，DateView 要量出所有行
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    public interface CalendarHeaderListener {
        void onMonthChanged(int year, int month);

        void onDateSelected(Date date);
    }
}
