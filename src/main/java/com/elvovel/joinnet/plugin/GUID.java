/*
 * Holds a 128-bit identifier split into a 32-bit field, two 16-bit fields and eight bytes, and
 * converts it to and from text. ToGUID parses the dashed hex form, IsEqual compares field by
 * field, and toString prints each field in hex inside braces. Every constructor gives Data4 eight
 * bytes, and IsEqual and toString index it up to 7.
 */
package com.elvovel.joinnet.plugin;

import android.util.Log;

public class GUID {
	/**
	 * Shared instance with every field zero.
	 */
	public static GUID GUID_NULL = new GUID(0,(short)0,(short)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0);
	public int Data1;
	public short Data2, Data3;
	public byte[] Data4;

    @Override
    public String toString() {
        // Prints the eleven fields comma-separated rather than in the dashed form. ToGUID splits
        // on dashes and needs five groups, so it returns null for this output.
        return String.format("{%#08x,%#04x,%#04x,%#02x,%#02x,%#02x,%#02x,%#02x,%#02x,%#02x,%#02x}", Data1, Data2, Data3, Data4[0], Data4[1], Data4[2], Data4[3], Data4[4], Data4[5], Data4[6], Data4[7]);
    }

    public GUID() {
		this.Data1 = 0x00000000;
		this.Data2 = 0x0000;
		this.Data3 = 0x0000;
		this.Data4 = new byte[8];
	}
	
	public GUID(int Data1, short Data2, short Data3, byte Data4_1, byte Data4_2, byte Data4_3, byte Data4_4, byte Data4_5, byte Data4_6, byte Data4_7, byte Data4_8) {
		this.Data1 = Data1;
		this.Data2 = Data2;
		this.Data3 = Data3;
		this.Data4 = new byte[8];
		this.Data4[0] = Data4_1;
		this.Data4[1] = Data4_2;
		this.Data4[2] = Data4_3;
		this.Data4[3] = Data4_4;
		this.Data4[4] = Data4_5;
		this.Data4[5] = Data4_6;
		this.Data4[6] = Data4_7;
		this.Data4[7] = Data4_8;
	}
	
	/**
	 * Gives the copy its own Data4 array, so later changes to one object's bytes do not reach the
	 * other. guid must be non-null with at least eight Data4 bytes.
	 */
	public GUID(GUID guid) {
		this.Data1 = guid.Data1;
		this.Data2 = guid.Data2;
		this.Data3 = guid.Data3;
		this.Data4 = new byte[8];
		System.arraycopy(guid.Data4, 0, this.Data4, 0, this.Data4.length);  
	}
	
	/**
	 * Returns false for null. Otherwise it stops at the first differing field and compares Data4
	 * byte by byte over this object's array length.
	 */
	public boolean IsEqual(GUID guid) {
		if (guid == null)
			return false;
		
		boolean bRet = true;
		
		if (bRet)
			if (this.Data1 != guid.Data1)
				bRet = false; 
		
		if (bRet)
			if (this.Data2 != guid.Data2)
				bRet = false;
		
		if (bRet)
			if (this.Data3 != guid.Data3)
				bRet = false;
		
		if (bRet)
			for (int i = 0; i < this.Data4.length; i++)
				if (this.Data4[i] != guid.Data4[i])
					{
						bRet = false;
						break;
					}

		return bRet;
	}
	
	/**
	 * Drops braces and surrounding spaces. It then needs exactly five dash-separated hex groups of
	 * at most 8, 4, 4, 4 and 12 digits; a wrong count, an empty or too long group, or bad hex
	 * gives null. For example, "{12345678-9ABC-DEF0-1122-334455667788}" gives Data1 0x12345678,
	 * Data4[0..1] 0x11, 0x22 and Data4[2..7] 0x33 through 0x88.
	 */
	public static GUID ToGUID(String strGuid) {
        if (strGuid == null)
            return null;

        GUID guid = null;
        long lData;

        try {
            String[] strFiled = strGuid.replace("{", "").replace("}", "").trim().split("-");

            if (strFiled.length != 5 || strFiled[0].length() <= 0 || strFiled[0].length() > 8 || strFiled[1].length() <= 0
                    || strFiled[1].length() > 4 || strFiled[2].length() <= 0 || strFiled[2].length() > 4 || strFiled[3].length() <= 0
                    || strFiled[3].length() > 4 || strFiled[4].length() <= 0 || strFiled[4].length() > 12)
                return null;

            guid = new GUID();
            // Parsed as long because eight hex digits can exceed int range. The cast wraps, so
            // "FFFFFFFF" becomes -1; the 16-bit fields wrap the same way through int, so "FFFF"
            // gives -1.
            guid.Data1 = (int) Long.parseLong(strFiled[0], 16);
            guid.Data2 = (short) Integer.parseInt(strFiled[1], 16);
            guid.Data3 = (short) Integer.parseInt(strFiled[2], 16);
            // The fourth group fills the first two Data4 bytes, high byte first. A shorter group
            // counts as left-padded with zeros, so "1" gives 0x00, 0x01.
            lData = Integer.parseInt(strFiled[3], 16);
            guid.Data4[0] = (byte) (lData >> 8);
            guid.Data4[1] = (byte) lData;
            // The last group yields up to 48 bits, split into six bytes from bit 40 down to bit 0.
            lData = Long.parseLong(strFiled[4], 16);
            guid.Data4[2] = (byte) (lData >> 40);
            guid.Data4[3] = (byte) (lData >> 32);
            guid.Data4[4] = (byte) (lData >> 24);
            guid.Data4[5] = (byte) (lData >> 16);
            guid.Data4[6] = (byte) (lData >> 8);
            guid.Data4[7] = (byte) lData;
        }
        catch (Exception e) {
            // Any parse exception is logged and the result becomes null, the same outcome as a
            // rejected format.
            Log.d("JoinNet", e.toString());
            guid = null;
        }

        return guid;
	}
}
