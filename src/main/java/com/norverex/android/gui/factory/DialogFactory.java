/*
 * Builds Android dialogs: a yes/no alert and one dialog that either joins or creates a group. The
 * resource-id overload of createAlert resolves both strings and passes them to the string
 * overload. The group dialog inflates one shared layout and sets up the name field and the
 * optional password field. Its positive button passes the trimmed field text to the
 * GroupController singleton. Each method only builds the dialog with create(); showing it is left
 * to the caller.
 */
package com.norverex.android.gui.factory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import com.norverex.android.R;
import com.melmelia.norverex.controller.GroupController;

public class DialogFactory {

    /**
     * Resolves both string resources with the given context before delegating, so both ids must be
     * valid string resources or getString throws.
     */
    public static Dialog createAlert(Context aContext, int aTitleId, int aMessageId,
            DialogInterface.OnClickListener aPositive, DialogInterface.OnClickListener aNegative) {
        return createAlert(aContext, aContext.getString(aTitleId), aContext.getString(aMessageId), aPositive, aNegative);
    }

    public static Dialog createAlert(Context aContext, String aTitle, String aMessage,
            DialogInterface.OnClickListener aPositive, DialogInterface.OnClickListener aNegative) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(aContext);
        dlgBuilder.setTitle(aTitle);
        dlgBuilder.setMessage(aMessage);
        // Not cancelable, so the back key and outside touches do not dismiss it and the user has
        // to press one of the two buttons. A null listener on a button just dismisses the dialog.
        dlgBuilder.setCancelable(false);
        dlgBuilder.setPositiveButton(aContext.getText(R.string.yes), aPositive);
        dlgBuilder.setNegativeButton(aContext.getText(R.string.no), aNegative);
        dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        return dlgBuilder.create();
    }

    /**
     * Dialog for joining or creating a group.  Allows optional password entry for the former, and name input for the
     * latter.
     *
     * @param context Android context.
     * @param join True for join, false for create.
     * @param passwordProtected For joining, prompt for a password.
     * @param groupName An optional group name to pass in.
     * @return The dialog.
     */
    public static Dialog createJoinGroupDialog(Context context, final boolean join, final boolean passwordProtected,
            String groupName) {
        AlertDialog.Builder builder;

        // Join with a password gives group_password_protected, a plain join gives join_group, and
        // create gives create_group. The same id also labels the positive button below.
        int titleID;
        if (join) {
            // Joining a group.
            builder = new AlertDialog.Builder(context);
            if (passwordProtected) {
                titleID = R.string.group_password_protected;
            } else {
                titleID = R.string.join_group;
            }
        } else {
            // Creating a group.
            builder = new AlertDialog.Builder(context);
            titleID = R.string.create_group;
        }

        View joinGroupView = View.inflate(context, R.layout.popup_join_create_group, null);
        // Made visible whenever passwordProtected is set, whatever join is; otherwise the field
        // keeps the visibility the layout gives it.
        if (passwordProtected) {
            View pasField = joinGroupView.findViewById(R.id.group_password);
            pasField.setVisibility(View.VISIBLE);
        }

        final EditText groupNameEditor = (EditText) joinGroupView.findViewById(R.id.group_name);
        final EditText groupPasswordEditor = (EditText) joinGroupView.findViewById(R.id.group_password);

        // Set some input filters to protect the group name input.
        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(50),
                new InputFilter() {
                    // Rejects the whole inserted chunk if any character from start to end is a
                    // square bracket. Returning an empty string drops it, so pasting "ab[c"
                    // inserts nothing; returning null keeps the input as typed.
                    public CharSequence filter(CharSequence source, int start, int end,
                            Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; ++i) {
                            if (source.charAt(i) == '[' || source.charAt(i) == ']') {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        };
        // setFilters replaces the field's existing filter array, so the 50-character limit and the
        // bracket check are its only input filters.
        groupNameEditor.setFilters(filters);

        if (groupName != null) {
            // Pre-fill the name field with the given group name.
            groupNameEditor.setText(groupName.trim());
        }

        builder.setTitle(titleID)
            .setPositiveButton(context.getText(titleID), new DialogInterface.OnClickListener() {
                // The fields are read when the button is pressed, not when the dialog is built,
                // and each value is trimmed first. join and passwordProtected are the values
                // captured from the call.
                public void onClick(DialogInterface dialog, int id) {
                    if (join) {
                        // Get the text from the entry field and trim the results.
                        if (passwordProtected) {
                            GroupController.getInstance().subscribeToProtectedGroup(
                                    groupNameEditor.getEditableText().toString().trim(),
                                    groupPasswordEditor.getEditableText().toString().trim());
                        } else {
                            GroupController.getInstance().subscribeToGroup(
                                    groupNameEditor.getEditableText().toString().trim());
                        }
                    } else {
                        GroupController.getInstance().createGroup(
                                groupNameEditor.getEditableText().toString().trim());
                    }
                };
            })
            .setNegativeButton(context.getText(R.string.cancel), null)
            .setView(joinGroupView);
        return builder.create();
    }

}
