/*
 * Drives a resend button's 60-second countdown with a java.util.Timer. Once a second a
 * CountdownTask posts the remaining seconds to the TextView through one reused CountdownUpdater
 * and keeps the view disabled. At zero it shows the resend string, re-enables the view and resets
 * the counter. The countdown starts in the constructor. restartCountdown schedules a new task on
 * the same timer and resetToResend ends the countdown early. cancelTimers is the only code that
 * cancels the timer thread.
 */
package com.renvozo.library.openaccount.form;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.renvozo.library.openaccount.activity.OpenAccountBaseActivity;
import com.renvozo.library.openaccount.utils.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownController {

    private TextView textView;
    private OpenAccountBaseActivity activity;
    private Timer timer;
    private CountdownTask countdownTask;
    /**
     * Read and written by the timer thread on each tick, and reset by resetToResend.
     */
    private int countdownSeconds = 60;
    private CountdownUpdater uiUpdater = new CountdownUpdater();

    private ResendListener listener;

    public CountdownController(@NonNull OpenAccountBaseActivity activity, @NonNull TextView textView) {
        this.activity = activity;
        this.textView = textView;
        this.textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onResendClick();
                }
            }
        });

        timer = new Timer();
        countdownTask = new CountdownTask();
        // A delay of 0 shows "60s" at once, and a period of 1000 ms makes the task tick every
        // second.
        timer.schedule(countdownTask, 0, 1000);
    }

    class CountdownTask extends TimerTask {

        @Override public void run() {
            if (countdownSeconds > 0) {

                // The count is shown before it is decremented, so the ticks read 60s down to 1s
                // and the 61st tick switches to the resend text.
                uiUpdater.update(countdownSeconds + "s", true);
                activity.runOnUiThread(uiUpdater);

                countdownSeconds--;
            } else {
                // Stops further ticks by cancelling the task stored in countdownTask; the counter
                // is reset so a restart begins again from 60.
                countdownTask.cancel();

                countdownSeconds = 60;
                uiUpdater.update(activity.getString(ResourceUtils.getStringId(activity, "account_phone_resend")), false);
                activity.runOnUiThread(uiUpdater);
            }
        }
    }

    /**
     * One instance is reused for every post, so an update call sets the label and state that the
     * next posted run will read.
     */
    class CountdownUpdater implements Runnable {

        private String label;
        private boolean counting = false;

        public void update(String label, boolean counting) {
            this.label = label;
            this.counting = counting;
        }

        public void run() {
            textView.setText(label);
            // Here "counting" means the countdown is active, which is why the view is disabled in
            // that case.
            if (counting) {
                textView.setEnabled(false);
            } else {
                textView.setEnabled(true);
            }
        }
    }

    public void restartCountdown() {
        countdownTask = new CountdownTask();
        // A TimerTask cannot be scheduled twice, so each restart needs a fresh task, and the timer
        // must not have been cancelled yet by cancelTimers.
        timer.schedule(countdownTask, 0, 1000);
    }

    public void resetToResend() {
        // Does the same as the zero branch of CountdownTask.run, letting callers end the countdown
        // early.
        countdownTask.cancel();

        countdownSeconds = 60;
        uiUpdater.update(activity.getString(ResourceUtils.getStringId(activity, "account_phone_resend")), false);
        activity.runOnUiThread(uiUpdater);
    }

    public void cancelTimers() {
        if (countdownTask != null) {
            countdownTask.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    public void setResendListener(ResendListener listener) {
        this.listener = listener;
    }

    public interface ResendListener {
        void onResendClick();
    }

}
