package com.elvovel.joinnet.stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the handle tables of the native codec libraries (Jav): the int handles their
 * Alloc calls hand out, each naming one codec state kept here. 0 is never handed out.
 */
public class StubHandles
{
	private static final Map<Integer, Object> g_Objects = new HashMap<>();
	private static int g_iNext = 0;

	public static synchronized int Put(Object Obj)
	{
		if(++g_iNext == 0)
			++g_iNext;
		g_Objects.put(g_iNext, Obj);
		return g_iNext;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T Get(int iID)
	{
		return (T)g_Objects.get(iID);
	}

	public static synchronized void Remove(int iID)
	{
		g_Objects.remove(iID);
	}
}
