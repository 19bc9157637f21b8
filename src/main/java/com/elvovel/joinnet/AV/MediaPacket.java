/*
 * Holds one media packet as a byte array made of a jnkernel header followed by the payload, with 8
 * extra bytes allocated past the end. SetPacket copies a packet that already has its header. The
 * SetMedia overloads copy raw payload after the header and let jnkernel write the timestamp and
 * packet number. m_nPacketSize counts the header plus the payload only.
 */
package com.elvovel.joinnet.AV;

import com.elvovel.joinnet.jnkernel;

public class MediaPacket {
	public byte[] m_pPacket;
	public boolean m_bLastPacketLost;
	public int m_nPacketSize;
	public int m_nMediaType;

	public MediaPacket() {
		m_bLastPacketLost = false;
		m_nPacketSize = 0;
	}

	public int GetMediaLength() {
		int nMediaLength = (m_nPacketSize - jnkernel.jn_info_GetPacketHeaderSize());
		// Clamped so an empty or released packet reports 0 payload bytes rather than a negative
		// length.
		if (nMediaLength < 0)
			nMediaLength = 0;
		return nMediaLength;
	}

	public byte[] GetPacket() {
		return m_pPacket;
	}

	public boolean SetPacket(byte[] pPacket, int nPacketSize, int nMediaType) {
		int nHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
		int nMediaSize = nPacketSize - nHeaderSize;
		// The header size cancels out, so the array is nPacketSize + 8 bytes, and pPacket must
		// hold at least nPacketSize bytes.
		int nTotalSize = nHeaderSize + nMediaSize + 8;

		m_pPacket = new byte[nTotalSize];
		if (m_pPacket == null)
			return false;

		System.arraycopy(pPacket, 0, m_pPacket, 0, nPacketSize);
		m_nPacketSize = nPacketSize;
		m_nMediaType = nMediaType;
		return true;
	}

	public boolean SetMedia(byte[] pMedia, int iOffset, int nMediaSize, int dwTimeStamp, short wPacketNum, int nMediaType) {

		int nHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
		int nTotalSize = nHeaderSize + nMediaSize + 8;

		m_pPacket = new byte[nTotalSize];
		if (m_pPacket == null)
			return false;

		System.arraycopy(pMedia, iOffset, m_pPacket, nHeaderSize, nMediaSize);

		jnkernel.jn_command_write_timestamp_given(m_pPacket, dwTimeStamp, wPacketNum);

		m_nPacketSize = nHeaderSize + nMediaSize;
		m_nMediaType = nMediaType;
		return true;
	}

	public boolean SetMedia(short[] pMedia, int iOffset, int iLen, int dwTimeStamp, short wPacketNum, int nMediaType) {

		int nHeaderSize = jnkernel.jn_info_GetPacketHeaderSize();
		int nTotalSize = iLen * 2 + nHeaderSize + 8;

		m_pPacket = new byte[nTotalSize];
		if (m_pPacket == null)
			return false;

		for (int i = 0; i < iLen; ++i) {
			// Samples are stored little-endian: 0x1234 becomes 0x34 followed by 0x12.
			m_pPacket[i * 2 + nHeaderSize] = (byte) (pMedia[iOffset + i]);
			m_pPacket[i * 2 + nHeaderSize + 1] = (byte) (pMedia[iOffset + i] >> 8);
		}

		jnkernel.jn_command_write_timestamp_given(m_pPacket, dwTimeStamp, wPacketNum);

		m_nPacketSize = iLen * 2 + nHeaderSize;
		m_nMediaType = nMediaType;
		return true;
	}

	public void Release() {
		// Only the size is reset; the array stays, and GetPacket still returns it.
		m_nPacketSize = 0;
	}
}
