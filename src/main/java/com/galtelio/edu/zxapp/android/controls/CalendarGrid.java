/*
 * Builds a month grid of CalendarDay cells padded to whole Sunday-to-Saturday weeks, filling the
 * padding with days from the neighbouring months. Callers set the year and month through the
 * constructor, call buildCells, then read getCells. Each buildCells call rebuilds the grid from
 * scratch.
 */
package com.galtelio.edu.zxapp.android.controls;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarGrid {
    
    private GregorianCalendar calendar;
    private int daysInMonth;
    private int leadingBlanks;
    private int trailingBlanks;

    private CalendarDay[] cells;
    private int year;
    private int month;
    
    public CalendarGrid() {
        
    }
    
    public void buildCells() {
        reset();
        
        calendar = (GregorianCalendar) Calendar.getInstance();
        // Day 1 of the target month. The calendar keeps the current time of day, so the Date in
        // every cell carries that time too.
        calendar.set(this.year, this.month, 1);
        
        //获得本月天数
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        //本月第一天是星期几
        leadingBlanks = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            
        //设置为本月最后1日
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        // After moving to the next month, day 0 rolls back to the last day of this month. December
        // rolls forward into January of the next year and back again the same way.
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        //本月最后1天是星期几
        trailingBlanks = Calendar.SATURDAY - calendar.get(Calendar.DAY_OF_WEEK);

        // Example: a 31-day month starting on a Wednesday (DAY_OF_WEEK 4) gets 3 leading cells,
        // and its last day falls on a Friday (6), which gives 1 trailing cell, so 3 + 31 + 1 = 35
        // cells, or five full weeks.
        cells = new CalendarDay[leadingBlanks + daysInMonth + trailingBlanks];
        
        for (int i=0; i<leadingBlanks; i++) {
            // With 3 leading blanks, the days passed are -2, -1 and 0. The lenient calendar turns
            // these into the last three days of the previous month, and getDayOfMonth returns
            // their real day numbers.
            cells[i] = createCell(i + 1 - leadingBlanks);//本月第一天前的上月日期
        }
        
        for (int i=0; i<daysInMonth; i++) {
            cells[leadingBlanks + i] = createCell(i + 1);
        }
        
        for (int i=0; i<trailingBlanks; i++) {
            // Day numbers past daysInMonth roll forward into the first days of the next month.
            cells[leadingBlanks + daysInMonth + i] = createCell(daysInMonth + i + 1);//本月最后一天后的下月日期
        }
    } 
    
    public void reset() {
        calendar = null;
        
        trailingBlanks = 0;
        leadingBlanks = 0;
        daysInMonth = 0;
        cells = null;
    }
    
    public CalendarGrid(int year, int month) {
        this.year = year;
        // Stored zero-based to match Calendar.MONTH, so callers pass 1 for January.
        this.month = month - 1;
    }

    protected CalendarDay createCell(int day){
        setDay(day);
        return new CalendarDay(getDayOfMonth(), calendar.getTime());
    }
    
    protected int getDayOfMonth(){
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    protected void setDay(int day){
        calendar.set(this.year, this.month, day);
    }

    public CalendarDay[] getCells() {
        return cells;
    }

    public static class CalendarDay {
        private int day;
        private Date date;

        private Object tag;

        public int getDay(){
            return day;
        }

        public Date getDate(){
            return date;
        }

        public CalendarDay(int day, Date date){
            this.day = day;
            this.date = date;
        }
        
        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }
    
}
