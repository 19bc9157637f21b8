/*
 * Writes timestamped diagnostic lines, exception reports and failed assertions to a text file at
 * the root of external storage, and sends exceptions and assertions to the Android log as well.
 * GetLogFile works out the path once. On that first call it also cuts an oversized existing file
 * down to its last few kilobytes. Every writer then opens the file in append mode, writes and
 * closes it. The debug helpers filter by level before calling JNWindowTraceLogFileT, and the
 * uncaught-exception handler passes into ReportException.
 */
package com.elvovel.joinnet.JNUI;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.elvovel.joinnet.JoinNet;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

public class JNLog
{
    // path of the log file, set on the first call of GetLogFile()
    protected static String s_strLogFile;

    /**
     * Only reports the throwable together with the thread's id and name; it neither rethrows it
     * nor passes it on to another handler.
     */
    public static Thread.UncaughtExceptionHandler m_UncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            JNLog.ReportException(ex, "Uncaught exception in thread " + thread.getId() + " " + thread.getName());
        }

    };

    /**
     * Both values are captured once, when the class loads. They prefix every log line, so elapsed
     * times count from when JNLog was first used.
     */
    protected static int    s_dwProcessID               = android.os.Process.myPid();
    protected static long   s_dwStartTime               = SystemClock.elapsedRealtime();

    protected static boolean s_bReportedException = true;

    /**
     * After the first call this returns the cached path. The first call sets s_strLogFile before
     * touching the file, so if trimming throws, this call returns an empty string but later calls
     * return the path.
     */
    public static String GetLogFile()
    {
        String strLogFile;

        if (s_strLogFile != null)
            strLogFile = s_strLogFile;
        else
        {
            s_strLogFile = new String(Environment.getExternalStorageDirectory().getPath() + "/JoinNet.txt");
            strLogFile = "";      // set to empty stringd in case of error.
            // check file length
            try
            {
                File f = new File(s_strLogFile);
                if (! f.exists())
                    return strLogFile = s_strLogFile;

                // append a empty line
                FileWriter fw = new FileWriter(s_strLogFile, true);
                fw.write("\r\n\r\n");

                // check file length
                if (f.length() < 1000*1000)
                {
                    // Reached only when the file is under 1,000,000 bytes; such a file is kept
                    // whole apart from the appended blank lines.
                    fw.flush();
                    fw.close();

                    return strLogFile = s_strLogFile;
                }

                // Larger files are replaced by their tail. For a 1,200,000-byte file, skip moves
                // past 1,190,001 chars and up to 10000 chars are read from there.
                FileReader fr = new FileReader(s_strLogFile);

                char[] buffer;

                // we only need the last 10K
                fr.skip(f.length()-9999);

                buffer = new char[10000];
                int read = fr.read(buffer);

                fr.close();
                fw.close();
                f.delete();

                // the old writer belonged to the deleted file, write the tail to a new one
                fw = new FileWriter(s_strLogFile, true);

                // find the first \n
                if (read > 0)
                {
                    // Drops everything up to and including the first newline, so the new file
                    // starts on a whole line. For example, with read = 9999 and the first '\n' at
                    // index 40, the 9958 chars from index 41 onward are written. If the tail holds
                    // no newline, nothing is written and the file restarts empty.
                    int temp = new String(buffer).indexOf("\n");
                    if (temp >= 0)
                        fw.write(buffer, temp+1, read-temp-1);
                }

                fw.flush();
                fw.close();

                return strLogFile = s_strLogFile;
            }
            catch (Exception e)
            {
            }
        }

        return strLogFile;
    }

    // appends a line with process id, thread id and elapsed time to the log file
    public static synchronized void JNWindowTraceLogFileT(String format, Object... args)
    {
        try
        {
            String Message;

            // Arguments are formatted only when some are given, so a message passed alone is
            // written as is, even if it contains '%'.
            if (args.length > 0)
                Message = String.format(format, args);
            else
                Message = format;

            long dwTime = SystemClock.elapsedRealtime();
            dwTime -= s_dwStartTime;

            // The prefix is the process id in hex, the thread id in hex and the
            // seconds.milliseconds since class load, followed by a tab. Pid 1234, thread 1 and
            // 65432 ms give "4d2:1:65.432\t".
            String s = String.format("%x:%x:%d.%03d\t", s_dwProcessID, Thread.currentThread().getId(), dwTime/1000, dwTime%1000) + Message + "\r\n";

            String strLogFile = GetLogFile();

            // Appends take the lock on the shared path string; ReportException takes the same lock
            // when it appends its stack trace.
            synchronized(s_strLogFile)
            {
                FileWriter fw = new FileWriter(strLogFile, true);

                fw.write(s);
                fw.flush();
                fw.close();
            }
        }
        catch (Exception e)
        {
            Log.e("JoinNet", e.toString());
        }
    }

    /**
     * No arguments are passed on, so Message is written verbatim.
     */
    public static void DEBUG_LOG(int iLevel, String Message)
    {
        // Levels 0 and below always log, levels 1 to 3 log only when JoinNet.m_bDebuggable is set,
        // and higher levels never log.
        if (iLevel <= ((JoinNet.m_bDebuggable) ? 3 : 0))
            JNLog.JNWindowTraceLogFileT(Message);
    }

    public static void DEBUG_ARG_LOG(int iLevel, String format, Object... args)
    {
        if (iLevel <= ((JoinNet.m_bDebuggable) ? 3 : 0))
        {
            JNLog.JNWindowTraceLogFileT(format, args);
        }
    }

    public static void ReportException(Throwable e, String szFormat, Object... args)
    {
        // szFormat always goes through String.format, unlike in JNWindowTraceLogFileT, so a
        // literal '%' in it must be written as "%%".
        String s = String.format(szFormat, args) + "\r\n" + e.toString();
        StackTraceElement[] StackTrace = e.getStackTrace();

        // Writes one line per frame, then only the direct cause's toString. The cause's own frames
        // appear only in the printStackTrace output appended below.
        for (int i=0; i<StackTrace.length; i++)
        {
            s += "\r\nLine " + StackTrace[i].getLineNumber() + " of " + StackTrace[i].getFileName() + " in " + StackTrace[i].getMethodName() + "()";
        }

        Throwable thr = e.getCause();
        if (thr != null)
        {
            s += "\r\nCaused by " + thr.toString();
        }

        Log.e("JoinNet", s);
        JNWindowTraceLogFileT(s);

        try
        {
            // also write the stack trace to the log file
            {
                String strLogFile = GetLogFile();

                // Errors here are ignored, because the summary has already gone to the Android log
                // and the file.
                synchronized(s_strLogFile)
                {
                    FileWriter fw = new FileWriter(strLogFile, true);

                    e.printStackTrace(new PrintWriter(fw, true));
                    fw.close();
                }
            }
        }
        catch (Exception e2)
        {

        }

        if ((JoinNet.m_bDebuggable) && (s_bReportedException == true))
        {
            s_bReportedException = false;
        }
    }

    public static void AssertTrue(boolean bCondition, String strMessage)
    {
        // A failed assertion only logs and does not throw; a null message is logged as "Assert".
        if (!bCondition)
        {
            if (strMessage == null)
                strMessage = "Assert";

            Log.e("JoinNet", strMessage);

            JNWindowTraceLogFileT(strMessage);
        }
    }
}
