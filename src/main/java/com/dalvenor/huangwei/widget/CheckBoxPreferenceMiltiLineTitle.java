/*
 * Checkbox preference that lets its title wrap onto several lines, by clearing single-line mode on
 * the standard title view each time the row is bound.
 */
package com.dalvenor.huangwei.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CheckBoxPreferenceMiltiLineTitle extends CheckBoxPreference {
    public CheckBoxPreferenceMiltiLineTitle(Context context) {
        super(context);
    }

    public CheckBoxPreferenceMiltiLineTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        // Custom row layouts may lack android.R.id.title, so the title is changed only if found.
        if(titleView!=null) {
            titleView.setSingleLine(false);
        }
    }
}
