package com.elvovel.joinnet.stubs;

import com.elvovel.joinnet.JNinfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native meeting kernel's queries (libjnkernel, JNinfo's natives): answers from
 * the in-process Meeting's state, which the meeting file and the commands set. Natives not named
 * here keep Robolectric's default (0: not supported).
 */
@Implements(JNinfo.class)
public class ShadowJNinfo
{
	public static final int HEADER_SIZE = 16;

	static Meeting M()
	{
		return Meeting.Get();
	}

	static int B(boolean b)
	{
		return b ? 1 : 0;
	}

	// what this kernel and its server can do
	@Implementation protected static int IsServerIPLegal() { return 1; }
	@Implementation protected static int IsAuthRelayAvailable() { return 1; }
	@Implementation protected static int IsReadyForNextConnection() { return 1; }
	@Implementation protected static int IsPrivateChatSupportedByMCU() { return 1; }
	@Implementation protected static int IsLongTextSupportedByMCU() { return 1; }
	@Implementation protected static int IsNewMarkTypeSupportedByMCU() { return 1; }
	@Implementation protected static int IsPauseRecordingSupportedByMCU() { return 1; }
	@Implementation protected static int IsSelfPictureSupportedByMCU() { return 1; }
	@Implementation protected static int IsUserSupportMeetingControl(int slotID) { return 1; }
	@Implementation protected static int IsMeetingControlSupportedByMCU() { return M().m_iMeetingControl; }
	@Implementation protected static int IsTokenHolderPollSupportedByMCU() { return M().m_iHolderPoll; }
	@Implementation protected static int IsBanUserIDSupportedByMCU() { return M().m_iBan; }
	@Implementation protected static int ReconnectNameSupportedByMCU() { return M().m_iBan; }
	@Implementation protected static int IsPlugInSupportedByMCU() { return M().m_iPlugIn; }
	@Implementation protected static int IsPlugInControlDataSupportedByMCU() { return M().m_iPlugIn; }
	@Implementation protected static int MaxParticipantAudioChannel() { return M().m_iAudioChannels; }
	@Implementation protected static int MaxParticipantVideoChannel() { return M().m_iVideoChannels; }
	@Implementation protected static int GetPacketHeaderSize() { return HEADER_SIZE; }
	@Implementation protected static int GetMTUSize() { return 1400; }
	@Implementation protected static int GetTargetRate() { return 256000; }
	@Implementation protected static int GetMaxBandwidth() { return 512000; }
	@Implementation protected static void AvPreference(int id, int[] ppref, int[] ptgt)
	{
		int[] codecs = id != 0 ? new int[] {232, 129, 152, 120, 168} : new int[] {0xd8, 0xc8, 0x82};
		ppref[0] = codecs.length;
		System.arraycopy(codecs, 0, ptgt, 0, Math.min(codecs.length, ptgt.length));
	}
	@Implementation protected static String GetSkinDll() { return ""; }
	@Implementation protected static String GetSkin2Dll() { return ""; }

	// the meeting file and my role
	@Implementation protected static int GetWorkMode() { return M().m_iWorkMode; }
	@Implementation protected static int IsThirdParty() { return M().m_iThirdParty; }
	@Implementation protected static int IsMeetingSpecified() { return B(M().m_bSpecified); }
	@Implementation protected static int IsTokenOwner() { return B(M().m_bOwner); }
	@Implementation protected static int IsInvitedGuest() { return B(!M().m_bOwner && M().m_bSpecified); }
	@Implementation protected static void GetCacheUserName(String[] sz) { sz[0] = M().m_strMyName; }
	@Implementation protected static void GetCacheUserID(String[] sz) { sz[0] = M().m_strCacheUserID.length() > 0 ? M().m_strCacheUserID : M().m_strMyName; }
	@Implementation protected static void GetCachePassword(String[] sz) { sz[0] = M().m_strCachePassword; }
	@Implementation protected static void GetUserID(String[] sz) { sz[0] = M().m_strMyName; }
	@Implementation protected static void GetMeetingID(String[] sz) { sz[0] = M().m_strFile != null ? M().m_strFile : ""; }
	@Implementation protected static int GetDefaultPassword(String[] psz) { psz[0] = ""; return 0; }

	// the meeting as it is now
	@Implementation protected static int IsConnecting() { return M().m_iConnecting; }
	@Implementation protected static int IsConnected() { return B(M().m_bConnected); }
	@Implementation protected static int IsQuitSession() { return B(M().m_bQuit); }
	@Implementation protected static int GetSSRC() { return M().m_iMyID; }
	@Implementation protected static int IsTokenHolder() { return B(M().IsHolder()); }
	@Implementation protected static int GetTokenHolder() { return M().m_iHolderID; }
	@Implementation protected static int HasQuestionRequest() { return B(M().m_bQuestion); }
	@Implementation protected static int GetDataSender() { return M().m_iDataSender; }
	@Implementation protected static int IsDataSender() { return B(M().m_bConnected && M().m_iDataSender == M().m_iMyID); }
	@Implementation protected static int GetController() { return M().m_iController; }
	@Implementation protected static int IsController() { return B(M().m_bConnected && M().m_iController == M().m_iMyID); }
	@Implementation protected static int GetMeetingControl() { return M().m_iControlFlag; }
	@Implementation protected static int TokenHolderAcceptUninvitedGuest() { return M().m_iAcceptGuest; }
	@Implementation protected static int GetRecordingStatus() { return M().m_iRecording; }
	@Implementation protected static int IsIdleMode() { return M().m_iIdle; }
	@Implementation protected static int GetVideoSendingStatus(int bSend) { return bSend == M().m_iMyID ? M().m_iVideoSending : 1; }
	@Implementation protected static void SelfPicture(int nSlotID, int[] pSize, String[] pszPath)
	{
		boolean bMine = nSlotID == M().m_iMyID;
		pSize[0] = bMine ? M().m_iPictureType : 0;
		pszPath[0] = bMine ? M().m_strPicture : "";
	}

	// the packet header this kernel writes (ShadowJNcmd.WriteTimestampGiven): sender at 0..1
	@Implementation protected static int ParseSSRC(byte[] data) { return ((data[0] & 0xff) << 8) | (data[1] & 0xff); }
	@Implementation protected static short ReadPacketNo(byte[] data) { return (short) (((data[3] & 0xff) << 8) | (data[4] & 0xff)); }
	@Implementation protected static byte[] GetPacketPayload(byte[] data)
	{
		byte[] payload = new byte[Math.max(0, data.length - HEADER_SIZE)];
		System.arraycopy(data, Math.min(HEADER_SIZE, data.length), payload, 0, payload.length);
		return payload;
	}

	// plug-in channels (0 = failure here, as jnkernel says)
	@Implementation protected static int GetPlugInChannelPropertyguid(int SST, int[] targetUserID, short[] taskClass, short[] taskID, byte[] addInfo)
	{
		Meeting.Channel ch = M().FindChannel(SST);
		if (ch == null)
			return 0;
		targetUserID[0] = ch.m_iData1;
		taskClass[0] = ch.m_sData2;
		taskID[0] = ch.m_sData3;
		System.arraycopy(ch.m_Data4, 0, addInfo, 0, Math.min(8, addInfo.length));
		return 1;
	}
	@Implementation protected static int GetPlugInChannelProperty(int SST, int propertyType, byte[] guid, byte[] value, int[] byteCount)
	{
		Meeting.Channel ch = M().FindChannel(SST);
		if (ch == null || value == null)
			return 0;
		byte[] data;
		switch (propertyType) {
		case 7: // static data
			data = ch.m_StaticData;
			break;
		case 8: // receive priority
			data = new byte[] {(byte) ch.m_iRecvPrio, (byte) (ch.m_iRecvPrio >> 8), (byte) (ch.m_iRecvPrio >> 16), (byte) (ch.m_iRecvPrio >> 24)};
			break;
		case 3: // type
			data = new byte[] {(byte) ch.m_iType, 0, 0, 0};
			break;
		case 5: // owner
			data = new byte[] {(byte) ch.m_iOwnerID, (byte) (ch.m_iOwnerID >> 8), 0, 0};
			break;
		default:
			return 0;
		}
		int iLen = Math.min(data.length, value.length);
		System.arraycopy(data, 0, value, 0, iLen);
		if (byteCount != null)
			byteCount[0] = iLen;
		return 1;
	}
}
