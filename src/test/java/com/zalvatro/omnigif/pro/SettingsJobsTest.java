package com.zalvatro.omnigif.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.SettingsActivity;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.GifLocalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** J35-J37: settings screen, private password switch, shortcut speed list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private SettingsActivity activity;

    private Preference preference(String key) {
        activity = activity != null ? activity : Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        return fragment.findPreference(key);
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void themeChangeAsksTheMainScreenToRestart() {
        Preference theme = preference("gif_main_app_theme");
        assertTrue(theme.callChangeListener("0"));
        assertEquals(1001, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordIsSetAfterMatchingInputsAndClearedAfterVerifying() {
        SwitchPreferenceCompat password = (SwitchPreferenceCompat) preference("private_password_enable");
        password.performClick();
        AlertDialog setup = latestDialog();
        EditText input = setup.findViewById(ViewIds.password_input_new);
        EditText confirm = setup.findViewById(ViewIds.password_confirm_new);
        input.setText("1234");
        confirm.setText("1235");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(OmniApp.hasPrivatePassword());
        assertNotNull(confirm.getError());

        confirm.setText("1234");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(OmniApp.hasPrivatePassword());
        assertTrue(password.isChecked());

        password.performClick();
        AlertDialog verify = latestDialog();
        EditText entered = findEditText(verify);
        entered.setText("1234");
        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(OmniApp.hasPrivatePassword());
        assertFalse(password.isChecked());
    }

    @Test
    public void shortcutSpeedsOutsideTheRangeAreRefused() {
        // The saved data is one object for the whole process: put the speeds back afterwards.
        ArrayList<Float> saved = GifLocalData.instance().getShortcutSpeedValues();
        try {
            editShortcutSpeeds();
        } finally {
            GifLocalData.instance().modifyShortcutSpeedValues(saved);
        }
    }

    private void editShortcutSpeeds() {
        preference("shortcut_speeds").performClick();
        AlertDialog dialog = latestDialog();
        LinearLayout fields = (LinearLayout) findEditText(dialog).getParent();
        EditText first = (EditText) fields.getChildAt(0);
        first.setText("9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(first.getError());
        assertTrue(dialog.isShowing());

        first.setText("0.125");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(0.125f, 0.5f, 2f, 4f), GifLocalData.instance().getShortcutSpeedValues());
    }

    private static EditText findEditText(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
