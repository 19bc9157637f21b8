package com.elvovel.joinnet.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Stands in for the host's managed dialogs as Android runs them: showDialog(id, args) creates the
 * dialog through onCreateDialog(id, args) and prepares it through onPrepareDialog(id, dialog, args)
 * before showing it. Robolectric's own shadow calls only the one-argument onCreateDialog(id), which
 * an activity overriding the two-argument form never sees.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@RealObject Activity m_Activity;

	@Implementation
	protected boolean showDialog(int iID, Bundle Args)
	{
		Map<Integer, Dialog> Dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog d = Dialogs.get(iID);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(Activity.class, m_Activity, "onCreateDialog", ClassParameter.from(int.class, iID), ClassParameter.from(Bundle.class, Args));
			if (d == null)
				return false;
			Dialogs.put(iID, d);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, m_Activity, "onPrepareDialog", ClassParameter.from(int.class, iID), ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, Args));
		d.show();
		return true;
	}
}
