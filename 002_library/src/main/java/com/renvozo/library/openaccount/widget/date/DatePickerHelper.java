/*
 * Shows a modal date picker dialog built from three wheel views for year, month and day, and
 * passes the chosen date to OnDateSetListener when the submit button is pressed. show inflates the
 * layout, fills each wheel with a numeric adapter, wires the arrow buttons and scroll listeners,
 * and then displays the dialog. After each scroll finishes, updateDate refreshes the title text
 * and resizes the day wheel to the length of the selected month. The static fields currentYear and
 * yearOffset are set by show and read later by updateDate and the submit handler to turn a year
 * wheel index back into a year.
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

import com.renvozo.library.openaccount.utils.ResourceUtils;
import com.renvozo.library.openaccount.widget.CommonDialog;
import com.renvozo.library.openaccount.widget.date.wheel.NumericWheelAdapter;
import com.renvozo.library.openaccount.widget.date.wheel.OpenAccountWheelView;
import com.renvozo.library.openaccount.widget.date.wheel.OnWheelChangedListener;

import java.util.Calendar;

public class DatePickerHelper {

	/**
	 * Each call to show overwrites this with currentYear - 1900, so the year wheel starts at 1900.
	 */
	private static int yearOffset = 100;// years to show
	/**
	 * Read from the system calendar on each call to show and shared with updateDate and the submit
	 * handler.
	 */
	private static int currentYear = 0;

	public static void show(Context context, int year, int month,
			int day, final OnDateSetListener listener) {

		LayoutInflater inflater = LayoutInflater.from(context);
		final Dialog dialog = new CommonDialog(context,
				ResourceUtils.getStyleId(context, "openaccount_common_dialog"));
		View v = inflater.inflate(
				ResourceUtils.getLayoutId(context, "openaccount_dialog_select_date"),
				null);
		final TextView tV_Select_Date_Title = (TextView) v
				.findViewById(ResourceUtils.getViewId(context, "tV_Select_Date_Title"));

		// year
		currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// With this offset the year wheel covers 1900 through the current year, and wheel index i
		// stands for the year 1900 + i.
		yearOffset = currentYear - 1900;
		final OpenAccountWheelView yearWheel = (OpenAccountWheelView) v
				.findViewById(ResourceUtils.getViewId(context, "year"));
		yearWheel.setAdapter(new NumericWheelAdapter(currentYear - yearOffset,
				currentYear));

		// month
		final OpenAccountWheelView monthWheel = (OpenAccountWheelView) v
				.findViewById(ResourceUtils.getViewId(context, "month"));
		monthWheel
				.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		monthWheel.setCyclic(true);

		// day
		final OpenAccountWheelView dayWheel = (OpenAccountWheelView) v
				.findViewById(ResourceUtils.getViewId(context, "day"));
		dayWheel.setAdapter(new NumericWheelAdapter(1, 31,
				"%02d"));
		dayWheel.setCyclic(true);

		// Only the end of a scroll triggers updateDate, so the title and the day range change once
		// a wheel settles rather than at every step.
		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onScrollingStarted(OpenAccountWheelView wheel) {
			}

			@Override
			public void onScrollingFinished(OpenAccountWheelView wheel) {
				updateDate(yearWheel, monthWheel, dayWheel,
						tV_Select_Date_Title);
			}
		};

		// Converts the year to its wheel index: yearOffset - (currentYear - year) reduces to year
		// - 1900, so 1900 is index 0 and the current year is the last index.
		yearWheel.setCurrentItem(yearOffset - (currentYear - year));
		yearWheel.addScrollingListener(wheelListener);

		// month is used directly as a zero-based index, so 0 selects "01", while day is one-based
		// and is shifted down by one below; the submit handler adds one back to both.
		monthWheel.setCurrentItem(month);
		monthWheel.addScrollingListener(wheelListener);

		dayWheel.setCurrentItem(day - 1);
		dayWheel.addScrollingListener(wheelListener);

		// Refreshes the title and the day range for the initial selection before the dialog is
		// shown.
		updateDate(yearWheel, monthWheel, dayWheel, tV_Select_Date_Title);

		ImageButton imgBtn_year_top = (ImageButton) v.findViewById(ResourceUtils
				.getViewId(context, "imgBtn_year_top"));
		// Each top arrow steps its wheel back by one item and each bottom arrow steps it forward,
		// with animation; only the month and day wheels were made cyclic.
		imgBtn_year_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yearWheel.setCurrentItem(yearWheel.getCurrentItem() - 1, true);
			}
		});

		ImageButton imgBtn_year_bottom = (ImageButton) v
				.findViewById(ResourceUtils.getViewId(context, "imgBtn_year_bottom"));
		imgBtn_year_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yearWheel.setCurrentItem(yearWheel.getCurrentItem() + 1, true);
			}
		});

		ImageButton imgBtn_month_top = (ImageButton) v
				.findViewById(ResourceUtils.getViewId(context, "imgBtn_month_top"));
		imgBtn_month_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthWheel.setCurrentItem(monthWheel.getCurrentItem() - 1, true);
			}
		});

		ImageButton imgBtn_month_bottom = (ImageButton) v
				.findViewById(ResourceUtils.getViewId(context, "imgBtn_month_bottom"));
		imgBtn_month_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				monthWheel.setCurrentItem(monthWheel.getCurrentItem() + 1, true);
			}
		});

		ImageButton imgBtn_day_top = (ImageButton) v.findViewById(ResourceUtils
				.getViewId(context, "imgBtn_day_top"));
		imgBtn_day_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dayWheel.setCurrentItem(dayWheel.getCurrentItem() - 1, true);
			}
		});

		ImageButton imgBtn_day_bottom = (ImageButton) v
				.findViewById(ResourceUtils.getViewId(context, "imgBtn_day_bottom"));
		imgBtn_day_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dayWheel.setCurrentItem(dayWheel.getCurrentItem() + 1, true);
			}
		});

		dialog.getWindow().setGravity(Gravity.CENTER);
		Button btn_Select_Date_Submit = (Button) v.findViewById(ResourceUtils
				.getViewId(context, "btn_Select_Date_Submit"));
		btn_Select_Date_Submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Adding the index to 1900 gives the year, and month and day are turned back into
				// one-based values, so the listener gets a month from 1 to 12.
				listener.onDateSelected(currentYear - yearOffset
						+ yearWheel.getCurrentItem(),
						monthWheel.getCurrentItem() + 1,
						dayWheel.getCurrentItem() + 1);

				dialog.dismiss();
			}
		});

		Button btn_Select_Date_Cancel = (Button) v.findViewById(ResourceUtils
				.getViewId(context, "btn_Select_Date_Cancel"));
		btn_Select_Date_Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		getScreenSize(context);
		dialog.setContentView(v);
		// Tapping outside the dialog or pressing cancel closes it without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Writes the selection as year-MM-DD into the title, then rebuilds the day wheel so that it
	 * holds exactly as many days as the chosen month has in the chosen year.
	 */
	private static void updateDate(OpenAccountWheelView yearWheel,
			OpenAccountWheelView monthWheel, OpenAccountWheelView dayWheel,
			TextView tV_Select_Date_Title) {

		tV_Select_Date_Title.setText(currentYear - yearOffset
				+ yearWheel.getCurrentItem()
				+ "-"
				+ String.format("%02d", monthWheel.getCurrentItem() + 1)
				+ "-"
				+ String.format("%02d", dayWheel.getCurrentItem() + 1));

		// get day numeric in the month
		Calendar calendar = Calendar.getInstance();
		// Day of month is set to 1 before the year and month, so a current day such as the 31st
		// cannot roll the calendar into the next month when a shorter month is set.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, currentYear - yearOffset
				+ yearWheel.getCurrentItem());
		calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// The old day index is clamped to the new length: day 31 (index 30) moved into a 30-day
		// month gives min(30, 31) - 1 = 29, which is day 30.
		dayWheel
				.setAdapter(new NumericWheelAdapter(1, maxDay, null));
		dayWheel.setCurrentItem(Math.min(maxDay, dayWheel.getCurrentItem() + 1) - 1,
				true);
	}

	/**
	 * Returns the display width and height in pixels, taken from the context's resource display
	 * metrics.
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		return new Point(screenWidth, screenHeight);
	}

	public interface OnDateSetListener {
		/**
		 * Called with the selected year, month (1-12) and day of month.
		 */
		void onDateSelected(int year, int month, int day);
	}
}
