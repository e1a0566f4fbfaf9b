/*
 * A LinearLayout holding a three-column GridView. The owner takes the grid with getGridView, sets
 * a KeyboardAdapter on it and handles key clicks itself. Each map in the adapter's list is one
 * key, laid out left to right, row by row.
 */
package com.torraren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * A number pad: a 3-column grid whose keys the owner fills through KeyboardAdapter.
 */
public class VirtualKeyboardView extends LinearLayout {
    private GridView gridView;

    public VirtualKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridView = new GridView(context);
        gridView.setNumColumns(3);
        // The grid fills the width and takes only the height its rows need.
        addView(gridView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * Shows each key's "name"; key 11 is backspace.
     */
    public static class KeyboardAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Map<String, String>> keys;

        public KeyboardAdapter(Context context, ArrayList<Map<String, String>> keys) {
            this.context = context;
            this.keys = keys;
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            return keys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always one this adapter created, so the cast to TextView holds.
            TextView keyView = (TextView) convertView;
            if (keyView == null) {
                keyView = new TextView(context);
                keyView.setGravity(Gravity.CENTER);
                keyView.setTextSize(22);
                // 12 dp in pixels: at density 2.0 the top and bottom padding is 24 px.
                int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
                keyView.setPadding(0, padding, 0, padding);
            }
            // With twelve keys, position 11 is the last cell of the fourth row, and its label
            // ignores the map; a key map without "name" shows no text.
            keyView.setText(position == 11 ? "删除" : keys.get(position).get("name"));
            return keyView;
        }
    }
}
