/*
 * Builds the dialog for adding a slide, which is either a blank page with a title or a file, and
 * hands the result to the kernel for upload. AddSlide opens the dialog at once for a quick blank
 * slide. Otherwise it runs the file explorer first and polls with a timer until the main window is
 * active, using the static m_NewSlide to carry the instance across. On OK, onClick sets the
 * filename and title. PreareUploadSlideFile then runs UploadThread inline or on a new thread.
 * UploadThread may compress into a temp file with Jcz, and StartUpload issues either a plain
 * upload or an upload via conversion. A temp file is deleted on each path that abandons it.
 */
package com.elvovel.joinnet.Slide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.ActivityHandler;
import com.elvovel.joinnet.JNUI.JNFileExplorer;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNMessageBox;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNTimer;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.Jcz;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.MultipleQuestioners;
import com.elvovel.joinnet.jnkernel;

import java.io.File;

public class NewSlide implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Holds the instance made after a file is picked until the timer builds its dialog, then is
	 * set back to null.
	 */
	static NewSlide m_NewSlide = null;
	protected AlertDialog					m_Dialog;
	protected int							m_iSlideType = 0;// 0: Slide file; 1: Attachment file; 2: Other files upload via conversion.
	protected String						m_strFilename;
	protected String						m_strTitle;
	/**
	 * Values for m_iSlideType. UPLOAD_SLIDE_FILE is set only in onClick, when a slide path lacks
	 * one of the listed image or text extensions.
	 */
	protected static final int				UPLOAD_SLIDE_FILE	= 2;
	protected static final int				UPLOAD_FILE			= 1;
	protected static final int				UPLOAD_SLIDE		= 0;

	/**
	 * Checked by StartUpload. When true, no upload is made and any temp file is deleted.
	 */
	public static boolean				m_bQuitUploadThread = false;
	protected boolean					m_bSendTempFile = false;// To delete the temp file after upload slide file
	JNTimer m_JNTimer;

	public void Create() {
		m_bSendTempFile = false;
		m_Dialog = JNUtil.CreateDialog(JoinNet.m_JoinNet, R.layout.new_slide, android.R.string.ok, this, 0, null, android.R.string.cancel, this);
		m_Dialog.setOwnerActivity(JNUtil.m_Activity);
		m_Dialog.setCancelable(true);// Click the Back button
		m_Dialog.setOnCancelListener(this);
		m_Dialog.setCanceledOnTouchOutside(false);

		// Setup components
		View BlankPageView = m_Dialog.findViewById(R.id.blank_page);
		// All setup of the path and title fields happens inside the checkbox listener, so the
		// fields are configured only when blank_page is a CompoundButton.
		if(BlankPageView != null && BlankPageView instanceof CompoundButton) {
			CompoundButton.OnCheckedChangeListener BlankPageListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Setup Blank Page title
					View SlideTitleTextView = m_Dialog.findViewById(R.id.slide_path);
					if(SlideTitleTextView != null)
						SlideTitleTextView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					View BlankTitleTextView = m_Dialog.findViewById(R.id.blank_page_title);
					if(BlankTitleTextView != null)
						BlankTitleTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);

					// TextWatcher
					TextWatcher tw = new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {
							UpdateOKButton();
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
					};
					// Setup slide path edit box
					View SlidePathEdit = m_Dialog.findViewById(R.id.edit_slide_path);
					if(SlidePathEdit != null) {
						SlidePathEdit.setVisibility(isChecked ? View.GONE :  View.VISIBLE);
						if(SlidePathEdit instanceof TextView) {
							if(m_strFilename != null)
								((TextView)SlidePathEdit).setText(m_strFilename);
							
							// Listen to the text change
							((TextView)SlidePathEdit).addTextChangedListener(tw);
						}
					}

					// Setup blank page edit box
					View BlankTitleEdit = m_Dialog.findViewById(R.id.edit_blank_page_title);
					if(BlankTitleEdit != null) {
						BlankTitleEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						if(BlankTitleEdit instanceof TextView)
							((TextView)BlankTitleEdit).addTextChangedListener(tw);
					}

					// Update the OK button
					UpdateOKButton();
				}
			};
			// A quick slide (type 0, no file) starts checked with the title box shown. Type 0 with
			// a picked file starts unchecked with the path filled in. Type 1 hides the checkbox
			// and leaves it unchecked.
			boolean bSlide = (m_iSlideType == 0);
			boolean bBlankPage = bSlide;// Default slide is blank page
			if(bSlide) {
				if(m_strFilename != null)// New slide from file
					bBlankPage = false;
			}
			else {
				BlankPageView.setVisibility(View.GONE);
				bBlankPage = false;
			}
			((CompoundButton)BlankPageView).setOnCheckedChangeListener(BlankPageListener);
			((CompoundButton)BlankPageView).setChecked(bBlankPage);
			// setChecked calls the listener only when the state changes, so the listener is called
			// directly to set up the fields for the initial state.
			BlankPageListener.onCheckedChanged((CompoundButton)BlankPageView, bBlankPage);
		}
	}

	/**
	 * A quick slide opens the blank-page dialog directly. Every other case first picks a file in
	 * the explorer.
	 */
	static public void AddSlide(final boolean bSlide, boolean bQuick) {
		if(bSlide && bQuick) {
			NewSlide newslide = new NewSlide();
			newslide.m_iSlideType = 0;
			newslide.Create();
		}
		else {
			// Show the File Open dialog
			Bundle bundle = new Bundle();
			// When the meeting server can't convert files, the explorer is limited to image and
			// text types, which are uploaded as they are.
			if(bSlide && !jnkernel.jn_info_IsConversionSupportedByMCU()) {
				String[] FileExtention = { ".jpg", ".jpeg", ".bmp", ".png", ".gif", ".txt" };// Image formats supported
				bundle.putStringArray("File Extention", FileExtention);
			}
			bundle.putBoolean("Slide", bSlide);
			try{
				JoinNet.m_JoinNet.StartActivity(JNFileExplorer.class, bundle, new ActivityHandler() {
					@Override
					public void onActivityResult(int resultCode, Intent data) {
						if (resultCode == Activity.RESULT_OK) {
							String strFilename = data.getStringExtra("File Path");
							if(strFilename != null) {
								// Check file type
								Bundle InBundle = data.getBundleExtra("Input Bundle");
								// The Slide flag comes back inside the explorer's echoed input
								// bundle. If it is missing, the file is treated as an attachment
								// (type 1).
								boolean bSlide = false;
								if(InBundle != null)
									bSlide = InBundle.getBoolean("Slide");

								m_NewSlide = new NewSlide();

								// Save data
								m_NewSlide.m_iSlideType = bSlide ? 0 : 1;
								m_NewSlide.m_strFilename = strFilename;

								// Create timer
								m_NewSlide.m_JNTimer = new JNTimer(new Runnable() {
									public void run() {
										if(JoinNet.m_bOnTop && JoinNet.m_JoinNet.hasWindowFocus() && JoinNet.m_JoinNet.getWindow().isActive() && m_NewSlide != null) {
											m_NewSlide.m_JNTimer.Delete();
											SystemClock.sleep(500);// wait for the window to be active
											m_NewSlide.Create();
											m_NewSlide = null;
										}
									}
								}, 100L, 100L);
							}
						}
					}});
			}
			catch(Exception e) {
				JNLog.ReportException(e, "NewSlide::AddSlide()");
			}
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) {
			CompoundButton BlankPageButton = (CompoundButton)m_Dialog.findViewById(R.id.blank_page);
			// With the blank page checked, the name comes from the title box instead of the path
			// box.
			if(BlankPageButton.isChecked()) {
				View BlankTitleEdit = m_Dialog.findViewById(R.id.edit_blank_page_title);
				if(BlankTitleEdit == null || !(BlankTitleEdit instanceof TextView))
					return;

				// Generate a blank slide
				m_strFilename = ((TextView)BlankTitleEdit).getText().toString().trim();
				// "Agenda" becomes "Agenda.blank page", and an empty title gives "blank page". The
				// result also serves as the title.
				if(m_strFilename.length() <= 0)
					m_strFilename = "blank page";
				else
					m_strFilename += ".blank page";
				m_strTitle = m_strFilename;
			}
			else {
				View SlidePathEdit = m_Dialog.findViewById(R.id.edit_slide_path);
				if(SlidePathEdit == null || !(SlidePathEdit instanceof TextView))
					return;
				m_strFilename = ((TextView)SlidePathEdit).getText().toString().trim();

				// The title is the text after the last '/'. When there is no '/', lastIndexOf
				// gives -1 and the whole string is kept.
				int iBSlash = m_strFilename.lastIndexOf('/');
				m_strTitle = m_strFilename.substring(iBSlash + 1);
				// A type-0 path without a listed extension switches to upload via conversion.
				// "/sdcard/a.pdf" becomes type 2, and so does "/sdcard/a.PNG", because endsWith is
				// case sensitive here.
				if(m_iSlideType == 0) {
					if(!m_strFilename.endsWith(".jpg") && !m_strFilename.endsWith(".jpeg") && !m_strFilename.endsWith(".bmp") && !m_strFilename.endsWith(".png") && !m_strFilename.endsWith(".gif") && !m_strFilename.endsWith(".txt"))
						m_iSlideType = UPLOAD_SLIDE_FILE;
				}
			}
			PreareUploadSlideFile();
		}
		else if(which == DialogInterface.BUTTON_NEGATIVE) {
			// Cancelling deletes the temp file if one was made.
			if(m_bSendTempFile)
				JNUtil.DeleteFile(m_strFilename);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(m_bSendTempFile)
			JNUtil.DeleteFile(m_strFilename);
	}

	protected void PreareUploadSlideFile() {
		try{
		// A null or empty filename means no file, so the upload starts directly under the name
		// "blank page".
		if((m_strFilename == null) || m_strFilename.length() <= 0) {
			m_strFilename = "blank page";
			m_bSendTempFile = false;
			
			StartUpload();// No file upload
		}
		else {
			final String[] szCF = { ".acp", ".aif", ".aiff", ".arc", ".arj", ".b64", ".bhx", ".cab",
					".chm", ".gif", ".gz", ".gzip", ".hqx", ".jpe", ".jpeg", ".jpg", ".lzh", ".m1v",
					".m2v", ".mim", ".mp2v", ".mp3", ".mpe", ".mpeg", ".mpg", ".mpga", ".mps", ".mpv",
					".mpv2", ".png", ".ra", ".rar", ".rm", ".taz", ".tgz", ".tz", ".z", ".zip" };
			// Extensions are matched case-insensitively against formats that already hold
			// compressed data.
			boolean bCF = false;// If already compressed
			for(int i = 0; i < szCF.length; i++) {
				if(JNUtil.StringEndWithNoCase(m_strFilename, szCF[i])) {
					bCF = true;
					break;
				}
			}
			// A missing file reports length 0 through File.length(), so it is also handled inline.
			UploadThread upload = new UploadThread();
			// Files up to 10,000,000 bytes, and type 0 slides in a compressed format, are
			// processed on the calling thread. Larger ones are processed on a background thread.
			if(new File(m_strFilename).length() <= 10000000 || (m_iSlideType == 0 && bCF))// Up to 10MB
				upload.run();
			else
				new Thread(upload).start();
		}
		}
		catch(Exception e) {
			JNLog.ReportException(e, "CIABoardMark::UploadFile()");
		}

	}

	/**
	 * Compresses the file when that is worth it, updates m_strFilename, m_strTitle and
	 * m_bSendTempFile to match, and then calls StartUpload on the same thread.
	 */
	class UploadThread implements Runnable {
		@Override
		public void run() {
			if(m_strFilename == null || m_strTitle == null)
				return;

			// Unlike the list used for the threading choice, this one also has .mov and .mp4, so
			// those count as compressed only here.
			final String[] szCF = { ".acp", ".aif", ".aiff", ".arc", ".arj", ".b64", ".bhx", ".cab",
					".chm", ".gif", ".gz", ".gzip", ".hqx", ".jpe", ".jpeg", ".jpg", ".lzh", ".m1v",
					".m2v", ".mim", ".mov", ".mp2v", ".mp3", ".mp4", ".mpe", ".mpeg", ".mpg", ".mpga", ".mps", ".mpv",
					".mpv2", ".png", ".ra", ".rar", ".rm", ".taz", ".tgz", ".tz", ".z", ".zip", ".png" };
			boolean bCF = false;// If already compressed
			for(int i = 0; i < szCF.length; i++) {
				if(JNUtil.StringEndWithNoCase(m_strFilename, szCF[i])) {
					bCF = true;
					break;
				}
			}

			// Compress the file and check size
			File TempFile = null;
			// Compression runs for every attachment and conversion upload, and for type-0 slides
			// only when they are not already compressed.
			if(!bCF || (m_iSlideType == UPLOAD_FILE || m_iSlideType == UPLOAD_SLIDE_FILE)) {
				try {
					File Temp = JNUtil.CreateTempFile("tjc", "");
					if(Temp != null) {
						// Already compressed formats are stored with level 0
						if(Jcz.Encode(m_strFilename, m_iSlideType == UPLOAD_SLIDE ? "jcz" : "jzf", Temp.getPath(), bCF ? 0 : 6)
								// compressed file has smaller file size than original one?
								&& (m_iSlideType != UPLOAD_SLIDE || new File(m_strFilename).length() > Temp.length())) {
							TempFile = Temp;
						}
						// If Encode fails or gives no gain, the temp file is removed and the
						// original is sent.
						if(TempFile == null)// Fail
							JNUtil.DeleteFile(Temp.getPath());
					}
				}
				catch(Exception e) {
					JNLog.ReportException(e, "UploadThread compression");
					TempFile = null;
				}
			}
			if(TempFile == null) {
				m_bSendTempFile = false;// original file
				// An attachment "notes.txt" that was not compressed is still titled
				// "notes.txt.jzf", while the original bytes are sent. A slide keeps its plain
				// title.
				if(m_iSlideType != UPLOAD_SLIDE)// File upload
					m_strTitle += ".jzf";// append .jzf to the file name.
			}
			else {
				m_bSendTempFile = true;
				m_strFilename = TempFile.getPath();
				// A slide "pic.bmp" that was compressed is titled "pic.bmp.jcz", and an attachment
				// gets ".jzf" instead.
				m_strTitle += (m_iSlideType == UPLOAD_SLIDE ? ".jcz" : ".jzf");// append .jcz or .jzf to the file name.
			}
			StartUpload();
		}
	}

	protected void StartUpload() {
		// When quitting, nothing is uploaded and the temp file is removed.
		if(m_bQuitUploadThread) {
			if(m_bSendTempFile)
				JNUtil.DeleteFile(m_strFilename);
			return;
		}
		// Only one upload runs at a time. While one is in progress, the busy notice is shown and
		// the temp file removed.
		if(jnkernel.jn_info_IsSlideSending()) {
			JNMessageBox.NonBlock(null, R.string.IDS_IN_UPLOADING, android.R.drawable.ic_dialog_alert,
					android.R.string.ok, null, 0, null, 0, null, true, null);
			if(m_bSendTempFile)
				JNUtil.DeleteFile(m_strFilename);
			return;// Now another slide is sending.
		}

		// Show the slide immediately
		if(MultipleQuestioners.IsControllingMeeting(16) && (m_iSlideType == UPLOAD_SLIDE || m_iSlideType == UPLOAD_SLIDE_FILE)) {
			WhiteBoard.g_bAutoShowNewSlide = true;
		}

		// Conversion uploads go through jn_command_UploadSlideViaConversion. Every other type uses
		// a plain upload, which passes 1 when the file is the temp copy.
		if(m_iSlideType == UPLOAD_SLIDE_FILE) {
			int iDip = JNPreference.GetProfileInt("Settings_Slides:Conversion Dip", 150);
			// A profile value of 2000 becomes 1200, 10 becomes 50, and the default 150 is kept.
			iDip = Math.max(Math.min(iDip, 1200), 50);// iDip should be in [50, 1200]
			int iWidth = 1;
			int iHeight = 1;

			// Get the group name
			String strGroup = new String(m_strTitle);
			// The group is the title without its last extension, so "report.pdf.jzf" gives
			// "report.pdf".
			int iDot = strGroup.lastIndexOf('.');
			if(iDot >= 0)
				strGroup = strGroup.substring(0, iDot);

			// Upload file as slide via conversion
			jnkernel.jn_command_UploadSlideViaConversion(m_strTitle, m_strFilename, 0, iDip, iWidth, iHeight, 0, 0, strGroup);
		}
		else
			jnkernel.jn_command_UploadSlide(m_strTitle, m_strFilename, m_bSendTempFile ? 1 : 0);
	}

	/**
	 * OK is always enabled for a blank page. Otherwise it is enabled only when the trimmed path
	 * names an existing file. The text watchers and the checkbox listener call this.
	 */
	protected void UpdateOKButton() {
		Button OKBtn = m_Dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(OKBtn != null) {
			CompoundButton BlankPageButton = (CompoundButton)m_Dialog.findViewById(R.id.blank_page);
			if(BlankPageButton.isChecked())
				OKBtn.setEnabled(true);
			else {
				View SlidePathEdit = m_Dialog.findViewById(R.id.edit_slide_path);
				if(SlidePathEdit != null && SlidePathEdit instanceof TextView) {
					String strPath = ((TextView)SlidePathEdit).getText().toString().trim();
					// An empty path becomes new File(""), which does not exist, so OK stays
					// disabled.
					OKBtn.setEnabled(new File(strPath).exists());
				}
			}
		}
	}

}
