/*
 * Shows a dialog for choosing a deputy from the current senders in MultipleQuestioners. On OK it
 * hands that user the assistant role and ends the meeting. CreateDialog builds the dialog and
 * stores a single static instance that receives its button and cancel callbacks. PrepareDialog
 * then binds the spinner and fills it through InitDialog and UpdateSenders. UpdateSenders can be
 * called again to refresh the list while keeping the chosen deputy where possible. Both OK/Cancel
 * and cancel remove the dialog and clear the static instance.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNUtil;

public class OwnerAbsentOptions implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Holds the instance wired to the dialog's listeners. CreateDialog replaces it, onClick and
     * onCancel set it to null, and PrepareDialog does nothing while it is null.
     */
    static OwnerAbsentOptions m_OwnerAbsentOptions; //保证只有一个 UI 实例
    /**
     * The deputy remembered across list rebuilds; -1 means select the first entry.
     */
    int m_iSelectedUserId = -1;
    Spinner m_DeputySpinner; //被委任者

    public static Dialog CreateDialog(Context context, Bundle arguments) {
        m_OwnerAbsentOptions = new OwnerAbsentOptions();
        // The same instance receives the positive and negative buttons and, on the next line,
        // cancel, so every way of closing goes through it.
        AlertDialog AlertDlg = JNUtil.CreateDialog(context, R.layout.owner_absent_options, android.R.string.ok, m_OwnerAbsentOptions, 0, null, android.R.string.cancel, m_OwnerAbsentOptions);
        AlertDlg.setOnCancelListener(m_OwnerAbsentOptions);
        return AlertDlg;
    }

    public static void PrepareDialog(Dialog dialog, Bundle arguments) {
        if (m_OwnerAbsentOptions != null) {
            m_OwnerAbsentOptions.InitDialog(dialog);
        }
    }

    /**
     * An adapter is created only when the spinner has none, so repeated prepares reuse the
     * existing list, which UpdateSenders then clears and refills.
     */
    void InitDialog(Dialog dialog) {
        m_DeputySpinner = (Spinner) dialog.findViewById(R.id.Deputy);
        if (m_DeputySpinner != null) {
            ArrayAdapter<UserNameId> adapter = (ArrayAdapter<UserNameId>) m_DeputySpinner.getAdapter();
            if (adapter == null) {
                adapter = new ArrayAdapter<UserNameId>(JoinNet.m_JoinNet, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_DeputySpinner.setAdapter(adapter);
            }
        }

        UpdateSenders();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is removed and the static cleared before acting on the choice; the spinner is
        // still read through this instance's own field.
        JoinNet.m_JoinNet.removeDialog(R.layout.owner_absent_options);
        m_OwnerAbsentOptions = null;

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // When disconnected, only an error box is shown and no assistant is assigned.
            if (!JNCI.IsMCUConnected()) {
                JNMessageBox.NonBlock(null, R.string.IDS_ASSISTANT_FAILED_DISCONNECT, android.R.drawable.stat_notify_error,
                        android.R.string.ok, null, 0, null, 0, null, true, null);
            } else {
                // GetCurrentSelectedUser yields -1 if nothing is selected, and that value is
                // passed on unchanged.
                int iUserId = GetCurrentSelectedUser();
                jnkernel.jn_command_AssignAssistant(iUserId);
                JoinNet.m_JoinNet.EndMeeting();
            }
        }
    }

    public void UpdateSenders() {
        try {
            if (m_DeputySpinner != null) {
                // A valid current spinner choice overrides the remembered id before the list is
                // cleared.
                int iSelectedUserId = GetCurrentSelectedUser();
                if (iSelectedUserId >= 0)
                    m_iSelectedUserId = iSelectedUserId;

                // 在被委派者名单中如果不存在 iSelectedUserId, 则选择第 0 位
                if (m_iSelectedUserId >= 0 && MultipleQuestioners.IsSender(m_iSelectedUserId) == false) {
                    m_iSelectedUserId = -1;  // 选择第 0 位
                }

                ArrayAdapter<UserNameId> adapter = (ArrayAdapter<UserNameId>) m_DeputySpinner.getAdapter();
                if (adapter != null) {
                    UserNameId uni = (UserNameId) m_DeputySpinner.getSelectedItem();
                    if (uni != null && MultipleQuestioners.IsSender(uni.m_iUserId) == true)
                        iSelectedUserId = uni.m_iUserId;
                    adapter.clear();
                }

                // Sender ids of 0 are skipped. For example, senders 5, 0, 9 give two entries,
                // named through the control panel and then sorted by UserNameId.Comparator.
                int iCurNumSenders = MultipleQuestioners.GetCurNumSenders();
                for (int i = 0; i < iCurNumSenders; ++i) {
                    UserNameId uni = new UserNameId();
                    uni.m_iUserId = MultipleQuestioners.GetSenderID(i);
                    if (uni.m_iUserId != 0) {
                        uni.m_strUserName = JoinNet.g_ControlPanel.GetUserName(uni.m_iUserId);
                        adapter.add(uni);
                    }
                }

                if (adapter.getCount() > 0) {
                    UserNameId.Comparator comparator = new UserNameId.Comparator();
                    adapter.sort(comparator);
                }
                // Selects the first entry if the remembered id is -1, otherwise the entry with
                // that id. With 9 remembered and the sorted list [5, 9], index 1 is selected.
                if (adapter.getCount() > 0) {
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        UserNameId uni = adapter.getItem(i);
                        if (m_iSelectedUserId < 0 || uni.m_iUserId == m_iSelectedUserId) {
                            m_DeputySpinner.setSelection(i);
                            break;
                        }
                    } //for
                }
            } //if
        } catch (Exception e) {
            JNLog.ReportException(e, "OwnerAbsentOptions::UpdateQuestioners()");
        }
    }

    /**
     * Returns the selected entry's user id, or -1 when there is no spinner, no adapter or no
     * selected item.
     */
    public int GetCurrentSelectedUser() {
        int iSelectedUserId = -1;
        if (m_DeputySpinner != null) {
            ArrayAdapter<UserNameId> adapter = (ArrayAdapter<UserNameId>) m_DeputySpinner.getAdapter();
            if (adapter != null) {
                UserNameId uni = (UserNameId) m_DeputySpinner.getSelectedItem();
                if (uni != null) {
                    iSelectedUserId = uni.m_iUserId;
                }
            }
        }
        return iSelectedUserId;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling does the same cleanup as a button press but sends no command.
        JoinNet.m_JoinNet.removeDialog(R.layout.owner_absent_options);
        m_OwnerAbsentOptions = null;
    }
}
