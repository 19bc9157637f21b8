/*
 * Copies the platform MenuItem show-as-action constants into static fields when the class loads,
 * and passes a chosen value on to a menu item's setShowAsAction.
 */
package com.elvovel.joinnet.fregment;

import android.view.MenuItem;

public class JNActionBar {
	public static int SHOW_AS_ACTION_NEVER;
	public static int SHOW_AS_ACTION_IF_ROOM;
	public static int SHOW_AS_ACTION_ALWAYS;
	public static int SHOW_AS_ACTION_WITH_TEXT;
	
	static {
    	SHOW_AS_ACTION_NEVER = MenuItem.SHOW_AS_ACTION_NEVER;
    	SHOW_AS_ACTION_IF_ROOM = MenuItem.SHOW_AS_ACTION_IF_ROOM;
    	SHOW_AS_ACTION_ALWAYS = MenuItem.SHOW_AS_ACTION_ALWAYS;
    	SHOW_AS_ACTION_WITH_TEXT = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
	}
	
	public static void SetShowAsAction(MenuItem item, int actionEnum) {
		item.setShowAsAction(actionEnum);
	}
}
