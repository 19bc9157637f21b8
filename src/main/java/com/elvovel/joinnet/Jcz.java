package com.elvovel.joinnet;

import com.elvovel.joinnet.JNUI.JNUtil;

/**
 * Wrappers around an optional native compression library. Each public method returns false rather
 * than calling native code when the library did not load or a checked argument is null.
 */
public class Jcz
{
	public static boolean Encode
			(
				String szInFilename,
				String szExtension,
				String szOutFilename,
				int iLevel
			)
	{
		if ( m_bLibLoaded
				&& szInFilename != null
				&& szExtension != null
				&& szOutFilename != null
		   )
		{
			return JCZEncode
					(
						szInFilename,
			  			szExtension,
			  			szOutFilename,
			  			iLevel
					);
		}

		return false;
	}
	
	public static boolean Decode
	(
		String szInFilename,
		String szExtension,
		String[] szOutFilename
	)
	{
		if ( m_bLibLoaded
				&& szInFilename != null
				&& szExtension != null
		   )
		{
			// szOutFilename[0] must be non-null and at most 1023 bytes long once encoded. The buffer is
			// 1024 bytes and index iLen receives the terminating zero, so a 1024-byte name
			// throws.
			byte[] pInName = szOutFilename[0].getBytes();
			int iLen = pInName.length;
			byte[] pOutFileName = new byte[1024];
			System.arraycopy(pInName, 0, pOutFileName, 0, iLen);
			pOutFileName[iLen] = 0;
			if(JCZDecode
						(
							szInFilename,
							szExtension,
				  			pOutFileName
						))
			{
				// On success, element 0 is replaced with the name left in the buffer. On failure
				// it keeps the value passed in.
				szOutFilename[0] = JNUtil.BytesToString(pOutFileName);
				return true;
			}
		}

		return false;
	}

	public static boolean ZipBuffer
	(
		byte[] Input,
		int iOffset,
		int[] iInSize,
		byte[] Output,
		int[] iOutSize,
		int iLevel
	)
	{
		if ( m_bLibLoaded
				&& Input != null
				&& Output != null
			)
			{
				return JCZipBuffer
						(
							Input,
							iOffset,
							iInSize,
							Output,
							iOutSize,
							iLevel
						);
			}
		return false;
		
	}
	public static boolean UnzipBuffer
	(
		byte[] Input,
		int iOffset,
		int[] iInSize,
		byte[] Output,
		int[] iOutSize
	)
	{
		if ( m_bLibLoaded
				&& Input != null
				&& Output != null
			)
			{
				return JCUnzipBuffer
						(
							Input,
							iOffset,
							iInSize,
							Output,
							iOutSize
						);
			}
		return false;
	}
	
	protected static native boolean JCZEncode
	(
		String szInFilename,
		String szExtension,
		String szOutFilename,
		int iLevel
	);

	protected static native boolean JCZDecode
	(
		String szInFilename,
		String szExtension,
		byte[] szOutFilename
	);

	protected static native boolean JCZipBuffer
	(
		byte[] Input,						// the contents that will be zipped
		int iOffset,							// the start position of Input that will be taken
		int[] iInSize,							// the size of the contents above that will be zipped
		byte[] Output,							// zipped result
		int[] iOutSize,						// zipped size
		int iLevel							// compression level
	);

	protected static native boolean JCUnzipBuffer
	(
		byte[] Input,						// the contents that will be unzipped
		int iOffset,							// the start position of Input that will be taken
		int[] iInSize,							// the size of the contents above that will be unzipped
		byte[] Output,							// unzipped result
		int[] iOutSize							// unzipped size
	);
	
	public static boolean m_bLibLoaded = false;
	
	/**
	 * UnsatisfiedLinkError is an Error, not an Exception, so it must be named in the catch for the
	 * class to load without the library. In that case m_bLibLoaded stays false and every wrapper
	 * returns false.
	 */
	static
	{
		try
        {
            System.loadLibrary("Jcz");
            m_bLibLoaded = true;
        }
		catch (Exception | UnsatisfiedLinkError e)
		{
			// library not available; all calls report failure
		}
	}
}
