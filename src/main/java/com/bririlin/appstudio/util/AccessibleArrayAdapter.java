package com.bririlin.appstudio.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter whose subclasses make their own views and can read a copy of its items, so they
 * can walk the items while the adapter itself changes.
 */
public class AccessibleArrayAdapter<T> extends ArrayAdapter<T> {

    public AccessibleArrayAdapter(Context context, List<T> objects) {
        // With resource id 0 ArrayAdapter cannot inflate a row, so subclasses must override
        // getView.
        super(context, 0, objects);
    }

    /**
     * The list is filled item by item, so later changes to the adapter do not reach it.
     */
    public List<T> copyOfObjects() {
        List<T> copy = new ArrayList<T>(getCount());
        for (int i = 0; i < getCount(); i++) {
            copy.add(getItem(i));
        }
        return copy;
    }
}
