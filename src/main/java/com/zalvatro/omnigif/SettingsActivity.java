/*
 * Hosts the settings screen: the activity sets up the toolbar and adds SettingsFragment, which
 * loads preferences from a resource into a preferences file named after the app's log tag. Changes
 * that affect the main screen set settingsChanged through markChanged, and a later back press then
 * reports result 1002. A theme change ends the activity at once with result 1001. Blocked folders
 * open in a fragment pushed on the back stack, and the title is restored once that stack empties.
 * The password and speed preferences open dialogs that write their own results.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.download.ViewUtils;

import com.zalvatro.omnigif.data.GifLocalData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/**
 * The Settings activity for setting all user preferences. The UI is built by a preference fragment from
 * <em>xml/root_preferences.xml</em>. The activity reports through its result whether settings that affect
 * the main screen have changed.
 */
public class SettingsActivity extends LicenseCheckActivity {
    /**
     * Only SettingsFragment.markChanged writes this flag, and only onBackPressed reads it.
     */
    private boolean settingsChanged = false;

    @Override
    public void onBackPressed() {
        // If nothing changed, the result is left untouched, so the caller can tell the two cases
        // apart by code 1002.
        if (settingsChanged) {
            setResult(1002);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.material_activity_settings);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = this.getSupportFragmentManager();
        // The title is checked again whenever the back stack changes, for example after the
        // blocked-folders fragment is popped.
        fm.addOnBackStackChangedListener(this::updateTitle);

        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment is added without addToBackStack, so the settings list is the base screen
        // and pressing back from it leaves the activity.
        transaction.add(ViewIds.content_main, new SettingsFragment());
        transaction.commit();
    }

    private void updateTitle() {
        // The title is reset only at depth zero; while a pushed fragment is showing, it is left
        // alone.
        if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
            getSupportActionBar().setTitle(StringResourceIds.menu_settings);
        }
    }


    /**
     * Fragment hosting the app preferences.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Holds the password dialog that is currently open so that onPause can dismiss it; each of
         * that dialog's callbacks clears it.
         */
        private AlertDialog activeDialog;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager preferenceManager = this.getPreferenceManager();
            // The name and mode must be set before the preferences are inflated so that they read
            // and write this file. Mode 0 is Context.MODE_PRIVATE.
            preferenceManager.setSharedPreferencesName(OmniApp.getLogTag());
            preferenceManager.setSharedPreferencesMode(0);
            setPreferencesFromResource(StyleIds.root_preferences, rootKey);

            // A change to this key only flags the main screen for a refresh.
            setChangeListenerByKey("gif_folder_header_rows", this::onFolderPrefChanged);

            setupThemePreference();
            setupBrowseFileTypes();
            setupBlockedFolders();
            setupPrivatePassword();
            setupShortcutSpeeds();
        }

        private FragmentManager activityFragmentManager() {
            return getActivity().getSupportFragmentManager();
        }

        /**
         * Sets 1001 and closes the settings at once, which bypasses the 1002 check in
         * onBackPressed.
         */
        private void finishWithResult() {
            Activity parent = this.getActivity();
            parent.setResult(1001);
            parent.finish();
        }

        /**
         * Casts the host activity, so this fragment must be hosted by SettingsActivity.
         */
        private void markChanged() {
            ((SettingsActivity) this.getActivity()).settingsChanged = true;
        }

        /**
         * Joins the values with " / " in the set's iteration order, so {gif, mp4} may show as "gif
         * / mp4". An empty set shows "n/a".
         */
        private static void updateMultiSummary(Preference pref, Set<String> vals) {
            StringBuilder sumBuilder = new StringBuilder();
            if (vals.size() > 0) {
                String[] fileTypes = vals.toArray(new String[0]);
                sumBuilder.append(fileTypes[0]);
                for (int i = 1; i < fileTypes.length; i++) {
                    sumBuilder.append(" / ");
                    sumBuilder.append(fileTypes[i]);
                }
            } else {
                sumBuilder.append("n/a");
            }
            pref.setSummary(sumBuilder.toString());
        }

        private void setChangeListener(Preference pref, Preference.OnPreferenceChangeListener listener) {
            pref.setOnPreferenceChangeListener(listener);
        }

        private void setChangeListenerByKey(String prefKey, Preference.OnPreferenceChangeListener listener) {
            setChangeListener(findPreference(prefKey), listener);
        }

        private void setupThemePreference() {
            String prefName = "gif_main_app_theme";
            // finishWithResult runs first, but finish only schedules the close, so returning true
            // still lets the preference store the new theme.
            setChangeListenerByKey(prefName, (pref,newValue)-> {
                finishWithResult();
                return true;
            });
        }

        private boolean onFolderPrefChanged(Preference pref, Object newValue) {
            markChanged();
            return true;
        }

        private void setupBrowseFileTypes() {
            String prefName = "browse_file_types";
            Preference fileTypesPref = findPreference(prefName);
            // The starting summary comes from OmniApp.getBrowseFileTypes, not from the
            // preference's own stored value.
            updateMultiSummary(fileTypesPref, OmniApp.getBrowseFileTypes());

            setChangeListener(fileTypesPref, (pref, newValue)-> {
                // A multi-select preference hands over its new value as a set of strings, which is
                // why the cast is unchecked.
                @SuppressWarnings("unchecked") Set<String> vals = (Set<String>) newValue;
                updateMultiSummary(pref, vals);
                markChanged();
                return true;
            });
        }

        private void setupBlockedFolders() {
            Preference blockedFolderPref = findPreference("blocked_folders");
            Preference filterSubDirPref = findPreference("filter_blocked_sub_dir");
            refreshBlockedFolders(blockedFolderPref, filterSubDirPref);

            // Pushes BlockedFoldersFragment over the list onto the back stack. Its change callback
            // flags the main screen and refreshes both the folder count and the sub-folder switch.
            blockedFolderPref.setOnPreferenceClickListener(preference -> {
                BlockedFoldersFragment fragment = new BlockedFoldersFragment();
                fragment.setOnBlockedFoldersChangedListener(()-> {
                    markChanged();
                    refreshBlockedFolders(blockedFolderPref, filterSubDirPref);
                });
                FragmentTransaction transaction = activityFragmentManager().beginTransaction();
                transaction.add(ViewIds.content_main, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            });

            // Toggling the sub-folder filter flags the main screen in the same way as the
            // folder-count preference.
            filterSubDirPref.setOnPreferenceChangeListener(this::onFolderPrefChanged);
        }

        /**
         * The switch reflects whether a private password is set; clicking it opens the dialog that sets up
         * or verifies the password, and the switch is then synced with the result.
         */
        private void setupPrivatePassword() {
            SwitchPreferenceCompat privatePasswordEnablePref = (SwitchPreferenceCompat) findPreference("private_password_enable");
            // The switch starts from whether a password actually exists, each time the screen is
            // built.
            privatePasswordEnablePref.setChecked(OmniApp.hasPrivatePassword());

            privatePasswordEnablePref.setOnPreferenceClickListener((pref)-> {
                PasswordDialogBuilder passwordDialogBuilder = new PasswordDialogBuilder(this.getActivity());
                if (OmniApp.hasPrivatePassword()) {
                    // When a password already exists, the user must verify it before protection is
                    // cleared; cancelling leaves the switch on.
                    activeDialog = passwordDialogBuilder.buildEnterDialog(
                            StringResourceIds.verify_password_to_disable_protection,
                            ()-> {
                                // result yes, and password confirmed.
                                activeDialog = null;
                                OmniApp.clearPrivatePassword();
                                privatePasswordEnablePref.setChecked(false);
                                showDelayedMessage(StringResourceIds.private_password_cleared);
                            }, ()->{
                                // result no.
                                activeDialog = null;
                                privatePasswordEnablePref.setChecked(true);
                            });
                } else {
                    // When there is no password, the setup dialog creates one; cancelling leaves
                    // the switch off.
                    activeDialog = passwordDialogBuilder.buildSetupDialog(
                            StringResourceIds.setup_private_password,
                            ()-> {
                                // result yes, and password set.
                                activeDialog = null;
                                privatePasswordEnablePref.setChecked(true);
                                showDelayedMessage(StringResourceIds.private_password_set);
                            }, ()->{
                                // result no.
                                activeDialog = null;
                                privatePasswordEnablePref.setChecked(false);
                            });
                }
                // Puts the switch back to the real state right after the dialog is built, so the
                // switch only changes when a dialog callback reports the outcome.
                privatePasswordEnablePref.setChecked(OmniApp.hasPrivatePassword());
                return true;
            });
        }

        @SuppressLint("DefaultLocale")
        private void setupShortcutSpeeds() {
            Preference shortcutSpeedsPref = findPreference("shortcut_speeds");
            shortcutSpeedsPref.setOnPreferenceClickListener(preference -> {
                GifLocalData gifLocalData = GifLocalData.instance();
                ArrayList<Float> speeds = gifLocalData.getShortcutSpeedValues();
                // When no speeds are stored, four defaults are used: 0.25, 0.5, 2 and 4.
                if ((speeds == null) || (speeds.size()==0)) {
                    speeds = new ArrayList<>(Arrays.asList(0.25f, 0.5f, 2f, 4f));
                }

                Context context = getActivity();
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT));
                // Converts 16 dp into pixels for this display and uses it as padding on all four
                // sides.
                int dp = (int)ViewUtils.dpToPx(16.f,context);
                ll.setPadding(dp, dp, dp, dp);

                ArrayList<EditText> textFields = new ArrayList<>();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
                // There is one field per speed, so the dialog always edits exactly as many values
                // as it loaded and cannot add or remove entries.
                for (int i=0;i<speeds.size();i++) {
                    EditText editText = new EditText(context);
                    ll.addView(editText, lp);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // Locale.ROOT keeps a dot as the decimal mark, so 0.25 shows as "0.250" and
                    // Float.valueOf can read it back.
                    editText.setText(String.format(Locale.ROOT, "%.3f", speeds.get(i)));
                    textFields.add(editText);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StringResourceIds.modify_shortcut_speed_values);
                builder.setView(ll);
                builder.setNegativeButton(StringResourceIds.cancel, null);
                // The positive button gets no listener here. Its real handler is attached after
                // show, when getButton can return the button, and it dismisses the dialog only on
                // success, so bad input keeps the dialog open.
                builder.setPositiveButton(StringResourceIds.confirm, null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    ArrayList<Float> newSpeedList = new ArrayList<>();
                    for (int i=0;i<textFields.size();i++) {
                        EditText editText = textFields.get(i);
                        float val;
                        try {
                            // An empty or malformed field gets an error mark and the handler
                            // returns, so nothing is saved unless every field parses.
                            val = Float.valueOf(editText.getText().toString());
                        } catch (NumberFormatException e) {
                            editText.setError(context.getString(StringResourceIds.invalid_number));
                            return;
                        }
                        // Accepts values from 0.125 to 8 inclusive: 0.1 is rejected and 8 is kept.
                        // The first field out of range stops the save.
                        if ((val < .125f) || (val > 8f)) {
                            editText.setError(context.getString(StringResourceIds.valid_speed_value_range));
                            return;
                        } else {
                            newSpeedList.add(val);
                        }
                    }
                    // The list is saved in field order and then shown as the summary.
                    gifLocalData.modifyShortcutSpeedValues(newSpeedList);
                    shortcutSpeedsPref.setSummary(this.formatShortcutSpeeds(newSpeedList, context));
                    dialog.dismiss();
                });
                return true;
            });
        }

        @SuppressLint("DefaultLocale")
        String formatShortcutSpeeds(ArrayList<Float> speeds, Context context) {
            if ((speeds == null) || (speeds.size() == 0)) {
                return context.getString(StringResourceIds.pref_shortcut_speeds_summ_default);
            }
            StringBuilder builder = new StringBuilder();
            for (Float val : speeds) {
                builder.append(String.format(Locale.ROOT,"%.3fx  ",val));
            }
            return builder.toString().trim();
        }

        private void showDelayedMessage(int stringResourceId) {
            // The snackbar is posted on the list view 200 ms later instead of being shown directly
            // inside the dialog callback.
            getListView().postDelayed(()->
                            OmniApp.makeSnackbarFromResource(getListView(), stringResourceId, true),
                    200);
        }

        private void refreshBlockedFolders(Preference blockedFolderPrefs, Preference filterSubDirPref) {
            // The number of blocked folders fills the summary format. The sub-folder filter is
            // enabled only when that number is above zero.
            blockedFolderPrefs.setSummary(getString(StringResourceIds.pref_blocked_content_folders_summ,
                    GifLocalData.instance().getNumOfBlockedFolders()));
            filterSubDirPref.setEnabled(GifLocalData.instance().getNumOfBlockedFolders() > 0);
        }


        /**
         * Shows multi-select list preferences through the custom multi-select dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof MultiSelectListPreference) {
                // Linking the target fragment lets the dialog find its preference through this
                // fragment. The dialog is shown on the activity's fragment manager.
                MultiSelectDialogFragment f = MultiSelectDialogFragment.newInstance(preference.getKey());
                f.setTargetFragment(this, 0);
                f.show(activityFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // When the screen pauses, any open password dialog is dismissed and the reference is
            // dropped.
            if (activeDialog != null) {
                activeDialog.dismiss();
                activeDialog = null;
            }
        }
    }


    /**
     * Multi-select dialog in which the first entry always stays checked.
     */
    public static class MultiSelectDialogFragment extends MultiSelectListPreferenceDialogFragmentCompat {
        public static MultiSelectDialogFragment newInstance(String key) {
            MultiSelectDialogFragment fragment = new MultiSelectDialogFragment();
            Bundle args = new Bundle(1);
            // The key is stored under "key", which is the argument the base dialog class reads to
            // find its preference.
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
            // The list view can only be reached once the dialog is shown, which is why the item
            // click handler is wrapped here.
            dialog.setOnShowListener(di-> {
                ListView lv = ((AlertDialog)di).getListView();
                // The dialog's own handler is kept and still runs for every row except the first.
                AdapterView.OnItemClickListener clkHandler = lv.getOnItemClickListener();
                lv.setOnItemClickListener((adapterView,view,i,l)-> {
                    // Row 0 is forced back to checked, and its click never reaches the original
                    // handler, so clicking that row never changes the selection.
                    if (i == 0) {
                        // the first entry cannot be unchecked
                        lv.setItemChecked(0, true);
                    } else if (clkHandler != null) {
                        clkHandler.onItemClick(adapterView, view, i, l);
                    }
                });
            });
            return dialog;
        }
    }
}
