/*
 * Downloads a file from an http or https URL on a worker thread while a dialog with a progress bar
 * and a cancel button is shown. CreateDialog validates the URL, builds the dialog and parks the
 * instance in a static slot. PrepareDialog must run afterwards to start the thread and empty the
 * slot. run writes the data to a temporary file and passes its path, or null on failure or cancel,
 * to the ResultCallback. It then deletes the file and closes the dialog.
 */
package com.elvovel.joinnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.MyThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAPKDlg extends MyThread implements DialogInterface.OnClickListener
{
	/**
	 * Instance created but not yet started. While it is set, further CreateDialog calls return
	 * null.
	 */
	static DownloadAPKDlg m_APKDlg;
	
	URL m_Url;
	Activity	m_Activity;
	Bundle m_Bundle;
	AlertDialog m_Dialog;
	ResultCallback m_Callback;
	
	public static abstract class  ResultCallback
	{
		public abstract void Result(Bundle Arg, String FilePath);
	}
	
	/**
	 * Returns null when the bundle or its "Url" string is missing, when the URL cannot be parsed,
	 * when the scheme is not http or https (in any letter case), or when another download is
	 * already waiting to start.
	 */
	public static Dialog CreateDialog(Bundle bl, ResultCallback Callback)
	{
		String Url;
		DownloadAPKDlg Dlg;
		String Protocol;

		Dlg = null;

		if(bl != null){
			Url = bl.getString("Url");
			if(Url != null)
				Dlg = new DownloadAPKDlg();
		}else
			return null;
		
		if(Dlg == null)
			return null;

		try
		{
			Dlg.m_Url = new URL(Url);
		}
		catch (MalformedURLException e)
		{
			JNLog.ReportException(e, "DownloadAPKDlg::CreateDialog()");
		}

		if(Dlg.m_Url == null)
			return null;

		Protocol = Dlg.m_Url.getProtocol();
		if(Protocol != null)
		{
			if((Protocol.compareToIgnoreCase("http") != 0) && (Protocol.compareToIgnoreCase("https") != 0))
				return null;
		}else
			return null;

		Dlg.m_Activity = JNUtil.m_Activity;
		Dlg.m_Bundle = bl;
		Dlg.m_Callback = Callback;

		if(m_APKDlg == null)
		{
			Dlg.m_Dialog = JNUtil.CreateDialog(Dlg.m_Activity, R.layout.download_apk_dialog, 0, null, 0, null, android.R.string.cancel, Dlg);
			if(Dlg.m_Dialog != null)
				m_APKDlg = Dlg;
		}
		
		return Dlg.m_Dialog;
	}

	/**
	 * Starts the download created by CreateDialog and clears the slot, so a second prepare does
	 * not start it again.
	 */
	public static void PrepareDialog(Dialog dialog, Bundle bundle)
	{	
		if(m_APKDlg != null)
		{
			m_APKDlg.Start();
			m_APKDlg = null;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The cancel button only stops the thread. run notices this at the top of its next read
		// loop, then deletes the partial file and reports null.
		Stop();
	}

	@Override
	public void run()
	{
		File outputFile;
		String OutputFilePath;
		URLConnection urlConnection;
		InputStream is;
		FileOutputStream fos;
		int iTotal;
		int iAvailable;
		byte[] data;
		ProgressBar pb;

		outputFile = null;
		is = null;
		iTotal = 0;

		try
		{
			outputFile = JNUtil.CreateTempFile("Dnd", null);
			if(outputFile == null)
			{
				if(m_Callback != null)
					m_Callback.Result(m_Bundle, null);
				
				m_Dialog.dismiss();
				m_Activity.removeDialog(R.layout.download_apk_dialog);
				return;
			}

			// deleteOnExit is a fallback; on the normal path the file is deleted right after the
			// callback returns, so the callback must finish using the file before it returns.
			outputFile.deleteOnExit();
				
			urlConnection = m_Url.openConnection();
			is = new BufferedInputStream(urlConnection.getInputStream());
			fos = new FileOutputStream(outputFile);
			pb = (ProgressBar)m_Dialog.findViewById(R.id.ProgressBar);
			if(pb != null)
			{
				iAvailable = urlConnection.getContentLength();
					
				// A positive content length makes the bar determinate in bytes; an unknown length
				// (-1) or 0 switches it to indeterminate.
				if(iAvailable > 0)
				{
					pb.setMax(iAvailable);
					pb.setProgress(0);
				}
				else
				{
					pb.setIndeterminate(true);
				}
			}

			iTotal = 0;
			data = new byte[4096];

			while(m_Run == RUN_STATUS.RUNNING)
			{
				// Each read asks for at most the 4096-byte buffer. When available() reports
				// nothing, it still asks for one byte so that the read blocks until data or end of
				// stream arrives instead of spinning. A read of 0 or less ends the loop.
				iAvailable = is.available();
				if(iAvailable > data.length)
					iAvailable = data.length;
				else if (iAvailable <= 0)
					iAvailable = 1;

				iAvailable = is.read(data, 0, iAvailable);
				if(iAvailable <= 0)
					break;

				fos.write(data, 0, iAvailable);
				iTotal += iAvailable;
				
				if(pb != null)
					pb.setProgress(iTotal);
			}

			fos.flush();
			fos.close();
			is.close();

			if (m_Run != RUN_STATUS.RUNNING)
			{
				outputFile.delete();
				outputFile = null;
			}

			if (m_Callback != null)
			{
				OutputFilePath = outputFile != null ? outputFile.getAbsolutePath() : null;
				m_Callback.Result(m_Bundle, OutputFilePath);
			}
			if(outputFile != null)	
				outputFile.delete();	
		}
		catch (Exception e)
		{
			JNLog.ReportException(e, "JoinNet::DownloadJnj()");
			if (m_Callback != null)
				m_Callback.Result(m_Bundle, null);
		}

		m_Dialog.dismiss();
		m_Activity.removeDialog(R.layout.download_apk_dialog);
	}
}
