/*
 * Singleton wrapper over the private "Umbrella" shared preferences file, holding a bike state
 * flag, a Bluetooth address and a message id. init must run once with a context before
 * getInstance, which otherwise throws NullPointerException with the given message. Each setter
 * writes through the one shared editor and commits synchronously. Each getter returns a fixed
 * default when its key is absent.
 */
package com.torraren.bicyclexa.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public class BikePreferences {
    private SharedPreferences prefs = null;
    private Context context = null;
    private SharedPreferences.Editor editor = null;
    private static BikePreferences instance = null;

    private BikePreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("Umbrella", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static BikePreferences getInstance() {
        return Objects.requireNonNull(instance, "NOT INIT sphelper,please call init in app first");
    }

    /**
     * Unlike MessageDatabase.init, a second call replaces the instance along with its preferences
     * and editor.
     */
    public static void init(Context application) {
        instance = new BikePreferences(application);
    }


    public boolean getBikeState() {
        // Reads through the singleton rather than this object; the two are the same unless init
        // was called again after this reference was taken.
        return getInstance().prefs.getBoolean("bikestate", false);
    }

    public void setBikeState(boolean state) {
        getInstance().editor.putBoolean("bikestate", state);
        getInstance().editor.commit();
    }

    public String getBluetoothAddress() {
        // This default is returned until an address has been saved.
        return getInstance().prefs.getString("bluetooth", "02:FF:FF:FF:FF:FF");
    }

    public void setBluetoothAddress(String address) {
        getInstance().editor.putString("bluetooth", address);
        getInstance().editor.commit();
    }

    public int getMessageId() {
        return getInstance().prefs.getInt("message_id", 0);
    }

    public void setMessageId(int messageId) {
        getInstance().editor.putInt("message_id", messageId);
        getInstance().editor.commit();
    }
}
