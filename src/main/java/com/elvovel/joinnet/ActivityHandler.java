/*
 * Hands out a unique, increasing token to each handler instance (starting at 1) and declares the
 * activity-result callback.
 */
package com.elvovel.joinnet;

import android.content.Intent;

public abstract class ActivityHandler
{
  protected static int					g_iToken = 1;

	public int						m_iToken = g_iToken++;

	abstract public	void									onActivityResult(int RequestCode, Intent Data);
}
