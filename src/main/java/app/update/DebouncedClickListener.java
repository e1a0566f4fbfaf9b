/*
 * Forwards a click to onSingleClick only if more than 1000 ms have passed since the last forwarded
 * click. Ignored clicks don't restart the wait, and each instance keeps its own timer.
 */
package app.update;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime = 0;
    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View view) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if(currentTime - lastClickTime > 1000) {
            lastClickTime = currentTime;
            onSingleClick(view);
        }
    }

}
