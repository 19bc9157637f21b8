/*
 * A table row that shows one participant: a name label, a status icon and a capabilities icon, all
 * driven by the ControlPanel.UserInfo passed to SetUser. The first SetUser reads the inflated
 * row's text size, margins and icon sizes into shared static defaults. onAttachedToWindow then
 * applies the shared current sizes to every row as it is attached. UpdateStatus repaints the three
 * children from the user record and kernel queries, then refreshes any rows whose ids were
 * registered through AddSipViewId. A static reference keeps at most one row selected at a time.
 */
package com.elvovel.joinnet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;

import java.util.LinkedList;

public class CPUserLayout extends TableRow implements View.OnClickListener
{
	public	ControlPanel.UserInfo			m_UserInfo;
	/**
	 * View ids of other rows in the same parent that UpdateStatus refreshes after repainting this
	 * row; the list is created lazily by AddSipViewId and may hold the same id more than once.
	 */
	public	LinkedList<Integer>				m_SipViewId;
	/**
	 * Set through QuestionPending; it only affects the status icon of rows whose dwUserType is 0.
	 */
	boolean													m_bQuestionPending;

	/**
	 * The one row currently selected, shared by all rows so that SetSelected can clear the
	 * previous selection.
	 */
	static	CPUserLayout						m_Selected;
	
	/**
	 * Default text colours of the name label, taken from the first row loaded, and restored for
	 * users who are neither the first questioner nor the controller.
	 */
	static ColorStateList						m_DefColorStateList;
	
	/**
	 * Set once the Std values below have been read from a real row, so LoadStdLayout runs only on
	 * the first SetUser.
	 */
	static boolean									m_bStdParams = false;

	/**
	 * Each Std field holds the value read from the inflated layout, and its partner without Std is
	 * the value applied in onAttachedToWindow; both start with the same literal and only the
	 * current ones are read here. Text sizes are in scaled pixels, matching
	 * TextView.setTextSize(float).
	 */
	static	float										 m_fStdTextSize = 28;
	static	float										 m_fTextSize = 28;
	static	int											m_iStdTextMarginLeft = 0;
	static	int											m_iTextMarginLeft = 0;
	static	int											m_iStdTextMarginRight = 0;
	static	int											m_iTextMarginRight = 0;
	static	int											m_iStdTextMarginTop = 0;
	static	int											m_iTextMarginTop = 0;
	static	int											m_iStdTextMarginBottom = 0;
	static	int											m_iTextMarginBottom = 0;

	static	int											m_iStdStatusCx = 32;
	static	int											m_iStatusCx = 32;
	static	int											m_iStdStatusCy = 30;
	static	int											m_iStatusCy = 30;
	static	int											m_iStdStatusMarginLeft = 0;
	static	int											m_iStatusMarginLeft = 0;
	static	int											m_iStdStatusMarginRight = 0;
	static	int											m_iStatusMarginRight = 0;
	static	int											m_iStdStatusMarginTop = 0;
	static	int											m_iStatusMarginTop = 0;
	static	int											m_iStdStatusMarginBottom = 0;
	static	int											m_iStatusMarginBottom = 0;

	static	int											m_iStdCapCx = 32;
	static	int											m_iCapCx = 32;
	static	int											m_iStdCapCy = 30;
	static	int											m_iCapCy = 30;
	static	int											m_iStdCapMarginLeft = 0;
	static	int											m_iCapMarginLeft = 0;
	static	int											m_iStdCapMarginRight = 0;
	static	int											m_iCapMarginRight = 0;
	static	int											m_iStdCapMarginTop = 0;
	static	int											m_iCapMarginTop = 0;
	static	int											m_iStdCapMarginBottom = 0;
	static	int											m_iCapMarginBottom = 0;
	
	public CPUserLayout(Context context)
	{
		super(context);
	}

	public CPUserLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Copies the name label's colours, text size and margins and the two icons' sizes and margins
	 * into the static Std fields. Any missing child or missing layout params leaves the earlier
	 * values in place.
	 */
	public static void LoadStdLayout(CPUserLayout UserLayout)
	{
		TextView							NameView;
		ImageView							StatusView;
		ImageView							CapView;
		
		NameView = (TextView)UserLayout.findViewById(R.id.UserName);
		if (NameView != null)
		{
			ViewGroup.MarginLayoutParams	lp;
			DisplayMetrics				Dm;
			
			m_DefColorStateList = NameView.getTextColors();
			m_fStdTextSize = NameView.getTextSize();
			
			Dm = UserLayout.getResources().getDisplayMetrics();
			// getTextSize returns pixels and setTextSize(float) expects scaled pixels, so the
			// value is divided by scaledDensity; for example 42 px at a scaledDensity of 1.5 gives
			// 28.
			m_fStdTextSize /= Dm.scaledDensity;
			
			lp = (ViewGroup.MarginLayoutParams)NameView.getLayoutParams();
			if (lp != null)
			{
				m_iStdTextMarginLeft = lp.leftMargin;
				m_iStdTextMarginRight = lp.rightMargin;
				m_iStdTextMarginTop = lp.topMargin;
				m_iStdTextMarginBottom = lp.bottomMargin;
			}
		}
		
		StatusView = (ImageView)UserLayout.findViewById(R.id.Status);
		if (StatusView != null)
		{
			ViewGroup.MarginLayoutParams	lp;
			
			lp = (ViewGroup.MarginLayoutParams)StatusView.getLayoutParams();
			if (lp != null)
			{
				m_iStdStatusCx = lp.width;
				m_iStdStatusCy = lp.height;
				m_iStdStatusMarginLeft = lp.leftMargin;
				m_iStdStatusMarginRight = lp.rightMargin;
				m_iStdStatusMarginTop = lp.topMargin;
				m_iStdStatusMarginBottom = lp.bottomMargin;
			}
		}
		
		CapView = (ImageView)UserLayout.findViewById(R.id.Capabilities);
		if (CapView != null)
		{
			ViewGroup.MarginLayoutParams	lp;
			
			lp = (ViewGroup.MarginLayoutParams)CapView.getLayoutParams();
			if (lp != null)
			{
				m_iStdCapCx = lp.width;
				m_iStdCapCy = lp.height;
				m_iStdCapMarginLeft = lp.leftMargin;
				m_iStdCapMarginRight = lp.rightMargin;
				m_iStdCapMarginTop = lp.topMargin;
				m_iStdCapMarginBottom = lp.bottomMargin;
			}
		}
	}
	
	/**
	 * Applies the shared current sizes each time the row is attached. The name label is not just
	 * resized: it is replaced by a new TextView at the same child index, with the same text, id
	 * and colours, the current text size, and the old layout params given the current margins.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		TextView		NameView;
		ImageView		StatusView;
		ImageView		CapView;
		
		super.onAttachedToWindow();
		
		NameView = (TextView)findViewById(R.id.UserName);
		if (NameView != null)
		{
			CharSequence									csText;
			int												iIndex;
			ViewGroup.MarginLayoutParams			lp;
			
			csText = NameView.getText();

			// The index and the layout params are captured before removeView so that the new label
			// goes back into the same slot with the same params.
			iIndex = indexOfChild(NameView);
			lp = (ViewGroup.MarginLayoutParams)NameView.getLayoutParams();
			
			ColorStateList		ColorList;
						
			ColorList = NameView.getTextColors();
			
			removeView(NameView);

			NameView = new TextView(getContext());

			NameView.setText(csText);
			NameView.setId(R.id.UserName);
			NameView.setTextSize(m_fTextSize);
			NameView.setTextColor(ColorList);
			
			// The new label is added without params, so the old params, now with the current
			// margins, are set on it afterwards.
			addView(NameView, iIndex);

			if (lp != null)
			{
				lp.leftMargin = m_iTextMarginLeft;
				lp.rightMargin = m_iTextMarginRight;
				lp.topMargin = m_iTextMarginTop;
				lp.bottomMargin = m_iTextMarginBottom;
				NameView.setLayoutParams(lp);
			}
		}
		
		StatusView = (ImageView)findViewById(R.id.Status);
		if (StatusView != null)
		{
			ViewGroup.MarginLayoutParams	lp;
			
			lp = (ViewGroup.MarginLayoutParams)StatusView.getLayoutParams();
			if (lp != null)
			{
				// Width and height are overwritten as well as the margins, so the current icon
				// sizes replace the ones from the XML.
				lp.width = m_iStatusCx;
				lp.height = m_iStatusCy;
				lp.leftMargin = m_iStatusMarginLeft;
				lp.rightMargin = m_iStatusMarginRight;
				lp.topMargin = m_iStatusMarginTop;
				lp.bottomMargin = m_iStatusMarginBottom;
				
				StatusView.setLayoutParams(lp);
			}
		}
		
		CapView = (ImageView)findViewById(R.id.Capabilities);
		if (CapView != null)
		{
			ViewGroup.MarginLayoutParams	lp;
			
			lp = (ViewGroup.MarginLayoutParams)CapView.getLayoutParams();
			if (lp != null)
			{
				lp.width = m_iCapCx;
				lp.height = m_iCapCy;
				lp.leftMargin = m_iCapMarginLeft;
				lp.rightMargin = m_iCapMarginRight;
				lp.topMargin = m_iCapMarginTop;
				lp.bottomMargin = m_iCapMarginBottom;
				
				CapView.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Binds a user to this row and gives the row the view id that other rows use in m_SipViewId to
	 * find it. The first call captures the layout defaults from this row before anything is
	 * changed.
	 */
	void SetUser(final ControlPanel.UserInfo UserInfo, int iViewId)
	{
		TextView		NameView;
		ImageView		StatusView;
		ImageView		CapView;

		if (m_bStdParams == false)
		{
			LoadStdLayout(this);
			m_bStdParams = true;
		}
		
		setId(iViewId);
		
		m_UserInfo = UserInfo;
		
		NameView = (TextView)findViewById(R.id.UserName);
		// Each child forwards its clicks to this row through onClick, so a tap on any part of the
		// row reaches the row's own click listener.
		if (NameView != null)
			NameView.setOnClickListener(this);
		
		StatusView = (ImageView)findViewById(R.id.Status);
		if (StatusView != null)
			StatusView.setOnClickListener(this);
		
		CapView = (ImageView)findViewById(R.id.Capabilities);
		if (CapView != null)
			CapView.setOnClickListener(this);
		
		UpdateStatus();
	}
	
	/**
	 * Rebuilds the label text and colour, the status icon and the capability icon from m_UserInfo,
	 * and does nothing until SetUser has run.
	 */
	public void UpdateStatus()
	{
		TextView		NameView;
		ImageView		StatusView;
		ImageView		CapView;
		
		if (m_UserInfo == null)
			return;
		
		NameView = (TextView)findViewById(R.id.UserName);
		if (NameView != null)
		{
			String		strText;
		
			strText = new String(m_UserInfo.wName);
			// For users with dwUserType 0, the first sender reported by MultipleQuestioners gets a
			// '*' prefix and red text, the controller gets green, and everyone else gets the
			// default colours.
			if (m_UserInfo.dwUserType == 0)
			{
				if (m_UserInfo.iUserID == MultipleQuestioners.GetSenderID(0))
				{
					strText = "*" + strText;					
					NameView.setTextColor(Color.RED);
				}
				else if (m_UserInfo.iUserID == jnkernel.jn_info_GetController())
					NameView.setTextColor(Color.GREEN);
				else
					NameView.setTextColor(m_DefColorStateList);
			}
			else
			{
				String		strUserName;
				
				// For other user types, the control panel's name for the same id is trimmed and
				// appended after the IDS_SIP_VIA text. An empty name, or an empty IDS_SIP_VIA
				// string, leaves the plain name.
				strUserName = JoinNet.g_ControlPanel.GetUserName(m_UserInfo.iUserID);
				strUserName = strUserName.trim();
				if (strUserName.length() > 0)
				{
					String		strVia;
					
					strVia = JNUtil.LoadString(R.string.IDS_SIP_VIA);
					if (strVia.length() > 0)
						strText += (strVia + strUserName);
				}
			}
			NameView.setText(strText);
		}
			
		StatusView = (ImageView)findViewById(R.id.Status);
		if (StatusView != null)
		{
			int		iImageId;
			
			// A sender icon takes priority over the pending-question icon, and resource id 0
			// clears the background so that no icon is shown.
			if (MultipleQuestioners.IsSender(m_UserInfo.iUserID))
				iImageId = R.drawable.sender;
			else if ((m_UserInfo.dwUserType == 0) &&
							 (m_bQuestionPending == true))
				iImageId = R.drawable.question_pending;
			else
				iImageId = 0;
			
			StatusView.setBackgroundResource(iImageId);
			StatusView.invalidate();
		}
		
		CapView = (ImageView)findViewById(R.id.Capabilities);
		if (CapView != null)
		{
			int		iImageId;
			
			// The capability icon depends on bit value 2 of cap. With the bit set it shows
			// video_stopped when the kernel reports sending status 2, and sending_video otherwise.
			// Without the bit it shows no_video.
			if ((m_UserInfo.cap & 2) != 0)
			{
				if (jnkernel.jn_info_GetVideoSendingStatus(m_UserInfo.iUserID) == 2)
					iImageId = R.drawable.video_stopped;
				else
					iImageId = R.drawable.sending_video;
			}
			else
				iImageId = R.drawable.no_video;
			
			CapView.setBackgroundResource(iImageId);
			CapView.invalidate();
		}
		
		// Only rows with dwUserType 0 cascade. Each linked row is looked up by id in this row's
		// parent and repainted, and ids that no longer match a view are skipped.
		if ( (m_UserInfo.dwUserType == 0) &&
				 (m_SipViewId != null) && (m_SipViewId.size() > 0))
		{
			ViewGroup						vg;
			CPUserLayout				SipUserLayout;
			
			vg = (ViewGroup)getParent();
			if (vg != null)
			{
				for (int i = 0; i < m_SipViewId.size(); i++)
				{
					int						iSipViewId;
					
					iSipViewId = m_SipViewId.get(i);
					SipUserLayout = (CPUserLayout)vg.findViewById(iSipViewId);
					if (SipUserLayout != null)
						SipUserLayout.UpdateStatus();
				}
			}
		}
	}
	
	public void AddSipViewId(int iSipViewId)
	{
		if (m_SipViewId == null)
			m_SipViewId = new LinkedList<Integer>();
		m_SipViewId.add(iSipViewId);
	}
	
	/**
	 * indexOf compares boxed values, and removal goes by the returned position, so the id is
	 * removed by value, not treated as a list index. Only the first copy of a duplicated id is
	 * removed.
	 */
	public void RemoveSipViewId(int iSipViewId)
	{
		if (m_SipViewId != null)
		{
			int							iLocation;
			
			iLocation = m_SipViewId.indexOf(iSipViewId);
			if (iLocation >= 0)
				m_SipViewId.remove(iLocation);
		}
	}
	
	/**
	 * Stores the flag and repaints at once, so the status icon follows the call.
	 */
	public void QuestionPending(boolean bPending)
	{
		m_bQuestionPending = bPending;
		UpdateStatus();
	}
	
	@Override
	public void onClick(View view)
	{
		try
		{
			performClick();
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "CPUserLayout::onClick()");
		}
	}
	
	/**
	 * Selecting a row first deselects the previous one, which clears m_Selected, and then records
	 * this row. Selecting the already selected row runs the same steps on itself. The name label
	 * receives the same selected state as the row so that its appearance can follow it.
	 */
	public void SetSelected(boolean bSelected)
	{
		if (bSelected == true)
		{
			if (m_Selected != null)
				m_Selected.SetSelected(false);
		}
		
		setSelected(bSelected);
		
		TextView					NameView;

		NameView = (TextView)findViewById(R.id.UserName);
		if (NameView != null)
			NameView.setSelected(bSelected);
		
		if (bSelected == true)
			m_Selected = this;
		else
			m_Selected = null;
	}
}
