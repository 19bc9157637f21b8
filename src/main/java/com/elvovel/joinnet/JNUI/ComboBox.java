package com.elvovel.joinnet.JNUI;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;

//
// A group of buttons shown in a popup dialog, of which only one can be selected
//
public class ComboBox implements CompoundButton.OnCheckedChangeListener
{
	// Dialog showing the expanded ComboBox
	//
	protected Dialog		m_Dialog;
	
	// Button showing the current selection
	//
	protected ImageButton	m_Button;
	
	// Layout id of the dialog shown when the ComboBox expands
	//
	protected int	m_iExpandDialogId = 0;
	
	// Id of the currently selected button, checked when the ComboBox expands
	//
	protected int	m_iSelectedId = 0;
	
	/**
	 * Receives the option that was newly selected, forwarded from onCheckedChanged.
	 */
	protected CompoundButton.OnCheckedChangeListener	m_OnCheckedChangeListener;
	
	View.OnClickListener		m_ClickListener;
	
	// Initialize the ComboBox
	//
	public void SetButton(ImageButton CurSelButton, Button PopupButton, int iExpandDialogId, CompoundButton.OnCheckedChangeListener l)
	{
		m_Button = CurSelButton;
		
		if(m_Button != null)
		{
			m_iExpandDialogId = iExpandDialogId;
			m_OnCheckedChangeListener = l;
			// The click listener is created once and shared by both buttons. It reads
			// m_iExpandDialogId and m_iSelectedId when clicked, so later SetButton or SetCurSel
			// calls take effect on the next open.
			if(m_ClickListener == null)
			{
				m_ClickListener = new View.OnClickListener()
				{
					
					@Override
					public void onClick(View view)
					{
						// A fresh dialog is built on every open, and m_Dialog then refers to it.
						m_Dialog = new Dialog(m_Button.getContext());
						LayoutInflater	li = m_Dialog.getLayoutInflater();
						if(li != null)
						{
							View	DialogView = li.inflate(m_iExpandDialogId, null);
							if(DialogView != null)
							{
								// Floating dialog without a title
								//
								m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								m_Dialog.setContentView(DialogView);
								
								// Check the button matching m_iSelectedId
								//
								View	v = m_Dialog.findViewById(m_iSelectedId);
								
								// The current option is checked before the listeners are attached,
								// so this initial check is not reported to onCheckedChanged.
								if(v instanceof CompoundButton)
								{
									((CompoundButton)v).setChecked(true);
								}								
								
								m_Dialog.show();
								m_Dialog.setCancelable(true);
								m_Dialog.setCanceledOnTouchOutside(true);
								
								// Route the check events of all buttons to this ComboBox
								//
								if(DialogView instanceof ViewGroup)
								{
									SetListener((ViewGroup)DialogView);
								}
							}
						}
					}
					
					// Walks nested groups recursively, so CompoundButtons at any depth are hooked.
					protected void SetListener(ViewGroup vg)
					{
						int	iChilds = vg.getChildCount();
						
						for(int i = 0 ; i < iChilds ; i++)
						{
							View	child = vg.getChildAt(i);
							
							if(child instanceof ViewGroup)
							{
								SetListener((ViewGroup)child);
							}
							else if(child instanceof CompoundButton)
							{
								((CompoundButton)child).setOnCheckedChangeListener(ComboBox.this);								
							}
						}
					}
				};
			}
			
			// If Popup Button exist, register to both button and popup button
			//
			CurSelButton.setOnClickListener(m_ClickListener);
			
			if(PopupButton != null)
			{
				PopupButton.setOnClickListener(m_ClickListener);
			}
		}
	}
	
	// Check event of the option buttons
	//		Only a newly checked button changes the selection; unchecking is reverted
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// An option cannot be unchecked from the popup. It is checked again so one option always
		// stays selected, and the dialog closes.
		if(isChecked == false)
		{
			buttonView.setChecked(true);
			m_Dialog.dismiss();
		}
		else
		{
			// Uncheck the previously selected button
			//
			if(m_iSelectedId >= 0)
			{
				CompoundButton	OldButton = (CompoundButton)m_Dialog.findViewById(m_iSelectedId);
				
				if(OldButton != null)
				{
					OldButton.setChecked(false);
				}
			}
			
			// Set the newly selected button
			//
			m_iSelectedId = buttonView.getId();
			// The current-selection button takes the chosen option's background as its face.
			m_Button.setBackgroundDrawable(buttonView.getBackground());
			
			// Forward to the registered listener
			//
			if(m_OnCheckedChangeListener != null)
			{
				m_OnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
			}
			
			m_Dialog.dismiss();
		}
	}
	
	// Change the current selection to the given item
	//
	public boolean SetCurSel(int id)
	{
		boolean	bResult;
		
		// Needs SetButton to have supplied a button and a non-zero layout. A private copy of the
		// dialog layout is inflated only to borrow the option's background. The id is stored even
		// when no view with that id exists.
		if(m_Button == null || m_iExpandDialogId == 0)
		{
			bResult = false;
		}
		else
		{
			// Creat expand view
			//
			LayoutInflater	li = LayoutInflater.from(m_Button.getContext());
			View			DialogView = li.inflate(m_iExpandDialogId, null);
			
			// Set new background
			//
			if(DialogView != null)
			{
				// Find selected button
				//
				View	v = DialogView.findViewById(id);
				
				// Find background
				//
				if(v != null)
				{
					Drawable	drawable = v.getBackground();
					
					if(drawable != null)
					{
						m_Button.setBackgroundDrawable(drawable);
					}	
				}
			}
			
			// Set to current selected value
			//
			m_iSelectedId = id;
			bResult = true;
		}
		
		return bResult;
	}
	
	// Change the current selection to the given item
	//
	public boolean SetCurSel(int id, int iDrawableId)
	{
		boolean	bResult;
		
		if(m_Button == null)
		{
			bResult = false;
		}
		else
		{
			// Set new background
			//
			m_Button.setBackgroundResource(iDrawableId);
			
			// Set to current selected value
			//
			m_iSelectedId = id;
			bResult = true;
		}
		
		return bResult;
	}
}
