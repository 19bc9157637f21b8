/*
 * Shows a modal preview of an image file and, once the user confirms, uploads it as a slide
 * through the kernel. The static entry makes a fresh instance. CreateDialog then picks a portrait
 * or landscape layout, decodes the file into the image view and pre-fills a title from the
 * snapshot string plus a shared counter. The OK listener later reads the edited title, ensures the
 * matching extension, bumps the counter and sends the upload. The result is false when the image
 * view, the bitmap or the OK button cannot be obtained.
 */
package com.elvovel.joinnet.Slide;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;

public class PreviewSlide 
{
	/**
	 * Copied from the argument only after setup succeeds. At OK it becomes the upload's delete
	 * flag: 1 deletes the file after sending, 0 keeps it.
	 */
	protected boolean m_bDeletAfterSent;
	protected AlertDialog m_Dialog;
	/**
	 * Shared by all instances so that successive previews get increasing default titles. It only
	 * rises when OK is pressed, not on cancel.
	 */
	protected static int g_iSnapshotCount;
	/**
	 * Holds "jpg" or "bmp" for those types, matched ignoring case, and null otherwise. It decides
	 * which extension OK enforces on the title.
	 */
	protected String m_strType;
	protected String m_strFilename;
	
	public static boolean PreviewAndSendSlide(String strFilename, String strType, boolean bDeletAfterSent)
	{
		PreviewSlide ps = new PreviewSlide();
		return ps.CreateDialog(strFilename, strType, bDeletAfterSent);
	}
	
	protected PreviewSlide()
	{
		
	}
	
	protected boolean CreateDialog(String strFilename, String strType, boolean bDeletAfterSent)
	{
		boolean bResult = true;
		
		int iResourceId;
		if (JNUtil.IsPortrait())
			iResourceId = R.layout.preview_slide_p;
		else
			iResourceId = R.layout.preview_slide_l;

		m_Dialog = JNUtil.CreateDialog(JoinNet.m_JoinNet, iResourceId, 0, null, 0, null, 0, null);
		ImageView SlideImageView = (ImageView)m_Dialog.findViewById(R.id.SlideImageView);
		if (SlideImageView == null)
			bResult = false;
		else
		{
			// With the counter at 3 the default title is the snapshot string followed by "3", and
			// a jpg type then adds ".jpg".
			String strTitle = JNUtil.LoadString(R.string.IDS_SNAPSHOT) + g_iSnapshotCount;
			
			Bitmap	bmp = null;
			
		    // A file that cannot be decoded gives a null bitmap, and an exception is logged and
		    // leaves it null. Either way the method returns false.
		    try {
		    	bmp = BitmapFactory.decodeFile(strFilename);
		    } catch (Exception e) {
		    	Log.e("JoinNet", "Exception " + e.toString());
		    }
		    
			if (bmp == null)
				bResult = false;
			else
			{
				SlideImageView.setImageBitmap(bmp);
				// "JPG" also matches here because the comparison ignores case. Any other type
				// leaves the title without an extension.
				if (strType.compareToIgnoreCase("jpg") == 0)
				{
					strTitle = strTitle + ".jpg";
					m_strType = "jpg";
				}
				else if (strType.compareToIgnoreCase("bmp") == 0)
				{
					strTitle = strTitle + ".bmp";
					m_strType = "bmp";
				}
				else
				{
					m_strType = null;
				}
				EditText Edit = (EditText)m_Dialog.findViewById(R.id.slide_title);
				if (Edit != null)
					Edit.setText(strTitle);
					
				Button button = (Button)m_Dialog.findViewById(R.id.ok);
				if (button == null)
					bResult = false;
				else
				{
					button.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							// The title is read again at click time so that the user's edits are
							// used.
							EditText Edit = (EditText)m_Dialog.findViewById(R.id.slide_title);
							String strTitle;
							if (Edit == null)
								strTitle = null;
							else
								strTitle = Edit.getText().toString();
							
							// An emptied title falls back to the default built from the current
							// counter value.
							if (strTitle.length() <= 0)
								strTitle = JNUtil.LoadString(R.string.IDS_SNAPSHOT) + g_iSnapshotCount;
							if (m_strType != null)
							{
								if (m_strType.compareToIgnoreCase("jpg") == 0)
								{
									// The extension is appended only when it is missing, so
									// "photo.JPG" stays as it is while "photo" becomes
									// "photo.jpg".
									if (!JNUtil.StringEndWithNoCase(strTitle, ".jpg"))
										strTitle = strTitle + ".jpg";
								}
								else if (m_strType.compareToIgnoreCase("bmp") == 0)
								{
									if (!JNUtil.StringEndWithNoCase(strTitle, ".bmp"))
										strTitle = strTitle + ".bmp";
								}
								
							}
							g_iSnapshotCount ++;
							
							if (MultipleQuestioners.IsControllingMeeting(16))
								WhiteBoard.g_bAutoShowNewSlide = true;
							
							int iDeleteFlag = 1;
							if (!m_bDeletAfterSent)		// 不删除原始文件。
								iDeleteFlag = 0;
							// Reads m_strFilename and m_bDeletAfterSent, which are stored after
							// this listener is attached but before any click can run it.
							jnkernel.jn_command_UploadSlide(strTitle, m_strFilename, iDeleteFlag);
							m_Dialog.dismiss();
						}
					});
					
					Button button1 = (Button)m_Dialog.findViewById(R.id.cancel);
					if (button1 != null)
					{
						button1.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view) 
							{
								m_Dialog.dismiss();
							}
						});
					}
					
					// Lets the dialog window resize when the soft keyboard opens for the title
					// field.
					m_Dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);	
					
					// 保存。
					m_strFilename = new String(strFilename);
					m_bDeletAfterSent = bDeletAfterSent;
				}
			}
		}
		return bResult;
	}
}
