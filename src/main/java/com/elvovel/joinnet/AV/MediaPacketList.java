/*
 * A LinkedList used as a packet queue; its helpers build a MediaPacket from raw media or from a
 * packet with its header and append it to the tail.
 */
package com.elvovel.joinnet.AV;

import java.util.LinkedList;

public class MediaPacketList extends LinkedList<MediaPacket> {
	/**
	 * Incremented on every AddMediaToTail call, even when SetMedia fails, and wraps around as a
	 * short.
	 */
	protected short m_wPacketNum;

    public boolean AddMediaToTail(byte[] pMedia, int iMediaSize, int dwTimeStamp, int iMediaType)
	{
		MediaPacket mp = new MediaPacket();
		if (mp.SetMedia(pMedia, 0, iMediaSize, dwTimeStamp, m_wPacketNum++, iMediaType))
		{
			return add(mp);
		}
		
		return false;
	}
	
	public boolean AddPacketToTail(byte[] pPacket, int iPacketSize, int iMediaType)
	{
		MediaPacket mp = new MediaPacket();
		if (!mp.SetPacket(pPacket, iPacketSize, iMediaType))
			return false;
		else
			return add(mp);
	}
	    
}
