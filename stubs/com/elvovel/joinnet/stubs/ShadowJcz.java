package com.elvovel.joinnet.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvovel.joinnet.Jcz;

/**
 * Stands in for the native compression library (Jcz) with java.util.zip. A .jcz/.jzf file is a
 * ZIP archive holding the one file under its own name; JCZDecode writes that file to the path in
 * the name buffer and leaves the buffer as it is. The buffer calls are zlib streams (Deflater).
 */
@Implements(value = Jcz.class, isInAndroidSdk = false)
public class ShadowJcz
{
	@Implementation
	protected static boolean JCZEncode(String szInFilename, String szExtension, String szOutFilename, int iLevel)
	{
		try(InputStream In = new FileInputStream(szInFilename); ZipOutputStream Out = new ZipOutputStream(new FileOutputStream(szOutFilename))) {
			Out.setLevel(Math.max(0, Math.min(9, iLevel)));
			Out.putNextEntry(new ZipEntry(new File(szInFilename).getName()));
			In.transferTo(Out);
			Out.closeEntry();
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	@Implementation
	protected static boolean JCZDecode(String szInFilename, String szExtension, byte[] szOutFilename)
	{
		int iLen = 0;
		while(iLen < szOutFilename.length && szOutFilename[iLen] != 0)
			++iLen;
		try(ZipInputStream In = new ZipInputStream(new FileInputStream(szInFilename))) {
			if(In.getNextEntry() == null)
				return false;
			try(OutputStream Out = new FileOutputStream(new String(szOutFilename, 0, iLen))) {
				In.transferTo(Out);
			}
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	@Implementation
	protected static boolean JCZipBuffer(byte[] Input, int iOffset, int[] iInSize, byte[] Output, int[] iOutSize, int iLevel)
	{
		Deflater Zip = new Deflater(Math.max(0, Math.min(9, iLevel)));
		Zip.setInput(Input, iOffset, iInSize[0]);
		Zip.finish();
		int n = Zip.deflate(Output);
		boolean bDone = Zip.finished();
		Zip.end();
		if(bDone)
			iOutSize[0] = n;
		return bDone;
	}

	@Implementation
	protected static boolean JCUnzipBuffer(byte[] Input, int iOffset, int[] iInSize, byte[] Output, int[] iOutSize)
	{
		Inflater Unzip = new Inflater();
		try {
			Unzip.setInput(Input, iOffset, iInSize[0]);
			int n = Unzip.inflate(Output);
			if(!Unzip.finished())
				return false;
			iOutSize[0] = n;
			return true;
		}
		catch(Exception e) {
			return false;
		}
		finally {
			Unzip.end();
		}
	}
}
