/*
 * Keeps one process-wide Activity behind a WeakReference, so holding it never keeps a finished
 * Activity from being garbage collected; reads and writes both go through a private lock object.
 */
package app.update;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder
{
    private static ActivityHolder instance = new ActivityHolder();
    private WeakReference<Activity> activityRef;
    private Object lock = new Object();

    private ActivityHolder()
    {
    }

    public static ActivityHolder getInstance()
    {
        return instance;
    }

    /**
     * Returns null both before setActivity is first called and after the referenced Activity has
     * been collected, so callers must check the result.
     */
    public Activity getActivity()
    {
        synchronized (lock)
        {
            Activity activity = null;

            if (activityRef != null)
            {
                activity = activityRef.get();
            }

            return activity;
        }
    }

    public void setActivity(Activity activity)
    {
        synchronized (this.lock)
        {
            this.activityRef = new WeakReference<>(activity);
        }
    }
}
