/*
 * Resolves the file that an Intent's URI refers to into a local path held in static fields,
 * posting the caller's Runnable to the main thread when the attempt ends. Content URIs and
 * http/https streams are copied into a temp file by StartDownloadRemoteFile, while file URIs are
 * used in place. A path ending in ".jnj" is also stored in m_strJnjFilePath, which ProcessSkin2
 * later reads to load a local skin file. The http/https copy runs on a worker thread, and
 * m_Runnable blocks a second download until the first finishes.
 */
package com.elvovel.joinnet;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.Skin2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class JNJDownloader
{
	public static String m_strFilePath;
	public static String m_strJnjFilePath;
	public static String m_strSkin2;
	
	static URL m_Url;
	static Runnable m_Runnable;
	
	/**
	 * Both path fields are reset first, so a failed or rejected attempt leaves them null.
	 */
	public static boolean StartDownloadFile(Intent intent, Runnable runnable)
	{
		m_strJnjFilePath = null;
		m_strFilePath = null;
		
		if( intent==null ) return false;
		Uri uri = intent.getData();
		if( uri==null ) return false;
		String strUri = uri.toString();
		if( strUri == null ) return false;
		if (strUri.substring(0,10).compareToIgnoreCase("content://")==0)
		{
			InputStream input = null;
			try{
				ContentResolver cr = JoinNet.m_JoinNet.getContentResolver();
				if( cr == null ) return false;
				
				// Content is copied on the caller's thread; the extension is the last four
				// characters of the URI path, for example ".jnj". The Runnable is posted even when
				// the copy fails.
				input = cr.openInputStream(uri);
				if( input == null ) return false;
				
				String strFilename = uri.getPath();
				StartDownloadRemoteFile(input, strFilename.substring(strFilename.length()-4));
				
				input.close();
			}
			catch(IOException ex ){
				JNLog.ReportException(ex, "JNJDownloader::StartDownloadFile() content");
			}

			Handler MainHandler = new Handler(Looper.getMainLooper());
			MainHandler.post(runnable);
			
			return true;
		}

		URL url = null;
		try
		{
			url = new URL(strUri);
		}
		catch(MalformedURLException ex ){
			JNLog.ReportException(ex, "JNJDownloader::GetFile()");
		}
		
		if(url==null) return false;
		
		String strProtocol = url.getProtocol();
		if( strProtocol==null ) return false;
		
		String strFilename = url.getPath();
		
		if( strProtocol.compareToIgnoreCase("file")==0  )
		{
			m_strFilePath = strFilename;
			File file = new File(m_strFilePath);
			// A path that does not exist as given is retried with each "%20" turned into a space.
			if( ! file.exists() ) m_strFilePath = m_strFilePath.replace("%20", " ");

			if( m_strFilePath != null ){
				if( m_strFilePath.endsWith(".jnj") ){
					m_strJnjFilePath = m_strFilePath;
				}
			} 
						
			if(runnable != null)
			{
				Handler MainHandler = new Handler(Looper.getMainLooper());
				MainHandler.post(runnable);
			}
			
			return true;
		}
		else if( strProtocol.compareToIgnoreCase("http")==0 || strProtocol.compareToIgnoreCase("https")==0 )
		{
			// A non-null m_Runnable means an earlier http/https download has not finished yet, so
			// this request is refused.
			if (m_Runnable!=null) return false;
			
			m_Url = url;
			m_Runnable = runnable;
			
			Thread thread = new Thread() 
							{
								public void run() 
								{
									try
									{
										InputStream input = m_Url.openStream();
										if( input == null ) return;

										String strFilename = m_Url.getPath();
										// The extension falls back to "" for paths shorter than
										// four characters.
										StartDownloadRemoteFile(input, strFilename.length()>=4 ? strFilename.substring(strFilename.length()-4) : "");
										input.close();
									}
									catch(IOException ex ){
										JNLog.ReportException(ex, "JNJDownloader::StartDownloadFile()  http/https");
									}
	
									// Posted whether or not the copy succeeded, then cleared so a
									// new download can start.
									if (m_Runnable != null) {
										Handler MainHandler = new Handler(Looper.getMainLooper());
										MainHandler.post(m_Runnable);
										m_Runnable = null;
									}
								}
							};

			thread.start();

			return true;
		}

		return false;
	}
	
	/**
	 * Copies the stream into a temp file named with the "last" prefix and the given extension,
	 * then stores its URL-decoded path. The input stream is left open for the caller to close.
	 */
	static void StartDownloadRemoteFile(InputStream input, String strExt)
	{
		if( input == null ) return;

		try
		{
			m_Url = null;
			
			File file = JNUtil.CreateTempFile("last", strExt);
			if( file == null ) return;
			
			FileOutputStream fos = new FileOutputStream(file);
			if( fos == null ) return;
			
			int len;
			byte data[] = new byte[4096];
			// Reads at most 4094 bytes at a time and stops at end of stream (-1) or on a
			// zero-length read.
			while ((len = input.read(data, 0, data.length-2))>0){
				fos.write(data, 0, len);
			}
			
			fos.flush();
			fos.close();

			m_strFilePath = URLDecoder.decode(file.getPath());
		}
		catch(IOException ex ){
			JNLog.ReportException(ex, "JNJDownloader::StartDownloadRemoteFile()");
		}
		
		if( m_strFilePath != null ){
			if( m_strFilePath.endsWith(".jnj") ){
				m_strJnjFilePath = m_strFilePath;
			}
		} 			
	}
	
	/**
	 * Reads the Skin2 entry of the "general" section from the .jnj file and loads the matching
	 * local skin. For example, "skins/blue" becomes "skins/blue.apk" and "blue.apk" is loaded. It
	 * returns true when there is no .jnj file or the entry is empty, and otherwise returns the
	 * load result.
	 */
	public static boolean ProcessSkin2()
	{
		m_strSkin2 = null;
		
		if( m_strJnjFilePath != null )
		{
			String strSkin2 = JNPreference.GetProfileString("general", "Skin2", "", m_strJnjFilePath);
			if( strSkin2!=null && strSkin2.length()>0 )
			{
				m_strSkin2 = strSkin2 + ".apk";
				
				int iLastSlash = m_strSkin2.lastIndexOf('/');
				String strSkin2FileName = (iLastSlash<0)?m_strSkin2:m_strSkin2.substring(iLastSlash+1);
				return Skin2.LoadSkin2Local(strSkin2FileName);
			}
		}
		
		return true;
	}
}
