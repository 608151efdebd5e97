package com.dalvenor.huangwei.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ListPreferenceWithSummaryAndMultiLineTitle extends ListPreference {
    public ListPreferenceWithSummaryAndMultiLineTitle(Context context) {
        super(context);
    }

    public ListPreferenceWithSummaryAndMultiLineTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Lets a long title wrap; layouts without the standard title view are skipped.
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if(titleView!=null) {
            titleView.setSingleLine(false);
        }
    }

    /**
     * Sets the summary shown on the preference list (where options are shown
     * to the user) to the currently selected entry.
     *
     * @param summary Ignored; the current entry is used instead
     */
    @Override
    public void setSummary(CharSequence summary) {
        summary = getEntry();
        super.setSummary(summary);
    }

    /**
     * Sets the value for the preference and updates the summary shown on the
     * current preference list UI.
     *
     * @param value The preference value of this ListPreference
     */
    @Override
    public void setValue(String value) {
        // Must run before setSummary, which reads getEntry() for the value stored here; in the
        // other order the summary would show the previous entry.
        super.setValue(value);
        setSummary(value);
    }
}
