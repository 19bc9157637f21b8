/*
 * Runs a desktop-sharing window on a plugin channel: it picks which participant shares, tracks the
 * channel's connect state and receive priority, and moves data packets to and from the other
 * participants. The inner channel class routes plugin calls into JNCommand, Receive and HandlePkt.
 * Receive rebuilds messages that arrive split into fragments, and SendPkt splits outgoing messages
 * the same way under a shared 15-bit sequence counter. While a viewer still has screen areas
 * missing, a repeating timer asks the sharer for them. Membership and controller changes flow
 * through NewSenders or UpdateController into UpdateSharedID, which swaps the receive priority
 * when this user gains or loses the sharer role.
 */
package com.elvovel.joinnet.dt;

import android.graphics.Rect;
import android.graphics.RegionIterator;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.View;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;
import com.elvovel.joinnet.plugin.GUID;
import com.elvovel.joinnet.plugin.JNPlugInCOM;
import com.elvovel.joinnet.plugin.JNPlugInServer;

import java.util.TimerTask;

public class DtCOMWnd
extends DtWnd {

	/**
	 * Channel state; only CONNECTED lets SendPkt transmit and lets the missing-region timer send
	 * requests.
	 */
	enum Connect_Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    };

    public DtCOMWnd(GUID Guid) {
        super(Guid);
    }

    public DtCom m_DtCom;
    /**
     * Next fragment sequence number for outgoing packets; reset to 0 each time the channel reports
     * a successful allocation.
     */
    short m_wSequence = 0;
    Connect_Status m_ConnectStatus = Connect_Status.DISCONNECTED;
    int m_iSelSrcBitCount = 0;

    /**
     * Recomputes the sharer after the sender list changes. The token holder becomes sender 0, and
     * for either GUID the result goes through UpdateSharedID, where -1 means nobody shares.
     */
    void NewSenders() {
    	int iOldTokenId = m_iTokenHolderID;
    	super.NewSenders();
        m_iTokenHolderID = MultipleQuestioners.GetSenderID(0);
        int iSharedID = -1;
        if (m_Guid.IsEqual(JNPlugInServer.CLSID_SDT)) {
            // For SDT, a controller with bit 0x40 set in the meeting-control flags takes
            // precedence; otherwise the token holder shares.
            if ((m_iPresenterFlag & 0x40)!=0 && m_iPresenterID>=0) {
                iSharedID = m_iPresenterID;
            }
            else {
                iSharedID = m_iTokenHolderID;
            }
        }
        else if (m_Guid.IsEqual(JNPlugInServer.CLSID_RDC)) {  
            // For RDC, no new sharer is picked: the current one is kept only while still a sender
            // and either controller mode is active or the token holder did not change, else
            // sharing ends.
            if (m_iSharedID>=0 && MultipleQuestioners.IsSender(m_iSharedID)) {
                if ((m_iPresenterFlag & 0x40)!=0 && m_iPresenterID>=0) {
                    iSharedID = m_iSharedID;
                }
                else if (iOldTokenId==m_iTokenHolderID) {
                    iSharedID = m_iSharedID;
                }
            }
        }
        UpdateSharedID(iSharedID);
    }

    /**
     * Treats a dropped meeting as a sender change followed by a channel disconnect (info 2).
     */
    public void MeetingDrop() {
    	NewSenders();
    	JNCommand(4, 2, null);
    }

    public boolean EnableCapture(boolean bEnable)
    {
        if (!bEnable) {
        }
        else {
        	Runnable runnable = new Runnable() {
                public void run() {
                }
			};
			JoinNet.m_JoinNet.runOnUiThread(runnable);
            bEnable = true;
        }
        return bEnable;
    }

    /**
     * Handles channel notifications by info code and returns 0, or 1 if any step threw (for
     * example, info 0 with null Data).
     */
    int JNCommand(int wFlags, int iInfo, Bundle Data) {
        try {
            switch (iInfo) {
            case 2:
            	{
            		m_ConnectStatus = Connect_Status.DISCONNECTED;
            		EnableCapture(false);
            		m_iSharedID = -1;
            	}
            	break;
            case 0:
            	{
            		int dwError;
            		// The break on success leaves the whole switch, so the failure steps below run
            		// only for a nonzero error code.
            		synchronized (this) {
            			SetRecvPriority(m_dwRecvPriority);
	                	dwError = Data.getInt("Error Code");
	                	if (dwError == 0) {
	                		m_wSequence = 0;
	                		m_ConnectStatus = Connect_Status.CONNECTED;
	                		break;
	                	}
					}

                	// Failure path: shows the error code in a non-blocking message box and clears
                	// the sharer just as a disconnect does.
                	m_ConnectStatus = Connect_Status.DISCONNECTED;
		            String str = String.format(JNUtil.LoadString(R.string.IDS_ALLOCATE_CHANNEL_FAIL), dwError);
                	JNMessageBox.NonBlock(null, str, android.R.drawable.stat_notify_error, android.R.string.ok, null, 0, null, 0, null, true, null);
                	EnableCapture(false);
                	m_iSharedID = -1;
                }
            	break;
            case 6:
                NewSenders();
                break;
            case 7:
                EnableCapture(false);
                break;
            case 12:
                UpdateController();
                break;
            }
        } catch(Exception e) {
            JNLog.ReportException(e, "DtCOMWnd::JNCommand() %d", iInfo);
            return 1;
        }
        return 0;
    }

    /**
     * Returns how many bytes the base handler consumed, or 0 when it threw, which lets callers
     * that walk a buffer stop instead of looping.
     */
    int HandlePkt(DT_PKT pDtPkt, int iSenderID) {
        int iUsedSize = 0;
        try {
            iUsedSize = super.HandlePkt(pDtPkt, iSenderID);
            pDtPkt.GetCommandType();
        } catch (Exception e) {
            JNLog.ReportException(e, "CDtCOMWnd::HandlePkt()");
            iUsedSize = 0;
        }
        return iUsedSize;
    }

    /**
     * Builds a type-7 packet whose first byte is the signal and whose next iSize bytes are the
     * payload.
     */
    void SendRdcSignal(int iDstUserID, int dwSignal, byte[] pData, int iSize) {
        try {
        	DT_PKT pPkt = new DT_PKT((byte) 7, 1+iSize);
        	if (pPkt != null) {
	    		pPkt.PutByteData(0, (byte) dwSignal);
	    		if (pData!=null) {
	    			pPkt.PutData(1, pData, iSize);
	    		}
				int iMyID = MultipleQuestioners.GetMyID();
				// A signal addressed to this user is handled in place and never reaches the
				// channel.
				if (iDstUserID == iMyID) {
		    		HandlePkt(pPkt, iMyID);
				}
				else {
					synchronized (this) {
						if (m_DtCom != null) {
							m_DtCom.SendCtrl(iDstUserID, false, true, pPkt.m_Data);
						}
					}
				}
        	}
        }
        catch (Exception e) {
            JNLog.ReportException(e, "CDtCOMWnd::SendRdcSignal()");
        }
    }

	@Override
    public void AddContextMenuItems(ContextMenu menu, View v) {
        try {
			if (JoinNet.m_JoinNet.IsInMainFrame(m_Layout)) {
	    		// The tool menu is inflated only into an empty menu, so repeated calls do not
	    		// duplicate its items.
	    		if (menu.size() <= 0) {
		    		JoinNet.m_JoinNet.getMenuInflater().inflate(R.menu.sdt_tools, menu);
	    		}
	    		super.AddContextMenuItems(menu, v);
			}
        } catch (Exception e) {
            JNLog.ReportException(e, "DtCOMWnd::AddContextMenuItems()");
        }
    }

    /**
     * Writes the priority as a 4-byte int to channel property 6; false means there is no channel
     * or the channel returned nonzero.
     */
    boolean SetRecvPriority(int dwPriority)
    {
    	byte Data[] = new byte[4];
    	JNUtil.SetInt(dwPriority, Data, 0);
    	int iSize[] = new int[1];
    	iSize[0] = Data.length;
    	synchronized (this) {
    		if (m_DtCom == null) {
    			return false;
    		}
    		if (m_DtCom.ChannelProperty(true, 6, Data, iSize) != 0) {
    			return false;
    		}
    		return true;
		}
    }

    void Receive(int dwRecvPriority)
    {
		int dwOldPriority = m_dwRecvPriority;
    	super.Receive(dwRecvPriority);
		try {
			if (dwOldPriority != m_dwRecvPriority) {
	    		// Only non-sharers push a changed priority to the channel; the sharer's channel
	    		// priority is set to 14 in UpdateSharedID.
	    		if (m_iSharedID != MultipleQuestioners.GetMyID()) {
	    			SetRecvPriority(m_dwRecvPriority);
	    		}
			}
        } catch (Exception e) {
            JNLog.ReportException(e, "CDtCOMWnd::Receive()");
        }
    }

    /**
     * Applies a new sharer ID; nothing happens unless the ID changed. A user who stops sharing
     * drops back to receive priority 0, and a new sharer gets receive priority at least 12 and
     * channel priority 14.
     */
    void UpdateSharedID(int iSharedID) {
		int iOldSharedId = m_iSharedID;
		m_iSharedID = iSharedID; 
		int iMyID = MultipleQuestioners.GetMyID();
		if (iOldSharedId != m_iSharedID) {			
        	if (iMyID >= 0) {
	        	if (iOldSharedId == iMyID) {
	        		Receive(0);
	        	}
				boolean bShare = (m_iSharedID >= 0 && iMyID == m_iSharedID);
	        	if (bShare) {
	                if (m_dwRecvPriority < 12) {
	    	    		Receive(12);
	    	    	}
	        		SetRecvPriority(14);
	        	}
	        	// Clearing the frame-missing region makes the next type-0 packet decide afresh
	        	// what must be requested.
	        	synchronized (this) {
					m_rgFrameMissing.set(0, 0, 0, 0);
				}
        	}
        	// An empty type-1 packet is run through the local handler as if sent by this user, so
        	// the base window reacts to the change.
        	HandlePkt(new DT_PKT((byte) 1, 0), iMyID);
        	// When this user is the sharer, the same empty type-1 packet is also written to
        	// channel property 5.
        	if (iMyID == m_iSharedID) {
	        	if (m_DtCom != null) {
					DT_PKT Pkt = new DT_PKT((byte) 1, 0);
					int iBufSize[] = new int[1];
					iBufSize[0] = Pkt.m_Data.length;
	    			m_DtCom.ChannelProperty(true, 5, Pkt.m_Data, iBufSize);
	        	}
			}
	    }
	}
    
	/**
	 * Rereads the controller and meeting-control flags from the kernel and recomputes the sharer
	 * with the same SDT rule as NewSenders.
	 */
	public void UpdateController() {
		int iOldPresenterID = m_iPresenterID;
		int iOldPresenterFlag = m_iPresenterFlag;
		m_iPresenterID = jnkernel.jn_info_GetController();
		m_iPresenterFlag = jnkernel.jn_info_GetMeetingControl();
        int iSharedID = -1;
        if (m_Guid.IsEqual(JNPlugInServer.CLSID_SDT)) {
            if ((m_iPresenterFlag & 0x40)!=0 && m_iPresenterID>=0) {
                iSharedID = m_iPresenterID;
            }
            else {
                iSharedID = m_iTokenHolderID;
            }
        }
        else if (m_Guid.IsEqual(JNPlugInServer.CLSID_RDC)) {
            // For RDC the current sharer survives only if still a sender, bit 0x40 did not flip,
            // and the controller is valid and unchanged; any other case ends sharing.
            if (m_iSharedID>=0 && MultipleQuestioners.IsSender(m_iSharedID) && (iOldPresenterFlag&0x40)==(m_iPresenterFlag&0x40) && m_iPresenterID>=0 && iOldPresenterID==m_iPresenterID) {
                iSharedID = m_iSharedID;
            }
        }
        UpdateSharedID(iSharedID);	}

    /**
     * Plugin channel object bound to the enclosing window, whose lock guards the missing regions
     * and request time.
     */
    public class DtCom extends JNPlugInCOM
    {
    	public DtCom(JNPlugInServer pJNPlugInServer, GUID guid)
    	{
    		super(pJNPlugInServer, guid);
    	}
    	/**
    	 * Largest fragment payload in bytes (1274); each fragment on the wire also carries the
    	 * 6-byte PKT header.
    	 */
    	static final int MAX_PKT_SIZE = 1218+56;
    	JNTimer m_RequestMissingRegion;
    	/**
    	 * One reassembly slot per sender, indexed by user ID, so only IDs 0 to 4999 are accepted.
    	 */
    	PKT_QUEUE m_PktQueue[] = new PKT_QUEUE[5000];

    	/**
    	 * Dispatches plugin calls; returns 0 on success and 1 on failure or for unknown IDs.
    	 */
    	public int Invoke(int dispIdMember, int wFlags, Bundle Data) {
	        int iRetVal = 1;

	        switch (dispIdMember) {
	        case 0:
	        	try {
	    			// A missing "Info" defaults to -1, which matches no JNCommand case and so
	    			// returns 0.
	    			int iInfo = Data.getInt("Info", -1);
	    			iRetVal = DtCOMWnd.this.JNCommand(wFlags, iInfo, Data);
				} catch (Exception e) {
	        		JNLog.ReportException(e, "DtCom::Invoke()");
	        		iRetVal = 1;
				}
	        	break;
	        case 1:
	        	try {
	        		Receive(Data.getByteArray("Data"), Data.getInt("Data Size"));
	        		iRetVal = 0;
	        	} catch (Exception e) {
	        		JNLog.ReportException(e, "DtCom::Invoke()");
	        		iRetVal = 1;
	        	}
	        	break;
	    	case 2:
	    		try {
	    			int iErrorCode = Data.getInt("Error Code");
	    			if (iErrorCode != 0) {
	    				iRetVal = 1;
	    				break;
	    			}
		        	byte [] pData = Data.getByteArray("Data");
		        	int iOffset = 0;
		        	int iSize = pData.length;
		        	iRetVal = 0;
		        	// Walks several DT packets packed back to back in one buffer, advancing by
		        	// each packet's consumed size.
		        	while (iSize > 0) {
			        	DT_PKT pDtPkt = new DT_PKT(pData, iOffset);
			        	if (pDtPkt.GetCommandType() == 0) {
	            			// A type-0 packet resets the missing state: the sharer has nothing to
	            			// request, while a viewer marks the whole frame from (0,0) to the
	            			// packet's right and bottom as missing.
	            			if (MultipleQuestioners.GetMyID()==m_iSharedID) {
	        		        	synchronized (DtCOMWnd.this) {
	        		        		m_rgFrameMissing.set(0, 0, 0, 0);
								}
		        			}
			        		else {
			        			int iRight = pDtPkt.GetShortData(2);
			        			int iBottom = pDtPkt.GetShortData(4);
			        			long lTime = (long) SystemClock.elapsedRealtime();
					        	synchronized (DtCOMWnd.this) {
					        		m_rgFrameMissing.set(0, 0, iRight, iBottom);
					        		m_rgBkgndMissing.set(0, 0, iRight, iBottom);
									m_dwLastRequestTime = lTime;
								}
			        			// The request timer is created once, first fires 5000 ms later,
			        			// then repeats every 5000 ms.
			        			if (m_RequestMissingRegion == null) {
			        				m_RequestMissingRegion = new JNTimer(new TimerTask() {
										public void run() {
						                    try {
						                    	DT_PKT pSendPkt;
						        				int iMyID = MultipleQuestioners.GetMyID();
						                    	// Requests go only from a connected viewer to a
						                    	// valid sharer, with a non-empty destination size
						                    	// and receive priority below 12.
						                    	if (m_ConnectStatus==Connect_Status.CONNECTED && iMyID>=0 && m_iSharedID>=0 && iMyID!=m_iSharedID && m_szDst.cx>0 && m_szDst.cy>0 && m_dwRecvPriority<12) {
						                    		long dwTime = (long) SystemClock.elapsedRealtime();
						                    		int iCount = 0;
						                    		synchronized (DtCOMWnd.this) {
							                    		// Arrival of a type-0 packet also sets the last
							                    		// request time, so a full 5000 ms must pass before
							                    		// the first request.
							                    		if (dwTime - m_dwLastRequestTime < 5000L) {
							                    			return;
							                    		}
							                    		m_dwLastRequestTime = dwTime;
							                    		//send background missing region request
							            				RegionIterator ri = new RegionIterator(m_rgBkgndMissing);
							                			int iRectCount = 0, iRectSize;
							                			Rect rect = new Rect();
							                			while (ri.next(rect)) {	
							                				iRectCount++;					                				
							                			}
							                			if (iRectCount <= 0) {
															return;
							                			}
						            					// Layout is a 4-byte count then 8 bytes per
						            					// rectangle (four shorts); for 2 rectangles the size
						            					// is 20 and they start at offsets 4 and 12.
						            					iRectSize = 8 * iRectCount + 4;//size(rect)=8(2byte*4=short*4)
							            				pSendPkt = new DT_PKT((byte) 3, iRectSize);
							            				ri = new RegionIterator(m_rgBkgndMissing);
							            				while (ri.next(rect) && iCount < iRectCount) {	
							            					pSendPkt.PutShortData((iCount*8)+4, (short) rect.left);	
							            					pSendPkt.PutShortData((iCount*8)+4+2, (short) rect.top);	
							            					pSendPkt.PutShortData((iCount*8)+4+4, (short) rect.right);	
							            					pSendPkt.PutShortData((iCount*8)+4+6, (short) rect.bottom);	
							            					iCount++;					                				
							            				}
						                    		}
						            				// The count is written after the lock is released;
						            				// it matches the rectangles actually copied.
						            				pSendPkt.PutIntData(0, iCount);
						            				SendPkt(m_iSharedID, pSendPkt, 14, false, true);
						                    	}
						                    } catch (Exception e) {
						                        JNLog.ReportException(e, "CDtCOMWnd::RequestMissingRgn()");
						                    }
										}
									}, 5000L, 5000L);
			        			}
			        		}
			        	}
				    	int iUsedSize = DtCOMWnd.this.HandlePkt(pDtPkt, m_iSharedID);
				    	// Stops on a packet that consumed nothing, which also ends the walk after
				    	// a handler exception.
				    	if (iUsedSize <= 0) {
				    		break;
				    	}
				    	iSize -= iUsedSize;
				    	iOffset += iUsedSize;
			        }
				} catch (Exception e) {
	        		JNLog.ReportException(e, "DtCom::Invoke()");
	        		iRetVal = 1;
				}
	        	break;
	        case 3:
	    		try {
	    			DtCOMWnd.this.HandlePkt(new DT_PKT(Data.getByteArray("Data"), 0), Data.getInt("User Id"));
	    			iRetVal = 0;
				} catch (Exception e) {
	        		JNLog.ReportException(e, "DtCom::Invoke()");
	        		iRetVal = 1;
				}
	        	break;
	        case 1000:
	        	iRetVal = 1;
	        	break;
		    default:
	        	iRetVal = 1;
	            break;
	        }
	        return iRetVal;
		}
    	/**
    	 * Time of the last missing-region request, read and written under the enclosing window's
    	 * lock.
    	 */
    	long m_dwLastRequestTime = 0;

		/**
		 * Reassembles fragments per sender and hands each finished message to HandlePkt.
		 */
		void Receive(byte[] pData, int iSize) {
    		DT_PKT pDtPkt = null;
    		if (iSize < PKT.PKT_HEADER_SIZE) {
    			return;
    		}
    		try {
    			PKT pPkt = new PKT(pData);
				iSize -= PKT.PKT_HEADER_SIZE;
    			int iUserID = pPkt.m_sUserID;
    			int iMyID = MultipleQuestioners.GetMyID();
    			// Ignores this user's own packets, IDs outside the queue array, and packets with
    			// the extra flag.
    			if (iUserID == iMyID || iUserID < 0 || iUserID >= m_PktQueue.length || pPkt.m_bExtra) {
    				return;
    			}

    			if (m_PktQueue[iUserID] == null) {
    				m_PktQueue[iUserID] = new PKT_QUEUE();
    			}
    			// An out-of-order fragment discards any partial message, so one lost fragment
    			// drops the whole message.
    			if (pPkt.m_wSeq != m_PktQueue[iUserID].wExpectedSeq) {
    				m_PktQueue[iUserID].pBuf = null;
    			}

    			// A start fragment that is also the last is parsed straight from the incoming
    			// buffer after the header.
    			if (pPkt.m_bStart && pPkt.m_wSeq==pPkt.m_wEndSeq) {
    				pDtPkt = new DT_PKT(pData, PKT.PKT_HEADER_SIZE);
				}
    			else {
	    			if (pPkt.m_bStart) {
	    				m_PktQueue[iUserID].pBuf = null;
	    				// Fragment count uses 15-bit wraparound; seq 32766 with end seq 1 gives
	    				// (1-32766)&0x7fff+1 = 4. Counts of 4096 or more leave no buffer, so the
	    				// message is dropped.
	    				int iPkts = (pPkt.m_wEndSeq - pPkt.m_wSeq & 0x7fff) + 1;
	    				if (iPkts < 4096) {
	    					m_PktQueue[iUserID].pBuf = new byte[iPkts * MAX_PKT_SIZE];
	    				}
	    				m_PktQueue[iUserID].iLen = 0;
	    			}
	    			if (m_PktQueue[iUserID].pBuf != null) {
	    				try {
	    					System.arraycopy(pData, PKT.PKT_HEADER_SIZE, m_PktQueue[iUserID].pBuf, m_PktQueue[iUserID].iLen, iSize);
						} catch(Exception e) {
	    		    		JNLog.ReportException(e, "DtCom::Receive() arraycopy");
						}
	    				// The length advances even if the copy failed.
	    				m_PktQueue[iUserID].iLen += iSize;
	    				if (pPkt.m_wSeq == pPkt.m_wEndSeq) {
	    					pDtPkt = new DT_PKT(m_PktQueue[iUserID].pBuf, 0);
	    				}
	    			}
    			}
    			if (pDtPkt != null) {
    				DtCOMWnd.this.HandlePkt(pDtPkt, iUserID);
					m_PktQueue[iUserID].pBuf = null;
    			}
				// The next expected sequence wraps from 32767 to 0.
				m_PktQueue[iUserID].wExpectedSeq = (short) (pPkt.m_wSeq + 1 & 0x7fff);
    		} catch (Exception e) {
        		JNLog.ReportException(e, "DtCom::Receive()");
			}
    	}

		Object m_SendPktSync = new Object();

		/**
		 * Splits one DT packet into numbered fragments and sends them in order. Returns the byte
		 * count sent, or -1 if an error, a send failure or a disconnect stopped it early.
		 */
		int SendPkt(int iDstUserID, DT_PKT pDtPkt, int dwPriority, boolean bRecording, boolean bCanCut)
    	{
    		int iSent = 0;
    		int iSize;
    		try {
    			iSize = pDtPkt.GetSize()+4;
    			// Rounds up; 3000 bytes gives (3000+1273)/1274 = 3 fragments of 1274, 1274 and 452
    			// bytes.
    			int iPkts = (iSize+MAX_PKT_SIZE-1) / MAX_PKT_SIZE;
	    		int iPktSize = iSize;
	    		if (iPkts > 1) {
	    			iPktSize = MAX_PKT_SIZE;
	    		}
	    		iPktSize += PKT.PKT_HEADER_SIZE;
        		byte []Data = new byte[iPktSize];
    			PKT pPkt = new PKT(Data);
    			int iMyID = MultipleQuestioners.GetMyID();
    			pPkt.SetDataUserID((short) iMyID);
    			pPkt.SetDataStart(true);
    			pPkt.SetDataExtra(false);
    			synchronized (m_SendPktSync) {
	    			// The lock keeps each message's fragment numbers contiguous, so the end
	    			// sequence is known before sending.
	    			short wEndSeq = (short) (m_wSequence+iPkts-1);
	    			pPkt.SetDataEndSeq(wEndSeq);
	    			while (iSent < iSize && m_ConnectStatus==Connect_Status.CONNECTED) {
	    				iPktSize = iSize - iSent;
		    			if (iPktSize > MAX_PKT_SIZE) {
		    				iPktSize = MAX_PKT_SIZE;
		    			}
		    			// Only a shorter last fragment needs a new buffer, whose header is rebuilt
		    			// with the start flag cleared.
		    			if (iPktSize+PKT.PKT_HEADER_SIZE != Data.length) {
		    				Data = new byte[iPktSize+PKT.PKT_HEADER_SIZE];
		    				pPkt = new PKT(Data);
		    				pPkt.SetDataUserID((short) iMyID);
			    			pPkt.SetDataStart(false);
			    			pPkt.SetDataEndSeq(wEndSeq);
			    			pPkt.SetDataExtra(false);
		    			}
		    			pPkt.SetDataSeq(m_wSequence++);
		    			System.arraycopy(pDtPkt.m_Data, pDtPkt.m_iOffset+iSent, pPkt.m_Data, PKT.PKT_HEADER_SIZE, iPktSize);
		    			iPktSize += PKT.PKT_HEADER_SIZE;
		    			if (Send(iDstUserID, bRecording, bCanCut, Data, dwPriority) != 0) {
		    				break;
		    			}
		    			iSent += iPktSize - PKT.PKT_HEADER_SIZE;
		    			// Only the first fragment carries the start flag.
		    			pPkt.SetDataStart(false);
		    		}
	    		}
    		}
    		catch (Exception e) {
	    		JNLog.ReportException(e, "DtCom::SendPkt()");
    			return -1;
    		}
    		if (iSent < iSize) {
				return -1;
    		}
    		return iSent;
    	}

    	/**
    	 * Partial message for one sender: buffer, bytes filled so far, and the sequence number
    	 * expected next.
    	 */
    	class PKT_QUEUE {
    		byte [] pBuf;
    		int iLen;
    		short wExpectedSeq;
    	}

    	/**
    	 * Six-byte fragment header: user ID at 0, then at 2 and at 4 a 15-bit number whose top bit
    	 * is a flag (start and extra).
    	 */
    	class PKT
    	{
    		static final int PKT_HEADER_SIZE = 6;

    	    public PKT(byte []Data) {
    			m_sUserID = JNUtil.GetShort(Data, 0);
    			m_wSeq = (short) (JNUtil.GetShort(Data, 2) & 0x7fff);
    			m_bStart = (JNUtil.GetShort(Data, 2) & 0x8000)!=0;
    			m_wEndSeq = (short) (JNUtil.GetShort(Data, 4) & 0x7fff);
    			m_bExtra = (JNUtil.GetShort(Data, 4) & 0x8000)!=0;
				m_iOffset = 5;
    			m_Data = Data;
    		}

    		public short m_sUserID;
    		public short m_wSeq;
    	    public boolean m_bStart;
		    public short m_wEndSeq;
		    public boolean m_bExtra;
			public int m_iOffset;
    		public byte [] m_Data;

    		void SetDataUserID(short wUserID) {
    			JNUtil.SetShort(wUserID, m_Data, 0);
    		}

    		/**
    		 * Writes the low byte, then the high 7 bits, keeping the start flag in bit 7 of byte
    		 * 3.
    		 */
    		void SetDataSeq(short wSeq) {
    			m_Data[2] = (byte) wSeq;
    			m_Data[3] = (byte) (wSeq >> 8 & 0x7f | m_Data[3] & 0xffffff80);
    		}

    		/**
    		 * Sets or clears only bit 7 of byte 3, leaving the sequence bits unchanged.
    		 */
    		void SetDataStart(boolean bStart) {
    			m_Data[3] = (byte) (bStart? (m_Data[3]&0x7f)|0x80 : m_Data[3]&0x7f);
    		}

    		void SetDataEndSeq(short wEndSeq) {
    			m_Data[4] = (byte) wEndSeq;
    			m_Data[5] = (byte) (wEndSeq >> 8 & 0x7f | m_Data[5] & 0xffffff80);
    		}

    		void SetDataExtra(boolean bExtra) {
    			m_Data[5] = (byte) (bExtra? (m_Data[5]&0x7f)|0x80 : m_Data[5]&0x7f);
    		}
    	}
    }
}
