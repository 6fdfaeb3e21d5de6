/*
 * Shows one month as a grid of day cells. setDate builds the cells through CalendarGrid and loads
 * them into an ArrayAdapter, and getView styles each cell from view-wide state: the shown year and
 * month, a per-position availability array, and the selected and today positions. setAvailables,
 * setSelectedItem and setTodaySelectedItem only change that state and ask the adapter to redraw.
 */
package com.galtelio.edu.zxapp.android.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.util.ExamTypeUtils;

import java.util.List;

public class DateView extends GridView {

    /**
     * Full year and 1-based month as passed to setDate; the cell test compares them with the day's
     * 1900-based year and 0-based month.
     */
    private int year;
    private int month;
    private ArrayAdapter<CalendarGrid.CalendarDay> adapter;
    /**
     * Indexed by grid position; an empty array, the default, leaves every cell enabled.
     */
    private boolean[] availables = new boolean[0];

    /**
     * Grid positions, not day numbers; -1 marks none.
     */
    private int selectedItem = -1;
    private int todayItem = -1;

    public DateView(Context context) {
        super(context);
        initAdapter();
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    public DateView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        initAdapter();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void initAdapter() {
        adapter = new ArrayAdapter<CalendarGrid.CalendarDay>(getContext(), 0) {

            @Override public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Recycled cells keep their old state, so every path below sets the text, the
                    // tag background, the enabled flags and the line background afresh.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.dateview_item, parent, false);
                }

                CalendarGrid.CalendarDay item = getItem(position);
                TextView tv = (TextView) convertView.findViewById(R.id.cell_txt);
                View tag = convertView.findViewById(R.id.cell_tag);
                FrameLayout lineView = (FrameLayout) convertView.findViewById(R.id.frame_view);
                // days outside the shown month get no number and no background
                if (item.getDate().getYear() != year - 1900 || item.getDate().getMonth() != month - 1) {
                    tv.setText("");
                    lineView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    tv.setText(item.getDay() + "");
                }

                // A selected cell wins over today when both point at the same position.
                if (selectedItem == position) {
                    tag.setBackgroundResource(R.drawable.draw_dateview_item_background);
                } else if (todayItem == position) {
                    tag.setBackgroundResource(R.drawable.draw_dateview_item_today_background);
                } else {
                    tag.setBackgroundResource(R.drawable.sel_dateview_item);
                }

                // Disabling clears the exam line even when the day has exams.
                if (!isEnabled(position)) {
                    convertView.setEnabled(false);
                    tv.setEnabled(false);
                    lineView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    convertView.setEnabled(true);
                    tv.setEnabled(true);
                    //根据考试类型，当天如果有考试，则显示指定类型
                    if(item.getTag()!=null) {
                        int examType = ExamTypeUtils.examTypeMask((List) item.getTag());
                        // Bits 1 and 2 pick separate lines and both together a combined one; any
                        // other non-zero mask without bit 1 falls to the last line, so mask 3
                        // gives cutline_he and mask 2 gives cutline_e.
                        if (examType == 0) {
                            lineView.setBackgroundColor(Color.TRANSPARENT);
                        } else if ((examType & 1) != 0 && (examType & 2) != 0) {
                            lineView.setBackgroundResource(R.drawable.cutline_he);
                        } else if ((examType & 1) != 0) {
                            lineView.setBackgroundResource(R.drawable.cutline_h);
                        } else {
                            lineView.setBackgroundResource(R.drawable.cutline_e);
                        }
                    } else {
                        lineView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                return convertView;
            }

            @Override public boolean isEnabled(final int position) {
                // Positions past the array's end count as enabled, so a short array restricts only
                // the leading cells.
                return availables.length <= position || availables[position];
            }

        };
        setAdapter(adapter);
    }

    private CalendarGrid.CalendarDay[] buildDays(int year, int month) {
        CalendarGrid cd = new CalendarGrid(year, month);
        cd.buildCells();
        return cd.getCells();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;
        CalendarGrid.CalendarDay[] days = buildDays(year, month);
        // ArrayAdapter notifies on each change by default, so the grid redraws; the selected and
        // today positions are kept and now mark the same cells of the new month.
        adapter.clear();
        // addAll exists only from API 11, so older versions add one day at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.addAll(days);
        } else {
            for (CalendarGrid.CalendarDay day : days) {
                adapter.add(day);
            }
        }
    }

    public void setAvailables(boolean[] availables) {
        if (availables == null) {
            this.availables = new boolean[0];
        } else {
            // The array is kept as given, so later changes by the caller show at the next redraw.
            this.availables = availables;
        }
        adapter.notifyDataSetChanged();
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        adapter.notifyDataSetChanged();
    }

    public void setTodaySelectedItem(int selectedItem) {
        this.todayItem = selectedItem;
        adapter.notifyDataSetChanged();
    }

}
