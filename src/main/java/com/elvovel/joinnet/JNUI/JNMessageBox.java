/*
 * Shows Android alert dialogs with up to three buttons, either returning at once or blocking the
 * calling thread until a button is pressed. Each public entry point fills an AlertDialog.Builder
 * with an icon and a prompt. CreateRunnable then packs the builder with the button ids, listeners
 * and an optional close event into a UIRunnable and posts it to the UI thread. There the runnable
 * lists itself in m_MessageBoxList, wires the buttons and shows the dialog. A click or cancel
 * records the result, removes the runnable from the list and sets the close event that Block waits
 * on. onContentChanged reposts every listed runnable, so open dialogs are built and shown again.
 */
package com.elvovel.joinnet.JNUI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvovel.joinnet.JoinNet;

import java.util.Iterator;
import java.util.LinkedList;

public class JNMessageBox
{
    /**
     * Holds the runnables whose dialog has been shown but not yet clicked or cancelled; run and
     * the listeners change it on the UI thread.
     */
    static LinkedList<UIRunnable> m_MessageBoxList = new LinkedList<UIRunnable>();

    // The static function create a message box
    static UIRunnable CreateRunnable(AlertDialog.Builder AlertDlgBuilder,
            Event CloseEvent,
            int iPositiveTextId,
            DialogInterface.OnClickListener PositiveListener,
            int iNeutralTextId,
            DialogInterface.OnClickListener NeutralListener,
            int iNegativeTextId,
            DialogInterface.OnClickListener NegativeListener,
            boolean bCancelable,
            DialogInterface.OnCancelListener CancelListener)
    {
        UIRunnable runnable = new UIRunnable();
        runnable.m_iPositiveTextId    = iPositiveTextId;
        runnable.m_PositiveClickListener    = PositiveListener;
        runnable.m_iNeutralTextId     = iNeutralTextId;
        runnable.m_NeutralClickListener     = NeutralListener;
        runnable.m_iNegativeTextId    = iNegativeTextId;
        runnable.m_NegativeClickListener    = NegativeListener;
        runnable.m_bCancelable    = bCancelable;
        runnable.m_CancelListener    = CancelListener;

        runnable.m_AlertDlgBuilder = AlertDlgBuilder;

        runnable.m_CloseEvent = CloseEvent;

        // Posts the runnable and returns at once, so its dialog may not exist yet when the caller
        // receives it. A null CloseEvent means nobody waits on it.
        JoinNet.m_JoinNet.runOnUiThread(runnable);

        return runnable;
    }

    /**
     * Returns without waiting, and results arrive through the given listeners. A null context
     * falls back to JoinNet.m_JoinNet, and if that is also null the method returns null. A prompt
     * id is used only when positive, and a button whose text id is zero is left out.
     */
    public static UIRunnable NonBlock(Context context,
            int nIDPrompt,
            int nIcon,
            int iPositiveTextId,
            DialogInterface.OnClickListener PositiveListener,
            int iNeutralTextId,
            DialogInterface.OnClickListener NeutralListener,
            int iNegativeTextId,
            DialogInterface.OnClickListener NegativeListener,
            boolean bCancelable,
            DialogInterface.OnCancelListener CancelListener)
    {
        if (context == null)
        {
            if (JoinNet.m_JoinNet == null)
                return null;
            context = JoinNet.m_JoinNet;
        }

        AlertDialog.Builder AlertDlgBuilder = new AlertDialog.Builder(context);

        // The one-space title gives the dialog a title area to hold the icon; with nIcon 0 the
        // dialog gets neither.
        if (nIcon != 0)
        {
            AlertDlgBuilder.setTitle(" ");
            AlertDlgBuilder.setIcon(nIcon);
        }

        if (nIDPrompt > 0)
            AlertDlgBuilder.setMessage(nIDPrompt);

        return CreateRunnable(
                AlertDlgBuilder,
                null,   // CloseEvent
                iPositiveTextId,
                PositiveListener,
                iNeutralTextId,
                NeutralListener,
                iNegativeTextId,
                NegativeListener,
                bCancelable,
                CancelListener);
    }

    public static UIRunnable NonBlock(Context context,
            String strPrompt,
            int nIcon,
            int iPositiveTextId,
            DialogInterface.OnClickListener PositiveListener,
            int iNeutralTextId,
            DialogInterface.OnClickListener NeutralListener,
            int iNegativeTextId,
            DialogInterface.OnClickListener NegativeListener,
            boolean bCancelable,
            DialogInterface.OnCancelListener CancelListener)
    {
        if (context == null)
        {
            if (JoinNet.m_JoinNet == null)
                return null;
            context = JoinNet.m_JoinNet;
        }

        AlertDialog.Builder AlertDlgBuilder = new AlertDialog.Builder(context);

        if (nIcon != 0)
        {
            AlertDlgBuilder.setTitle(" ");
            AlertDlgBuilder.setIcon(nIcon);
        }

        // Works like the resource-id overload, except that a null prompt leaves the dialog without
        // a message.
        if (strPrompt != null)
            AlertDlgBuilder.setMessage(strPrompt);

        return CreateRunnable(
                AlertDlgBuilder,
                null,   // CloseEvent
                iPositiveTextId,
                PositiveListener,
                iNeutralTextId,
                NeutralListener,
                iNegativeTextId,
                NegativeListener,
                bCancelable,
                CancelListener);
    }

    /**
     * Blocks the caller until a button is pressed or the dialog is cancelled, and returns the text
     * id of the pressed button, such as iPositiveTextId. It returns android.R.string.cancel on
     * cancel or when no context is available. The click is handled on the UI thread, so a caller
     * on that thread would stop the very thread that must deliver the click.
     */
    public static int Block(Context context,
            int nIDPrompt,
            int nIcon,
            int iPositiveTextId,
            int iNeutralTextId,
            int iNegativeTextId,
            boolean bCancelable)
    {
        if (context == null)
        {
            if (JoinNet.m_JoinNet == null)
                return android.R.string.cancel;
            context = JoinNet.m_JoinNet;
        }

        AlertDialog.Builder AlertDlgBuilder = new AlertDialog.Builder(context);

        if (nIcon != 0)
        {
            AlertDlgBuilder.setTitle(" ");
            AlertDlgBuilder.setIcon(nIcon);
        }

        if (nIDPrompt > 0)
            AlertDlgBuilder.setMessage(nIDPrompt);

        // No button listeners are passed, so the answer is read from m_iClickResult after the
        // event. With CancelListener null, the internal cancel handler sets the close event
        // itself.
        UIRunnable runnable = CreateRunnable(
                AlertDlgBuilder,
                new Event(),
                iPositiveTextId,
                null,   // PositiveListener,
                iNeutralTextId,
                null,   // NeutralListener,
                iNegativeTextId,
                null,   // NegativeListener,
                bCancelable,
                null);  // CancelListener

        try
        {
            // If the wait throws, the exception is reported and the current m_iClickResult is
            // returned; this is still android.R.string.cancel unless a click has already come in.
            runnable.m_CloseEvent.WaitEvent();
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "JNMessageBox::Block()");
        }

        return runnable.m_iClickResult;
    }

    /**
     * Works the same as the resource-id Block, but takes a string prompt, where null means no
     * message.
     */
    public static int Block(Context context,
            String strPrompt,
            int nIcon,
            int iPositiveTextId,
            int iNeutralTextId,
            int iNegativeTextId,
            boolean bCancelable)
    {
        if (context == null)
        {
            if (JoinNet.m_JoinNet == null)
                return android.R.string.cancel;
            context = JoinNet.m_JoinNet;
        }

        AlertDialog.Builder AlertDlgBuilder = new AlertDialog.Builder(context);

        if (nIcon != 0)
        {
            AlertDlgBuilder.setTitle(" ");
            AlertDlgBuilder.setIcon(nIcon);
        }

        if (strPrompt != null)
            AlertDlgBuilder.setMessage(strPrompt);

        UIRunnable runnable = CreateRunnable(
                AlertDlgBuilder,
                new Event(),
                iPositiveTextId,
                null,   // PositiveListener,
                iNeutralTextId,
                null,   // NeutralListener,
                iNegativeTextId,
                null,   // NegativeListener,
                bCancelable,
                null);  // CancelListener

        try
        {
            runnable.m_CloseEvent.WaitEvent();
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "JNMessageBox::Block()");
        }

        return runnable.m_iClickResult;
    }

    /**
     * Holds one dialog's settings and its result. CreateRunnable fills the fields before posting,
     * and the UI thread reads them in run and the listeners.
     */
    public static class UIRunnable implements Runnable
    {
        protected int m_iPositiveTextId;
        protected DialogInterface.OnClickListener m_PositiveClickListener;
        protected int m_iNeutralTextId;
        protected DialogInterface.OnClickListener m_NeutralClickListener;
        protected int m_iNegativeTextId;
        protected DialogInterface.OnClickListener m_NegativeClickListener;
        protected boolean m_bCancelable;
        protected DialogInterface.OnCancelListener m_CancelListener;

        protected AlertDialog.Builder m_AlertDlgBuilder;
        protected AlertDialog m_Dialog;

        protected Event             m_CloseEvent;
        /**
         * Starts as android.R.string.cancel and is overwritten with the text id of the button that
         * was pressed.
         */
        protected int          m_iClickResult;

        public UIRunnable()
        {
            m_iPositiveTextId = 0;
            m_iNeutralTextId = 0;
            m_iNegativeTextId = 0;
            m_bCancelable = false;
            m_iClickResult = android.R.string.cancel;
        }

        @Override
        public void run()
        {
            // The contains check keeps a runnable listed only once when onContentChanged runs it
            // again.
            if (! m_MessageBoxList.contains(this))
                    m_MessageBoxList.add(this);

            // setup the positive and negative buttons
            DialogInterface.OnClickListener ClickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        m_MessageBoxList.remove(UIRunnable.this);

                        // Any value of which other than positive or neutral is treated as the
                        // negative button.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            m_iClickResult = m_iPositiveTextId;

                            if (m_PositiveClickListener != null)
                                m_PositiveClickListener.onClick(dialog, which);
                        }
                        else if (which == DialogInterface.BUTTON_NEUTRAL)
                        {
                            m_iClickResult = m_iNeutralTextId;

                            if (m_NeutralClickListener != null)
                                m_NeutralClickListener.onClick(dialog, which);
                        }
                        else
                        {
                            m_iClickResult = m_iNegativeTextId;

                            if (m_NegativeClickListener != null)
                                m_NegativeClickListener.onClick(dialog, which);
                        }

                        // The close event is set only after the caller's listener returns, so a
                        // blocked caller sees the final result.
                        if (m_CloseEvent != null)
                            m_CloseEvent.SetEvent();
                    }
                };

            // A button is added only when its text id is above zero.
            if (m_iPositiveTextId > 0)
                m_AlertDlgBuilder.setPositiveButton(m_iPositiveTextId, ClickListener);

            if (m_iNeutralTextId > 0)
                m_AlertDlgBuilder.setNeutralButton(m_iNeutralTextId, ClickListener);

            if (m_iNegativeTextId > 0)
                m_AlertDlgBuilder.setNegativeButton(m_iNegativeTextId, ClickListener);

            m_AlertDlgBuilder.setCancelable(m_bCancelable);
            // The cancel handler is installed only for cancelable dialogs. A caller's
            // CancelListener replaces setting the close event rather than adding to it; Block
            // passes null for it, so its wait ends on cancel.
            if (m_bCancelable)
            {
                m_AlertDlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            m_MessageBoxList.remove(UIRunnable.this);

                            m_iClickResult = android.R.string.cancel;

                            if (m_CancelListener != null)
                                m_CancelListener.onCancel(dialog);
                            else if (m_CloseEvent != null)
                                m_CloseEvent.SetEvent();
                        }

                    });
            }

            // Each run creates and shows a new AlertDialog from the same builder and replaces
            // m_Dialog, so Cancel acts on the latest one.
            m_Dialog = m_AlertDlgBuilder.create();
            m_Dialog.show();

            // activate our activity
            JNUtil.BringActivityToTop(null);
        }

        /**
         * Does nothing until run has executed on the UI thread and set m_Dialog. The result and
         * the list entry change only through the cancel handler, which exists only for cancelable
         * dialogs.
         */
        public void Cancel()
        {
            if (m_Dialog != null)
            {
                m_Dialog.cancel();
            }
        }

    }

    /**
     * Reposts each listed runnable to the UI thread, where each run shows a fresh dialog from its
     * stored builder while the list keeps one entry per runnable.
     */
    public static void onContentChanged()
    {
        Iterator<UIRunnable> iterator = m_MessageBoxList.iterator();

        while (iterator.hasNext())
        {
            JoinNet.m_JoinNet.runOnUiThread(iterator.next());
        }
    }
}
