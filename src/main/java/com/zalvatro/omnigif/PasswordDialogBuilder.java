/*
 * Builds two password dialogs: one sets a new password after validation, and one checks an entered
 * password. Each method shows its dialog before returning it and then replaces the positive
 * button's click handler. A failed check puts an error on the field and leaves the dialog open;
 * only input that passes runs onConfirm and dismisses it. The keyboard's Done action clicks that
 * same button, and focusing a field forces the soft keyboard visible.
 */
package com.zalvatro.omnigif;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class PasswordDialogBuilder
{
    private Context context;

    public PasswordDialogBuilder(Context context)
    {
        this.context = context;
    }

    /**
     * Returns a dialog that is already showing. onCancel runs only from the Cancel button's
     * listener, not from other ways the dialog can close.
     */
    public AlertDialog buildSetupDialog(int title, Runnable onConfirm, Runnable onCancel)
    {
        AlertDialog.Builder magAlert = new AlertDialog.Builder(context);
        magAlert.setTitle(title);

        View loginPanel = LayoutInflater.from(context).inflate(LayoutIds.alert_setup_password, null);
        loginPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText passwordInput = loginPanel.findViewById(ViewIds.password_input_new);
        EditText passwordConfirm = loginPanel.findViewById(ViewIds.password_confirm_new);

        magAlert.setView(loginPanel);

        // Replaced after show() so the dialog stays open until the input is valid
        magAlert.setPositiveButton(StringResourceIds.confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        magAlert.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(onCancel != null)
                    onCancel.run();
            }
        });

        final AlertDialog dialog = magAlert.create();
        // AlertDialog creates its buttons when shown, so getButton below needs show() first.
        dialog.show();

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in order and stop at the first failure, so only one error shows.
                // Example: "abc" (3 characters) fails here; "abcd" goes on to the confirmation
                // checks.
                if(passwordInput.getText().toString().length() < 4)
                {
                    passwordInput.setError(context.getString(StringResourceIds.password_must_longer_than_four));
                    return;
                }
                // Focus moves to the confirmation field once the first entry passes, so its errors
                // appear where the user types next.
                passwordConfirm.requestFocus();
                if(passwordConfirm.getText().toString().isEmpty())
                {
                    passwordConfirm.setError(context.getString(StringResourceIds.confirm_new_password));
                    return;
                }
                if(! passwordConfirm.getText().toString().equals(passwordInput.getText().toString()))
                {
                    passwordConfirm.setError(context.getString(StringResourceIds.password_inputs_not_match));
                    return;
                }
                // Stores the confirmation text, which at this point equals the first entry.
                OmniApp.setPrivatePassword(passwordConfirm.getText().toString());
                if(onConfirm != null)
                    onConfirm.run();
                // onConfirm runs before dismiss, so the dialog is still showing while it runs.
                dialog.dismiss();
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        // Shared by both fields: Done in either one runs the same checks as tapping Confirm, and
        // returning true consumes the action.
        TextView.OnEditorActionListener passwordInputListener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        };
        passwordInput.setOnEditorActionListener(passwordInputListener);
        passwordConfirm.setOnEditorActionListener(passwordInputListener);

        return dialog;
    }

    /**
     * A single numeric field built in code; OmniApp.checkPassword decides whether the entry is
     * accepted. onCancel is not tied to the Cancel button; it runs from the dismiss listener
     * whenever the field fails the check at the moment the dialog closes.
     */
    public AlertDialog buildEnterDialog(int title, Runnable onConfirm, Runnable onCancel)
    {
        AlertDialog.Builder magAlert = new AlertDialog.Builder(context);
        magAlert.setTitle(title);

        EditText passwordInput = new EditText(context);
        passwordInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        passwordInput.setGravity(Gravity.CENTER);
        passwordInput.setSingleLine();
        // Numeric keypad with masked digits; the IME options ask for a Done action and no
        // full-screen extract editor.
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        magAlert.setView(passwordInput);

        // Replaced after show() so the dialog stays open on a wrong password
        magAlert.setPositiveButton(StringResourceIds.confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        magAlert.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Clears the entry before the dialog closes; the dismiss listener then checks the
                // cleared field.
                passwordInput.setText(null);
            }
        });

        final AlertDialog dialog = magAlert.create();
        dialog.show();

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(OmniApp.checkPassword(passwordInput))
                {
                    if(onConfirm != null)
                        onConfirm.run();
                    dialog.dismiss();
                }
                else
                    passwordInput.setError(context.getString(StringResourceIds.incorrect_password));
            }
        });

        // Dismiss also fires after a successful confirm; there the field still holds the accepted
        // password, so onCancel is skipped after onConfirm has run.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // checkPassword is called again on whatever text the field holds at dismissal.
                if(! OmniApp.checkPassword(passwordInput))
                {
                    if(onCancel != null)
                        onCancel.run();
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }
}
