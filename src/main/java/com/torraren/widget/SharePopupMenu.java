/*
 * Shows caller-supplied strings as a list in a focusable PopupWindow anchored below a view. The
 * constructor inflates the layout, builds a popup 512 pixels wide with wrap-content height, and
 * fills it through setItems. setItems wraps each string in a map under share_key for a
 * SimpleAdapter bound to tv_list_item. Callers attach setOnItemClickListener before
 * showAsDropDown; taps on the outer layout or outside the popup dismiss it.
 */
package com.torraren.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.torraren.bicyclexa.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 分享弹出窗口
public class SharePopupMenu {
    private Context context;
    private PopupWindow popupWindow;            // 弹出窗口
    private ListView listView;                  // 列表
    private LinearLayout layout;                // 整体布局
    private List<Map<String, String>> shareItems;  // 分享待添加的数据


    // 构造函数
    public SharePopupMenu(Context context, String[] items) {
        this.context = context;

        // ---1、取得整个布局视图---
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout_view = inflater.inflate(R.layout.menu_popupwindow, null);
        // ---2、取得组件---
        listView = (ListView) layout_view.findViewById(R.id.lv_popup_list);
        layout = (LinearLayout) layout_view.findViewById(R.id.ll_popup_layout);

        // ---3、自定义分享窗口---
        popupWindow = new PopupWindow(layout_view, 512, WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        // A tap on the surrounding layout, as opposed to a list row, closes the menu.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        setItems(items);
    }

    // 关闭窗口
    public void dismiss() {
        popupWindow.dismiss();
    }

    // 是否已弹出菜单
    public boolean isShowing() {
        return popupWindow.isShowing();
    }


    // 设置弹出的菜单列表
    public void setItems(String[] items) {
        // Rebuilds the data and adapter on every call, so a new array fully replaces the old
        // items. items must not be null; an empty array leaves an empty list.
        shareItems = new ArrayList<Map<String, String>>();
        for (int i = 0; i < items.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("share_key", items[i]);
            shareItems.add(map);
        }
        // ---生成动态数组，加入数据---
        SimpleAdapter listItemAdapter = new SimpleAdapter(context,
                shareItems,
                R.layout.menu_item, // ListItem的XML实现
                new String[]{"share_key"},
                new int[]{R.id.tv_list_item});
        listView.setAdapter(listItemAdapter);
        // Returning false leaves every key event to the list's default handling.
        listView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });


        // 需要先设置一个透明的背景，否则popupwindow.setOutsideTouchable(true);将不起作用
        popupWindow.setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.bg_popupwindow));
        // 设置点击外围关闭事件

        popupWindow.setOutsideTouchable(true);

    }


    // 设置菜单单击监听器
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }


    /**
     * Anchors the popup's top-left corner at the bottom-left corner of the given view.
     */
    public void showAsDropDown(View parent) {
        popupWindow.update();
        popupWindow.showAsDropDown(parent);

    }
}
