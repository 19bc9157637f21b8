/*
 * Keeps a fixed pool of byte buffers split between a free list and the queue itself, where the
 * list holds filled buffers in arrival order. SetFifo sizes the pool and must run first, because
 * it creates the free list. A producer takes an empty buffer with GetBuffer, fills it and queues
 * it with Append. A consumer takes the oldest entry with RemoveHeadData and gives it back with
 * Return. m_iTotalBufCount counts the buffers in both lists together.
 */
package com.elvovel.joinnet.AV;

import android.os.Bundle;

import com.elvovel.joinnet.JNUI.JNLog;

import java.util.LinkedList;

public class FifoQueue extends LinkedList<FifoQueue.BufStruct>
{
    // Public Data
    public int      m_iTotalBufCount = 0;
    
    protected LinkedList<BufStruct> m_FreeBufList;
    protected int   m_iMaxBufSize = 0;
    
    public synchronized boolean SetFifo(int iCount, int iMaxBufSize) 
    {
        if (m_FreeBufList == null)
            m_FreeBufList = new LinkedList<BufStruct>();
        // A new buffer size throws away every buffer, free or queued, so the loop further down
        // reallocates the whole pool at the new size.
        if (iMaxBufSize != m_iMaxBufSize) {
            m_FreeBufList.clear();
            clear();
            m_iMaxBufSize = iMaxBufSize;
        }
        
        // Milti-Threading issue
        // m_iTotalBufCount only could increase/decrease in SetFifo() function
        // If decrease, only decrease m_FreeBufList, then fifo
        // If increase, only increase m_FreeBufList
        
        int iBufCount = m_FreeBufList.size() + size();
        // Shrinking removes free buffers first and only then the newest queued ones; with iCount
        // 4, three free and three queued, two free buffers are dropped and the queue is untouched.
        for (int i = iCount; i < iBufCount; i ++) {
            if (m_FreeBufList.isEmpty() == false)
                m_FreeBufList.removeLast();
            else if (isEmpty() == false)
                removeLast();
        }
        
        // Growth only ever adds empty buffers to the free list, never to the queue.
        for (int i = iBufCount; i < iCount; i++) {
            BufStruct BufS = new BufStruct();
            BufS.m_pData = new byte[iMaxBufSize];
            if (BufS.m_pData == null)
                break;
            m_FreeBufList.add(BufS);
        }
        m_iTotalBufCount = m_FreeBufList.size() + size(); 
        // True when the pool now holds exactly iCount buffers.
        return (m_iTotalBufCount == iCount);
    }
    
    public class BufStruct {
        public byte[] m_pData;
        public int    m_iSize;
        public long   m_dwTimeStamp;
        public Bundle m_bundle;
    }

    /**
     * Returns the oldest queued buffer, or null when the queue is empty or removal throws.
     */
    public synchronized BufStruct RemoveHeadData() 
    {
        try {
            if (isEmpty() == false)
                return removeFirst();
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "FifoQueue::RemoveHeadData()");
        }
        return null;
    }

    /**
     * With no free buffer and iRemains of zero or more, the oldest queued buffer is reused and
     * older entries are moved to the free list until iRemains stay queued; with five queued and
     * iRemains 2, one is returned, two are freed and two remain. A negative iRemains returns null
     * instead of dropping queued data.
     */
    public synchronized BufStruct GetBuffer(int iRemains) 
    {
        BufStruct BufS = null;
        try {
            if (m_FreeBufList.isEmpty() == false)
                BufS = m_FreeBufList.removeFirst();
            else if (iRemains >= 0) {
                int iCount = size();
                if (iCount > 0) {
                    BufS = removeFirst();
                    for (int i = iRemains + 1; i < iCount; i ++)
                        m_FreeBufList.add(removeFirst());
                }
            }
            // m_iSize is reset to the full capacity so the caller sees how much it may write, not
            // the length of the old data.
            if (BufS != null)
                BufS.m_iSize = m_iMaxBufSize;
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "FifoQueue::GetBuffer()");
            BufS = null;
        }
        return BufS;
    }

    /**
     * Wraps the caller's array in a new entry, without taking a pool buffer, and queues it at the
     * tail.
     */
    public synchronized boolean AppendBuffer(byte[] pData, int iSize, long dwTimeStamp, Bundle bundle) 
    {
        boolean bSuccess = false;
        try {
            BufStruct BufS = new BufStruct();
            BufS.m_pData = pData;
            BufS.m_iSize = iSize;
            BufS.m_dwTimeStamp = dwTimeStamp;
            BufS.m_bundle = bundle;
            add(BufS);
            bSuccess = true;
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "FifoQueue::AppendBuffer()");
        }
        return bSuccess;
    }

    public synchronized boolean Append(BufStruct BufS)
    {
        boolean bSuccess = false;
        try {
            add(BufS);
            bSuccess = true;
        }
        catch (Exception e)
        {
            JNLog.ReportException(e, "FifoQueue::AppendBuffer()");
        }
        return bSuccess;
    }

    /**
     * False before SetFifo has created the free list.
     */
    public boolean IsFreeBufAvail() 
    {
        return (m_FreeBufList != null && m_FreeBufList.isEmpty() == false);
    }

    /**
     * Puts a buffer back on the free list for GetBuffer to reuse; null is ignored.
     */
    public synchronized void Return(BufStruct BufS) 
    {
        if (BufS != null) {
            try {
                m_FreeBufList.add(BufS);
            }
            catch (Exception e)
            {
                JNLog.ReportException(e, "FifoQueue::Return()");
            }
        }
    }
}
