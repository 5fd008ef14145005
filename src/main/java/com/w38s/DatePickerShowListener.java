/*
 * Fills a date field from a calendar shown in a dialog: onShow attaches the day listener, which
 * formats the picked day and dismisses the dialog, so any change of day ends the choice.
 */
package com.w38s;

import android.content.DialogInterface;
import android.widget.CalendarView;
import android.widget.EditText;

/**
 * Once the date dialog shows, a picked day is written into the input as dd-MM-yyyy and the dialog
 * closes.
 */
class DatePickerShowListener implements DialogInterface.OnShowListener {
    final OrderActivity activity;
    final CalendarView calendarView;
    final EditText input;

    DatePickerShowListener(OrderActivity activity, CalendarView calendarView, EditText input) {
        this.activity = activity;
        this.calendarView = calendarView;
        this.input = input;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                String dayStr = String.valueOf(day);
                // CalendarView gives months starting from 0, so 1 is added. Day 5 of month index 2
                // becomes 05-03 followed by the year, which is not padded.
                String monthStr = String.valueOf(month + 1);
                if (dayStr.length() == 1) {
                    dayStr = "0".concat(dayStr);
                }
                if (monthStr.length() == 1) {
                    monthStr = "0".concat(monthStr);
                }
                input.setText(dayStr.concat("-").concat(monthStr).concat("-").concat(String.valueOf(year)));
                dialog.dismiss();
            }
        });
    }
}
