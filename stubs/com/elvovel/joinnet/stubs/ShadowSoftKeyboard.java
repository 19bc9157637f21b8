package com.elvovel.joinnet.stubs;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Stands in for the device's soft keyboard: while it shows (toggled or shown by the program), the
 * input method is active, as on a device whose keyboard is up. Robolectric's own shadow never
 * reports an active input method, so keys meant for it went nowhere.
 */
@Implements(InputMethodManager.class)
public class ShadowSoftKeyboard extends ShadowInputMethodManager
{
	@Implementation
	protected boolean isActive()
	{
		// On devices, a focused editor makes it true even with the keyboard hidden.
		return isSoftInputVisible();
	}
}
