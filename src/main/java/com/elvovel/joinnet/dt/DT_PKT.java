/*
 * Builds and reads packets inside one byte array. The sizing constructor allocates header plus
 * payload and writes the header once. The wrapping constructor reads a packet at any offset of a
 * larger receive buffer. Every accessor adds m_iOffset and the header size to the payload offset
 * it is given, so callers never deal with the header.
 */
package com.elvovel.joinnet.dt;

import com.elvovel.joinnet.JNUI.JNUtil;

/**
 * Desktop-sharing packet: a 4-byte little-endian header holding the command type in the low byte
 * and the payload length in the upper 24 bits, then the payload. Offsets in the Get/Put methods
 * are payload offsets; multi-byte values are little-endian.
 */
public class DT_PKT {
	public static final int DT_PKT_HEADER_SIZE = 4;

	public byte[] m_Data;
	/**
	 * Where the packet's header starts in m_Data; it is 0 for packets built by the sizing
	 * constructor.
	 */
	public int m_iOffset;

	public DT_PKT(byte cmdType, int iPayloadSize) {
		m_Data = new byte[DT_PKT_HEADER_SIZE + iPayloadSize];
		m_iOffset = 0;
		// For example, command 2 with a 10-byte payload writes the header int 0x00000A02. A
		// payload size of 2^24 or more loses its high bits in the shift.
		JNUtil.SetInt((cmdType & 0xff) | (iPayloadSize << 8), m_Data, 0);
	}

	/**
	 * Wraps a packet that starts at iOffset of Data; nothing is copied.
	 */
	public DT_PKT(byte[] Data, int iOffset) {
		m_Data = Data;
		m_iOffset = iOffset;
	}

	public int GetCommandType() {
		return m_Data[m_iOffset] & 0xff;
	}

	/**
	 * Payload length, without the header.
	 */
	public int GetSize() {
		// The unsigned shift keeps a header with the top bit set from giving a negative size;
		// 0x00000A02 gives 10.
		return JNUtil.GetInt(m_Data, m_iOffset) >>> 8;
	}

	/**
	 * Unsigned, so status values from 128 up compare as written.
	 */
	public int GetByteData(int iOffset) {
		return m_Data[m_iOffset + DT_PKT_HEADER_SIZE + iOffset] & 0xff;
	}

	public short GetShortData(int iOffset) {
		return JNUtil.GetShort(m_Data, m_iOffset + DT_PKT_HEADER_SIZE + iOffset);
	}

	public int GetIntData(int iOffset) {
		return JNUtil.GetInt(m_Data, m_iOffset + DT_PKT_HEADER_SIZE + iOffset);
	}

	public void PutByteData(int iOffset, byte bData) {
		m_Data[m_iOffset + DT_PKT_HEADER_SIZE + iOffset] = bData;
	}

	public void PutShortData(int iOffset, short sData) {
		JNUtil.SetShort(sData, m_Data, m_iOffset + DT_PKT_HEADER_SIZE + iOffset);
	}

	public void PutIntData(int iOffset, int iData) {
		JNUtil.SetInt(iData, m_Data, m_iOffset + DT_PKT_HEADER_SIZE + iOffset);
	}

	public void PutData(int iOffset, byte[] pData, int iSize) {
		// Copies iSize bytes from the start of pData. It throws IndexOutOfBoundsException if
		// either array is too short.
		System.arraycopy(pData, 0, m_Data, m_iOffset + DT_PKT_HEADER_SIZE + iOffset, iSize);
	}
}
