/*
 * Lets the user pick, preview, save or clear a profile picture. onCreate chooses a layout from
 * orientation and screen size, wires the buttons and shows the path stored under the
 * "User_Picture" preference. Browse opens JNFileExplorer filtered to image extensions, and its
 * result comes back through onActivityResult into SetImage, which decodes the file and updates
 * m_Bitmap, m_strPicturePath and the path field. OK and Apply copy the current file to
 * dataDir/Picture and store its path, while Remove deletes that copy and empties the preference.
 */
package com.elvovel.joinnet.MyPicture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.JNFileExplorer;
import com.elvovel.joinnet.JNUI.JNLog;
import com.elvovel.joinnet.JNUI.JNPreference;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JNUI.SizeF;

public class MyPicture extends Activity 
{
	ImageView m_ImageView;
	EditText m_EditText;
	String m_strPicturePath;
	Bitmap m_Bitmap;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	JNUtil.Init(this);
    	
        super.onCreate(savedInstanceState);
        
        int iLayoutId;
        if (JNUtil.IsPortrait())
		{
       		SizeF szScreen = new SizeF();
       		boolean bTablet;
       		if (JNUtil.GetScreenSize(4, szScreen))
       		{
       			float fScreenSize2 = szScreen.cx * szScreen.cx + szScreen.cy * szScreen.cy;
       			// Compares the squared diagonal with 6.4 squared, avoiding a square root; for
       			// example cx=5, cy=4 gives 41, which is at least 40.96, so the tablet layout is
       			// chosen.
       			bTablet = (fScreenSize2 >= 6.4 * 6.4);
       		}
       		else if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13) // Honeycomb OS
       			bTablet = true;
       		else
       			bTablet = false;
       		
       		if(bTablet)
       			iLayoutId = R.layout.my_picture_tablet_p;
       		else
       			iLayoutId = R.layout.my_picture_phone_p;
		}
		else
			iLayoutId =  R.layout.my_picture_l;
       		
       	setContentView(iLayoutId);
        
        View.OnClickListener listener = new View.OnClickListener()
        {
        	public void onClick(View v) 
        	{
        		int iId = v.getId();
        		switch(iId)
        		{
        		// OK and Apply share the save code; only OK then closes the activity.
        		case R.id.ok:
        		case R.id.Apply:
        			// Saving happens only when an image is loaded, so a cleared or undecodable
        			// picture leaves the stored file and preference unchanged.
        			if(m_Bitmap!=null)
        			{
        				String strApplicationFilesDir = getApplicationInfo().dataDir;
            			String strDestPath = strApplicationFilesDir+"/Picture";
            			JNUtil.CopyFile(m_strPicturePath, strDestPath, false);
            			// The preference keeps the path of the source file, not of the copy in
            			// dataDir.
            			JNPreference.WriteProfileString("User_Picture", m_strPicturePath);
        			}
        			if(iId==R.id.ok)
        				finish();
            		break;
        		case R.id.cancel:
        			finish();
        			break;
        		case R.id.Remove:
        			m_strPicturePath = null;
        			SetImage(null);
        			JNPreference.WriteProfileString("User_Picture", "");
        			String strApplicationFilesDir = getApplicationInfo().dataDir;
        			String strDestPath = strApplicationFilesDir+"/Picture";
        			JNUtil.DeleteFile(strDestPath);
        			break;
        		}
        	}
        };
        
        m_ImageView = (ImageView) findViewById(R.id.ImageView);
        
        // A layout may lack some buttons; findViewById returns null for those and they are
        // skipped.
        int iIDs[] = {R.id.ok, R.id.cancel, R.id.Remove, R.id.Apply};
        for (int iId : iIDs)
        {
        	Button button = (Button)findViewById(iId);
            if(button!=null)
            	button.setOnClickListener(listener);
		}      
        
        m_EditText = (EditText)findViewById(R.id.FileName);
        m_strPicturePath = JNPreference.GetProfileString("User_Picture", "");
        SetImage(m_strPicturePath);
        Button button = (Button)findViewById(R.id.Browse);
        if(button != null)
        	button.setOnClickListener(new View.OnClickListener()
        	{
        		public void onClick(View v) 
        		{
        			Browse();
        		}
        	});
    }
    
    @Override 
	protected void onDestroy() 
	{
		super.onDestroy();
		if(isFinishing())
			System.exit(0);
	}
    
    /**
     * Returns true only when the image view exists; a null path clears the bitmap and the path
     * field, and exceptions are logged and give false.
     */
    boolean SetImage(String strFilePath)
    {
    	boolean bResult = false;
    	try
    	{
    		if(m_ImageView != null)
    		{
    			if(strFilePath == null)
    				m_Bitmap = null;
    			else
    				m_Bitmap = BitmapFactory.decodeFile(strFilePath);
    			m_ImageView.setImageBitmap(m_Bitmap);
    			if(m_EditText != null)
    			{
    				m_EditText.setText(strFilePath);
    				// Puts the caret at the end of the path text, or at 0 when it is cleared.
    				m_EditText.setSelection(strFilePath == null ? 0 : strFilePath.length());
    			}
    			// The path is recorded even when decodeFile returned null for a file it could not
    			// read.
    			m_strPicturePath = strFilePath;
    			bResult = true;
    		}
    	}
    	catch (Exception e)
    	{
    		JNLog.ReportException(e, "MyPicture::SetImage()");
    	}
    	
    	return bResult;
    }
    
    void Browse()
    {
    	// The extension list travels to JNFileExplorer in the bundle under the key "File
    	// Extention".
    	String FileExtention[] = { ".jpg", ".jpeg", ".bmp", ".png", ".gif" };
        Bundle bundle = new Bundle();
    	bundle.putStringArray("File Extention", FileExtention);
        try 
        {
			Intent intent = new Intent(this, JNFileExplorer.class);
			intent.putExtras(bundle);
			// The request code 0 is not checked in onActivityResult, so any OK result is treated
			// as a picked file.
			startActivityForResult(intent, 0);
		} catch (Exception e) 
		{
			JNLog.ReportException(e, "MyPicture::Browse()");
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if (resultCode == RESULT_OK)
    	{
    		// The chosen file's path arrives under the "File Path" extra and goes through
    		// SetImage, which refreshes the preview and the path field.
    		String strFilePath = data.getStringExtra("File Path");
    		SetImage(strFilePath);		
		}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
