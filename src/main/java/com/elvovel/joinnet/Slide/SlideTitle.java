/*
 * Keeps a slide picker: a title button for the current slide, an optional group button for the
 * page inside a group, previous and next buttons, and a dialog that lists every slide in an
 * expandable list. The kernel's slide indexes map through m_SlideToCombo to rows of
 * m_SlideInfoList, and m_iCurSelected with m_iCurGSelected mark the selected row and the child
 * inside a group row. AddSlide and DeleteSlide keep the map, the rows and the selection in step.
 * SetCurSel draws the chosen row on the buttons. SetLayout must run before any selection change,
 * because SetCurSel dereferences m_SlideButton.
 */
package com.elvovel.joinnet.Slide;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.SizeF;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.jnkernel;
import com.elvovel.joinnet.Slide.WhiteBoard.SlideInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class SlideTitle implements android.view.View.OnClickListener {

	/**
	 * Called only after the user moves the selection, from the previous and next buttons or from
	 * the list dialog, and never after programmatic SetCurSel calls.
	 */
	public interface onSelChangeListener { void onSelChange(); };
	protected onSelChangeListener m_SelChangeListener;
	
	public View m_GroupTextView;
	public Button m_GroupButton;
	Button m_SlideButton;
	/**
	 * Row in m_SlideInfoList that is selected, or -1 for none.
	 */
	protected int m_iCurSelected = -1;
	/**
	 * Child position inside a group row, or -1 when a whole row or a standalone slide is selected.
	 */
	protected int m_iCurGSelected = -1;
	int m_iItemCount = 0;
	/**
	 * Rows before this index hold slides (bSlide). Non-slide files are appended after them, so new
	 * slides are inserted at this boundary.
	 */
	int m_iNumSlides = 0;
	protected LinkedList<SlideInfo> m_SlideInfoList = new LinkedList<SlideInfo>();
	/**
	 * Indexed by kernel slide index, giving that slide's row, or -1 once it is deleted or was
	 * reported deleted when added.
	 */
	protected LinkedList<Integer> m_SlideToCombo = new LinkedList<Integer>();
	protected Dialog m_Dialog;
	View m_DialogView;
	View.OnClickListener m_PrevNextListener;
	ImageButton m_PrevButton;
	ImageButton m_NextButton;
	

	protected SlideTitle() {
	}


	/**
	 * Can be called again with a new layout. The listeners are built once and reused, and the
	 * current selection and the group widgets' visibility carry over onto the new views.
	 */
	protected void SetLayout(ViewGroup Layout, onSelChangeListener listener) {

		m_SelChangeListener = listener;
		
		if (m_ClickListener == null) {
			m_ClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					SlideInfo pSlideInfo = null;
					// The group button opens the dialog holding only the current row's group, and
					// does nothing while no child is selected.
					if(v.getId() == R.id.slide_group) {
						if(m_iCurGSelected < 0)
							return;

						// The current row, which becomes the adapter's single group so only that
						// group's pages are listed.
						pSlideInfo = GetSlideInfo(m_iCurSelected, -1);
					}
					else if(v.getId() != R.id.slide_title || m_SlideInfoList.size() <= 0)
						return;

					// Cleared first so that a failed inflate leaves UpdateExpandedListView with
					// nothing to rebuild.
					m_DialogView = null;

					m_Dialog = new Dialog(m_SlideButton.getContext());
					LayoutInflater li = m_Dialog.getLayoutInflater();
					if(li == null) {
						m_Dialog = null;
						return;
					}
					m_DialogView = li.inflate(R.layout.slidelist_expand, null);
					if(m_DialogView == null) {
						m_Dialog = null;
						return;
					}

					// Android requires requestWindowFeature before setContentView.
					m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					m_Dialog.setContentView(m_DialogView);

					if(m_DialogView instanceof ExpandableListView) {
						ExpandableListView elv = (ExpandableListView)m_DialogView;
						SlideTitleExpandableListAdapter Adapter = new SlideTitleExpandableListAdapter();
						Adapter.m_SlideInfo = pSlideInfo;
						elv.setAdapter(Adapter);
						elv.setGroupIndicator(null);

						// The single-group list opens already expanded, so its pages are shown
						// without a tap.
						if(pSlideInfo != null)
							elv.expandGroup(0);
					}

					m_Dialog.show();
					m_Dialog.setCancelable(true);
					m_Dialog.setCanceledOnTouchOutside(true);
				}
			};
		}

		m_SlideButton = (Button) Layout.findViewById(R.id.slide_title);
		if(m_SlideButton != null) {
			// m_SlideButton was just assigned, so SetCurSel can redraw the kept selection on the
			// new button.
			if(m_iCurSelected >= 0)
				SetCurSel(m_iCurSelected, m_iCurGSelected);

			m_SlideButton.setOnClickListener(m_ClickListener);
		}

		View GroupTextView = Layout.findViewById(R.id.slide_group_text);
		// Copies the old view's visibility before the field is overwritten, so group mode survives
		// the layout change.
		if(GroupTextView != null && m_GroupTextView != null) {
			GroupTextView.setVisibility(m_GroupTextView.getVisibility());
		}

		m_GroupTextView = GroupTextView;
		
		Button GroupButton = (Button) Layout.findViewById(R.id.slide_group);
		if(GroupButton != null) {
			GroupButton.setOnClickListener(m_ClickListener);
			if(m_GroupButton != null) {
				GroupButton.setVisibility(m_GroupButton.getVisibility());
			}
		}
		m_GroupButton = GroupButton;

		if(m_PrevNextListener == null) {
			m_PrevNextListener = new View.OnClickListener() {
				public void onClick(View v) {
					if(v.getId() == R.id.PrevSlide) {
						int[] iGIndex = new int[1];
						int iIndex = GetPrevSel(iGIndex);
						// Fires the change only when GetPrevSel found a target different from the
						// current row and child pair.
						if(iIndex >= 0 && (iIndex != m_iCurSelected || iGIndex[0] != m_iCurGSelected)) {
							SetCurSel(iIndex, iGIndex[0]);
							if(m_SelChangeListener != null)							
								m_SelChangeListener.onSelChange();
						}
					}
					else if(v.getId() == R.id.NextSlide) {
						int[] iGIndex = new int[1];
						int iIndex = GetNextSel(iGIndex);
						if(iIndex >= 0 && (iIndex != m_iCurSelected || iGIndex[0] != m_iCurGSelected)) {
							SetCurSel(iIndex, iGIndex[0]);
							if(m_SelChangeListener != null)							
								m_SelChangeListener.onSelChange();
						}
					}
				}
			};
		}

		m_PrevButton = (ImageButton) Layout.findViewById(R.id.PrevSlide);
		if(m_PrevButton != null)
			m_PrevButton.setOnClickListener(m_PrevNextListener);

		m_NextButton = (ImageButton) Layout.findViewById(R.id.NextSlide);
		if(m_NextButton != null)
			m_NextButton.setOnClickListener(m_PrevNextListener);
		
		// Sets the enabled state of the new previous and next buttons from the current selection.
		UpdatePrevNextButtons();
	}

	
	/**
	 * Swaps in a fresh all-rows adapter so an open dialog shows the current rows. The single-group
	 * mode set by the group button is not kept.
	 */
	void UpdateExpandedListView() {
		if(m_DialogView != null && m_DialogView instanceof ExpandableListView) {
			ExpandableListView elv = (ExpandableListView)m_DialogView;
			SlideTitleExpandableListAdapter Adapter = new SlideTitleExpandableListAdapter();
			elv.setAdapter(Adapter);
			elv.setGroupIndicator(null);
		}
	}
	
	
	/**
	 * Finds the group SlideInfo for a source and name. It checks group rows directly, and for rows
	 * that are grouped slides shown on their own it checks their pGroupInfo.
	 */
	protected SlideInfo GetGroupInfo(int iSrc, String strGroup) {
		ListIterator<SlideInfo> Iterator = m_SlideInfoList.listIterator();
		while(Iterator.hasNext()) {
			SlideInfo pSlideInfo = Iterator.next();
			if(pSlideInfo.SlideInfoList == null) {
				if(pSlideInfo.pGroupInfo == null)
					continue;

				pSlideInfo = pSlideInfo.pGroupInfo;
			}

			// A participant without the token also matches a group whose title starts with '*' by
			// the name after the star, so "*Deck" matches "Deck".
			if(pSlideInfo.iSrc == iSrc && (pSlideInfo.strTitle.compareTo(strGroup) == 0 ||
											(!jnkernel.jn_info_IsTokenHolder() && pSlideInfo.strTitle.charAt(0) == '*' && 
											pSlideInfo.strTitle.substring(1).compareTo(strGroup) == 0)))
				return pSlideInfo;
		}

		return null;
	}

	
	/**
	 * Registers the next kernel slide and returns its index, or -1 when the kernel reports it
	 * deleted. Calls must come in slide-index order, because the index is taken from the map's
	 * size.
	 */
	protected int AddSlide(int iSrc, String strTitle) {
		SlideInfo pSlideInfo;
		int iSlideIndex;

		iSlideIndex = m_SlideToCombo.size();

		boolean[] bDeleted = new boolean[1];
		// A deleted slide still takes its map slot, as -1, so later indexes stay aligned with the
		// kernel.
		if(jnkernel.jn_info_IsSlideDeleted(iSlideIndex, bDeleted) && bDeleted[0]) {
			m_SlideToCombo.add(iSlideIndex, -1);
			return -1;
		}
		
		pSlideInfo = new SlideInfo();
		{
			int iTitleLen = strTitle.length();
			// The extension is stripped from the title. For example "intro.jcz" becomes a slide
			// titled "intro", and "intro.jzf" becomes a non-slide file of the same type.
			if(JNUtil.StringEndWithNoCase(strTitle, ".jcz")) {
				pSlideInfo.iType = 1;
				pSlideInfo.bSlide = true;
				strTitle = strTitle.substring(0, iTitleLen-4);
				pSlideInfo.strTitle = strTitle; 
				pSlideInfo.strFilename = strTitle;
			}
			else if(JNUtil.StringEndWithNoCase(strTitle, ".jzf")) {
				pSlideInfo.iType = 1;
				pSlideInfo.bSlide = false;
				strTitle = strTitle.substring(0, iTitleLen-4);
				pSlideInfo.strTitle = strTitle; 
				pSlideInfo.strFilename = strTitle;
			}
			else {
				pSlideInfo.iType = 0;
				pSlideInfo.bSlide = true;
				pSlideInfo.strTitle = new String(strTitle); 
				pSlideInfo.strFilename = strTitle;
			}
		}

		pSlideInfo.iSrc = iSrc;
		pSlideInfo.iSlideIndex = iSlideIndex;
		pSlideInfo.Size = new SizeF((float)0.0, (float)0.0);
		pSlideInfo.iLocks = 1;
		{
			String[] strGroup = {new String()};
			int[] iSrcBuffer = new int[1];
			int[] index = new int[1];
			int[] iTotalPages = new int[1];
			jnkernel.jn_info_GetSlideGroup(iSlideIndex, strGroup, iSrcBuffer, index, iTotalPages);
			
			// An empty group name means a standalone slide. Otherwise the slide joins a group
			// keyed by source and name.
			if(strGroup[0].length() <= 0) {
				pSlideInfo.pGroupInfo = null;
				AddSlide(pSlideInfo);
			}
			else {
				String strUserName = null;
				String[] szOwnerName = {null};

				// A zero return from the kernel with a non-empty name counts as success. Otherwise
				// the control panel's user name for the source is used.
				if(jnkernel.jn_info_GetSlideOwnerName(pSlideInfo.iSlideIndex, szOwnerName) == 0 && szOwnerName[0].length() > 0)
					strUserName = new String(szOwnerName[0]);

				if((strUserName == null || strUserName.length() <= 0) && JoinNet.g_ControlPanel != null)
					strUserName = JoinNet.g_ControlPanel.GetUserName(pSlideInfo.iSrc);

				if(strUserName != null && strUserName.length() > 0)
					strGroup[0] = strUserName +":" + strGroup[0];

				// Inside a group a slide is titled by its one-based page number, so kernel index 0
				// becomes "1".
				pSlideInfo.strTitle = String.format("%d", index[0]+1 );
				SlideInfo pGroupInfo = GetGroupInfo(iSrc, strGroup[0]);
				if(pGroupInfo == null) {
					pGroupInfo = new SlideInfo();

					pGroupInfo.iType = 2;
					pGroupInfo.iSrc = iSrcBuffer[0];
					pGroupInfo.strFilename = strGroup[0];
					// The group records the slide index of its first slide. The adapter later uses
					// this to pick one list row per group.
					pGroupInfo.iSlideIndex = iSlideIndex;
					pGroupInfo.strTitle = strGroup[0];
					pGroupInfo.SlideInfoList = new ArrayList<SlideInfo>();
				}
				
				pSlideInfo.pGroupInfo = pGroupInfo;
				pGroupInfo.SlideInfoList.add(pSlideInfo);
				AddSlide(pSlideInfo);
			}
		}

		return iSlideIndex;
	}
	

	/**
	 * Sets the ready or not-ready icon for the slide, places it in a row, and appends its map
	 * entry.
	 */
	protected void AddSlide(SlideInfo pSlideInfo) {
		int iIndex;

		boolean[] bReady = new boolean[1];
		// A non-zero return means the query failed, and the slide is then shown as not ready.
		if(jnkernel.jn_info_IsSlideReady(pSlideInfo.iSlideIndex, bReady) != 0)
			bReady[0] = false;

		if(pSlideInfo.bSlide)
			pSlideInfo.iIconId = bReady[0] ? R.drawable.slide_ready_notation : R.drawable.slide_not_ready_notation;
		else
			pSlideInfo.iIconId = bReady[0] ? R.drawable.file_ready_notation : R.drawable.file_not_ready_notation;

		SlideInfo pGroupInfo = pSlideInfo.pGroupInfo;
		boolean bGroupRows = m_GroupButton != null && m_GroupButton.getVisibility() == View.VISIBLE;
		// A new row is added for a standalone slide, for a group's first slide, or whenever the
		// group button is not visible. Otherwise the slide shares the row of its group's first
		// slide. A group's row holds the group only while the group button is visible.
		if(pGroupInfo == null || pGroupInfo.SlideInfoList.size() == 1 || !bGroupRows) {
			if(pSlideInfo.bSlide) {
				// Every existing row at or after the insertion point moves down one, so their map
				// entries are shifted before the new entry is appended. For example, with slide
				// rows 0 and 1 and a file at row 2, the new slide takes row 2 and the file's entry
				// becomes 3.
				iIndex = m_iNumSlides++;
				ListIterator<Integer> Iterator = m_SlideToCombo.listIterator();
				while(Iterator.hasNext()) {
					int iTemp = Iterator.next();
					if(iTemp >= iIndex)
						Iterator.set(iTemp+1);
				}
			}
			else
				iIndex = m_SlideInfoList.size();

			m_SlideInfoList.add(iIndex, pGroupInfo != null && bGroupRows ? pGroupInfo : pSlideInfo);
		}
		else {
			// A later group member reuses the row found through the group's first slide.
			iIndex = m_SlideToCombo.get(pGroupInfo.SlideInfoList.get(0).iSlideIndex);
		}

		// Appended, not inserted, so this slide's entry sits at position iSlideIndex.
		m_SlideToCombo.add(iIndex);
		UpdatePrevNextButtons();
	}
	
	
	/**
	 * Removes a kernel slide from its row, and drops the row when it empties. The selection is
	 * adjusted first, while the row indexes are still the old ones.
	 */
	protected void DeleteSlide(int iSlideIndex) {
		int[] iGComboIndex = new int[1];
		int iComboIndex = GetComboIndex(iSlideIndex, iGComboIndex);
		if(iComboIndex >= 0) {
			// True when this deletion empties the row: a standalone slide, or the last child of a
			// group.
			boolean bRemoveRow = iGComboIndex[0] < 0 || m_SlideInfoList.get(iComboIndex).SlideInfoList.size() <= 1;
			if(m_iCurSelected == iComboIndex) {
				if(m_iCurGSelected > iGComboIndex[0])
					m_iCurGSelected--;
				else if(m_iCurGSelected == iGComboIndex[0]) {
					int[] iGIndex = new int[1];
					// Prefers the next item, computed on the old layout. If it is in the same row,
					// the deletion shifts it back one child. If it is a later row and this row
					// goes away, that row's index drops by one.
					int iCurSelected = GetNextSel(iGIndex);
					if(iCurSelected < 0)
						iCurSelected = GetPrevSel(iGIndex);
					else if(iCurSelected == iComboIndex)
						iGIndex[0]--;
					else if(bRemoveRow)
						iCurSelected--;
					m_iCurSelected = iCurSelected;
					m_iCurGSelected = iGIndex[0];
				}
			}
			else if(m_iCurSelected > iComboIndex && bRemoveRow)
				m_iCurSelected--;
			
			UpdatePrevNextButtons();
			// Updating the map first means GetComboIndex reports -1 for this slide from now on.
			m_SlideToCombo.set(iSlideIndex, -1);

			SlideInfo pSlideInfo = m_SlideInfoList.get(iComboIndex);
			if(iGComboIndex[0] >= 0)
				pSlideInfo.SlideInfoList.remove(iGComboIndex[0]);
			
			if(pSlideInfo.SlideInfoList == null || pSlideInfo.SlideInfoList.size() <= 0) {
				m_SlideInfoList.remove(iComboIndex);
				// Rows below m_iNumSlides are slides, so the slide block shrinks only when the
				// removed row was inside it.
				if(iComboIndex < m_iNumSlides)
					m_iNumSlides--;

				ListIterator<Integer> Iterator = m_SlideToCombo.listIterator();
				while(Iterator.hasNext()) {
					int iTemp = Iterator.next();
					if(iTemp > iComboIndex)
						Iterator.set(iTemp-1);
				}
			}
		}
	}
	
	
	protected void Reset() {
		m_iCurGSelected = -1;
		m_iCurSelected = -1;
		m_iItemCount = 0;
		m_iNumSlides = 0;
		m_SlideInfoList.clear();
		m_SlideToCombo.clear();
	}


	/**
	 * Returns the row, or with a child index returns that child. A child is returned only while
	 * the group button is visible and the index is in range. Otherwise it returns null.
	 */
	protected SlideInfo GetSlideInfo(int iComboIndex, int iGComboIndex) {
		SlideInfo pSlideInfo = null;
		if(iComboIndex >= 0 && iComboIndex < m_SlideInfoList.size()) {
			pSlideInfo = m_SlideInfoList.get(iComboIndex);
			if(iGComboIndex >= 0) {
				if(m_GroupButton != null && m_GroupButton.getVisibility() == View.VISIBLE && 
						pSlideInfo.SlideInfoList != null && iGComboIndex < pSlideInfo.SlideInfoList.size())
					pSlideInfo = pSlideInfo.SlideInfoList.get(iGComboIndex);
				else
					pSlideInfo = null;
			}
		}

		return pSlideInfo;
	}


	protected SlideInfo GetSlideInfo(int iSlideIndex) {
		int[] iGComboIndex = new int[1];
		int iComboIndex = GetComboIndex(iSlideIndex, iGComboIndex);
		return iComboIndex < 0 ? null : GetSlideInfo(iComboIndex, iGComboIndex[0]);
	}


	/**
	 * Returns the slide's row, and writes its position inside a group row to iGComboIndex, or -1
	 * there for a non-group row.
	 */
	int GetComboIndex(int iSlideIndex, int[] iGComboIndex) {
		int iComboIndex = -1;
		if(iSlideIndex >= 0 && iSlideIndex < m_SlideToCombo.size()) {
			if(iGComboIndex != null)
				iGComboIndex[0] = -1;

			iComboIndex = m_SlideToCombo.get(iSlideIndex);
			if(iComboIndex >= 0 && iGComboIndex != null) {
				SlideInfo pGroupInfo = m_SlideInfoList.get(iComboIndex);
				if(pGroupInfo.iType == 2) {
					int iGIndex = 0;
					for(Iterator<SlideInfo> iterator = pGroupInfo.SlideInfoList.iterator(); iterator.hasNext(); iGIndex++) {
						SlideInfo pSlideInfo = iterator.next();
						if(pSlideInfo.iSlideIndex == iSlideIndex) {
							iGComboIndex[0] = iGIndex;
							return iComboIndex;
						}
					}

					// The slide is mapped to a group row that does not list it, so no position can
					// be given.
					return -1;
				}
			}
		}

		return iComboIndex;
	}
	

	protected int SetCurSlide(int iSlideIndex) {
		int[] iGComboIndex = new int[1];
		int iComboIndex = GetComboIndex(iSlideIndex, iGComboIndex);
		return SetCurSel(iComboIndex, iGComboIndex[0]);
	}
	

	protected int GetCurSel(int[] iGIndex) {
		if(iGIndex != null)
			iGIndex[0] = m_iCurGSelected;

		return m_iCurSelected;
	}


	/**
	 * Clamps the row, derives the title text and icon, and draws them on the title and group
	 * buttons. It returns the row actually selected.
	 */
	protected int SetCurSel(int iSelect, int iGSelect) {
		String strText;
		SlideInfo pSlideInfo;
		Drawable prevDrawable = null;
		int iSlideInfoListSize;

		iSlideInfoListSize = m_SlideInfoList.size();
		if(iSelect >= iSlideInfoListSize)
			iSelect = -1;

		// Read first so the top, right and bottom drawables can be kept, while only the left icon
		// changes.
		Drawable[] drawable = m_SlideButton.getCompoundDrawables();
		pSlideInfo = null;
		int iIconId;
		if(iSelect >= 0) {
			pSlideInfo = m_SlideInfoList.get(iSelect);
			if(pSlideInfo.pGroupInfo == null) {
				// Two leading spaces normally, one when the title starts with '*'. For example
				// "Intro" shows as "  Intro" and "*Intro" as " *Intro".
				strText = pSlideInfo.strTitle.charAt(0) == '*' ? " " : "  ";
				strText += pSlideInfo.strTitle;

				if(pSlideInfo.SlideInfoList == null || iGSelect >= pSlideInfo.SlideInfoList.size())
					iGSelect = -1;
			}
			else {
				// A grouped slide on its own row shows as "Group - page", with a leading '*' moved
				// out of the page part. For example page "2" of "Deck" shows as "  Deck - 2".
				if(pSlideInfo.strTitle.charAt(0) != '*') {
					strText = "  ";
					strText += pSlideInfo.pGroupInfo.strTitle + " - " + pSlideInfo.strTitle;
				}
				else {
					strText = " ";
					strText += pSlideInfo.pGroupInfo.strTitle + " - " + pSlideInfo.strTitle.substring(1);
				}
				iGSelect = -1;
			}

			// With a child selected, the icon comes from that child and is drawn on the group
			// button rather than the title button.
			if(iGSelect >= 0) {
				SlideInfo pTempSlideInfo = pSlideInfo.SlideInfoList.get(iGSelect);
				iIconId = pTempSlideInfo.iIconId;
			}
			else {
				iIconId = pSlideInfo.iIconId;
			}

			if(iIconId > 0) {
				Context ctx = m_SlideButton.getContext();
				if(ctx != null) {
					Resources res = ctx.getResources();
					if(res != null) {
						prevDrawable = res.getDrawable(iIconId);
					}
				}
			}
		}
		else {
			strText = "";
			iGSelect = -1;
		}
				
		m_SlideButton.setText(strText);
		m_SlideButton.setCompoundDrawablesWithIntrinsicBounds(iGSelect >= 0 ? null : prevDrawable, drawable[1], drawable[2], drawable[3]);
		
		if(m_GroupButton != null) {
			m_GroupButton.setText(iGSelect >= 0 ? pSlideInfo.SlideInfoList.get(iGSelect).strTitle : "");
			m_GroupButton.setCompoundDrawablesWithIntrinsicBounds(iGSelect >= 0 ? prevDrawable : null, drawable[1], drawable[2], drawable[3]);
		}

		m_iCurGSelected = iGSelect;
		m_iCurSelected = iSelect;
		
		UpdatePrevNextButtons();
		return iSelect;
	}


	/**
	 * Returns the row after the current selection and writes the child to iGIndex. It steps
	 * through a group's children before moving to the next row, and returns -1 at the end or when
	 * nothing is selected.
	 */
	int GetNextSel(int[] iGIndex) {

		try {
		
		if(m_iCurGSelected >= 0) {
			SlideInfo pSlideInfo = m_SlideInfoList.get(m_iCurSelected);
			if(m_iCurGSelected < pSlideInfo.SlideInfoList.size()-1) {
				if(iGIndex != null)
					iGIndex[0] = m_iCurGSelected+1;
				return m_iCurSelected;
			}
		}

		if(m_iCurSelected >= 0 && m_iCurSelected < m_SlideInfoList.size()-1) {
			SlideInfo pSlideInfo = m_SlideInfoList.get(m_iCurSelected+1);
			if(iGIndex != null)
				iGIndex[0] = pSlideInfo.SlideInfoList != null ? 0 : -1;
			return m_iCurSelected+1;
		}

		return -1;

		} catch(Exception e) {
			// After a reported exception it still returns the row after the current one.
			JNLog.ReportException(e, "SlideTitle::GetNextSel()");
		}

		return m_iCurSelected+1;
	}


	/**
	 * Mirrors GetNextSel. Moving back into a group row lands on its last child, so from row 3
	 * child 0, a four-page group at row 2 gives row 2 child 3.
	 */
	int GetPrevSel(int[] iGIndex) {

		try {
		
		if(m_iCurGSelected > 0) {
			if(iGIndex != null)
				iGIndex[0] = m_iCurGSelected-1;
			return m_iCurSelected;
		}
		
		if(m_iCurSelected <= 0) {
			if(iGIndex != null)
				iGIndex[0] = -1;
			return -1;
		}

		SlideInfo pSlideInfo = m_SlideInfoList.get(m_iCurSelected-1);
		if(iGIndex != null)
			iGIndex[0] = pSlideInfo.SlideInfoList==null ? -1 : pSlideInfo.SlideInfoList.size()-1;
		

		} catch(Exception e) {
			JNLog.ReportException(e, "SlideTitle::GetPrevSel()");
		}
		
		return m_iCurSelected-1;
	}
	

	/**
	 * Marks a slide ready and redraws the buttons only when that slide is what they currently
	 * show.
	 */
	public void SetSlideReadyIcon(int iSlideIndex) {
		SlideInfo pSlideInfo = GetSlideInfo(iSlideIndex);
		if(pSlideInfo != null) {
			pSlideInfo.iIconId = pSlideInfo.bSlide ? R.drawable.slide_ready_notation : R.drawable.file_ready_notation;
			int iComboIndex = m_SlideToCombo.get(iSlideIndex);
			if(iComboIndex == m_iCurSelected) {
				// A different child of the same group is showing, so the buttons need no redraw.
				if(m_iCurGSelected >= 0 && pSlideInfo.pGroupInfo.SlideInfoList.get(m_iCurGSelected).iSlideIndex != iSlideIndex)
					return;
				SetCurSel(m_iCurSelected, m_iCurGSelected);
			}
		}
	}
	
	
	/**
	 * Lists either every row, one list group per row or per group, or, when m_SlideInfo is set,
	 * that single group alone.
	 */
	public class SlideTitleExpandableListAdapter extends BaseExpandableListAdapter {
		SlideInfo m_SlideInfo;
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			SlideInfo pSlideInfo = GetSlideInfo(groupPosition, childPosition);
			return pSlideInfo != null ? pSlideInfo.strTitle : null;
		}


		@Override
		public long getChildId(int groupPosition, int childPosition) {
			SlideInfo pSlideInfo = GetSlideInfo(groupPosition, childPosition);
			// Ids are slide index plus one, so a missing slide gives 0 and onClick can subtract
			// one to get the kernel index.
			return pSlideInfo != null ? pSlideInfo.iSlideIndex+1 : 0;
		}


		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) m_SlideButton.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.slidelist_slideview, null);
			}

			convertView.setId((int)getChildId(groupPosition, childPosition));
			convertView.setOnClickListener(SlideTitle.this);

			View v = convertView.findViewById(R.id.slidelist_title);
			if(v != null || v instanceof TextView) {
				TextView tv = (TextView)v;
				tv.setText(getChild(groupPosition, childPosition).toString());
			}


			v = convertView.findViewById(R.id.slidelist_image);
			if(v != null || v instanceof ImageView) {
				int iIndex = convertView.getId()-1;
				// The icon shown is the one on the row that holds the slide.
				SlideInfo pSlideInfo = m_SlideInfoList.get(m_SlideToCombo.get(iIndex));
				if(pSlideInfo.iIconId > 0) {
					ImageView iv = (ImageView)v;
					iv.setImageResource(pSlideInfo.iIconId);
				}
			}
			

			return convertView;
		}


		@Override
		public int getChildrenCount(int groupPosition) {
			SlideInfo pGroupInfo = GetGroupInfo(groupPosition);
			if(pGroupInfo != null) {
				return pGroupInfo.SlideInfoList == null ? 0 : pGroupInfo.SlideInfoList.size();
			}

			return 0;
		}


		@Override
		public Object getGroup(int groupPosition) {
			SlideInfo pGroupInfo = GetGroupInfo(groupPosition);
			return pGroupInfo.strTitle;
		}


		@Override
		public int getGroupCount() {
			if(m_SlideInfo != null)
				return 1;

			int iGroup = 0;
			ListIterator<SlideInfo> Iterator = m_SlideInfoList.listIterator();
			for(SlideInfo pGroupInfo=null; Iterator.hasNext(); ) {
				pGroupInfo = Iterator.next();
				// A row counts as a group when it is standalone or a group row, or when it is the
				// grouped slide that created its group, so each group is listed once even when its
				// members have separate rows.
				if(pGroupInfo.pGroupInfo == null || pGroupInfo.pGroupInfo.iSlideIndex == pGroupInfo.iSlideIndex)
					iGroup++;
			}

			return iGroup;
		}


		@Override
		public long getGroupId(int groupPosition) {
			SlideInfo pGroupInfo = GetGroupInfo(groupPosition);
			return pGroupInfo != null ? pGroupInfo.iSlideIndex+1 : 0;
		}


		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) m_SlideButton.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.slidelist_groupview, null);
			}

			// Groups with children only expand when tapped. Childless groups are single slides and
			// select themselves when tapped, using the same plus-one id.
			boolean bGroup = getChildrenCount(groupPosition) > 0;
			if(!bGroup) {
				convertView.setId((int)getGroupId(groupPosition));
				convertView.setOnClickListener(SlideTitle.this);
			}
			else {
				convertView.setId(View.NO_ID);
				convertView.setOnClickListener(null);
				convertView.setClickable(false);
			}

			View v = convertView.findViewById(R.id.slidelist_title);
			if(v != null && v instanceof TextView) {
				TextView tv = (TextView)v;
				tv.setText(getGroup(groupPosition).toString());
			}

			v = convertView.findViewById(R.id.slidelist_image);
			if(v != null || v instanceof ImageView) {
				int iImageId = 0;
				// Expandable groups show an up or down arrow for their state instead of a ready
				// icon.
				if(bGroup)
					iImageId = isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float;
				else {
					int iIndex = convertView.getId()-1;
					SlideInfo pSlideInfo = m_SlideInfoList.get(m_SlideToCombo.get(iIndex));
					iImageId = pSlideInfo.iIconId;
				}
				
				if(iImageId > 0) {
					ImageView iv = (ImageView)v;
					iv.setImageResource(iImageId);
				}
			}
			
			return convertView;
		}


		@Override
		public boolean hasStableIds() {
			// Stable ids hold because the ids come from kernel slide indexes, not list positions.
			return true;
		}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		
		/**
		 * Walks the rows with the same counting rule as getGroupCount. When a grouped slide's row
		 * is matched, its group is returned.
		 */
		protected SlideInfo GetGroupInfo(int groupPosition) {
			int iGroup;
			SlideInfo pGroupInfo = null;

			if(m_SlideInfo == null) {
				iGroup = 0;
				ListIterator<SlideInfo> Iterator = m_SlideInfoList.listIterator();
				while(Iterator.hasNext()) {
					pGroupInfo = Iterator.next();
					if(pGroupInfo.pGroupInfo == null || pGroupInfo.pGroupInfo.iSlideIndex == pGroupInfo.iSlideIndex) {
						if(iGroup == groupPosition) {
							return pGroupInfo.pGroupInfo != null ? pGroupInfo.pGroupInfo : pGroupInfo;
						}

						iGroup++;
					}
				}

				pGroupInfo = null;
			}
			else if(groupPosition <= 0)
				pGroupInfo = m_SlideInfo;

			return pGroupInfo;
		}


		protected SlideInfo GetSlideInfo(int groupPosition, int childPosition) {
			SlideInfo pSlideInfo = null;
			SlideInfo pGroupInfo = GetGroupInfo(groupPosition);
			if(pGroupInfo != null) {
				// A standalone slide is its own single child at position 0.
				if(pGroupInfo.SlideInfoList == null)
					pSlideInfo = childPosition==0 ? pGroupInfo : null;
				else if(childPosition < pGroupInfo.SlideInfoList.size())
					pSlideInfo = pGroupInfo.SlideInfoList.get(childPosition);
			}

			return pSlideInfo;
		}
	}
	

	View.OnClickListener m_ClickListener;


	@Override
	public void onClick(View v) {
		// List item views carry the slide index plus one as their id
		SetCurSlide(v.getId()-1);
		
		if(m_SelChangeListener != null)							
			m_SelChangeListener.onSelChange();
		
		if(m_Dialog != null) {
			m_Dialog.dismiss();
			m_Dialog = null;
			m_DialogView = null;
		}
	}


	/**
	 * Probes GetPrevSel and GetNextSel with throwaway buffers, so the current selection is left
	 * unchanged.
	 */
	void UpdatePrevNextButtons() {
		try {
			
			if(m_PrevButton != null)
				m_PrevButton.setEnabled(GetPrevSel(new int[1]) >= 0);

			if(m_NextButton != null)
				m_NextButton.setEnabled(GetNextSel(new int[1]) >= 0);
			
		} catch(Exception e) {
			JNLog.ReportException(e, "SlideTitle::UpdatePrevNextButtons()");
		}
	}


	/**
	 * Enables or disables the group label and button without changing their visibility, so
	 * grouping stays as it is.
	 */
	public void EnableGroup(boolean bEnable)
	{
		if(m_GroupTextView != null)
			m_GroupTextView.setEnabled(bEnable);

		if(m_GroupButton != null)
			m_GroupButton.setEnabled(bEnable);
	}

}
