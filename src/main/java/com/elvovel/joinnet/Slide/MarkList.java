package com.elvovel.joinnet.Slide;

import java.util.LinkedList;
import java.util.ListIterator;

public class MarkList extends LinkedList<JNMark> {
	/**
	 * Finds the ID referred by iID in the ID list of the referring mark.
	 * @param pIDMark   Referring mark.
	 * @param iID       Referred ID.
	 * @return          The next ID in m_IDs if it belongs to a mark of shape 10 in this list,
	 *                  otherwise iID; -1 if iID is not positive or not in m_IDs.
	 */
	public int GetReferredID(JNMark pIDMark, int iID) {
		// Example: with m_IDs [4, 7], iID 4 gives 7 only if mark 7 is in this list with shape 10,
		// otherwise 4; iID 7, being last, gives 7; iID 9 gives -1.
		int iRef = iID;
		if(iRef <= 0)
			iRef = -1;
		else {
			int iIDCount = pIDMark.m_IDs.size();
			int iIndex;
			for(iIndex = 0; iIndex < iIDCount; iIndex++)
				if(iID == pIDMark.m_IDs.get(iIndex))
					break;
			if(iIndex >= iIDCount)
				iRef = -1;
			else if(iIndex < iIDCount - 1) {
				int iNextID = pIDMark.m_IDs.get(iIndex + 1);
				int pos = FindMark(iNextID);
				if(pos >= 0) {
					JNMark pRefMark = get(pos);
					if(pRefMark.m_Shape == 10)
						iRef = iNextID;
				}
			}
			
		}
		
		return iRef;
	}
	/**
	 * Linear scan that returns the 0-based position of the first mark with this ID, or -1.
	 */
	int FindMark(int iID) {
		int iIndex = 0;
		for(ListIterator<JNMark> Iterator = listIterator(); Iterator.hasNext(); iIndex++) {
			JNMark pMark = Iterator.next();
			if(pMark.m_iID == iID)
				return iIndex;
		}
		return -1;
	}


}
