/*
 * A preference category with no behaviour of its own: the four constructors pass their arguments
 * to the matching PreferenceCategory constructors, and getView returns whatever the superclass
 * builds.
 */
package com.evmero.android.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DidListPreference extends PreferenceCategory {
    public DidListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DidListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DidListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DidListPreference(Context context) {
        super(context);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return super.getView(convertView, parent);

    }
}
