/*
 * Counts how many of the application's activities are currently started and, when that count rises
 * from zero, asks StatisticsUploader whether a daily statistics upload is due and starts it. One
 * instance registers lifecycle callbacks on the Application, and the started and stopped callbacks
 * share the static counter.
 */
package com.renvozo.library.gamecenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

class ActivityCounter {
    private static ActivityCounter instance;

    /**
     * Activities between onActivityStarted and onActivityStopped; zero means none is visible, so
     * the next start counts as the app coming to the foreground.
     */
    private static short startedCount = 0;

    private ActivityCounter() {

    }

    static synchronized ActivityCounter getInstance() {
        if (instance == null) {
            instance = new ActivityCounter();
        }
        return instance;
    }

    void registerCallbacks(Application application) {
        // Reset so that the first start after registration is treated as a foreground entry.
        startedCount = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                Context appContext = activity.getApplicationContext();
                // The check runs only on the zero-to-one transition. Switching from activity A to
                // B starts B before A stops (count 1 to 2), so no upload is triggered then.
                if (startedCount == 0 && StatisticsUploader.getInstance().shouldUpload(appContext)) {
                    StatisticsUploader.getInstance().upload(appContext);
                }
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Paired with the increment in onActivityStarted; once back at zero, the next
                // start checks for an upload again.
                startedCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
