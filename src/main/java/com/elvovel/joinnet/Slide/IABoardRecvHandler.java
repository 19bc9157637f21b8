/*
 * Routes incoming slide and whiteboard callbacks onto a message handler and applies them to the
 * whiteboard. CallbackFunc is the entry point: it forwards most codes through SendMessage and
 * returns that result, and posts receiving-size and completion updates through PostMessage,
 * leaving 0. Nothing is forwarded once the program is quitting or when the bundle is null, and
 * codes with no case, such as owner flip or fullscreen, are ignored. HandleMessage reads named
 * bundle keys, rebuilds JNMark objects or calls into WhiteBoard, the IA frame or the web browser.
 * Any exception is logged together with the message code.
 */
package com.elvovel.joinnet.Slide;

import android.os.Bundle;
import android.os.Message;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.MessageHandler;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;

import java.util.ArrayList;

public class IABoardRecvHandler extends MessageHandler {
    /**
     * Codes 1 to 12 and 101 to 104; these values are what callers pass as dwMessage and what
     * HandleMessage switches on as msg.what.
     */
    public static final int
    CB_SLIDE_RECV_ADD_SLIDE = 1,
    CB_SLIDE_RECV_DELETE_SLIDE = 2,
    CB_SLIDE_RECV_RECEIVING_SIZE = 3,
    CB_SLIDE_RECV_COMPLETE = 4,
    CB_SLIDE_RECV_MARK = 5,
    CB_SLIDE_RECV_CLEAR_ALL_MARKS = 6,
    CB_SLIDE_RECV_UNDO_MARK = 7,
    CB_SLIDE_RECV_CHANGE_SLIDE = 8,
    CB_SLIDE_RECV_OWNERFLIP = 9,
    CB_RECV_IA_BOARD_MODE = 10,
    CB_WEB_BROWSER_RECV = 11,
    CB_RECV_IA_FULLSCREEN = 12,
    CB_SLIDE_RECV_STROKE_MARK = 101,
    CB_SLIDE_RECV_TEXT_MARK = 102,
    CB_SLIDE_RECV_POINTER_MARK = 103,
    CB_SLIDE_RECV_MOVE_MARK = 104;

	public static int CallbackFunc(int dwMessage, Bundle bundle) {
		int		iRet = 0;
		
		switch (dwMessage) {
		case CB_SLIDE_RECV_ADD_SLIDE:
		case CB_SLIDE_RECV_DELETE_SLIDE:
		case CB_SLIDE_RECV_CLEAR_ALL_MARKS:
		case CB_SLIDE_RECV_UNDO_MARK:
		case CB_SLIDE_RECV_CHANGE_SLIDE:
		case CB_RECV_IA_BOARD_MODE:
		case CB_WEB_BROWSER_RECV:
		case CB_SLIDE_RECV_STROKE_MARK:
		case CB_SLIDE_RECV_TEXT_MARK:
		case CB_SLIDE_RECV_POINTER_MARK:
		case CB_SLIDE_RECV_MOVE_MARK:
			if (!JoinNet.g_bQuitProgram && bundle != null)
				iRet = WhiteBoard.m_SlideRecvHandler.SendMessage(dwMessage, bundle);
			break;
			
		case CB_SLIDE_RECV_RECEIVING_SIZE:
		case CB_SLIDE_RECV_COMPLETE:
			if (!JoinNet.g_bQuitProgram && bundle != null)
				WhiteBoard.m_SlideRecvHandler.PostMessage(dwMessage, bundle);
			break;
		}
		
		return iRet;
	}
	
	@Override
	public void HandleMessage(Message msg) {
		msg.arg2 = 0;
		
		try {
			WhiteBoard wb = JoinNet.m_WhiteBoard;
			// Without a whiteboard the message is dropped silently.
			if (wb == null)
				return;
			
			int nID = msg.what;
			int iSlideIndex;
			Bundle bundle = msg.getData();
			switch (nID) {
			case CB_SLIDE_RECV_ADD_SLIDE:
				JoinNet.m_WhiteBoard.RecvSlideTitle(bundle.getInt("User Id"), bundle.getString("Title"));
				break;
			case CB_SLIDE_RECV_DELETE_SLIDE:
				JoinNet.m_WhiteBoard.DeleteSlide(bundle.getInt("Slide Index"));
				break;
			case CB_SLIDE_RECV_RECEIVING_SIZE:
				wb.SlideProgress(false, bundle.getInt("File Length"), bundle.getInt("Progress"));
				break;
			case CB_SLIDE_RECV_COMPLETE:
				wb.RecvSlideComplete(bundle.getInt("Slide Index"));
				break;
			case CB_SLIDE_RECV_CLEAR_ALL_MARKS:
				wb.ClearAllMarks(bundle.getInt("Slide Index"));
				break;
			case CB_SLIDE_RECV_UNDO_MARK:
				{
					iSlideIndex = bundle.getInt("Slide Index");
					WhiteBoard.SlideInfo pSlideInfo = wb.m_SlideTitle.GetSlideInfo(iSlideIndex);
					if (pSlideInfo != null) {
						wb.UndoMark(pSlideInfo.MarkList, iSlideIndex, bundle.getInt("Mark Position"));
					}
				}
				break;
			case CB_SLIDE_RECV_CHANGE_SLIDE:
				JoinNet.m_WhiteBoard.FlipActiveSlide(bundle.getInt("Slide Index"));
				break;
			case CB_RECV_IA_BOARD_MODE:
				if (!JoinNet.g_bQuitProgram && JoinNet.m_IAFrame != null)
					JoinNet.m_IAFrame.SwitchInteractiveBoard(bundle.getInt("Mode"));
				break;
			case CB_WEB_BROWSER_RECV:
				if (JoinNet.g_WebBrowser != null)
					JoinNet.g_WebBrowser.WebBrowsingRecv(bundle.getInt("Command Type"), bundle.getByteArray("Url"));
				break;
				
			case CB_SLIDE_RECV_STROKE_MARK:
				{
					// Resolution arrives multiplied by 100, so 150 becomes a scale of 1.5f.
					JNMark Mark = new JNMark(bundle.getInt("Mark Id"), bundle.getInt("User Id"), bundle.getInt("Shape"), 0, bundle.getInt("Color"), bundle.getInt("Line Width"), bundle.getInt("Resolution") / 100.0f);
					
					int [] pointx = bundle.getIntArray("X Coordinates"), pointy = bundle.getIntArray("Y Coordinates");
					// Taking the minimum length ignores any extra coordinates in the longer array.
					int iPoints = Math.min(pointx.length, pointy.length);
					// A filled rectangle or ellipse arrives with its second and third points
					// equal. For (0,0), (50,40), (50,40) the duplicate is dropped, leaving two
					// points, and the subtype is set to 1.
					if (Mark.m_Shape == 1 || Mark.m_Shape == 2) {	// rectangle or ellipse
						if (iPoints >= 3 && pointx[1] == pointx[2] && pointy[1] == pointy[2]) {
							iPoints--;
							Mark.m_iSubType = 1;
						}
					} else if (Mark.m_Shape == 5) {	// polygon
						// A filled polygon is marked by a duplicated last point and needs at least
						// five points before the check applies.
						if (iPoints >= 5 && pointx[iPoints - 2] == pointx[iPoints - 1] && pointy[iPoints - 2] == pointy[iPoints - 1]) {
							iPoints--;
							Mark.m_iSubType = 1;
						}
					}
					for (int i = 0; i < iPoints; i++)
						Mark.AddPoint(pointx[i], pointy[i]);

					if (Mark.m_Shape == 7) {	// image
						Mark.RecvImageData(bundle.getByteArray("Data"), bundle.getInt("Data Size"), bundle.getBoolean("bitmap", true));
					} else if (Mark.m_Shape == 11) {	// freehand erase
						int [] iID = bundle.getIntArray("Applied Mark Id");
						for (int i = 0; i < iID.length; i++)
							Mark.m_IDs.add(iID[i]);
						Mark.m_pData = bundle.getByteArray("Data");
						wb.AddEraseMark(Mark, bundle.getInt("Slide Index"));
						break;
					} else if (Mark.m_Shape == 12) {	// stamp
						Mark.RecvImageData(bundle.getByteArray("Data"), bundle.getInt("Data Size"), bundle.getBoolean("bitmap", true));
						// After the image data is loaded, point 0 is set again from the first
						// received coordinate.
						Mark.SetPoint(0, pointx[0], pointy[0]);
					}
					
					wb.AddMark(Mark, bundle.getInt("Slide Index"));
				}
				break;
			case CB_SLIDE_RECV_TEXT_MARK: 
				{
					JNMark Mark = new JNMark(bundle.getInt("Mark Id"), bundle.getInt("User Id"), bundle.getInt("Shape"), 0, bundle.getInt("Color"), bundle.getInt("Line Width"), bundle.getInt("Resolution") / 100.0f);
					
					int [] pointx = bundle.getIntArray("X Coordinates"), pointy = bundle.getIntArray("Y Coordinates");
					int iPoints = Math.min(pointx.length, pointy.length);
					for (int i = 0; i < iPoints; i++)
						Mark.AddPoint(pointx[i], pointy[i]);
					
					Mark.m_strContent = bundle.getString("Text");
					// Carriage returns are stripped, so CRLF line breaks become LF.
					Mark.m_strContent = Mark.m_strContent.replace("\r", "");
					byte [] PosInfo = bundle.getByteArray("Position Info");
					// The second argument is true when the mark was drawn by another user.
					Mark.SetTextWidth(PosInfo, Mark.m_iUserID != MultipleQuestioners.GetMyID());
					wb.AddMark(Mark, bundle.getInt("Slide Index"));
				}
				break;
			case CB_SLIDE_RECV_POINTER_MARK: 
				{
					// Pointer marks use ID -1, user -1 and shape 6. They are never added to a mark
					// list and are passed to the view only when one exists.
					JNMark Mark = new JNMark(-1, -1, 6, 0, bundle.getInt("Color"), bundle.getInt("Line Width"), bundle.getInt("Resolution") / 100.0f);
					
					int [] pointx = bundle.getIntArray("X Coordinates"), pointy = bundle.getIntArray("Y Coordinates");
					int iPoints = Math.min(pointx.length, pointy.length);
					for (int i = 0; i < iPoints; i++)
						Mark.AddPoint(pointx[i], pointy[i]);
					
					if (wb.m_WBView != null)
						wb.m_WBView.SetPointer(Mark, bundle.getInt("Slide Index"), true);
				}
				break;
			case CB_SLIDE_RECV_MOVE_MARK:
				{
					int iShape = bundle.getInt("Shape");
					// A move arrives as one action holding the move type and integer offsets, plus
					// the list of mark IDs it applies to.
					JNMark Mark = new JNMark(bundle.getInt("Mark Id"), bundle.getInt("User Id"), iShape, 0, 0, 0, bundle.getInt("Resolution") / 100.0f);
					JNMark.Action action = Mark.new Action();
					action.iID = Mark.m_iID;	action.iHandle = bundle.getInt("Move Type");
					action.fMoveX = bundle.getInt("Offset X");	action.fMoveY = bundle.getInt("Offset Y");
					Mark.m_Actions = new ArrayList<JNMark.Action>();
					Mark.m_Actions.add(action);
					
					Mark.m_IDs = new ArrayList<Integer>();
					int [] iIDs = bundle.getIntArray("Applied Mark Id");
					for (int i = 0; i < iIDs.length; i++)
						Mark.m_IDs.add(iIDs[i]);
					
					wb.AddMoveMark(Mark, bundle.getInt("Slide Index"));
				}
				break;
			}
		} catch (Exception e) {
			// The exception is reported with the message code and not rethrown, so the rest of
			// that message is skipped.
			JNLog.ReportException(e, "IABoardRecvHandler::HandleMessage() %d", msg.what);
		}
	}

}
