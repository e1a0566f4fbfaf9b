/*
 * Shows a long toast near the bottom and cuts it off after 1500 ms with a Timer, so it stays up
 * for less time than Toast.LENGTH_LONG.
 */
package com.torraren.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ToastUtils {

    /**
     * 自定义时间的toast
     * @param toast 要关闭的toast
     * @param delayMillis toast显示的时间 如2000 即2秒
     */
    public static void cancelAfter(final Toast toast, int delayMillis) {
        // Each call starts its own Timer thread. Cancelling the timer after the toast ends that
        // thread instead of leaving it idle.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, delayMillis );
    }


    /**
     * 显示自定义的Toast
     * @param context 上下文对象
     * @param msg 要显示的文字
     */
    public static void showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 150);//设置toast出来的位置，距离底部150像素
        toast.setText(msg);
        toast.show();
        ToastUtils.cancelAfter(toast, 1500);//调用自定义的cancelAfter()函数，可以在任意时刻通过设置时间取消toast。
    }
}
