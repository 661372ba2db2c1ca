/*
 * Shows a modal date picker built from three wheels for year, month and day, and reports the
 * confirmed date through OnDateSetListener. show inflates the layout, fills each wheel with a
 * numeric range, positions the wheels from the given date and wires the arrow, submit and cancel
 * buttons. Each time a wheel stops scrolling, updateDateText rewrites the title as year-month-day
 * and rebuilds the day wheel for that month's length. The static fields currentYear and yearOffset
 * are set by show and read by both the title update and the submit handler, so they describe
 * whichever dialog was opened last.
 */
package com.renvozo.library.openaccount.widget.date;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvozo.library.openaccount.R;
import com.renvozo.library.openaccount.widget.date.wheel.OpenAccountWheelView;
import com.renvozo.library.openaccount.widget.date.wheel.OnWheelChangedListener;
import com.renvozo.library.openaccount.widget.date.wheel.NumericWheelAdapter;
import com.renvozo.library.openaccount.widget.CommonDialog;

import java.util.Calendar;

public class DateDialog {


    /**
     * Number of years the year wheel spans below currentYear; show resets it so that the first
     * entry is 1900, for example 2024 - 124.
     */
    private static int yearOffset = 100;

    /**
     * Zero until show runs; after that it is the year wheel's last entry and the base for every
     * year index.
     */
    private static int currentYear = 0;


    /**
     * Callback invoked when the user confirms the selected date.
     */
    public interface OnDateSetListener {

        /**
         * @param year       The year that was set.
         * @param monthOfYear The month that was set (1-12).
         * @param dayOfMonth The day of the month that was set.
         */
        public void onDateSet( int year, int monthOfYear, int dayOfMonth);
    }


    /**
     * callBack is called without a null check when submit is pressed, so it must not be null.
     */
    public static void show(final Context context, int year, int monthOfYear, int dayOfMonth, final OnDateSetListener callBack) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final Dialog dialog = new CommonDialog(context,R.style.openaccount_common_dialog);
        // Inflated without a parent; it becomes the dialog's content at the end of this method.
        final View view = inflater.inflate(R.layout.openaccount_dialog_select_date, null);
        final TextView titleView = ((TextView) view.findViewById(R.id.tV_Select_Date_Title));


        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        yearOffset = currentYear - 1900;//1900年开始

        final OpenAccountWheelView yearWheel = (OpenAccountWheelView) view.findViewById(R.id.year);
        // Range 1900..currentYear inclusive, so index 0 is 1900 and the last index is the current
        // year.
        yearWheel.setAdapter(new NumericWheelAdapter(currentYear - yearOffset, currentYear));


        final OpenAccountWheelView monthWheel = (OpenAccountWheelView) view.findViewById(R.id.month);
        monthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
        monthWheel.setCyclic(true);

        final OpenAccountWheelView dayWheel = (OpenAccountWheelView) view.findViewById(R.id.day);
        // Starts with 31 days; updateDateText narrows it to the chosen month's real length.
        dayWheel.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
        dayWheel.setCyclic(true);

        // Only the end of a scroll refreshes the title and the day range, so the day wheel is not
        // rebuilt during a drag.
        OnWheelChangedListener listener = new OnWheelChangedListener() {
            @Override
            public void onScrollingStarted(OpenAccountWheelView wheel) {

            }

            @Override
            public void onScrollingFinished(OpenAccountWheelView wheel) {
                updateDateText(yearWheel, monthWheel, dayWheel, titleView);
            }
        };

        // Converts a calendar year to an index: with currentYear 2024 and yearOffset 124, year
        // 2000 gives 124 - 24 = 100, and 1900 + 100 is 2000.
        yearWheel.setCurrentItem((yearOffset - (currentYear - year)));
        yearWheel.addScrollingListener(listener);

        // monthOfYear is used directly as the index, and index 0 shows 01, so 0 selects January
        // and 11 selects December.
        monthWheel.setCurrentItem(monthOfYear);
        monthWheel.addScrollingListener(listener);

        // Days are one-based, so day 15 becomes index 14.
        dayWheel.setCurrentItem(dayOfMonth - 1);
        dayWheel.addScrollingListener(listener);

        // Runs once before display so that the title matches the start date and the day wheel
        // already fits that month.
        updateDateText(yearWheel, monthWheel, dayWheel, titleView);

        ((ImageButton) view.findViewById(R.id.imgBtn_year_top)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow steps the wheel one item back with animation; the other arrows
                // below follow the same pattern in each direction.
                yearWheel.setCurrentItem(yearWheel.getCurrentItem() - 1, true);
            }
        });

        ((ImageButton) view.findViewById(R.id.imgBtn_year_bottom)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearWheel.setCurrentItem(yearWheel.getCurrentItem() + 1, true);
            }
        });

        ((ImageButton) view.findViewById(R.id.imgBtn_month_top)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthWheel.setCurrentItem(monthWheel.getCurrentItem() - 1, true);
            }
        });

        ((ImageButton) view.findViewById(R.id.imgBtn_month_bottom)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthWheel.setCurrentItem(monthWheel.getCurrentItem() + 1, true);
            }
        });

        ((ImageButton) view.findViewById(R.id.imgBtn_day_top)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayWheel.setCurrentItem(dayWheel.getCurrentItem() - 1, true);
            }
        });

        ((ImageButton) view.findViewById(R.id.imgBtn_day_bottom)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayWheel.setCurrentItem(dayWheel.getCurrentItem() + 1, true);
            }
        });
        dialog.getWindow().setGravity(Gravity.CENTER);
        ((Button) view.findViewById(R.id.btn_Select_Date_Submit)).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Turns indices back into a date: 1900 + year index, month index + 1 and day index
                // + 1, so the listener receives months 1-12.
                callBack.onDateSet(currentYear - yearOffset + yearWheel.getCurrentItem(), monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1);
                dialog.dismiss();
            }
        });

        ((Button) view.findViewById(R.id.btn_Select_Date_Cancel)).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        getScreenSize(context);
        dialog.setContentView(view);
        // Touching outside closes the dialog without calling callBack, the same as the cancel
        // button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reads the current wheel indices, formats them like 2024-02-09, then resizes the day wheel to
     * the selected month.
     */
    private static void updateDateText(OpenAccountWheelView yearWheel, OpenAccountWheelView monthWheel, OpenAccountWheelView dayWheel, TextView titleView) {
        titleView.setText(((currentYear - yearOffset) + yearWheel.getCurrentItem()) +
                "-" + (String.format("%02d", monthWheel.getCurrentItem() + 1)) + "-" +
                (String.format("%02d", (dayWheel.getCurrentItem() + 1))));
        Calendar calendar = Calendar.getInstance();
        // Day is set to 1 before year and month so that a lenient Calendar can't roll over: on the
        // 31st, setting February would otherwise move into March and report 31 days.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, (currentYear - yearOffset) + yearWheel.getCurrentItem());
        // Wheel index 0-11 matches Calendar's zero-based MONTH field.
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // 得到当月最大天数
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayWheel.setAdapter(new NumericWheelAdapter(1, max, null));
        // Keeps the chosen day inside the new month: day 31 (index 30) in a 28-day February gives
        // min(28, 31) - 1 = 27, which is the 28th.
        dayWheel.setCurrentItem(Math.min(max, dayWheel.getCurrentItem() + 1) - 1, true);
    }

    /**
     * Returns the display size in pixels from the context's resource DisplayMetrics.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return new Point(screenWidth, screenHeight);
    }


}
