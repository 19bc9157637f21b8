/*
 * Shows a five-choice poll dialog with a countdown and sends the checked choice to the kernel as a
 * plain poll or a token-holder poll. The OK handler maps the checked radio button to results 1 to
 * 5. A JNTimer callback writes the remaining count into the TTL field and dismisses the dialog
 * when it runs out.
 */
package com.elvovel.joinnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.JNUtil;

public class PollRequest {
    /**
     * 0 sends a plain poll result and 1 a token-holder poll result; other values send nothing.
     */
    int m_iTokenHolderPoll;
    AlertDialog m_Dialog;
    int m_iTime;

    JNTimer m_Timer;

    public PollRequest(int iTokenHolderPoll) {
        m_iTokenHolderPoll = iTokenHolderPoll;

        m_Dialog = JNUtil.CreateDialog(JoinNet.m_JoinNet, R.layout.pollrequest, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RadioGroup radioGroup = (RadioGroup) m_Dialog.findViewById(R.id.RadioGroup);
                if (radioGroup != null) {
                    int iButtonId = radioGroup.getCheckedRadioButtonId();
                    int iPollResult;
                    // The five buttons map to results 1 to 5; with none checked the handler
                    // returns without sending a result.
                    switch (iButtonId) {
                        case R.id.radioButton1:
                            iPollResult = 1;
                            break;
                        case R.id.radioButton2:
                            iPollResult = 2;
                            break;
                        case R.id.radioButton3:
                            iPollResult = 3;
                            break;
                        case R.id.radioButton4:
                            iPollResult = 4;
                            break;
                        case R.id.radioButton5:
                            iPollResult = 5;
                            break;
                        default:
                            return; //取消投票
                    }

                    if (m_iTokenHolderPoll == 0) {
                        jnkernel.jn_command_PollResult(iPollResult);
                    } else if (m_iTokenHolderPoll == 1) {
                        jnkernel.jn_command_TokenHolderPollResult(iPollResult);
                    }
                }
            }
        }, 0, null, 0, null);
        // Only the token owner, for a plain poll, or the token holder, for a token-holder poll,
        // can cancel the dialog; touches outside never close it.
        m_Dialog.setCancelable((iTokenHolderPoll == 0 && jnkernel.jn_info_IsTokenOwner()) || (iTokenHolderPoll == 1 && jnkernel.jn_info_IsTokenHolder()));
        m_Dialog.setCanceledOnTouchOutside(false);

        // The countdown is counted in timer runs, starting from 30.
        m_iTime = 30;

        m_Timer = new JNTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        EditText CountDown = (EditText) m_Dialog.findViewById(R.id.TTL);
                        if (CountDown != null) {
                            CountDown.setText(String.format("%d", m_iTime));
                        }
                        // The post-decrement shows the value before lowering it. Values 30 down to
                        // 0 are displayed, and the run that shows 0 deletes the timer and
                        // dismisses the dialog, on the 31st run.
                        if (m_iTime-- <= 0) {
                            m_Timer.Delete();
                            m_Dialog.dismiss();
                        }
                    }//run
                }
                , 0, 1000);
    } //PollRequest()
}
