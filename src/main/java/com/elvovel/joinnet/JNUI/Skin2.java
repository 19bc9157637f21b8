/*
 * Accepts a skin package only when one of its signing certificates has the built-in SHA-1
 * fingerprint. An accepted package is copied into app-private storage, later unpacked (its res/
 * entries only) into a temporary directory, and images are then served from there. SaveSkin2File
 * takes signatures from the package manager and falls back to collectCertificates, which walks the
 * archive through loadCertificates. LoadSkin2Local sets the shared static m_strSkin2Path, and
 * LoadDrawable returns null until that has succeeded, so the calls must come in that order.
 */
package com.elvovel.joinnet.JNUI;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Skin2
{
	/**
	 * Absolute path of the unpacked skin, ending in "/res/"; null until LoadSkin2Local succeeds.
	 */
	static String	m_strSkin2Path;

	/**
	 * Returns true only when the archive at strFilePath has a signature whose SHA-1 fingerprint
	 * equals the embedded one and its bytes were copied to the private file strApkName; any
	 * exception is reported and yields false.
	 */
	public static boolean SaveSkin2File(String strApkName, String strFilePath)
	{
		boolean bResult = false;
		
		try	{
			PackageInfo	PkgInfo = JNUtil.m_Activity.getPackageManager().getPackageArchiveInfo(strFilePath,
				PackageManager.GET_SIGNATURES);
			Signature[]	Signatures = PkgInfo.signatures;;
			// When the package manager gives no signatures, certificates are read straight from
			// the archive's entries.
			if(Signatures == null)
				Signatures = collectCertificates(strFilePath);
			if(Signatures == null)
				bResult = false;
			else {
				//Only accept a skin signed with the expected certificate
				byte[] ElvovelSignaturesSha1 = new byte[] {
					(byte)0xC4, (byte)0xB7, 0x15, (byte)0xB7, (byte)0x90, 0x0B, (byte)0xA4, 0x4A,
					0x07, (byte)0xE2, (byte)0xC0, (byte)0xF2, 0x23, 0x56, 0x3A, (byte)0xEF,
					(byte)0x91, 0x69, 0x46, 0x48
				};
				int i;
				// The loop stops at the first matching signature, so i below Signatures.length
				// afterwards means a match; with two signatures matching at index 1, i ends as 1.
				for(i = 0; i < Signatures.length; i ++)	{
					byte[] Sha1 = GetFingerprint(Signatures[i].toByteArray(), "SHA1");
					if(Arrays.equals(Sha1, ElvovelSignaturesSha1))
						break;
				}
				if(i >= Signatures.length)
					bResult = false;
				else {
					FileInputStream	fis = new FileInputStream(strFilePath);
					
					// MODE_PRIVATE creates the file or replaces an earlier one of the same name.
					FileOutputStream fos = JNUtil.m_Activity.openFileOutput(strApkName, Context.MODE_PRIVATE);
					if(fos == null)	{
						fis.close();
						bResult = false;
					} else {
						byte[] buffer = new byte[4096];
						int iBytes;
						do	{
							iBytes = fis.read(buffer, 0, buffer.length);
							if(iBytes > 0)
								fos.write(buffer, 0, iBytes);
						} while(iBytes >= buffer.length);
						fos.close();
						fis.close();
						bResult = true;
					}
				}
			}
		}
		catch	(Exception e)	{
			JNLog.ReportException(e, "Skin2::SaveSkin2File()");
			bResult = false;
		}
		
		return bResult;
	}

	/**
	 * Hashes the encoded certificate with the named MessageDigest algorithm; "SHA1" gives the
	 * 20-byte digest compared against the embedded fingerprint.
	 */
	static byte[] GetFingerprint(byte[] certificateBytes, String algorithm)	throws Exception {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		
		md.update(certificateBytes);
		return md.digest();
	}

	/**
	 * Returns null when any entry is unsigned, when an entry's certificate set differs in size or
	 * members from the first entry's, when no entry is signed, or when reading throws.
	 */
	static Signature[]	collectCertificates(String strFilePath)
	{
		Signature[]	Signatures = null;
	
		try	{
			JarFile	jarFile = new JarFile(strFilePath);
			Certificate[] certs = null;
			Enumeration<JarEntry> entries = jarFile.entries();
			while(entries.hasMoreElements())	{
				final JarEntry	je = entries.nextElement();
				if(je.isDirectory())
					continue;
				// META-INF entries hold the signature files themselves, so they are not checked.
				if(je.getName().startsWith("META-INF/"))
					continue;
				final Certificate[] localCerts = loadCertificates(jarFile, je);
				if(localCerts == null)	{
					jarFile.close();
					return Signatures;
				}
				else	if(certs == null)	{
					certs = localCerts;
					continue;
				}
				else	{
					if(certs.length != localCerts.length)	{
						jarFile.close();
						return	Signatures;
					}
					// Each certificate of the first entry must also be in this entry's set; since
					// the lengths already match, order does not matter.
					for(int i = 0; i < certs.length; i ++)	{
						int j;
						for(j = 0; j < localCerts.length; j ++)	{
							if(certs[i] != null && certs[i].equals(localCerts[j]))
								break;
						}
						if(j >= localCerts.length)	{
							jarFile.close();
							return	Signatures;
						}
					}
				}
			}
			jarFile.close();
			if(certs != null && certs.length > 0)	{
				Signatures = new Signature[certs.length];
				for(int i = 0; i < certs.length; i ++)
					Signatures[i] = new Signature(certs[i].getEncoded());
			}
		}
		catch(Exception e)	{}
	
		return	Signatures;
	}

	/**
	 * JarEntry.getCertificates only has results after the entry's stream has been read to the end,
	 * which is why the data is drained into a throwaway buffer first; null means unsigned or
	 * failed.
	 */
	static Certificate[] loadCertificates(JarFile jarFile, JarEntry je)
	{
		Certificate[] certificates = null;
		
		try	{
			byte[] readBuffer = new byte[4096];
			InputStream is = new BufferedInputStream(jarFile.getInputStream(je));
			while(is.read(readBuffer, 0, readBuffer.length) != -1)
			{}
			is.close();
			if(je != null)
				certificates = je.getCertificates();
		}
		catch(Exception e)	{}
		
		return certificates;
	}

	/**
	 * Opens the saved skin, extracts entries under "res/" into a new temporary directory and
	 * points m_strSkin2Path there; returns false if the file is missing, the directory cannot be
	 * made, or extraction throws.
	 */
	public static boolean LoadSkin2Local(String strApkName)
	{
		boolean	bResult = false;
		FileInputStream	fis = null;
		try	{fis = JNUtil.m_Activity.openFileInput(strApkName);}
		catch(Exception e)	{}
		if(fis != null)	{
			try	{
				File TmpDir = JNUtil.CreateTempFile("Skin2", "");
				if(TmpDir == null)
					fis.close();
				else	{
					//Create temp directory
					TmpDir.delete();
					if(!TmpDir.mkdirs())
						fis.close();
					else	{
						//Copy skin to temporary directory
						TmpDir.deleteOnExit();
						ZipInputStream	zis = new ZipInputStream(fis);
						ZipEntry ze;
						String strName;
						while((ze = zis.getNextEntry()) != null)	{
							strName = ze.getName();
							if(strName.startsWith("res/")) {
								int iDir = 0;
								// Creates each parent folder of the entry; for
								// "res/drawable/a.png" indexOf finds 3 then 12, making "res" and
								// "res/drawable".
								while((iDir = strName.indexOf('/', iDir + 1)) > 0)	{
									File Dir = new File(TmpDir, strName.substring(0, iDir));
									Dir.mkdirs();
									Dir.deleteOnExit();
								}
								File ResFile = new File(TmpDir, strName);
								ResFile.deleteOnExit();
								FileOutputStream fos = new FileOutputStream(ResFile);
								byte[] buffer = new byte[4096];
								int iBytes;
								// zis.read returns only the current entry's data and stops at its
								// end.
								while((iBytes = zis.read(buffer)) > 0)
									fos.write(buffer, 0, iBytes);
								fos.close();
							}
						}
						fis.close();
						m_strSkin2Path = TmpDir.getAbsolutePath() + "/res/";
						bResult = true;
					}
				}
			}
			catch(Exception e)	{
				JNLog.ReportException(e, "Skin2::LoadSkin2Local()");
			}
		}
	
		return	bResult;
	}

	/**
	 * Tries .png, .bmp, .gif, then .jpg under the skin path and returns the first that decodes;
	 * null when no skin is loaded or none decodes.
	 */
	public static Drawable	LoadDrawable(String strImageName)
	{
		Drawable	dr;
		
		if(m_strSkin2Path == null)
			dr = null;
		else	{
			try	{
				String	strPath = m_strSkin2Path + strImageName;
				
				dr = Drawable.createFromPath(strPath + ".png");
				if(dr == null)	{
					dr = Drawable.createFromPath(strPath + ".bmp");
					if(dr == null)	{
						dr = Drawable.createFromPath(strPath + ".gif");
						if(dr == null)
							dr = Drawable.createFromPath(strPath + ".jpg");
					}
				}
			}
			catch(Exception e)	{
				JNLog.ReportException(e, "Skin2::LoadDrawable");
				dr = null;
			}
		}
		
		return	dr;
	}
}
