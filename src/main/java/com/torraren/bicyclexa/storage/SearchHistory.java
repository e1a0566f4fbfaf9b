/*
 * Keeps up to ten search strings in memory and in the "Umbrella.history" preferences file, under
 * keys his0 to his9. A further key, hdr, holds the next slot to overwrite once all ten are used.
 * The constructor reloads the strings in key order. addEntry appends new strings until ten exist
 * and then overwrites slots in turn as a ring, so list order is slot order, not recency. init must
 * run before getInstance.
 */
package com.torraren.bicyclexa.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SearchHistory {
    private SharedPreferences prefs = null;
    private Context context = null;
    private SharedPreferences.Editor editor = null;
    private static SearchHistory instance = null;
    private List<String> history;
    private int headerIndex = 0;

    private SearchHistory(Context context) {
        history = new ArrayList<>();
        this.context = context;
        prefs = context.getSharedPreferences("Umbrella.history", Context.MODE_PRIVATE);
        editor = prefs.edit();
        headerIndex = prefs.getInt("hdr", 0);
        // Loading stops at the first missing or empty key, since entries are written to
        // consecutive slots.
        for (int i = 0; i < 10; ++i) {
            String key = "his" + i;
            String h = prefs.getString(key, "");
            if (h.isEmpty()) {
                break;
            } else {
                history.add(h);
            }
        }
    }

    public static SearchHistory getInstance() {
        return Objects.requireNonNull(instance, "NOT INIT sphelper,please call init in app first");
    }

    public static void init(Context application) {
        instance = new SearchHistory(application);
    }

    public boolean addEntry(String key) {
        // A string already in the list is not stored again, and false is returned.
        boolean alreadyStored = history.contains(key);
        if (!alreadyStored) {
            int hc = history.size();
            if (hc != 10) {
                editor.putString("his" + hc, key);
                editor.commit();
                history.add(key);
            } else {
                // Example: with a full list and hdr 3, the key goes to his3 and replaces entry 3,
                // and hdr becomes 4. After slot 9 it wraps to 0.
                editor.putString("his" + headerIndex, key);
                history.set(headerIndex, key);
                headerIndex = (headerIndex + 1) % 10;
                editor.putInt("hdr", headerIndex);
                editor.commit();
            }
        }
        return !alreadyStored;
    }

    public void clearHistory() {
        history.clear();
        // Clearing the editor removes every key in the file, including hdr, but the in-memory
        // headerIndex keeps its value.
        editor.clear();
        editor.commit();
    }

    public List<String> getHistory() {
        // Returns the live list, so callers see later additions and clears.
        return history;
    }
}
