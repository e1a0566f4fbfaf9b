/*
 * A base content observer built with no Handler, for subclasses to extend.
 */
package com.torraren.bicyclexa.observer;

import android.database.ContentObserver;

public class BaseContentObserver extends ContentObserver {
    /**
     * Creates a content observer.
     */
    protected BaseContentObserver() {
        super(null);
    }
}
