/*
 * Lets the user browse the file system and pick a file, starting at external storage and falling
 * back to "/". The caller's extras choose the mode: "Write" shows a filename box, "File Path"
 * pre-fills it and "File Extention" filters the listed files. In read mode, tapping a file returns
 * it at once. In write mode, tapping copies the name into the box, and Enter or the IME Next
 * action confirms it, asking before overwriting an existing file. m_strPath is the folder shared
 * by listing, navigation and result building. The result carries the full path and the original
 * extras.
 */
package com.elvovel.joinnet.JNUI;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirel.joinnet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class JNFileExplorer extends ListActivity implements View.OnClickListener, TextView.OnEditorActionListener
{
	/**
	 * Filter list with every entry starting with '.', or null to list all files.
	 */
	private String[]		m_FileExtension;
	
	/**
	 * Current folder as passed to the last successful ListFolder. Child paths are joined with '/'
	 * except at the root "/", so no "//" appears.
	 */
	private String			m_strPath;
	private TextView		m_PathView;
	/**
	 * Kept so onClick can re-check the "Write" flag and SendResult can echo the caller's extras
	 * back.
	 */
	Bundle					m_InBundle;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			// Set output file path layout
			//
			setContentView(R.layout.file_list);
			
			// Get input parameter
			// The window is for select output file or input file
			//
			Intent	intent = this.getIntent();
			
			m_InBundle = intent.getExtras();
			// Without extras, the explorer runs in read mode with no filter.
			boolean bWrite = false;
			
			if(m_InBundle != null)
			{
				// Get Write flag
				//
				bWrite = m_InBundle.getBoolean("Write", false);
				
				if(bWrite == true)
				{
					// Get file path control
					//
					TextView	FilenameView = (TextView)findViewById(R.id.Filename);
					
					if(FilenameView != null)
					{
						String	strFilename = m_InBundle.getString("File Path");
						
						if(strFilename != null)
						{
							FilenameView.setText(strFilename);
						}
						
						FilenameView.setOnEditorActionListener(this);
					}
					
					// Set enter button event
					//
					View	EnterButton = findViewById(R.id.Enter);
					
					if(EnterButton != null)
					{
						EnterButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Enter();
							}
						});
					}
				}
				
				// Get File Extension
				//
				m_FileExtension = m_InBundle.getStringArray("File Extention");
				
				if(m_FileExtension != null)
				{
					for(int i = 0 ; i < m_FileExtension.length ; i++)
					{
						// Adds the leading dot, so "txt" becomes ".txt" before it is matched
						// against the end of file names.
						if(m_FileExtension[i].charAt(0) != '.')
						{
							m_FileExtension[i] = new String("." + m_FileExtension[i]);
						}
					}
				}					
			}
	
			// Hide or show Filename Layout
			//
			ViewGroup	OutFileLayout = (ViewGroup)findViewById(R.id.OutFileLayout);
			
			if(OutFileLayout != null)
			{
				// The filename row is visible only in write mode.
				OutFileLayout.setVisibility(bWrite ? View.VISIBLE : View.GONE);
			}
			
			// Get Path Control
			//
			m_PathView = (TextView)findViewById(R.id.folder_path);
			
			// list sdcard folder's file
			//
			if(ListFolder(Environment.getExternalStorageDirectory().getPath()) == false)
			{
				// Used when the external storage path does not exist or cannot be listed.
				ListFolder("/");
			}
		}
		
		catch(Exception e)
		{
			// Any failure during setup is only logged, and the activity stays open in whatever
			// state it reached.
			JNLog.ReportException(e, "JNFileExplorer::onCreate()");
		}
	}
	
	/**
	 * Returns false and leaves the path and list unchanged when the path is missing or listFiles
	 * gives null. Otherwise it shows "../" (except at root), then folders marked with a trailing
	 * '/', then files passing the filter, each group sorted by name ignoring case.
	 */
	private boolean ListFolder(String strPath)
	{
		List<String>	item = new ArrayList<String>();		    
		
		File	f = new File(strPath);
		
		if(f.exists() == false)
		{
			return false;
		}
		
		File[]	files = f.listFiles();
		
		if(files == null)
		{
			return false;
		}
		
		// Set Folder Path
		//
		if(m_PathView != null)
		{
			m_PathView.setText(strPath);
		}
		
		// 依據名稱排序
		//
		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs)
			{
				String	strlFilename = lhs.getName();
				String	strrFilename = rhs.getName();
				
				return strlFilename.compareToIgnoreCase(strrFilename);
			}
		});
		
		// Store current path
		//
		m_strPath = strPath;
			
		// If path isn't root, add ../ to the item list
		//
		if(strPath.equals("/") == false)
		{
			// This row lets onClick move up one level.
			item.add("../");
		}		
			
		// First add directory
		//
		for(int i = 0 ; i < files.length ; i++)
		{
			String	strFilename = files[i].getName();
			//
			// If isn't directory, goto next
			//
			if(files[i].isDirectory() == false)
			{
				// Two passes over the same sorted array put all folders ahead of all files.
				continue;
			}
			
			// Add folder mark to the name
			//
			item.add(strFilename + "/");
		}
		
		// Secondly, add file
		//
		for(int i = 0 ; i < files.length ; i++)
		{
			String	strFilename = files[i].getName();
			//
			// If is directory, goto next
			//
			if(files[i].isDirectory() == true)
			{
				continue;
			}
			
			// check if the file extension is match
			//
			if(m_FileExtension != null)
			{
				int	j;
				
				for(j = 0 ; j < m_FileExtension.length ; j++)
				{
					if(JNUtil.StringEndWithNoCase(strFilename, m_FileExtension[j]) == true)
					{
						break;
					}
				}
				
				// j reached the end without a break, so no extension matched and the file is left
				// out.
				if(j >= m_FileExtension.length)
				{
					continue;
				}
			}
				
			item.add(strFilename);
		}
			
		// Set folder adapter
		//
		setListAdapter(new FileListAdapter(JNFileExplorer.this, R.layout.folder_row, item));
		
		return true;
	}

	/**
	 * Handles a row tap. The row text decides the action: a trailing '/' marks a folder and "../"
	 * means the parent folder.
	 */
	@Override
	public void onClick(View v)
	{
		// Get TextView
		//
		View	tv = v.findViewById(R.id.file_name);
		
		if(tv != null && tv instanceof TextView)
		{
			// Get text
			//
			CharSequence	Filename = ((TextView)tv).getText();
			
			if(Filename != null)
			{
				String	strFilename = Filename.toString();
				
				if(strFilename != null)
				{
					int	iLen = strFilename.length();
					
					if(iLen > 0)
					{
						if(strFilename.charAt(iLen - 1) != '/')
						{
							// if is select output file
							//
							if(m_InBundle != null && m_InBundle.getBoolean("Write", false) == true)
							{
								// Get file path control
								//
								TextView	FilenameView = (TextView)findViewById(R.id.Filename);
								
								if(FilenameView != null)
								{
									FilenameView.setText(strFilename);
								}
							}
							else
							{
								// Send Result and Close activity
								//
								SendResult(strFilename);
							}
						}
						else if(strFilename.equals("../"))
						{
							// Cuts at the last '/': "/sdcard/Music" becomes "/sdcard", and
							// "/sdcard" (index 0) becomes "/".
							int iIndex = m_strPath.lastIndexOf('/');
							
							ListFolder(iIndex > 0 ? m_strPath.substring(0, iIndex) : "/");
						}
						else
						{
							// Drops the folder mark and appends the name, so at root "data/"
							// becomes "/data".
							strFilename = strFilename.substring(0, iLen - 1);
							ListFolder(m_strPath.equals("/") ? (m_strPath + strFilename) : (m_strPath + '/' + strFilename));
						}
					}
				}
			}
		}
	}
	
	// TV actions
	//
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Only the IME Next action confirms. Returning Enter's result marks the event handled when
		// a result was sent or a prompt shown.
		return	actionId == EditorInfo.IME_ACTION_NEXT && Enter();
	}
	
	/**
	 * Builds the full path the same way navigation does, returns RESULT_OK and closes the
	 * activity. A null name does nothing.
	 */
	void SendResult(String strFilename)
	{
		if(strFilename != null)
		{
			String	strPath = m_strPath.equals("/") ? (m_strPath + strFilename) : (m_strPath + '/' + strFilename);
			// Set result to the calling activity
			//
			Intent	intent = new Intent();
			
			intent.putExtra("File Path", strPath);
			//
			// Put input bundle to output bundle
			//
			if(m_InBundle != null)
			{
				intent.putExtra("Input Bundle", m_InBundle);
			}
			
			setResult(RESULT_OK, intent);
			
			// Exist the Window
			//
			finish();
		}
	}
	
	/**
	 * Returns false when the filename box or its text is missing. Otherwise it sends the result at
	 * once or opens a non-blocking prompt and returns true before the user answers.
	 */
	boolean Enter()
	{
		// Get file path control
		//
		TextView	FilenameView = (TextView)findViewById(R.id.Filename);
		
		if(FilenameView == null)
		{
			return false;
		}
		
		CharSequence	Filename = FilenameView.getText();
		
		if(Filename == null)
		{
			return false;
		}
		
		String	strFilename = Filename.toString();
		
		if(strFilename == null)
		{
			return false;
		}
		
		// If file already exist, then ask is overwrite it
		//
		String	strPath = m_strPath.equals("/") ? (m_strPath + strFilename) : (m_strPath + '/' + strFilename);
		File	file = new File(strPath);
		
		if(file.exists() == false)
		{
			SendResult(strFilename);
		}
		else
		{
			// File exist, ask will overwrite
			//
			String	strPrompt = String.format(getString(R.string.FileOverwritePrompt), strFilename);
			
			// Only the Yes listener acts. It re-reads the box when clicked and sends that text as
			// the result.
			JNMessageBox.NonBlock(this, strPrompt,
									android.R.drawable.ic_dialog_alert,
									R.string.yes,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Get file path control
											//
											TextView	FilenameView = (TextView)findViewById(R.id.Filename);
											
											if(FilenameView != null)
											{
												CharSequence	Filename = FilenameView.getText();
												
												if(Filename != null)
												{
													SendResult(Filename.toString());
												}
											}											
										}
									},
									0,
									null,
									R.string.no,
									null,
									true,
									null);
		}
		
		return true;
	}
	
	// Main UI List Folder Row
    private class FileListAdapter extends ArrayAdapter<String>
	{
	    /**
	     * Inflates folder_row for rows that have no recycled view.
	     */
	    private LayoutInflater m_Inflater;
	
	    public FileListAdapter(Context context, int textViewResourceId, List<String> objects)
		{
		    super(context, textViewResourceId, objects);
		    m_Inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Recycled rows are re-bound each time. Every row routes clicks to the activity's onClick,
		 * which reads the name back from file_name.
		 */
		public View getView(int psition, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				// Load first
				//
				convertView = m_Inflater.inflate(R.layout.folder_row, null);
			}
			
			// Add click processing
			//
			convertView.setOnClickListener(JNFileExplorer.this);
			
			String	item = getItem(psition);
			View	v;
	    	
	    	// Set file name
	    	//
	    	v = convertView.findViewById(R.id.file_name);
	    	
	    	if(v != null && v instanceof TextView)
	    	{
	    		((TextView)v).setText(item);
	    	}
	    	
	    	// Set folder image
	    	//
	    	v = convertView.findViewById(R.id.file_image);
	    	
	    	if(v != null && v instanceof ImageView)
	    	{
	    		// Background 0 clears a folder icon that a recycled row may still carry.
	    		v.setBackgroundResource(item.endsWith("/") ? R.drawable.folder : 0);
	    	}
	    	
		    return convertView;
		}
    }
}
