/*
 * An EditText that shows the stored search history in a drop-down popup when touched. At
 * construction it inflates the history layout and adds one text row per SearchHistory entry. It
 * also wires the clear button to empty both the rows and the stored history. Tapping a row copies
 * its text into the field and dismisses the popup. SearchHistory must be initialised before this
 * view is built, because the constructor reads from it.
 */
package com.torraren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torraren.bicyclexa.R;
import com.torraren.bicyclexa.storage.SearchHistory;

import java.util.List;

public class HistoryEdit extends EditText {

    private LinearLayout historyContainer = null;
    private LinearLayout historyList = null;
    private Context context;
    private PopupWindow popup = null;
    private TextView clearButton = null;

    public HistoryEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }


    private void initViews() {
        historyContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_history, null);
        historyList = historyContainer.findViewById(R.id.ll_history);
        clearButton = historyContainer.findViewById(R.id.tv_history_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setData(null);
                SearchHistory.getInstance().clearHistory();
            }
        });
        setData(SearchHistory.getInstance().getHistory());
    }


    /**
     * The popup is created on the first call and reused after that; later calls only show it again
     * when it is hidden. It drops below the field, offset 1 pixel left and 20 pixels down, and is
     * not focusable, so the field keeps keyboard input.
     */
    public void showPopup() {
        if (popup != null && popup.isShowing()) {
            return;
        }
        if (popup != null && !popup.isShowing()) {
            popup.showAsDropDown(this, -1, 20);
            return;
        }
        popup = new PopupWindow(historyContainer,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.update();
        popup.setFocusable(false);
        popup.showAsDropDown(this, -1, 20);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch-down opens the popup. The event is still passed to EditText, so normal
        // cursor and keyboard handling continues.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showPopup();
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Null or empty data clears the rows and closes any popup. Otherwise one row is appended
     * per entry.
     */
    public void setData(List<String> data) {
        if (data == null || data.size() == 0) {
            historyList.removeAllViews();
            if (popup != null) {
                popup.dismiss();
            }
            return;
        }

        for (int i = 0; i < data.size(); i++) {
            TextView textView = new TextView(context);
            textView.setText(data.get(i));
            textView.setWidth(-2);
            textView.setWidth(-2);
            // Padding is in pixels: 60 on the left and 20 on the other sides.
            textView.setPadding(60, 20, 20, 20);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows are reachable only inside the popup, so the popup has already been
                    // created when this runs.
                    setText(textView.getText().toString());
                    popup.dismiss();
                }
            });
            historyList.addView(textView);
        }
    }
}
