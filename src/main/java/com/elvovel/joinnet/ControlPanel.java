/*
 * Keeps the meeting's participant list, the on-screen table of participant rows, the queue of
 * users asking to talk, and the state of an open poll. Methods such as AddUser, DeleteUser,
 * AddQuestion, RemoveQuestion, NewSender, NewTokenHolder, UpdateController and the poll methods
 * update m_UserInfoList (guarded by m_csUserInfo), m_QuestionArray and the rows in m_TableLayout.
 * They then refresh the Talk toggle and the Allow icon through UpdateViewStatus. User taps travel
 * from onTouch and onClick to a context menu built by AddContextMenuItems and carried out by
 * HandleContextItemSelected, which issues jnkernel and MultipleQuestioners commands. The table
 * exists only after SetLayout, so entries added earlier live only in the list and are replayed as
 * rows when a layout is set.
 */
package com.elvovel.joinnet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNResizeLayout;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.Slide.WhiteBoard;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 *
 * Implements the control panel.
 *
 */
public class ControlPanel implements View.OnClickListener, View.OnTouchListener, JNResizeLayout.OnAttachedToWindow {
    /**
     * Host view set by SetLayout; it holds the scroll view, takes clicks, and is the view whose
     * context menu onClick opens.
     */
    android.view.ViewGroup m_Layout;
    /**
     * Table of CPUserLayout rows, made in SetLayout and null until then, which every row update
     * checks first. A type-0 row's view id is its user id and other rows get ids from
     * m_iNextSipId, so findViewById maps an id to its row.
     */
    android.widget.TableLayout m_TableLayout;
    /**
     * Handle of the wait box shown after asking to talk; it is non-null while the box is open,
     * which stops a second tap from opening another, and NewSender can cancel it.
     */
    JNMessageBox.UIRunnable m_AskQuestionMessageBox;
    /**
     * Timer that ends the current poll window; a new poll deletes and replaces it, and its own
     * task clears this field when it fires.
     */
    JNTimer m_PollTimer;
    /**
     * Entry of the row last tapped, read by the context menu and its actions;
     * HandleContextItemSelected clears it after each action except while the ban dialog still
     * needs it.
     */
    protected UserInfo m_SelectedUserInfo;
    /**
     * Local path of this client's own picture, empty or null when there is none; AddPicture can
     * hand the file over to the matching list entry.
     */
    protected String m_strMyOwnPicturePath;

    /**
     * Lock for m_UserInfoList; GetUserDesc does not take it, so callers that need a consistent
     * read wrap their call in this lock.
     */
    protected Object m_csUserInfo = new Object();

    /**
     * Every participant entry in insertion order; SetLayout replays them in this order, so an
     * entry with a nonzero type comes after the type-0 entry with the same id and can be linked to
     * that row.
     */
    protected LinkedList<UserInfo> m_UserInfoList = new LinkedList<UserInfo>();
    /**
     * True while a poll window is open; it hides the poll menu item and is cleared by the poll
     * timer or by ShowPollResult.
     */
    protected boolean m_bPolling = false;
    /**
     * Set when a poll window ends or its result is shown, so the result menu item appears; Reset
     * clears it.
     */
    protected boolean m_bPollResult = false;
    /**
     * Whether this client was itself polled (set by PollRequest), which decides whether it is
     * counted in the poll's denominator.
     */
    boolean m_bPollMyself = false;
    /**
     * Answer counts for answers 1 to 6, stored at index answer - 1, allocated on the first poll
     * started from this client.
     */
    int[] m_iPollBins;

    /**
     * Count of list entries whose type is 0; AddUser and DeleteUser keep it in step with the list.
     */
    protected int m_iUsers = 0;

    /**
     * Last token holder id seen by NewTokenHolder, -1 when none yet; NewSender compares against
     * it.
     */
    protected int m_iOldToken = -1;
    /**
     * Controller id last applied by UpdateController, -1 at start.
     */
    protected int m_iOldController = -1;
    /**
     * Last user set as a sender while sitting in sender slot 1; NewSender refreshes that user's
     * row when a new data sender is set.
     */
    protected int m_iOldQuestioner = -1;
    protected int m_iSlideIndex = -1;
    protected int m_iDownloadType = 0;

    /**
     * Queue of user ids waiting for permission to talk, oldest first; AddQuestion refuses
     * duplicates, so each id appears at most once.
     */
    protected ArrayList<Integer> m_QuestionArray = new ArrayList<Integer>();

    /**
     * Own-picture flags: whether the current own file is deleted when replaced, its picture type,
     * and whether a type-0 file still needs Jcz decoding.
     */
    protected boolean m_bDelMyOwnPictureIfNotUsed = false;
    protected int m_iMyOwnPictureType = 0;
    protected boolean m_bMyOwnPictureZipped = false;

    /**
     * When true the next context menu lists queued questioners instead of the normal actions;
     * AllowQuestionGUI sets it and ContextMenuClosed clears it.
     */
    protected boolean m_bAllowQuestionMenu = false;

    /**
     * Position of the pending touch-down on the scroll view; (-1, -1) means no press is being
     * tracked.
     */
    protected PointF m_ClickDown = new PointF(-1, -1);

    /**
     * Next view id for rows whose entry type is not 0; it starts at 0x1000000 (16777216), far
     * above the 0..4999 ids AddUser accepts, and only grows, so these rows never share an id with
     * a user-id row.
     */
    int m_iNextSipId = 0x1000000;

    /**
     * One participant entry. DeleteUser compares wName, ChangeVideoCap edits the cap bits, and
     * strPicturePath with iPictureType and bPictureZipped tells whether the picture file still
     * needs Jcz decoding.
     */
    class UserInfo {
        String wName;
        int dwUserType;
        int iPictureType;
        String strPicturePath;
        boolean bPictureZipped;
        byte cap;
        int iUserID;
    }

    /**
     * Activity opened by the question notification; it closes itself at once and asks the shared
     * control panel to show the question menu.
     */
    public static class JNQuestion extends Activity {
        public JNQuestion () {
            Log.d("JoinNet", "JNQuestion");
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // finish() only schedules the close, so the lines below still run; the null check
            // covers the case where no control panel exists.
            finish();

            if (JoinNet.g_ControlPanel != null)
                JoinNet.g_ControlPanel.AllowQuestionGUI();
        }
    }

    /**
     * Attaches the panel to a new host, detaching any previous one; each call adds a fresh scroll
     * view and table to the given layout and rebuilds rows from m_UserInfoList. Passing null only
     * detaches the old host.
     */
    public void SetLayout(android.view.ViewGroup Layout) {
        // The old host is unregistered so it no longer opens this panel's context menu.
        if (m_Layout != null)
            JoinNet.m_JoinNet.unregisterForContextMenu(m_Layout);

        m_Layout = Layout;
        if (Layout != null) {
            Layout.setOnClickListener(this);
            // A resizable host also reports later re-attachments through onAttachedToWindow; row
            // sizing is applied now for its current main-frame state.
            if (Layout instanceof JNResizeLayout) {
                ((JNResizeLayout)Layout).m_AttachedToWindowListener = this;
                UpdateChildLayout((JNResizeLayout)Layout, JoinNet.m_JoinNet.IsInMainFrame(Layout));
            }

            android.content.Context context = Layout.getContext();
            // The scroll view's touch listener is this object, so onTouch can turn taps and long
            // presses on empty space into table clicks.
            android.widget.ScrollView sv = new android.widget.ScrollView(context);
            Layout.addView(sv);
            // A view gets layout params from its parent when added, hence the read after addView
            // and the null check.
            android.view.ViewGroup.LayoutParams lp = sv.getLayoutParams();
            if (lp != null) {
                lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                sv.setLayoutParams(lp);
            }
            sv.setOnTouchListener(this);

            m_TableLayout = new android.widget.TableLayout(context);
            sv.addView(m_TableLayout);
            lp = m_TableLayout.getLayoutParams();
            if (lp != null) {
                lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                m_TableLayout.setLayoutParams(lp);
            }
            // Taps on the table, including those forwarded by onTouch, reach onClick and open the
            // context menu.
            m_TableLayout.setOnClickListener(this);

            // Registering the host lets openContextMenu(m_Layout) in onClick show the menu that
            // AddContextMenuItems fills.
            JoinNet.m_JoinNet.registerForContextMenu(Layout);

            android.view.View RootView = Layout.getRootView();
            if (RootView != null) {
                // The Talk toggle lives elsewhere in the window, so it is looked up from the root
                // view.
                android.widget.ToggleButton Talk = (android.widget.ToggleButton)
                    RootView.findViewById(R.id.Talk);
                if (Talk != null) {
                    android.widget.CompoundButton.OnCheckedChangeListener TalkListener =
                        new android.widget.CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(
                                    android.widget.CompoundButton buttonView, boolean isChecked) {
                                // If this client already talks or has a request pending, only
                                // unchecking matters and ends the turn or the request; otherwise
                                // checking while connected sends a new request.
                                if (MultipleQuestioners.IsSender(-1) ||
                                        jnkernel.jn_info_HasQuestionRequest())
                                {
                                    if (!isChecked)
                                        EndQuestion(MultipleQuestioners.GetMyID());
                                } else if (isChecked && jnkernel.jn_info_IsConnected()) {
                                    jnkernel.jn_command_AskQuestion();

                                    // Only one wait box at a time: the field stays set until OK,
                                    // cancel or NewSender closes the box.
                                    if (m_AskQuestionMessageBox == null) {
                                        m_AskQuestionMessageBox = JNMessageBox.NonBlock(null,
                                                R.string.IDS_WAIT_TO_TALK,
                                                android.R.drawable.ic_dialog_info,
                                                0,
                                                null,
                                                android.R.string.ok,
                                                new android.content.DialogInterface.OnClickListener() {
                                                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                                        m_AskQuestionMessageBox = null;
                                                    }
                                                },
                                                0,
                                                null,
                                                true,
                                                new android.content.DialogInterface.OnCancelListener() {
                                                    public void onCancel(android.content.DialogInterface dialog) {
                                                        m_AskQuestionMessageBox = null;
                                                    }
                                                });
                                    }
                                }
                                // After either branch the toggle and the Allow icon are re-derived
                                // from kernel state.
                                UpdateViewStatus(false);
                            }
                        };
                    Talk.setOnCheckedChangeListener(TalkListener);
                }
            }

            // Replaying the list rebuilds rows for users added before the table existed or while
            // another host was in use.
            if (m_UserInfoList.size() > 0) {
                java.util.ListIterator<UserInfo> Iterator = m_UserInfoList.listIterator();
                while (Iterator.hasNext())
                    AddRow(Iterator.next());
            }
        }
    }

    /**
     * With an array, copies the ids of type-0 entries in list order until the array is full and
     * returns how many were copied; with null, returns the type-0 count and copies nothing.
     * Example: type-0 ids 3, 5, 9 and a 2-slot array give {3, 5} and a result of 2. Any exception
     * returns 0.
     */
    public int GetAllUsers(int[] piUserID) {
        int iNum = 0;
        try {
            if (piUserID != null) {
                // Holding the list lock keeps AddUser, DeleteUser and Reset from changing the list
                // during the walk.
                synchronized (m_csUserInfo) {
                    java.util.ListIterator<UserInfo> Iterator = m_UserInfoList.listIterator();
                    while (Iterator.hasNext()) {
                        UserInfo pUserInfo = Iterator.next();
                        if (pUserInfo != null && pUserInfo.dwUserType == 0) {
                            piUserID[iNum++] = pUserInfo.iUserID;
                            // Stopping at the array length keeps every store within bounds.
                            if (iNum >= piUserID.length)
                                break;
                        }
                    }
                }
            } else
                iNum = m_iUsers;
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::GetAllUsers()");
            iNum = 0;
        }
        return iNum;
    }

    // Note: not thread-safe
    public UserInfo GetUserDesc(int iUserID) {
        // Linear search for the first type-0 entry with this id; entries of other types share the
        // id of their parent row but are never returned. Returns null when no such entry exists.
        try {
            java.util.ListIterator<UserInfo> Iterator = m_UserInfoList.listIterator();
            while (Iterator.hasNext()) {
                UserInfo pUserInfo = Iterator.next();
                if (pUserInfo != null && pUserInfo.iUserID == iUserID &&
                        pUserInfo.dwUserType == 0)
                    return pUserInfo;
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::GetUserDesc()");
        }
        return null;
    }

    /**
     * Reads the entry under the list lock; an id without a type-0 entry gives 3, and an exception
     * gives 0.
     */
    public int GetUserCap(int iUserID) {
        int cap = 0;
        try {
            synchronized (m_csUserInfo) {
                UserInfo pUI = GetUserDesc(iUserID);
                cap = (pUI != null) ? pUI.cap : 3; //assume all users have cap
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::GetUserCap()");
        }
        return cap;
    }

    /**
     * Replaces the own picture, first deleting the previous file if it was marked for deletion. A
     * type of 0 marks the new file as still encoded. Reset and AddPicture pass an empty path to
     * drop the picture.
     */
    public void AddMyOwnPicture(String szPicturePath, int iPictureType, boolean bDeleteIfNotUsed) {
        try {
            // The flag is tested before the path, so after AddPicture has set the path to null
            // with the flag cleared, the null path is never read.
            if (m_bDelMyOwnPictureIfNotUsed && m_strMyOwnPicturePath.length() > 0)
                JNUtil.DeleteFile(m_strMyOwnPicturePath);
            m_strMyOwnPicturePath = szPicturePath;
            m_iMyOwnPictureType = iPictureType;
            m_bMyOwnPictureZipped = (iPictureType == 0);
            m_bDelMyOwnPictureIfNotUsed = bDeleteIfNotUsed;
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::AddMyOwnPicture()");
        }
    }

    /**
     * Returns a decoded bitmap or null. The own picture is used when the id is GetMyID() and an
     * own path is set, otherwise the type-0 entry's picture. An encoded type-0 file is first
     * decoded with Jcz into a temp file and the stored path is switched to it, so later calls read
     * the decoded file at once.
     */
    public Bitmap GetUserPicture(int iUserID) {
        Bitmap bitmap = null;
        String strPicturePath;
        try {
            if (iUserID == MultipleQuestioners.GetMyID() &&
                    m_strMyOwnPicturePath != null && m_strMyOwnPicturePath.length() > 0) {
                if (m_iMyOwnPictureType == 0 && m_bMyOwnPictureZipped) {
                    // A missing temp file or a failed decode returns null and leaves the encoded
                    // path in place, so the next call tries again.
                    File TempFile = JNUtil.CreateTempFile("Pic", "");
                    if (TempFile == null)
                        return bitmap;
                    String[] szTempFile = {TempFile.getPath()};
                    if (!Jcz.Decode(m_strMyOwnPicturePath, "jcz", szTempFile)) {
                        TempFile.delete();
                        return bitmap;
                    }
                    // The encoded source is removed only if it was marked deletable; the decoded
                    // temp file is always marked deletable since this code made it.
                    if (m_bDelMyOwnPictureIfNotUsed)
                        JNUtil.DeleteFile(m_strMyOwnPicturePath);
                    m_strMyOwnPicturePath = szTempFile[0];
                    m_bMyOwnPictureZipped = false;
                    m_bDelMyOwnPictureIfNotUsed = true;
                }

                strPicturePath = m_strMyOwnPicturePath;
            } else {
                UserInfo pUI = GetUserDesc(iUserID);
                // No entry, or an entry with no path, means no picture.
                if (pUI == null || pUI.strPicturePath == null || pUI.strPicturePath.length() <= 0)
                    return bitmap;

                if (pUI.iPictureType == 0 && pUI.bPictureZipped) {
                    File TempFile = JNUtil.CreateTempFile("Pic", "");
                    if (TempFile == null)
                        return bitmap;
                    String[] szTempFile = {TempFile.getPath()};
                    if (!Jcz.Decode(pUI.strPicturePath, "jcz", szTempFile)) {
                        TempFile.delete();
                        return bitmap;
                    }
                    // The entry now points at the decoded file and is marked unzipped, so
                    // DeleteUser, Reset and AddPicture treat it as a local type-0 file they may
                    // delete.
                    pUI.strPicturePath = szTempFile[0];
                    pUI.bPictureZipped = false;
                }

                strPicturePath = pUI.strPicturePath;
            }
            // Any error, including a file that cannot be decoded, is reported and yields null.
            bitmap = BitmapFactory.decodeFile(strPicturePath);
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::GetUserPicture()");
        }
        return bitmap;
    }

    // Note: not thread-safe
    protected void AddRow(UserInfo pUI) {
        // Inflates one row for the entry and appends it to the table; does nothing until SetLayout
        // has made the table.
        try {
            if (pUI != null && m_TableLayout != null) {
                CPUserLayout UserLayout = (CPUserLayout) android.view.LayoutInflater.from(m_TableLayout.getContext()).inflate(R.layout.control_panel_user, null);
                if (UserLayout != null) {
                    UserLayout.setOnClickListener(this);
                    // A type-0 row takes the user id as view id. Other entries get the next
                    // m_iNextSipId and are registered with the type-0 row of the same user, so
                    // DeleteUser can remove them together; if that row is missing, the new row is
                    // still added but not linked.
                    if (pUI.dwUserType == 0)
                        UserLayout.SetUser(pUI, pUI.iUserID);
                    else {
                        UserLayout.SetUser(pUI, m_iNextSipId);
                        CPUserLayout SipCtrlUserLayout = (CPUserLayout)m_TableLayout.findViewById(pUI.iUserID);
                        if (SipCtrlUserLayout != null)
                            SipCtrlUserLayout.AddSipViewId(m_iNextSipId);
                        ++ m_iNextSipId;
                    }
                    m_TableLayout.addView(UserLayout);
                }
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::AddRow()");
        }
    }

    /**
     * Adds an entry and, when the table exists, a row; returns the type-0 count, or -1 on error.
     * Earlier entries are cleared first: a type-0 add passes an empty name, removing every entry
     * and row for the id, while another type passes its name and removes only the matching entry.
     */
    public int AddUser(int iSrc, String wName, int dwUserType, byte cap) {
        int iUsers = -1;
        try {
            int iDupSlot = DeleteUser(iSrc, (dwUserType == 0) ? "" : wName); // clean up duplication
            // If the id is out of range nothing is added and the count left after the clean-up is
            // returned; a negative id returns 0, since DeleteUser returns 0 for it.
            iUsers = iDupSlot;

            // Only ids 0..4999 are kept, which also keeps them below the ids handed out from
            // m_iNextSipId.
            if (iSrc >= 0 && iSrc < 5000) {
                UserInfo pUI = new UserInfo();
                pUI.iUserID = iSrc;
                pUI.dwUserType = dwUserType;
                // A null name throws here, and the catch returns -1.
                pUI.wName = wName.toString();
                pUI.iPictureType = 0;
                pUI.cap = cap;
                synchronized (m_csUserInfo) {
                    m_UserInfoList.add(pUI);
                }

                if (m_TableLayout != null) {
                    // iDupSlot is the type-0 count after the clean-up, so 0 means none remained;
                    // then, when the MCU supports token-holder polls and no poll is open, a 30000
                    // ms (30 s) poll window opens, hiding the poll menu item for that time.
                    if (iDupSlot == 0 && jnkernel.jn_info_IsTokenHolderPollSupportedByMCU() && !m_bPolling) {
                        m_bPolling = true;
                        m_PollTimer = new JNTimer(new java.util.TimerTask() {
                            public void run() {
                                m_bPolling = false;
                                m_PollTimer = null;
                            }
                        }, 30000);
                    }
                    AddRow(pUI);
                }

                // Only type-0 entries count, so two type-0 users plus one type-1 entry return 2.
                if (dwUserType == 0)
                    ++ m_iUsers;

                iUsers = m_iUsers;
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::AddUser()");
            iUsers = -1;
        }
        return iUsers;
    }

    // Delete a user from control panel
    // it returns current total number of users
    public int DeleteUser(int iUserID, String wName) {
        // With an empty or null name, removes the user's row, every row linked to it, every list
        // entry with the id and any queued question. With a name, keeps the user's row and
        // question and removes only the linked row whose name matches exactly and the entries
        // whose name matches ignoring case. Negative ids return 0 at once; errors return -1.
        int iUsers = 0;
        try {
            if (iUserID < 0)
                return iUsers;

            if (m_TableLayout != null) {
                CPUserLayout UserLayout = (CPUserLayout)m_TableLayout.findViewById(iUserID);
                if (UserLayout != null) {
                    // The user's own row is removed only on a full delete; a named delete targets
                    // a single linked row.
                    if (wName == null || wName.length() <= 0)
                        m_TableLayout.removeView(UserLayout);

                    if (UserLayout.m_SipViewId != null && UserLayout.m_SipViewId.size() > 0) {
                        for (int i=0; i<UserLayout.m_SipViewId.size(); ++ i) {
                            int iSipViewId = UserLayout.m_SipViewId.get(i);
                            CPUserLayout SipUserLayout = (CPUserLayout)m_TableLayout.findViewById(iSipViewId);
                            if (SipUserLayout != null) {
                                if (wName != null && wName.length() > 0) {
                                    // The loop stops at the first match, right after the matching
                                    // id is taken out of the row's own id list.
                                    if (wName.compareTo(SipUserLayout.m_UserInfo.wName) == 0) {
                                        m_TableLayout.removeView(SipUserLayout);
                                        UserLayout.RemoveSipViewId(iSipViewId);
                                        break;
                                    }
                                } else
                                    m_TableLayout.removeView(SipUserLayout);
                            }
                        }
                    }
                }
            }

            // List changes happen under the lock; the view changes above run outside it.
            synchronized (m_csUserInfo) {
                java.util.ListIterator<UserInfo> Iterator = m_UserInfoList.listIterator();
                while (Iterator.hasNext()) {
                    UserInfo pUserInfo = Iterator.next();
                    // A null or empty name matches every entry with this id. Only dwUserType 0 entries take
                    // part in m_iUsers. The iterator's remove keeps the walk valid.
                    if (pUserInfo != null && pUserInfo.iUserID == iUserID && (wName == null || wName.length() <= 0 || wName.equalsIgnoreCase(pUserInfo.wName))) {
                        if (pUserInfo.dwUserType == 0)
                            -- m_iUsers;
                        Iterator.remove();
                        // Only unzipped type-0 files are decoded local copies, so only those are
                        // deleted; a failed delete is ignored.
                        if (pUserInfo.strPicturePath != null && pUserInfo.iPictureType == 0 && !pUserInfo.bPictureZipped) {
                            File file = new File(pUserInfo.strPicturePath);
                            try {
                                file.delete();
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }

            // A queued question belongs to the user, not to a linked entry, so only a full delete
            // drops it.
            if (wName == null || wName.length() == 0)
                RemoveQuestion(iUserID);

            iUsers = m_iUsers;
        } catch (Exception e) {
            iUsers = -1;
            JNLog.ReportException(e, "ControlPanel::DeleteUser()");
        }
        return iUsers;
    }

    /**
     * Queues a talk request from another user while IsControllingMeeting(4) holds, and returns
     * whether a turn was granted at once. Requests from this client, from current senders, from
     * negative ids or from ids already queued return false. Only the request that finds the queue
     * empty tries AllowNextQuestion and posts the notification; later ones wait with their row
     * marked pending.
     */
    public boolean AddQuestion(int iUserID) {
        boolean bAllowed = false;
        try {
            if (MultipleQuestioners.IsControllingMeeting(4) &&
                    iUserID >= 0 && iUserID != MultipleQuestioners.GetMyID() && !MultipleQuestioners.IsSender(iUserID)) {
                int iSize = m_QuestionArray.size();
                for (int i=0; i<iSize; ++ i) {
                    if (m_QuestionArray.get(i) == iUserID)
                        return false;
                }

                m_QuestionArray.add(iUserID);

                if (m_TableLayout != null) {
                    CPUserLayout UserLayout = (CPUserLayout)m_TableLayout.findViewById(iUserID);
                    if (UserLayout != null)
                        UserLayout.QuestionPending(true);
                }

                // iSize is the length before this add, so a nonzero value means an earlier request
                // already made the grant attempt and notification.
                if (iSize > 0)
                    return false;

                bAllowed = AllowNextQuestion(false);

                // If the queue is still non-empty after the grant attempt, the Allow icon starts
                // blinking and a notification is posted whose tap opens JNQuestion.
                if (m_QuestionArray.size() > 0) {
                    UpdateViewStatus(false);
                    JNUtil.SetNotification(R.id.ControlPanelFrame,
                            true,
                            R.drawable.allow_question,
                            JNUtil.LoadString(R.string.question_nitification),
                            JNQuestion.class,
                            0);
                }
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::AddQuestion()");
        }
        return bAllowed;
    }

    /**
     * Ends a talk turn or a pending request. A sender other than slot 0 is ended through
     * MultipleQuestioners when IsControllingMeeting(4) holds or it is this client; otherwise, if
     * this client is not a sender but has a request pending, that request is withdrawn. Negative
     * ids do nothing.
     */
    public void EndQuestion(int iUserID) {
        try {
            if (iUserID >= 0) {
                if (MultipleQuestioners.IsSender(iUserID) && iUserID != MultipleQuestioners.GetSenderID(0) &&
                        (MultipleQuestioners.IsControllingMeeting(4) || iUserID == MultipleQuestioners.GetMyID()))
                    MultipleQuestioners.EndQuestion(iUserID);
                else {
                    if (!MultipleQuestioners.IsSender(-1) && jnkernel.jn_info_HasQuestionRequest()) {
                        jnkernel.jn_command_EndQuestionRequest();
                        UpdateViewStatus(false);
                    }
                }
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::EndQuestion()");
        }
    }

    // Returns number of questions remained in question queue or -1 if something wrong
    public int RemoveQuestion(int ssrc) {
        // Examples: queue [7, 9] and ssrc 9 leave [7] and return 1; queue [7] and ssrc 7 clear the
        // notification and return 0; an id not in the queue returns the unchanged size.
        int i, iNum = -1;
        try {
            iNum = m_QuestionArray.size();
            for (i=0; i<iNum; ++ i) {
                if (m_QuestionArray.get(i) == ssrc) {
                    m_QuestionArray.remove(i);
                    break;
                }
            }
            // i reaches the size only when the loop ran out without a match.
            if (i == iNum)
                return iNum;

            if (m_TableLayout != null) {
                if (m_TableLayout != null) {
                    CPUserLayout UserLayout = (CPUserLayout)m_TableLayout.findViewById(ssrc);
                    if (UserLayout != null)
                        UserLayout.QuestionPending(false);
                }
            }

            // iNum is the size before removal, so 1 means the queue has just become empty.
            if (iNum == 1) {
                UpdateViewStatus(false);
                JNUtil.SetNotification(R.id.ControlPanelFrame,
                        false, 0, null, null, 0);
            }

            iNum = Math.max(iNum-1, 0);
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::RemoveQuestion()");
            iNum = -1;
        }
        return iNum;
    }

    public String GetUserName(int iUserID) {
        String wName = "";
        try {
            synchronized (m_csUserInfo) {
                UserInfo pUI = GetUserDesc(iUserID);
                wName = (pUI != null) ? pUI.wName : "";
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::GetUserName()");
        }
        return wName;
    }

    /**
     * Grants the next turn while IsControllingMeeting(4) holds. With bDataSender, passes the id in
     * sender slot 2, if any, to MultipleQuestioners.AllowQuestion and returns true. Otherwise it
     * needs conference mode, a non-empty queue and fewer senders than the maximum, then grants the
     * first valid queued id when sender slots 1 and 0 differ. A granted id stays queued until
     * NewSender removes it.
     */
    public boolean AllowNextQuestion(boolean bDataSender) {
        boolean bAllowed = false;
        try {
            if (MultipleQuestioners.IsControllingMeeting(4)) {
                if (bDataSender) {
                    int iSenderID = MultipleQuestioners.GetSenderID(1);
                    if (iSenderID >= 0 && iSenderID == MultipleQuestioners.GetSenderID(0)) {
                    }

                    iSenderID = MultipleQuestioners.GetSenderID(2);
                    if (iSenderID >= 0)
                        MultipleQuestioners.AllowQuestion(iSenderID, true);

                    return true;
                }

                // if conference mode
                if (!JoinNet.g_bConferenceMode)
                    return bAllowed;

                int iSize = m_QuestionArray.size();
                if (iSize <= 0)
                    return bAllowed;

                // if there is free seat
                int iNumSenders = MultipleQuestioners.GetCurNumSenders();
                // Example: with a maximum of 3 senders and 3 current senders there is no seat, and
                // nothing is granted.
                if (iNumSenders >= MultipleQuestioners.GetMaxNumSenders())
                    return bAllowed;

                // seek in question queue for a valid questioner, dropping invalid ones
                for (int i=0; i<iSize; ++ i) {
                    // Removing at i-- with iSize-- keeps the index on the entry that slid into
                    // place. The slot test does not depend on the entry, so when slots 1 and 0
                    // hold the same id the walk only prunes negative ids and the method returns
                    // false.
                    int iUserID = m_QuestionArray.get(i);
                    if (iUserID < 0) {
                        m_QuestionArray.remove(i--);
                        iSize--;
                    } else if (MultipleQuestioners.GetSenderID(1) != MultipleQuestioners.GetSenderID(0))
                        return AllowQuestion(iUserID, bDataSender);
                }
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::AllowNextQuestion()");
        }
        return false;
    }

    /**
     * Wraps MultipleQuestioners.AllowQuestion, turning an exception into false.
     */
    public boolean AllowQuestion(int iUserID, boolean bDataSender) {
        boolean bAllowed = false;
        try {
            bAllowed = (MultipleQuestioners.AllowQuestion(iUserID, bDataSender))? true : false;
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::AllowQuestion()");
        }
        return bAllowed;
    }

    /**
     * Handles taps on the host, the table and rows. When the panel is in the main frame or
     * expanded, a row tap records its entry as the selection and highlights it, a tap elsewhere
     * only unhighlights the previously selected row, and the context menu opens; otherwise only
     * the soft-input mode is adjusted.
     */
    public void onClick(android.view.View view) {
        if (JoinNet.m_JoinNet.IsInMainFrame(m_Layout) ||
                (m_Layout instanceof JNResizeLayout && ((JNResizeLayout)m_Layout).IsExpanded())) {
            if (view instanceof CPUserLayout) {
                // The per-user menu items act on m_SelectedUserInfo; a tap outside the rows keeps
                // its previous value.
                m_SelectedUserInfo = ((CPUserLayout)view).m_UserInfo;
                ((CPUserLayout)view).SetSelected(true);
            } else if (CPUserLayout.m_Selected != null)
                CPUserLayout.m_Selected.SetSelected(false);

            JoinNet.m_JoinNet.openContextMenu(m_Layout);
        } else
            JoinNet.m_JoinNet.AdjustSoftInputMode(32);

        return;
    }

    /**
     * Turns touches on the scroll view into clicks. A down over the tile button of a panel outside
     * the main frame clicks that button; otherwise the down is remembered, a later up within the
     * long-press timeout clicks the table, and a later event past the timeout long-clicks it when
     * below the rows. Returning false otherwise lets the scroll view scroll.
     */
    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            float iClickX = event.getX();
            float iClickY = event.getY();

            android.view.View ExpandRestoreBtn = m_Layout.findViewById(R.id.TileButton);
            // The touch coordinates are compared with the button's edges in its parent; a hit
            // consumes the event so it does not also count as a table tap.
            if (!JoinNet.m_JoinNet.IsInMainFrame(m_Layout) && ExpandRestoreBtn != null &&
                    iClickX >= ExpandRestoreBtn.getLeft() && iClickX <= ExpandRestoreBtn.getRight() &&
                    iClickY >= ExpandRestoreBtn.getTop() && iClickY <= ExpandRestoreBtn.getBottom()) {
                ExpandRestoreBtn.performClick();
                return true;
            }

            m_ClickDown.x = iClickX;
            m_ClickDown.y = iClickY;
        } else if (m_ClickDown.x >= 0 && m_ClickDown.y >= 0) {
            // Timing uses the gesture's down time, so a long press is noticed only on a later move
            // or up event, not by a timer. Example: with a 500 ms timeout, an up 600 ms after the
            // down takes this branch and not the click branch.
            if (event.getEventTime() - event.getDownTime() >= android.view.ViewConfiguration.getLongPressTimeout()) {
                m_ClickDown.x = m_ClickDown.y = -1;
                // Only touches below the table's height, in the empty space under the rows,
                // produce a long click; the tracked press is cleared either way.
                if (event.getY() >= m_TableLayout.getHeight()) {
                    m_TableLayout.performLongClick();
                    return true;
                }
            } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                m_ClickDown.x = m_ClickDown.y = -1;
                // The table's click reaches onClick with the table as view, which unhighlights any
                // row and opens the menu.
                m_TableLayout.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the context menu in one of two modes. In question mode, set by AllowQuestionGUI, each
     * queued user becomes an item whose id is the user id and whose title is the name, empty for
     * unknown ids. Otherwise the standard menu is inflated and each item is shown or hidden from
     * the selection and meeting state.
     */
    public void AddContextMenuItems(android.view.ContextMenu menu, android.view.View view) {
        if (m_bAllowQuestionMenu) {
            for (int i=0; i<m_QuestionArray.size(); ++ i) {
                int iUserId = m_QuestionArray.get(i);
                String strUserName = GetUserName(iUserId);
                if (strUserName != null)
                    menu.add(0, iUserId, 0, strUserName);
            }
        } else {
            boolean bAllowQuestion = false, bSkipQuestion = false;
            boolean bEndQuestion = false, bEndAllQuestioners = false;
            // A null selection, as after a tap outside the rows, hides every per-user item.
            UserInfo pUI = m_SelectedUserInfo; // Used for temporary

            JoinNet.m_JoinNet.getMenuInflater().inflate(R.menu.control_panel_menu, menu);

            android.view.MenuItem mi = null;

            mi = menu.findItem(R.id.give_out_token);
            if (mi != null)
                mi.setVisible(jnkernel.jn_info_IsTokenHolder() && pUI != null &&
                        pUI.iUserID != MultipleQuestioners.GetMyID() && pUI.dwUserType == 0);
            mi = menu.findItem(R.id.retrieve_token);
            if (mi != null)
                mi.setVisible(MultipleQuestioners.IsControllingMeeting(32) &&
                        !jnkernel.jn_info_IsTokenHolder());

            // Question items need IsControllingMeeting(4) and a type-0 selection: a non-sender can
            // be allowed, and also skipped if queued; a sender other than slot 0 can be ended.
            // End-all shows whenever more than one sender exists.
            if (MultipleQuestioners.IsControllingMeeting(4)) {
                if (pUI != null && pUI.dwUserType == 0) {
                    if (!MultipleQuestioners.IsSender(pUI.iUserID))
                        bAllowQuestion = true;

                    if (bAllowQuestion) {
                        if (m_QuestionArray.size() > 0) {
                            for (int i=0; i<m_QuestionArray.size(); ++ i) {
                                if (m_QuestionArray.get(i) == pUI.iUserID) {
                                    bSkipQuestion = true;
                                    break;
                                }
                            }
                        }
                    } else if (pUI.iUserID != MultipleQuestioners.GetSenderID(0))
                        bEndQuestion = true;
                }

                if (MultipleQuestioners.GetCurNumSenders() > 1)
                    bEndAllQuestioners = true;
            }

            mi = menu.findItem(R.id.allow_question);
            if (mi != null)
                mi.setVisible(bAllowQuestion);
            mi = menu.findItem(R.id.skip_question);
            if (mi != null)
                mi.setVisible(bSkipQuestion);
            mi = menu.findItem(R.id.end_question);
            if (mi != null)
                mi.setVisible(bEndQuestion);
            mi = menu.findItem(R.id.end_all_question);
            if (mi != null)
                mi.setVisible(bEndAllQuestioners);

            // Disconnect needs token-owner or assistant rights and any selection other than this
            // client's own type-0 entry; entries of other types pass even with this client's id.
            mi = menu.findItem(R.id.disconnect_user);
            if (mi != null)
                mi.setVisible((jnkernel.jn_info_IsTokenOwner() || jnkernel.jn_info_IsAssistant()) && pUI != null &&
                        (pUI.dwUserType != 0 || pUI.iUserID != MultipleQuestioners.GetMyID()));

            // Poll needs IsControllingMeeting(8), no open poll window and at least two type-0
            // users; the result item follows m_bPollResult.
            boolean bPoll = false, bPollResult = false;
            if (MultipleQuestioners.IsControllingMeeting(8)) {
                bPoll = !m_bPolling && m_iUsers>1 ? true : false;
                bPollResult = m_bPollResult;
            }
            mi = menu.findItem(R.id.poll);
            if (mi != null)
                mi.setVisible(bPoll);
            mi = menu.findItem(R.id.poll_result);
            if (mi != null)
                mi.setVisible(bPollResult);
        }
    }

    /**
     * Runs the chosen menu action and always returns true. In question mode the item id is a user
     * id to grant. Otherwise ids of 0 or less only clear the selection, and the other cases issue
     * commands for the selected entry; the selection is cleared at the end unless the ban dialog
     * still needs it.
     */
    public boolean HandleContextItemSelected(android.view.MenuItem mi) {
        try {
            if (m_bAllowQuestionMenu) {
                int iUserId = mi.getItemId();
                if (iUserId >= 0)
                    AllowQuestion(iUserId, false);
                return true;
            }

            UserInfo pUI = m_SelectedUserInfo;

            int iID = mi.getItemId();
            if (iID <= 0) {
                m_SelectedUserInfo = null;
                return true;
            }

            switch (iID) {
                case R.id.allow_question:
                    if (pUI != null && pUI.dwUserType == 0) {
                        AllowQuestion(pUI.iUserID, false);
                    }
                    break;
                case R.id.skip_question:
                    if (pUI != null) {
                        // The local queue entry goes first and, while IsControllingMeeting(4)
                        // holds, the request is skipped through jnkernel as well.
                        RemoveQuestion(pUI.iUserID);

                        if (MultipleQuestioners.IsControllingMeeting(4) &&
                                pUI.iUserID >= 0) {
                            jnkernel.jn_command_SkipQuestion(pUI.iUserID);
                        }
                    }
                    break;
                case R.id.end_question:
                    if (pUI != null)
                        EndQuestion(pUI.iUserID);
                    break;
                case R.id.end_all_question:
                    int i;
                    // Walking from the end visits every queued id: RemoveQuestion finds by value
                    // and only shifts entries after the removed one, which this loop has already
                    // passed. Senders are then ended from the last down to slot 1, leaving slot 0.
                    for (i = m_QuestionArray.size() - 1; i >= 0; -- i) {
                        int iUserID = m_QuestionArray.get(i);
                        jnkernel.jn_command_SkipQuestion(iUserID);
                        RemoveQuestion(iUserID);
                    }
                    for (i = MultipleQuestioners.GetCurNumSenders() - 1; i > 0; -- i)
                        MultipleQuestioners.EndQuestion(MultipleQuestioners.GetSenderID(i));
                    break;
                case R.id.give_out_token:
                    if (pUI != null && pUI.dwUserType == 0) {
                        // When the MCU supports having no controller, the controller and control
                        // flag are cleared before handing over the token.
                        if (jnkernel.jn_info_NoControllerSupportedByMCU()) {
                            jnkernel.jn_command_SetController(-1);
                            jnkernel.jn_command_SetControlFlag(0);
                        }
                        // Queued and current questioners travel with the token, and
                        // PopAllQuestionersId also empties the local queue; with nobody to pass,
                        // the plain give-out command is used.
                        int[] Qssrc = PopAllQuestionersId(pUI.iUserID);
                        if (Qssrc != null) {
                            jnkernel.jn_command_GiveoutToken2(pUI.iUserID, Qssrc.length, Qssrc);
                            // The question notification is cleared unless the MCU supports meeting
                            // control, this client remains controller, and bit value 4 of the
                            // meeting-control flags is set.
                            if (!jnkernel.jn_info_IsMeetingControlSupportedByMCU() ||
                                    !jnkernel.jn_info_IsController() ||
                                    (jnkernel.jn_info_GetMeetingControl() & 4) == 0)
                                JNUtil.SetNotification(R.id.ControlPanelFrame, false, 0, null, null, 0);
                        } else
                            jnkernel.jn_command_GiveoutToken(pUI.iUserID);
                    }
                    break;
                case R.id.retrieve_token:
                    jnkernel.jn_command_RetrieveToken();
                    break;
                case R.id.disconnect_user:
                    // This client's own type-0 entry is never disconnected here, and type-1
                    // entries lead to no command.
                    if (pUI == null || (pUI.dwUserType == 0 && pUI.iUserID == MultipleQuestioners.GetMyID()))
                        break;
                    if (pUI.dwUserType == 1) {
                        if (pUI.iUserID == MultipleQuestioners.GetMyID()) {
                        }
                        break;
                    }
                    if (!jnkernel.jn_info_IsTokenOwner() && !jnkernel.jn_info_IsAssistant())
                        break;

                    // When banning or reconnect names are supported, a dialog chooses between
                    // ban-and-disconnect and plain disconnect; the early return keeps
                    // m_SelectedUserInfo set for its listener.
                    if (jnkernel.jn_info_IsBanUserIDSupportedByMCU() ||
                            jnkernel.jn_info_ReconnectNameSupportedByMCU()) {
                        CreateBanUserDlg();
                        return true;
                    }
                    jnkernel.jn_command_Disconnect(pUI.iUserID);
                    break;
                case R.id.poll:
                    if (MultipleQuestioners.IsControllingMeeting(8)) {
                        if (!m_bPolling) {
                            // The bins are reset for each poll started here, and this client, as
                            // the one polling, is not counted among answerers.
                            if (m_iPollBins == null)
                                m_iPollBins = new int[6];
                            JNUtil.memset(m_iPollBins, 0, m_iPollBins.length);

                            m_bPollMyself = false;

                            // The token owner sends a plain poll; any other controller sends a
                            // token-holder poll.
                            if (jnkernel.jn_info_IsTokenOwner())
                                jnkernel.jn_command_Poll();
                            else
                                jnkernel.jn_command_TokenHolderPoll();

                            // A running window is deleted so only the new timer ends this poll;
                            // after 50000 ms (50 s) the result item appears and a new poll can
                            // start.
                            if (m_PollTimer != null)
                                m_PollTimer.Delete();

                            m_bPolling = true;
                            m_PollTimer = new JNTimer(new java.util.TimerTask() {
                                public void run() {
                                    m_bPollResult = true;
                                    m_bPolling = false;
                                    m_PollTimer = null;
                                }
                            }, 50000);
                        }
                    }
                    break;
                case R.id.poll_result:
                    ShowPollResult();
                    break;
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::HandleContextItemSelected()");
        }
        // Every other path forgets the selection, so the next menu starts from a fresh tap.
        m_SelectedUserInfo = null;
        return true;
    }

    // Get all questioners' sid, with those questioning people follow the token holder
    public int[] PopAllQuestionersId(int iExcludeUserID) {
        // Fills the array from its end backward, so it reads: sender slot 0 if there is room,
        // senders from slot 1 up, then queued ids in queue order. Example: senders [S0, S1], queue
        // [A] and a maximum of 4 give [S0, S1, A]; with a maximum of 3, S0 is left out and the
        // trimmed result is [S1, A]. Returns null when nobody is collected.
        int iQers = 0, i, j;
        int[] Qssrc;
        int iNumSenders = MultipleQuestioners.GetCurNumSenders();
        int iQuestionArraySize = m_QuestionArray.size();
        // Sized for every sender and queued id; skipped ids and the limit on slot 0 can leave it
        // part-filled, which the trim at the end handles.
        if (iNumSenders + iQuestionArraySize <= 0)
            return null;
        Qssrc = new int[iNumSenders + iQuestionArraySize];
        for (i=m_QuestionArray.size()-1; i>=0; -- i) {
            j = m_QuestionArray.get(i);
            // Negative ids and the id the caller excludes are skipped.
            if (j >= 0 && j != iExcludeUserID)
                Qssrc[Qssrc.length-1 - iQers++] = j;
        }
        // The local queue is emptied in full, skipped ids included.
        m_QuestionArray.clear();
        for (i=MultipleQuestioners.GetCurNumSenders()-1; i>0; -- i) {
            j = MultipleQuestioners.GetSenderID(i);
            if (j >= 0 && j != iExcludeUserID && j != MultipleQuestioners.GetMyID())
                Qssrc[Qssrc.length - 1 - iQers++] = j;
        }
        // Slot 0 is added only while fewer than max - 1 ids have been collected.
        if (iQers < MultipleQuestioners.GetMaxNumSenders() - 1)
            Qssrc[Qssrc.length -1 - iQers++] = MultipleQuestioners.GetSenderID(0);
        // Keeps only the filled tail; if nothing was collected the result is null.
        if (iQers != Qssrc.length) {
            if (iQers == 0)
                Qssrc = null;
            else {
                int[] tmp = new int[iQers];
                System.arraycopy(Qssrc, Qssrc.length - iQers, tmp, 0, iQers);
                Qssrc = tmp;
            }
        }

        return Qssrc;
    }

    /**
     * Marks this client as polled, so it counts in the denominator, and opens a 50000 ms window,
     * replacing any running one, after which the result item appears.
     */
    public void PollRequest() {
        m_bPollMyself = true;
        if (m_PollTimer != null)
            m_PollTimer.Delete();

        m_bPolling = true;
        m_PollTimer = new JNTimer(new java.util.TimerTask() {
            public void run() {
                m_bPollResult = true;
                m_bPolling = false;
                m_PollTimer = null;
            }
        }, 50000);
    }

    /**
     * Counts one answer: answer 3 increments m_iPollBins[2]. Answers outside 1..6, and answers
     * while the bins are still null because no poll was started here, are ignored.
     */
    public void PollAnswer(int iUserID, int iAnswer) {
        if (m_iPollBins != null && iAnswer >= 1 && iAnswer <= m_iPollBins.length)
            m_iPollBins[iAnswer - 1] ++;
    }

    /**
     * Shows the counts and percentages for answers 1 to 5 and the count of users who did not
     * answer, then offers to upload the figures. The denominator is the type-0 count, minus this
     * client unless it was polled itself; with no one to count it returns without a box. Example:
     * 5 users, not polled, gives 4; two answers of 1 and one of 2 show 50% and 25%, with 1 not
     * answering.
     */
    void ShowPollResult() {
        try {
            String strFormat, strMsg, strBins;
            int i0, i1, i2, i3, i4, i5, iNum;

            iNum = m_iUsers;
            if (!m_bPollMyself) // exclude myself
                iNum --;
            if (iNum <= 0)
                return;

            i1 = m_iPollBins[0];
            i2 = m_iPollBins[1];
            i3 = m_iPollBins[2];
            i4 = m_iPollBins[3];
            i5 = m_iPollBins[4];
            // The unanswered count is clamped at 0 so it never goes negative when answers
            // outnumber counted users.
            i0 = Math.max(iNum - i1 - i2 - i3 - i4 - i5, 0);
            strFormat = JNUtil.LoadString(R.string.IDS_POLL_RESULT_FORMAT);
            // The format string loaded from resources takes the counted users and the unanswered
            // count; percentages below use integer division.
            strMsg = String.format(strFormat, iNum, i0);
            strBins = String.format(
                    "\n  Answer \tUsers \tPercent\n---------------------------------------  \n      1:   \t %3d,   \t  %3d%%\n      2:   \t %3d,   \t  %3d%%\n      3:   \t %3d,   \t  %3d%%\n      4:   \t %3d,   \t  %3d%%\n      5:   \t %3d,   \t  %3d%%",
                    i1, i1*100/iNum, i2, i2*100/iNum, i3, i3*100/iNum, i4, i4*100/iNum, i5, i5*100/iNum, i0, i0*100/iNum);
            strMsg += strBins;

            // OK on the result box opens a second box whose OK uploads the result.
            JNMessageBox.NonBlock(null,
                    strMsg, android.R.drawable.ic_dialog_info,
                    android.R.string.ok,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int whichButton) {
                            JNMessageBox.NonBlock(null,
                                    R.string.IDS_UPLOAD_POLL_RESULT,
                                    android.R.drawable.ic_menu_help,
                                    android.R.string.ok,
                                    new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                            UploadPollResult();
                                        }
                                    },
                                    0,
                                    null,
                                    android.R.string.cancel,
                                    null,
                                    true,
                                    null);
                        }
                    },
                    0,
                    null,
                    0,
                    null,
                    true,
                    null);
            // Marking the result shown keeps the result item available; polling is closed after
            // the try, so it ends even when an error was reported.
            m_bPollResult = true;
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::LogPollResult()");
        }
        m_bPolling = false;
    }

    /**
     * Writes the poll figures to a temporary text file and, after setting
     * WhiteBoard.g_bAutoShowNewSlide, uploads it as a slide named Poll Result.txt. The header
     * reads answered out of counted, e.g. 3 out of 4 when one of four users did not answer.
     */
    void UploadPollResult() {
        try {
            File TempFile = JNUtil.CreateTempFile("poll", "");
            if (TempFile != null) {
                String strMsg, strBins;
                int i0, i1, i2, i3, i4, i5, iNum;
                FileWriter fw;

                // Uses the same denominator rule as ShowPollResult and the bins as they stand now.
                iNum = m_iUsers;
                if (!m_bPollMyself)
                    iNum --;

                i1 = m_iPollBins[0];
                i2 = m_iPollBins[1];
                i3 = m_iPollBins[2];
                i4 = m_iPollBins[3];
                i5 = m_iPollBins[4];
                i0 = Math.max(iNum - i1 - i2 - i3 - i4 - i5, 0);

                strBins = String.format(
                        "\n\n\n\t%d out of %d\n\n\n\tAnswer\tUsers\tPercent\n\t" +
                                "-------------------------------------\n\t  1:\t\t %3d,\t\t  %3d%%\n\t  2:\t\t %3d,\t\t  %3d%%\n" +
                                "\t  3:\t\t %3d,\t\t  %3d%%\n\t  4:\t\t %3d,\t\t  %3d%%\n\t  5:\t\t %3d,\t\t  %3d%%",
                        iNum-i0, iNum, i1, i1*100/iNum, i2, i2*100/iNum, i3, i3*100/iNum, i4, i4*100/iNum, i5, i5*100/iNum, i0, i0*100/iNum);
                strMsg = strBins;

                fw = new FileWriter(TempFile, true);
                if (fw != null) {
                    fw.write(strMsg);
                    fw.close();

                    WhiteBoard.g_bAutoShowNewSlide = true;
                    jnkernel.jn_command_UploadSlide("Poll Result.txt", TempFile.toString(), 1);
                }
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::LogPollResult()");
        }
    }

    /**
     * Leaving question mode when the menu closes makes the next menu the standard one.
     */
    public void ContextMenuClosed(android.view.Menu menu) {
        if (m_bAllowQuestionMenu)
            m_bAllowQuestionMenu = false;
    }

    /**
     * Asks whether to ban the selected user before disconnecting: the positive button bans and
     * disconnects, the neutral button only disconnects, and cancel clears the selection. The
     * listener reads m_SelectedUserInfo when clicked, which is why HandleContextItemSelected
     * returns without clearing it.
     */
    protected void CreateBanUserDlg() {
        android.content.DialogInterface.OnClickListener BanUserListener =
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        if (m_SelectedUserInfo != null) {
                            if (whichButton == android.content.DialogInterface.BUTTON_POSITIVE) {
                                jnkernel.jn_command_BanUserID(m_SelectedUserInfo.iUserID);
                                jnkernel.jn_command_Disconnect(m_SelectedUserInfo.iUserID);
                            } else if (whichButton == android.content.DialogInterface.BUTTON_NEUTRAL)
                                jnkernel.jn_command_Disconnect(m_SelectedUserInfo.iUserID);
                        }
                    }
                };
        JNMessageBox.NonBlock(
                null,
                R.string.IDS_BAN_USERID,
                android.R.drawable.ic_menu_help,
                R.string.yes,
                BanUserListener,
                R.string.no,
                BanUserListener,
                android.R.string.cancel,
                null,
                true,
                new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(android.content.DialogInterface dialog) {
                        m_SelectedUserInfo = null;
                    }
                });
    }

    /**
     * Empties the panel: clears the queue, the remembered token holder and questioner, the poll
     * result, the user count, every row and the own picture, and removes every entry, deleting
     * unzipped type-0 picture files. The remembered controller, the polling flags and m_iNextSipId
     * keep their values.
     */
    public void Reset() {
        try {
            m_QuestionArray.clear();

            m_iOldToken = -1;
            m_iOldQuestioner = -1;

            m_bPollResult = false;

            m_iUsers = 0;
            if (m_TableLayout != null)
                m_TableLayout.removeAllViews();
            // An empty path drops the own picture, deleting its file first if it was marked
            // deletable.
            AddMyOwnPicture("", 0, false);
            synchronized (m_csUserInfo) {
                while (!m_UserInfoList.isEmpty()) {
                    UserInfo pUserInfo = m_UserInfoList.removeFirst();
                    if (pUserInfo != null && pUserInfo.strPicturePath != null &&
                            pUserInfo.iPictureType == 0 && !pUserInfo.bPictureZipped)
                        JNUtil.DeleteFile(pUserInfo.strPicturePath);
                }
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::Reset()");
        }
    }

    /**
     * Records a new token holder and refreshes rows. Once a previous holder is known and the table
     * exists, its row is refreshed, and if this client has just lost the token the controller
     * display is rechecked. If this client now holds the token it clears the controller settings
     * when the MCU supports no controller and stops speaker video for senders in slot 2 and above.
     */
    public void NewTokenHolder(int iUserID) {
        if (m_iOldToken >= 0 && m_TableLayout != null) {
            int iMyID = MultipleQuestioners.GetMyID();
            if (m_iOldToken == iMyID && iUserID != iMyID)
                UpdateController();

            CPUserLayout UserLayout = (CPUserLayout)m_TableLayout.findViewById(m_iOldToken);
            if (UserLayout != null)
                UserLayout.UpdateStatus();
        }

        m_iOldToken = iUserID;
        if (iUserID >= 0) {
            if (jnkernel.jn_info_IsTokenHolder()) {
                if (jnkernel.jn_info_NoControllerSupportedByMCU()) {
                    jnkernel.jn_command_SetController(-1);
                    jnkernel.jn_command_SetControlFlag(0);
                }

                // The loop stops above 1, so slots 0 and 1 keep their video; with 4 senders, slots
                // 3 and 2 are stopped.
                for (int i=MultipleQuestioners.GetCurNumSenders()-1; i>1; -- i) {
                    int iQssrc = MultipleQuestioners.GetSenderID(i);
                    if (iQssrc >= 0)
                        jnkernel.jn_command_ParticipantVideoStopSpeaker(iQssrc);
                }
            }

            if (m_TableLayout != null) {
                CPUserLayout UserLayout = (CPUserLayout)m_TableLayout.findViewById(iUserID);
                if (UserLayout != null)
                    UserLayout.UpdateStatus();
            }
        }
    }

    /**
     * Reacts to a sender slot being set or unset for iUserID. A newly set sender leaves the queue,
     * and in work mode 0 this client's wait box closes when it is the one set. The user who may
     * have lost a seat is refreshed, the token holder tries to grant the next question, and a
     * newly set slot-1 user is remembered.
     */
    public void NewSender(int iUserID, boolean bDataSender, boolean bSet) {
        try {
            if (bSet)
                RemoveQuestion(iUserID);

            if (jnkernel.jn_info_GetWorkMode() == 0 &&
                    iUserID == MultipleQuestioners.GetMyID() && m_AskQuestionMessageBox != null)
                m_AskQuestionMessageBox.Cancel();

            // Examples: bSet true with bDataSender true and a remembered questioner 12 gives 12;
            // bSet true with bDataSender false gives -1, so no one; bSet false for user 7 gives 7.
            int iUnsetUserID = bSet ? (bDataSender ? m_iOldQuestioner : -1) : iUserID;
            if (iUnsetUserID >= 0 && !MultipleQuestioners.IsSender(iUnsetUserID)) {
                // A user who left the senders but sits in sender slot 0 and is not the remembered
                // holder is handled as a new token holder; otherwise only its row is refreshed,
                // unless it is the user being set.
                if ((iUnsetUserID == MultipleQuestioners.GetSenderID(0) && iUnsetUserID != m_iOldToken))
                    NewTokenHolder(iUnsetUserID);
                else {
                    if (!bSet || iUserID != iUnsetUserID)
                        if (m_TableLayout != null) {
                            CPUserLayout UserLayout = (CPUserLayout) m_TableLayout.findViewById(iUnsetUserID);
                            if (UserLayout != null)
                                UserLayout.UpdateStatus();
                        }
                }
            }

            // The data-sender path of AllowNextQuestion runs only when this client itself became
            // the data sender.
            if (jnkernel.jn_info_IsTokenHolder())
                AllowNextQuestion(bDataSender && iUserID == MultipleQuestioners.GetMyID() ? true : false);

            // A set user found in sender slot 1 becomes the questioner that a later data-sender
            // change refreshes.
            if (bSet) {
                if (iUserID == MultipleQuestioners.GetSenderID(1))
                    m_iOldQuestioner = iUserID;
                if (m_TableLayout != null && iUserID != m_iOldToken) {
                    CPUserLayout UserLayout = (CPUserLayout) m_TableLayout.findViewById(iUserID);
                    if (UserLayout != null)
                        UserLayout.UpdateStatus();
                }
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::NewSender()");
        }
    }

    /**
     * Applies a controller change only while the table exists; otherwise m_iOldController keeps
     * its value, so a later call applies the change. When IsControllingMeeting(4) no longer holds,
     * queued rows are refreshed while their ids are still known, then the queue and notification
     * are cleared. The old and new controller rows are refreshed last.
     */
    public void UpdateController() {
        int iNewController = jnkernel.jn_info_GetController();
        if (m_iOldController != iNewController) {
            if (m_TableLayout != null) {
                if (!MultipleQuestioners.IsControllingMeeting(4)) {
                    int iSize = m_QuestionArray.size();
                    for (int i=0; i<iSize; ++ i) {
                        CPUserLayout UserLayout = (CPUserLayout) m_TableLayout.findViewById(m_QuestionArray.get(i));
                        if (UserLayout != null)
                            UserLayout.UpdateStatus();
                    }

                    m_QuestionArray.clear();

                    JNUtil.SetNotification(R.id.ControlPanelFrame,
                            false, 0, null, null, 0);
                }

                if (m_iOldController >= 0) {
                    CPUserLayout UserLayout = (CPUserLayout) m_TableLayout.findViewById(m_iOldController);
                    if (UserLayout != null)
                        UserLayout.UpdateStatus();
                }

                if (iNewController >= 0) {
                    CPUserLayout UserLayout = (CPUserLayout) m_TableLayout.findViewById(iNewController);
                    if (UserLayout != null)
                        UserLayout.UpdateStatus();
                }

                m_iOldController = iNewController;
                UpdateViewStatus(false);
            }
        }
    }

    /**
     * Opens the question menu over the control panel frame when questions are queued and
     * IsControllingMeeting(4) holds; both JNQuestion and the Allow icon's listener lead here.
     */
    public void AllowQuestionGUI() {
        if (m_QuestionArray.size() > 0) {
            if (MultipleQuestioners.IsControllingMeeting(4)) {
                // The flag is set before opening, so AddContextMenuItems builds the menu in
                // question mode.
                m_bAllowQuestionMenu = true;
                android.view.View view = JoinNet.m_JoinNet.findViewById(R.id.ControlPanelFrame);
                JoinNet.m_JoinNet.openContextMenu(view);
            }
        }
    }

    /**
     * Sets or clears bit value 2 of the entry's capabilities: cap 3 becomes 1 when cleared and 3
     * again when set. The compound operators narrow the result back to byte; unknown ids are
     * ignored.
     */
    public void ChangeVideoCap(int iUserID, boolean bVideoCap) {
        try {
            UserInfo ui = GetUserDesc(iUserID);
            if (ui != null) {
                if (bVideoCap)
                    ui.cap |= 2;
                else
                    ui.cap &= 0xfd;
            }
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::ChangeVideoCap()");
        }
    }

    /**
     * Head of the queue, or -1 when empty; UpdateViewStatus uses it to enable the Allow icon.
     */
    public int GetFirstQuestionInQueue() {
        int iQuestionId = -1;
        try {
            if (m_QuestionArray.size() > 0)
                iQuestionId = m_QuestionArray.get(0);
        } catch (Exception e) {
            JNLog.ReportException(e, "ControlPanel::GetFirstQuestionInQueue()");
        }
        return iQuestionId;
    }

    /**
     * Refreshes the Talk toggle and Allow icon. Talk shows in work mode 0 with the MCU connected
     * when IsControllingMeeting(4) does not hold; a pending request keeps it checked and blinking,
     * otherwise it is checked only while this client is a sender. Allow shows for the token holder
     * or a controller and is enabled and blinking while someone is queued.
     */
    public void UpdateViewStatus(boolean bUpdateChild) {
        int wm = jnkernel.jn_info_GetWorkMode();
        JoinNet JN = JoinNet.m_JoinNet;

        android.widget.ToggleButton Talk = (android.widget.ToggleButton) JN.findViewById(R.id.Talk);
        if (Talk != null) {
            boolean bShowTalk =
                    (wm == 0 && JNCI.IsMCUConnected() &&
                            !MultipleQuestioners.IsControllingMeeting(4)) ?
                            true : false;
            Talk.setVisibility(bShowTalk ? android.view.View.VISIBLE : android.view.View.GONE);
            if (bShowTalk) {
                if (jnkernel.jn_info_HasQuestionRequest()) {
                    Talk.setChecked(true);
                    // The animation starts only when none is attached, so repeated calls do not
                    // restart the blink.
                    if (Talk.getAnimation() == null) {
                        android.view.animation.Animation animation =
                                new android.view.animation.AlphaAnimation(1, 0);
                        // A 500 ms fade from 1 to 0 that reverses forever gives a one-second blink
                        // cycle.
                        animation.setDuration(500);
                        animation.setInterpolator(
                                new android.view.animation.AccelerateDecelerateInterpolator());
                        animation.setRepeatCount(
                                android.view.animation.Animation.INFINITE);
                        animation.setRepeatMode(
                                android.view.animation.Animation.REVERSE);

                        Talk.startAnimation(animation);
                    }
                } else {
                    Talk.clearAnimation();
                    Talk.setChecked(MultipleQuestioners.IsSender(-1));
                }
            } else
                Talk.clearAnimation();
        }

        android.widget.ImageView Allow = (android.widget.ImageView) JN.findViewById(R.id.allow_question);
        if (Allow != null) {
            boolean bShowAllow =
                    (jnkernel.jn_info_IsTokenHolder() ||
                            MultipleQuestioners.IsControllingMeeting(4)) ?
                            true : false;
            Allow.setVisibility(bShowAllow ? android.view.View.VISIBLE : android.view.View.GONE);
            if (bShowAllow) {
                int iQuestionId = GetFirstQuestionInQueue();
                if (iQuestionId >= 0) {
                    Allow.setEnabled(true);
                    // As with Talk, the blink and listener are set only when no animation is
                    // running yet.
                    if (Allow.getAnimation() == null) {
                        android.view.animation.Animation animation =
                                new android.view.animation.AlphaAnimation(1, 0);
                        animation.setDuration(250);
                        animation.setInterpolator(
                                new android.view.animation.AccelerateDecelerateInterpolator());
                        animation.setRepeatCount(
                                android.view.animation.Animation.INFINITE);
                        animation.setRepeatMode(
                                android.view.animation.Animation.REVERSE);
                        Allow.startAnimation(animation);

                        // One listener is made lazily and reused for every later blink.
                        if (m_AllowQuestionListener == null) {
                            m_AllowQuestionListener = new View.OnClickListener() {
                                public void onClick(android.view.View view) {
                                    AllowQuestionGUI();
                                }
                            };
                        }
                        Allow.setOnClickListener(m_AllowQuestionListener);
                    }
                } else {
                    // An empty queue stops the blink and disables the icon, so a tap does nothing.
                    Allow.clearAnimation();
                    Allow.setEnabled(false);
                }
            } else
                Allow.clearAnimation();
        }
    }

    /**
     * A resizable host attached to a window again re-applies row sizing for its new placement.
     */
    public void onAttachedToWindow(JNResizeLayout Layout, boolean bMainWindow) {
        UpdateChildLayout(Layout, bMainWindow);
    }

    /**
     * Shared click listener for the Allow icon, created on first need in UpdateViewStatus.
     */
    View.OnClickListener m_AllowQuestionListener;

    /**
     * Sets row sizing through CPUserLayout's static fields, so every row shares it. In the main
     * window the standard sizes and a 16-pixel padding are used; elsewhere the text size is 14,
     * status and capability icons scale by 14 over the standard text size, rounded to nearest by
     * adding .5, all margins are 0 and the padding is 8.
     */
    void UpdateChildLayout(JNResizeLayout Layout, boolean bMainWindow) {
        if (bMainWindow) {
            CPUserLayout.m_fTextSize = CPUserLayout.m_fStdTextSize;
            CPUserLayout.m_iTextMarginLeft = CPUserLayout.m_iStdTextMarginLeft;
            CPUserLayout.m_iTextMarginRight = CPUserLayout.m_iStdTextMarginRight;
            CPUserLayout.m_iTextMarginTop = CPUserLayout.m_iStdTextMarginTop;
            CPUserLayout.m_iTextMarginBottom = CPUserLayout.m_iStdTextMarginBottom;
            CPUserLayout.m_iStatusCx = CPUserLayout.m_iStdStatusCx;
            CPUserLayout.m_iStatusCy = CPUserLayout.m_iStdStatusCy;
            CPUserLayout.m_iStatusMarginLeft = CPUserLayout.m_iStdStatusMarginLeft;
            CPUserLayout.m_iStatusMarginRight = CPUserLayout.m_iStdStatusMarginRight;
            CPUserLayout.m_iStatusMarginTop = CPUserLayout.m_iStdStatusMarginTop;
            CPUserLayout.m_iStatusMarginBottom = CPUserLayout.m_iStdStatusMarginBottom;
            CPUserLayout.m_iCapCx = CPUserLayout.m_iStdCapCx;
            CPUserLayout.m_iCapCy = CPUserLayout.m_iStdCapCy;
            CPUserLayout.m_iCapMarginLeft = CPUserLayout.m_iStdCapMarginLeft;
            CPUserLayout.m_iCapMarginRight = CPUserLayout.m_iStdCapMarginRight;
            CPUserLayout.m_iCapMarginTop = CPUserLayout.m_iStdCapMarginTop;
            CPUserLayout.m_iCapMarginBottom = CPUserLayout.m_iStdCapMarginBottom;

            if (m_TableLayout != null)
                m_TableLayout.setPadding(16, 16, 16, 16);
        } else {
            CPUserLayout.m_fTextSize = 14;

            // Example: if the standard text size were 20, fScale is 0.7, and a standard width of
            // 32 becomes (int)(22.4 + .5) = 22.
            float fScale = CPUserLayout.m_fTextSize / CPUserLayout.m_fStdTextSize;
            CPUserLayout.m_iStatusCx = (int)(CPUserLayout.m_iStdStatusCx * fScale + .5);
            CPUserLayout.m_iStatusCy = (int)(CPUserLayout.m_iStdStatusCy * fScale + .5);
            CPUserLayout.m_iCapCx = (int)(CPUserLayout.m_iStdCapCx * fScale + .5);
            CPUserLayout.m_iCapCy = (int)(CPUserLayout.m_iStdCapCy * fScale + .5);

            CPUserLayout.m_iCapMarginBottom =
                    CPUserLayout.m_iCapMarginTop =
                            CPUserLayout.m_iCapMarginRight =
                                    CPUserLayout.m_iCapMarginLeft =
                                            CPUserLayout.m_iStatusMarginBottom =
                                                    CPUserLayout.m_iStatusMarginTop =
                                                            CPUserLayout.m_iStatusMarginRight =
                                                                    CPUserLayout.m_iStatusMarginLeft =
                                                                            CPUserLayout.m_iTextMarginBottom =
                                                                                    CPUserLayout.m_iTextMarginTop =
                                                                                            CPUserLayout.m_iTextMarginRight =
                                                                                                    CPUserLayout.m_iTextMarginLeft =
                                                                                                            CPUserLayout.m_iTextMarginBottom =
                                                                                                                    CPUserLayout.m_iTextMarginTop =
                                                                                                                            CPUserLayout.m_iTextMarginRight =
                                                                                                                                    CPUserLayout.m_iTextMarginLeft = 0;

            if (m_TableLayout != null)
                m_TableLayout.setPadding(8, 8, 8, 8);
        }
    }

    /**
     * Records a picture for a type-0 entry; only types 0 and 2 are accepted. A different old
     * unzipped type-0 file is deleted first. For this client's own id with an own picture pending,
     * an already decoded type-0 own file moves into the entry and the incoming path is ignored;
     * any other own picture is dropped and the incoming path used. Type-0 paths are marked encoded
     * so GetUserPicture decodes them.
     */
    public void AddPicture(int iUserID, String strPicturePath, int iPictureType) {
        if (iPictureType == 0 || iPictureType == 2) {
            try {
                synchronized (m_csUserInfo) {
                    UserInfo pUI = GetUserDesc(iUserID);
                    if (pUI != null) {
                        // The comparison ignores case, so re-adding the same path does not delete
                        // the file in use.
                        if (pUI.strPicturePath != null && pUI.strPicturePath.length() > 0 &&
                                pUI.strPicturePath.compareToIgnoreCase(strPicturePath) != 0 &&
                                pUI.iPictureType == 0 && !pUI.bPictureZipped)
                            JNUtil.DeleteFile(pUI.strPicturePath);

                        if (iUserID == MultipleQuestioners.GetMyID() &&
                                m_strMyOwnPicturePath != null && m_strMyOwnPicturePath.length() > 0) {
                            if (m_iMyOwnPictureType == 0 &&
                                    !m_bMyOwnPictureZipped) {
                                pUI.strPicturePath = m_strMyOwnPicturePath;
                                // The entry now owns the file: clearing the own path and its
                                // delete flag keeps AddMyOwnPicture from deleting it, and because
                                // the flag is tested first, the null path is never read.
                                m_strMyOwnPicturePath = null;
                                m_bDelMyOwnPictureIfNotUsed = false;
                                pUI.iPictureType = m_iMyOwnPictureType;
                                pUI.bPictureZipped = false;
                                return;
                            } else
                                AddMyOwnPicture("", 0, false);
                        }

                        pUI.strPicturePath = strPicturePath;
                        pUI.bPictureZipped = (iPictureType == 0);
                        pUI.iPictureType = iPictureType;
                    }
                }
            } catch (Exception e) {
                JNLog.ReportException(e, "ControlPanel::AddPicture()");
            }
        }
    }

    /**
     * True when a type-0 entry with user id 0 exists, read under the list lock.
     */
    public boolean IsTokenOwnerInMeeting() {
        boolean bIn = false;
        synchronized (m_csUserInfo) {
            if (GetUserDesc(0) != null)
                bIn = true;
        }
        return bIn;
    }
}
