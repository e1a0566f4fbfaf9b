/*
 * Runs one Bluetooth lock command behind a progress dialog that back and outside taps cannot
 * close. The caller sets the lock id, MAC, command, key and bike number, then shows the dialog.
 * onCreate opens a BleSession with those values and the shared Handler, and the session reports
 * back through the AuthListener in lockCallback. Listener end events, cancel and the optional
 * timeout send a result to the caller's LockCallback and then dismiss. dismiss closes the session
 * and drops any pending timeout.
 */
package com.torraren.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torraren.bicyclexa.R;
import com.torraren.bicyclexa.BleSession;
import com.torraren.bicyclexa.model.BikeLockProtocol;

import app.update.StringUtil;
import app.update.ByteStrings;

public class BikeLockDialog extends Dialog {
    private int userId;
    private String lockNo;
    private String deviceCode;
    private byte[] keyBytes;
    private int command;
    private Handler handler;
    private LockCallback callback=null;
    private String bikeNo=null;
    private boolean unlocking=false;
    private Runnable timeoutTask=null;
    private BleSession lockSession;
    private TextView tipTextView;

    public BikeLockDialog(Context context, Handler handler, LockCallback callback) {
        super(context, R.style.loading_dialog);
        this.keyBytes = null;
        this.handler = handler;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_lock, null);
        this.setContentView(v);
        tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        this.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        this.callback=callback;
    }

    /**
     * Picks the prompt from command. The case labels are signed byte values, e.g. (byte) 0xb0 is
     * -80, so command must hold the sign-extended byte to match. Only 0xb0, 0xb1 and 0xba give
     * non-empty text; every other value yields an empty prompt.
     */
    private String getStatusText() {
        switch (command) {
            case (byte) 0xa0:
                return "";
            case (byte) 0xb0:
            case (byte) 0xb1:
                return "扫码成功,开锁中请等待";
            case (byte) 0xb3:
                return "";
            case (byte) 0xb4:
                return "";
            case (byte) 0xa1:
                return "";
            case (byte) 0xba:
                return "连接车锁查询中，请稍后";
            case (byte) 0xbb:
                return "";
            case (byte) 0xbc:
                return "";
            case (byte) 0xbd:
                return "";
        }
        return "";
    }

    /**
     * Dialog.cancel also runs dismiss, so the session is closed before the caller receives result
     * 256.
     */
    public void cancel() {
        super.cancel();
        if (callback!=null) {
            callback.onResult(256, "");
        }
    }


    /**
     * Both null checks allow dismissing before onCreate has opened a session, or when no timeout
     * was scheduled.
     */
    public void dismiss() {
        if (lockSession!=null) lockSession.close();
        if (timeoutTask!=null) handler.removeCallbacks(timeoutTask);
        super.dismiss();
    }


    /**
     * Call this before the dialog is first shown, because onCreate passes these values to the
     * session. With no lock id, one is derived from the MAC: colons are removed, the hex is
     * decoded, byte 2 is zeroed and hex is taken from index 2. For AA:BB:CC:DD:EE:FF the bytes
     * become AA BB 00 DD EE FF. The MAC must then decode to at least three bytes.
     */
    public void setLockParams(int userId, String lockIdHex, String macAddress, int command) {
        this.userId = userId;
        this.deviceCode = macAddress;
        if (StringUtil.isEmpty(lockIdHex)) {
            byte[] tmp = StringUtil.hexStringToBytes(BikeLockProtocol.removeColons(macAddress));
            tmp[2] = 0;
            this.lockNo = ByteStrings.toHexString(tmp, 2, 4);
        } else {
            this.lockNo = lockIdHex;
        }
        this.command = command;
    }

    public void setLockKey(byte[] key) {
        this.keyBytes = key;
    }

    public void setBikeNo(String no) {
        this.bikeNo = no;
    }

    /**
     * Base class with empty bodies, so callers override only the events they need. onResult gets a
     * status code and message; onFinish gets a status Bundle or null.
     */
    public static class LockCallback {
        public void onResult(int result, String msg) {
        }

        public void onFinish(Object r) {
        }
    }


    /**
     * After timeout milliseconds, the posted task reports 256 and dismisses. It clears its own
     * field first, so dismiss does not try to remove it. With no callback, the task only clears
     * the field. A second call overwrites the field, so dismiss can remove only the newest task.
     */
    public void scheduleTimeout(int timeout) {
        this.timeoutTask=new Runnable() {
            @Override
            public void run() {
                timeoutTask=null;
                if (callback!=null) {
                    callback.onResult(256, "");
                    dismiss();
                }
            }
        };
        handler.postDelayed(timeoutTask, timeout);
    }

    /**
     * Runs on first show. If connect returns false, message 311 carrying this dialog goes to the
     * handler, and this code leaves the dialog open.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipTextView.setText(getStatusText() + "...");
        lockSession=new BleSession(getContext(), this.handler);
        lockSession.setCustomPayload(bikeNo);
        if (!lockSession.connect(userId, lockNo, deviceCode, (byte)command, keyBytes, lockCallback)) {
            Message msg = handler.obtainMessage(311, this);
            msg.sendToTarget();
        }


        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Every event returns 0, and every event except isPhaseAllowed ends by dismissing the dialog.
     * onError reports the state with its protocol message. The status events hand a Bundle, or
     * null from onStatusEnd, to onFinish.
     */
    BikeLockProtocol.AuthListener lockCallback = new BikeLockProtocol.AuthListener() {
        @Override
        public int onError(byte state) {
            if (callback!=null) callback.onResult(state, BikeLockProtocol.errorMessage(state));
            dismiss();
            return 0;
        }

        @Override
        public boolean isPhaseAllowed(int phase) {
            // Each phase is forwarded as message 310 with the phase in arg1, and the phase is
            // always allowed.
            Message msg = handler.obtainMessage(310, BikeLockDialog.this);
            msg.arg1=phase;
            msg.sendToTarget();
            unlocking=false;
            return true;
        }

        @Override
        public int onReadStatus(int state, String dateTimeText, String pointNo, String pierNo) {
            if (callback!=null) {
                Bundle args = new Bundle();
                args.putInt("state", state);
                args.putString("time",dateTimeText);
                args.putString("pointNo", pointNo);
                args.putString("pierNo",pierNo);
                callback.onFinish(args);
            }
            dismiss();
            return 0;
        }

        @Override
        public int onTimeStatus(String pointNo, String pierNo) {
            if (callback!=null) {
                Bundle args = new Bundle();
                args.putString("pointNo", pointNo);
                args.putString("pierNo", pierNo);
                callback.onFinish(args);
            }
            dismiss();
            return 0;
        }

        @Override
        public int onStatusEnd() {
            if (callback!=null) {
                callback.onFinish(null);
            }
            dismiss();
            return 0;
        }
    };
}
