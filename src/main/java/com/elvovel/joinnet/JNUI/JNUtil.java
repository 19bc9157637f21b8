/*
 * Shared static helpers for the UI layer. Most Android-facing methods read the Activity stored by
 * Init, so Init must run first; before that they return null, -1, false or an empty string, or do
 * nothing. The rest are plain helpers: array fills, little-endian packing of int, short and float
 * into byte arrays, file copy, delete and temp files, and screen size and rotation queries.
 * BaloonToTopMost lifts a view into the root RelativeLayout and leaves a placeholder, and
 * RestoreBaloonedView uses that placeholder to put the view back.
 */
package com.elvovel.joinnet.JNUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.zenvirel.joinnet.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JNUtil {
	/**
	 * Read by every Activity-dependent method here; null until Init is called.
	 */
	public static Activity m_Activity = null;

	public static void Init(Activity activity) {
		m_Activity = activity;
	}

	/**
	 * Fills iLen entries starting at offset; if offset + iLen runs past the array, the entries
	 * before the end are already written when ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void memset(byte[] buf, int offset, byte value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[offset + i] = value;
		}
	}

	/**
	 * Same fill starting at index 0; each overload below follows this offset / no-offset pattern
	 * for its element type.
	 */
	public static void memset(byte[] buf, byte value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[i] = value;
		}
	}

	public static void memset(short[] buf, int offset, short value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[offset + i] = value;
		}
	}

	public static void memset(short[] buf, short value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[i] = value;
		}
	}

	public static void memset(int[] buf, int offset, int value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[offset + i] = value;
		}
	}

	public static void memset(int[] buf, int value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[i] = value;
		}
	}

	public static void memset(boolean[] buf, int offset, boolean value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[offset + i] = value;
		}
	}

	public static void memset(boolean[] buf, boolean value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[i] = value;
		}
	}

	public static void memset(float[] buf, int offset, float value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[offset + i] = value;
		}
	}

	public static void memset(float[] buf, float value, int iLen) {
		for (int i = 0; i < iLen; i++) {
			buf[i] = value;
		}
	}

	/**
	 * Splits x into a base-10 mantissa and exponent, with the exponent truncated toward zero: x =
	 * 2500 gives log10 3.398, so expptr[0] = 3 and the result is 2.5; x = 0.05 gives -1.30, so the
	 * exponent is -1 and the result is 0.5. Negative x gives a NaN log, so the exponent is 0 and x
	 * comes back unchanged.
	 */
	public static float frexp(float x, int[] expptr) {
		expptr[0] = (int) (StrictMath.log(x) / StrictMath.log(10.0));
		return x / (float) StrictMath.pow(10.0, expptr[0]);
	}

	public static double sqr(double d) {
		return d * d;
	}

	public static float sqr(float f) {
		return f * f;
	}

	/**
	 * Overflows silently once the absolute value of i is above 46340.
	 */
	public static int sqr(int i) {
		return i * i;
	}

	/**
	 * Squared distance from (x, y) to the infinite line through the two points, not to the
	 * segment. (cx, cy) is a normal to the line and d the line equation at the point, so d squared
	 * over the normal's squared length is the squared distance. Example: line (0,0)-(2,0), point
	 * (1,3): cx = 0, cy = -2, d = -6, result 36 / 4 = 9.
	 */
	public static float Distance2FromLine(float x0, float y0, float x1, float y1, float x, float y) {
		float f;
		if (x0 == x1 && y0 == y1) {
			// degenerate
			f = (x - x0) * (x - x0) + (y - y0) * (y - y0);
		} else {
			float cx = y1 - y0;
			float cy = x0 - x1;
			float d = cx * x + cy * y + x1 * y0 - x0 * y1;
			f = d * d / (cx * cx + cy * cy);
		}
		return f;
	}

	/**
	 * Little-endian read; masking each byte with 0xff stops sign extension, so bytes 0x78, 0x56,
	 * 0x34, 0x12 give 0x12345678.
	 */
	public static int GetInt(byte[] b, int iOffset) {
		return (b[iOffset] & 0x000000ff) | ((b[iOffset + 1] & 0x000000ff) << 8) | ((b[iOffset + 2] & 0x000000ff) << 16)
				| ((b[iOffset + 3] & 0x000000ff) << 24);
	}

	/**
	 * Inverse of GetInt; each byte cast keeps only the low 8 bits of the shifted value.
	 */
	public static void SetInt(int n, byte[] b, int iOffset) {
		b[iOffset] = (byte) n;
		b[iOffset + 1] = (byte) (n >> 8);
		b[iOffset + 2] = (byte) (n >> 16);
		b[iOffset + 3] = (byte) (n >> 24);
	}

	public static short GetShort(byte[] b, int iOffset) {
		// The combined value is cast back to short, so bytes 0xFF, 0xFF read as -1.
		return (short) ((b[iOffset] & 0x000000ff) | ((b[iOffset + 1] & 0x000000ff) << 8));
	}

	public static void SetShort(short n, byte[] b, int iOffset) {
		b[iOffset] = (byte) n;
		b[iOffset + 1] = (byte) (n >> 8);
	}

	public static float GetFloat(byte[] b, int iOffset) {
		// Reinterprets the four bytes as IEEE float bits, pairing with SetFloat.
		return Float.intBitsToFloat(GetInt(b, iOffset));
	}

	public static void SetFloat(float f, byte[] b, int iOffset) {
		SetInt(Float.floatToIntBits(f), b, iOffset);
	}

	/**
	 * Returns true only when the channel transfer moves exactly the source's size; an empty source
	 * moves 0 of 0 bytes and counts as success. Null or empty names and a missing source give
	 * false. An existing destination gives false when bFailIfExists is set; otherwise
	 * FileOutputStream truncates and overwrites it. Exceptions are logged rather than thrown.
	 */
	public static boolean CopyFile(String strSrcFileName, String strDstFileName, boolean bFailIfExists) {
		boolean bResult = false;
		FileChannel out = null;

		if (strSrcFileName == null || strSrcFileName.length() <= 0 || strDstFileName == null || strDstFileName.length() <= 0) {
			return bResult;
		}

		File FileSrc = new File(strSrcFileName);
		if (FileSrc == null || !FileSrc.exists()) {
			return bResult;
		}

		File FileDst = new File(strDstFileName);
		if (FileDst == null) {
			return bResult;
		}

		try {
			if (!FileDst.exists()) {
				FileDst.createNewFile();
			} else {
				if (bFailIfExists) {
					return bResult;
				}
			}

			FileInputStream fis = new FileInputStream(FileSrc);
			FileOutputStream fos = new FileOutputStream(FileDst);

			FileChannel in = (fis != null) ? fis.getChannel() : null;
			out = (fos != null) ? fos.getChannel() : null;

			if (in != null && out != null) {
				long lSize = in.size();
				// transferFrom may move fewer bytes than asked, so a short copy is reported as
				// failure instead of being retried.
				if (out.transferFrom(in, 0, lSize) == lSize) {
					bResult = true;
				} else {
					bResult = false;
				}
			}

			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}

		} catch (Exception e) {
			JNLog.ReportException(e, "JNUtil::CopyFile()");
		}

		return bResult;
	}

	/**
	 * False for a null or empty path; otherwise the result of File.delete, which is false when the
	 * file is absent or cannot be removed.
	 */
	public static boolean DeleteFile(String strFilePath) {
		boolean bResult = false;
		if (strFilePath == null || strFilePath.length() <= 0) {
			return bResult;
		}
		File File = new File(strFilePath);
		if (File != null) {
			bResult = File.delete();
		}
		return bResult;
	}

	/**
	 * Prefers the external cache directory and falls back to the internal one. With no Activity,
	 * CacheDir stays null and File.createTempFile uses the system temp directory. Any failure,
	 * such as a prefix shorter than three characters, is logged and gives null.
	 */
	public static File CreateTempFile(String prefix, String suffix) {
		File result = null;
		File CacheDir = null;

		if (m_Activity != null) {
			CacheDir = m_Activity.getExternalCacheDir();
			if (CacheDir == null) {
				CacheDir = m_Activity.getCacheDir();
			}
		}

		try {
			result = File.createTempFile(prefix, suffix, CacheDir);
		} catch (Exception e) {
			JNLog.ReportException(e, "JNUtil::CreateTempFile()");
		}

		return result;
	}

	/**
	 * Walks up the parent chain recursively, so any ancestor counts, not only the direct parent.
	 * The walk stops with false at a null parent or one that is not a ViewGroup.
	 */
	public static boolean IsChild(ViewGroup viewgroup, View view) {
		ViewParent vp = view.getParent();
		if (vp == null || !(vp instanceof ViewGroup))
			return false;
		if (vp == viewgroup)
			return true;
		else
			return IsChild(viewgroup, (View) vp);
	}

	/**
	 * Default display of the Activity's window manager, or null before Init.
	 */
	public static Display GetScreenDisplay() {
		Display display = null;
		if (m_Activity == null) {
			return display;
		}

		WindowManager wm = (WindowManager) m_Activity.getWindowManager();
		if (wm == null) {
			return display;
		}

		display = wm.getDefaultDisplay();
		return display;
	}

	/**
	 * Converts the Surface rotation constant to degrees; -1 when no display is available.
	 */
	public static int GetDispOrientation() {
		int iResult = -1;
		Display display = GetScreenDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			switch (rotation) {
			case Surface.ROTATION_0:
				iResult = 0;
				break;
			case Surface.ROTATION_90:
				iResult = 90;
				break;
			case Surface.ROTATION_180:
				iResult = 180;
				break;
			case Surface.ROTATION_270:
				iResult = 270;
				break;
			}
		}
		return iResult;
	}

	public static boolean IsPortrait() {
		Display display = GetScreenDisplay();
		// A square screen counts as landscape; with no display the method reports portrait.
		return (display == null) || (display.getWidth() < display.getHeight());
	}

	// iUnitType: 4 = inch, 0 = pixel, 1 = dip
	public static boolean GetScreenSize(int iUnitType, SizeF size) {
		// Returns false and leaves size untouched when there is no display, a zero pixel
		// dimension, or a zero dpi or density for the chosen unit. An unrecognised unit type
		// returns true with size unchanged. Examples: 1080 px at 432 xdpi is 2.5 inches; 1080 px
		// at density 3.0 is 360 dip.
		boolean bResult = false;
		Display display = GetScreenDisplay();
		if (display != null) {
			DisplayMetrics dm = new DisplayMetrics();
			if (dm != null) {
				display.getMetrics(dm);
				if (dm.widthPixels == 0 || dm.heightPixels == 0) {
					return bResult;
				}

				if (iUnitType == 4) {
					if (dm.xdpi == 0 || dm.ydpi == 0) {
						return bResult;
					}
					int rotation = display.getRotation();
					if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
						size.cx = (float) dm.widthPixels / dm.xdpi;
						size.cy = (float) dm.heightPixels / dm.ydpi;
					} else {
						size.cx = (float) dm.widthPixels / dm.ydpi;
						size.cy = (float) dm.heightPixels / dm.xdpi;
					}
				} else if (iUnitType == 0) {
					size.cx = (float) dm.widthPixels;
					size.cy = (float) dm.heightPixels;
				} else if (iUnitType == 1) {
					if (dm.density == 0) {
						return bResult;
					}
					size.cx = (float) dm.widthPixels / dm.density;
					size.cy = (float) dm.heightPixels / dm.density;
				}
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * Ratio of horizontal to vertical dpi, inverted when rotated 90 or 270 degrees: xdpi 400 and
	 * ydpi 320 give 1.25 upright and 0.8 rotated. Stays 1 without an Activity or with a zero dpi.
	 */
	public static float GetScreenDipWHRatio() {
		float fResult = 1;
		if (m_Activity != null) {
			WindowManager wm = (WindowManager) m_Activity.getWindowManager();
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				if (display != null) {
					DisplayMetrics dm = new DisplayMetrics();
					if (dm != null) {
						display.getMetrics(dm);
						if ((dm.xdpi != 0) && (dm.ydpi != 0)) {
							int iRotation = JNUtil.GetDispOrientation();
							if (iRotation == 0 || iRotation == 180) {
								fResult = dm.xdpi / dm.ydpi;
							} else {
								fResult = dm.ydpi / dm.xdpi;
							}
						}
					}
				}
			}
		}
		return fResult;
	}

	public static AlertDialog CreateDialog(Context context, //
			int iResourceId, //
			int iPositiveTextId, DialogInterface.OnClickListener PositiveListener, //
			int iNeutralTextId, DialogInterface.OnClickListener NeutralListener, //
			int iNegativeTextId, DialogInterface.OnClickListener NegativeListener) {
		// Buttons are added only for non-zero text ids. If inflation yields no view, nothing is
		// shown and null is returned; otherwise the dialog is already showing when returned.
		AlertDialog dialog = null;
		AlertDialog.Builder AlertDlgBuilder = new AlertDialog.Builder(context);
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(iResourceId, null);
		if (view != null) {
			AlertDlgBuilder.setView(view);
			if (iPositiveTextId != 0) {
				AlertDlgBuilder.setPositiveButton(iPositiveTextId, PositiveListener);
			}
			if (iNeutralTextId != 0) {
				AlertDlgBuilder.setNeutralButton(iNeutralTextId, NeutralListener);
			}
			if (iNegativeTextId != 0) {
				AlertDlgBuilder.setNegativeButton(iNegativeTextId, NegativeListener);
			}
			AlertDlgBuilder.setCancelable(true);
			dialog = AlertDlgBuilder.create();

			// set the window to be not title style.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Shown only after requestWindowFeature, because window features must be requested
			// before the dialog installs its content.
			dialog.show();
		}
		return dialog;
	}

	// 初始化设置提示栏
	public static boolean SetNotification(int id, boolean bShow, int iconId, String strText, Class<?> cls, int iNotificationFlags) {
		// bShow posts the notification under id, titled with the app name, with a tap intent that
		// opens cls; a later call with the same id replaces it. bShow false cancels that id.
		// Returns false only when there is no Activity or no NotificationManager.
		boolean bResult = false;
		String service = Context.NOTIFICATION_SERVICE;
		Activity activity = m_Activity;
		if (activity != null) {
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(service);
			if (notificationManager != null) {
				if (bShow) {
					// 当点击消息时就会向系统发送openintent意图
					Intent NIntent = new Intent(activity, cls);
					PendingIntent PIntent = PendingIntent.getActivity(activity, 0, NIntent, 0);

					// 定义一个notification
					Notification notification = new Notification(iconId, strText, System.currentTimeMillis());
					// Caller flags are OR-ed in, keeping any flags the constructor already set.
					notification.flags |= iNotificationFlags;
					// 点击状态栏的图标出现的提示信息设置
					notification.setLatestEventInfo(activity.getApplicationContext(), JNUtil.LoadString(R.string.app_name), strText, PIntent);

					notificationManager.notify(id, notification);
				} else {
					notificationManager.cancel(id);
				}
				bResult = true;
			}
		}
		return bResult;
	}

	public static void BringActivityToTop(Class<?> cls) {
		if (m_Activity == null) {
			return;
		}
		Context context = m_Activity.getApplicationContext();
		// A null cls relaunches the current Activity's class; NEW_TASK is needed because the start
		// goes through the application context, not an Activity.
		Intent intent = new Intent(context, (cls == null) ? (m_Activity.getClass()) : (cls));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		context.startActivity(intent);
	}

	/**
	 * Does nothing when the input method service is unavailable; hiding uses the view's window
	 * token.
	 */
	public static void ShowKeyboard(View view, boolean bShow) {
		Context context = view.getContext();
		String service = Context.INPUT_METHOD_SERVICE;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(service);
		if (imm != null) {
			if (bShow) {
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT); // 显示
			} else {
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏
			}
		}
	}

	/**
	 * Case-insensitive suffix test: "Photo.JPG" with ".jpg" gives true; an empty subString always
	 * matches, and a longer one never does.
	 */
	public static boolean StringEndWithNoCase(String string, String subString) {
		int iLen = string.length();
		int iLenSub = subString.length();
		if (iLen < iLenSub) {
			return false;
		}
		return (string.substring(iLen - iLenSub).compareToIgnoreCase(subString) == 0) ? true : false;
	}

	/**
	 * Decodes bytes up to the first zero, C-string style, with the platform default charset; with
	 * no zero byte the whole array is used.
	 */
	public static String BytesToString(byte[] data) {
		int i;
		for (i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				break;
			}
		}
		return new String(data, 0, i);
	}

	/**
	 * Empty string before Init, so callers can use the result without a null check.
	 */
	public static String LoadString(int iStringId) {
		if (m_Activity != null) {
			return m_Activity.getString(iStringId);
		} else {
			return new String();
		}
	}

	/**
	 * Moves view into the root layout R.id.TopRelativeLayout on top of everything and returns the
	 * placeholder to pass to RestoreBaloonedView. The flags choose which parent edges the offsets
	 * measure from: bAlignLeft false with iOffsetX 10 puts the view's right edge 10 px from the
	 * root's right. If view has no parent, no placeholder is inserted and Dummy is returned as
	 * given, possibly null.
	 */
	public static View BaloonToTopMost(View view, View Dummy, //
			boolean bAlignLeft, int iOffsetX, int iWidth, //
			boolean bAlignTop, int iOffsetY, int iHeight) {
		if (m_Activity == null) {
			return null;
		}

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(iWidth, iHeight);
		if (bAlignLeft) {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.leftMargin = iOffsetX;
		} else {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp1.rightMargin = iOffsetX;
		}

		if (bAlignTop) {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp1.topMargin = iOffsetY;
		} else {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp1.bottomMargin = iOffsetY;
		}

		ViewGroup Parent = (ViewGroup) view.getParent();
		if (Parent != null) {
			// 用不可见的 Dummy 占住 view 原来的位置
			int iIndex = Parent.indexOfChild(view);
			if (Dummy == null) {
				Dummy = new View(view.getContext());
			}
			Dummy.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams lp0 = view.getLayoutParams();
			Parent.removeViewAt(iIndex);
			Parent.addView(Dummy, iIndex, lp0);
		}

		RelativeLayout RootLayout = (RelativeLayout) m_Activity.findViewById(R.id.TopRelativeLayout);

		RootLayout.addView(view);
		// Set after addView so these params replace the defaults that addView assigned.
		view.setLayoutParams(lp1);
		view.bringToFront();

		return Dummy;
	}

	/**
	 * Reverses BaloonToTopMost, and does nothing unless both view and Dummy are descendants of the
	 * root layout. The view goes back at the placeholder's index with the placeholder's params,
	 * which are the view's original ones. Dummy is left detached and GONE.
	 */
	public static void RestoreBaloonedView(View view, View Dummy) {
		if (m_Activity == null) {
			return;
		}
		RelativeLayout RootLayout = (RelativeLayout) m_Activity.findViewById(R.id.TopRelativeLayout);
		if (!IsChild(RootLayout, view) || !IsChild(RootLayout, Dummy)) {
			return;
		}

		ViewGroup.LayoutParams lp = Dummy.getLayoutParams();
		ViewGroup Parent = (ViewGroup) Dummy.getParent();
		int iIndex = Parent.indexOfChild(Dummy);
		RootLayout.removeView(view);
		Parent.removeView(Dummy);
		Dummy.setVisibility(View.GONE);
		Parent.addView(view, iIndex, lp);
	}

	/**
	 * No-op before Init or when the vibrator service is missing.
	 */
	public static void Vibrate(long milliseconds) {
		if (m_Activity == null) {
			return;
		}
		String VibratorService = Context.VIBRATOR_SERVICE;
		Vibrator vibrator = (Vibrator) m_Activity.getSystemService(VibratorService);
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}

	private static ToneGenerator m_ToneGenerator = null;

	/**
	 * synchronized so that concurrent first calls cannot create two generators.
	 */
	public static synchronized void Beep(int iTone, int milliseconds) {
		// Creates one ToneGenerator on the DTMF stream at volume 100, the maximum, on the first
		// call and reuses it afterwards.
		if (m_ToneGenerator == null) {
			m_ToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
		}
		m_ToneGenerator.startTone(iTone, milliseconds);
	}

	/**
	 * Posts one invalidation per rectangle of the region; View.postInvalidate queues the work on
	 * the UI thread, so callers may be on any thread. An empty region posts nothing.
	 */
	public static void postInvalidate(View view, Region region) {
		Rect rect = new Rect();
		for (RegionIterator ri = new RegionIterator(region); ri.next(rect);) {
			view.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
		}
	}

	// 取得编译时间
	public static long GetBuildTime(Context context) {
		// Reads the time stored for the classes.dex entry inside the installed package at
		// sourceDir; any failure, including a missing entry, is logged and gives 0.
		long time = 0;
		try {
			ApplicationInfo ai = context.getApplicationInfo();
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			time = ze.getTime();
			zf.close();
		} catch (Exception e) {
			JNLog.ReportException(e, "JNUtil::GetBuildTime()");
			time = 0;
		}
		return time;
	}

	/**
	 * Sums getLeft and getTop up the parent chain until the parent is the root view, giving a
	 * position relative to the root that ignores scrolling and translation. Example: a view at
	 * (10,20) inside a parent at (5,5) whose parent is the root gives (15,25).
	 */
	public static Point GetRelativeTopLeft(View view) {
		Point point = new Point(view.getLeft(), view.getTop());
		View vwParent = (View) view.getParent();
		if (vwParent != view.getRootView()) {
			Point ptParent = GetRelativeTopLeft(vwParent);
			point.x += ptParent.x;
			point.y += ptParent.y;
		}
		return point;
	}

	public static Rect GetViewRect(View view) {
		// 返回 View 相对于根视图的坐标矩形
		Point ptTopLeft = GetRelativeTopLeft(view);
		// Right and bottom are exclusive edges: a view at (15,25) sized 100x40 gives
		// (15,25,115,65).
		return new Rect(ptTopLeft.x, //
				ptTopLeft.y, //
				ptTopLeft.x + view.getWidth(), //
				ptTopLeft.y + view.getHeight());
	}

}
