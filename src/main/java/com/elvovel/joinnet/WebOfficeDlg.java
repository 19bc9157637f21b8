/*
 * Shows a dialog where the user enters either as a visitor, giving a name, or as the owner, giving
 * a password, before a connection is prepared. CreateDialog builds the dialog and stores the
 * instance in a static field. PrepareDialog then wires up its fields through InitDialog. The radio
 * group decides which label and edit pair is visible and which text enables the OK button. OK
 * hands the entered value to jnkernel and calls PrepareConnect. Cancel, the negative button or a
 * dismissal clears the connecting status. Every close clears the static instance.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNUtil;

public class WebOfficeDlg implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener, DialogInterface.OnCancelListener
{
    /**
     * The instance PrepareDialog acts on; cleared whenever the dialog is closed through onClick or
     * onCancel.
     */
    static WebOfficeDlg m_WebOfficeDlg;

    AlertDialog m_Dialog;
    String m_strVisitor;
    String m_strOwner;
    
    public static Dialog CreateDialog(Bundle args) 
    {
    	WebOfficeDlg Dlg = new WebOfficeDlg();
        // OK and Cancel both report to this object's onClick; there is no middle button.
        Dlg.m_Dialog = JNUtil.CreateDialog(JNUtil.m_Activity, R.layout.weboffice_dialog,
                android.R.string.ok, Dlg, 0, null, 
                android.R.string.cancel, Dlg);
        if (Dlg.m_Dialog != null) {
            Dlg.m_Dialog.setOnCancelListener(Dlg);
            Dlg.m_Dialog.setCanceledOnTouchOutside(false);
            Dlg.m_Dialog.setOnKeyListener(Dlg);
            m_WebOfficeDlg = Dlg;
            return Dlg.m_Dialog;
        } else
            return null;
    }

    /**
     * Ignores both arguments and does nothing when no dialog has been created.
     */
    static public void PrepareDialog(Dialog dialog, Bundle args) 
    {
        if (m_WebOfficeDlg != null)
            m_WebOfficeDlg.InitDialog();
    }

    void InitDialog()
    {
        RadioGroup radioGroup = (RadioGroup) m_Dialog.findViewById(R.id.RadioGroup);
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) 
                {
                    // 0 = visitor, 1 = owner
                    SelectVisitorOwner( (checkedId == R.id.radio_visitor) ? 0 : 1 );
                }
            });
            
            TextView Edit  = (TextView) m_Dialog.findViewById(R.id.edit_visitor);
            if (Edit != null) {
                // Restores the visitor name saved by onClick under the same key.
                m_strVisitor = JNPreference.GetProfileString("WebOffice_Visitor", "");
                Edit.setText(m_WebOfficeDlg.m_strVisitor);
                Edit.addTextChangedListener( new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        UpdateOKButton();
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                JNUtil.ShowKeyboard(Edit, true);
            }

            TextView Edit2  = (TextView) m_Dialog.findViewById(R.id.edit_owner);
            if (Edit2 != null) {
                Edit2.addTextChangedListener( new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        UpdateOKButton();
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                if (JoinNet.m_bDebuggable)
                    Edit2.setText("12345");
            }
            // Shows the visitor fields first without changing which radio button is checked.
            SelectVisitorOwner(0);
        }
    }

    /**
     * 0 shows the visitor label and field, and any other value the owner pair. Each step hides the
     * other pair's view before showing the chosen one, and focus goes to the edit field, the last
     * entry.
     */
    void SelectVisitorOwner( int iVisitorOwner )
    {
        int[] iShowId = new int []{ -1, -1 };
        int[] iHideId = new int []{ -1, -1 };
        
        if (iVisitorOwner == 0) {
            iShowId[0] = R.id.text_visitor;
            iShowId[1] = R.id.edit_visitor;
            iHideId[0] = R.id.text_owner;
            iHideId[1] = R.id.edit_owner;
        } else {
            iShowId[0] = R.id.text_owner;
            iShowId[1] = R.id.edit_owner;
            iHideId[0] = R.id.text_visitor;
            iHideId[1] = R.id.edit_visitor;
        }
        for (int i = 0; i < iShowId.length; i++) {
            View DlgView = m_Dialog.findViewById(iHideId[i]);
            if (DlgView != null)
                DlgView.setVisibility(View.GONE);

            DlgView = m_Dialog.findViewById(iShowId[i]);
            if (DlgView != null) {
            	DlgView.setVisibility(View.VISIBLE);
                if (i == (iShowId.length - 1))
                    ((EditText)DlgView).requestFocus();
            }
        }
        UpdateOKButton();
    }

    /**
     * Does nothing until the dialog is shown and has an OK button.
     */
    void UpdateOKButton()
    {
        Button OKBtn = m_Dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (OKBtn != null) {
            RadioGroup radioGroup = (RadioGroup) m_Dialog.findViewById(R.id.RadioGroup);
            if (radioGroup != null) {
                int iId = radioGroup.getCheckedRadioButtonId();
                int iEditId, iMaxLength; 
                // Any selection other than owner is treated as visitor.
                if (iId == R.id.radio_owner) {
                    iEditId = R.id.edit_owner;
                    iMaxLength = 28;
                } else{
                    iEditId = R.id.edit_visitor;
                    iMaxLength = 64;
                }    
                EditText Edit  = (EditText) m_Dialog.findViewById(iEditId);
                if (Edit != null) {
                    String s = Edit.getText().toString();
                    // The untrimmed text is kept. Only the enable check uses the trimmed length: 1
                    // to 27 characters for the owner, 1 to 63 for the visitor, so "  ab " enables
                    // OK with a length of 2.
                    if (iId == R.id.radio_owner)
                        m_strOwner = new String(s);
                    else
                        m_strVisitor = new String(s);
                    s = s.trim(); // Remove left/right white space
                    OKBtn.setEnabled( s.length() > 0 && s.length() < iMaxLength );
                }
            }
        }
    }
 
    public void onClick(DialogInterface dialog, int whichButton) 
    {
        // The dialog is removed and the static instance cleared before either button is handled.
        JoinNet.m_JoinNet.removeDialog(R.layout.weboffice_dialog);
        m_WebOfficeDlg = null;
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            RadioGroup radioGroup = (RadioGroup) ((Dialog)dialog).findViewById(R.id.RadioGroup);
            if (radioGroup != null) {
                // Capture starts before the fields are read. If the needed field is missing the
                // method returns without calling PrepareConnect.
                JoinNet.StartAudioVideoCapture();
                if (radioGroup.getCheckedRadioButtonId() == R.id.radio_owner) {
                    EditText Edit  = (EditText) ((Dialog)dialog).findViewById(R.id.edit_owner);
                    if (Edit == null)
                        return;
                    CharSequence cs = Edit.getText();
                    m_strOwner = cs.toString(); 
                    // The owner password is cached and then adopted along with the user ID.
                    jnkernel.jn_command_SetCachePassword(m_strOwner);
                    jnkernel.jn_command_AdoptUserID();
                    jnkernel.jn_command_AdoptPassword();
                } else {
                    EditText Edit  = (EditText) ((Dialog)dialog).findViewById(R.id.edit_visitor);
                    if (Edit == null)
                        return;
                    m_strVisitor = Edit.getText().toString();
                    // The visitor name goes to both parameters unchanged, untrimmed, and is saved
                    // for the next InitDialog.
                    jnkernel.jn_command_WebOfficeSetVisitorInfo(m_strVisitor, m_strVisitor);
                    JNPreference.WriteProfileString("WebOffice_Visitor", m_strVisitor);
                }
                JoinNet.PrepareConnect(false);
            }
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            jnkernel.jn_command_SetConnectingStatus(false);
        }
    }
    
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        boolean bConsumed = true;
        Button OKBtn = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // Enter is swallowed while OK is disabled. When OK is enabled, key-up clicks it and the
        // method returns false, as it does for every other key, so normal handling goes on.
        if (OKBtn != null && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (OKBtn.isEnabled() == false)
                return bConsumed;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                OKBtn.performClick();
            }
        }
        return false;
    }
    
    /**
     * Cancelling does the same cleanup as the negative button.
     */
    public void onCancel(DialogInterface dialog) 
    {
        JoinNet.m_JoinNet.removeDialog(R.layout.weboffice_dialog);
        m_WebOfficeDlg = null;
        jnkernel.jn_command_SetConnectingStatus(false);
    }
}
