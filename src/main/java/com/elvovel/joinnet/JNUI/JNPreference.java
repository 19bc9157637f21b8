/*
 * Reads and writes string and integer settings in two stores. One is the app's private "JoinNet"
 * SharedPreferences, opened once when the class loads. The other is INI-style text files, parsed
 * line by line. The SharedPreferences reads return the caller's default, and the writes return
 * false, when no activity was available at class load. The file reads return the default when the
 * file, section or key is missing or unreadable. The file form of GetProfileInt parses the string
 * that the file form of GetProfileString returns.
 */
package com.elvovel.joinnet.JNUI;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileReader;
import java.io.LineNumberReader;

public class JNPreference
{
    /**
     * Set once from JNUtil.m_Activity when the class loads; if that is null then, both fields stay
     * null from then on.
     */
    public static SharedPreferences m_SharedPreferences = (JNUtil.m_Activity != null) ? JNUtil.m_Activity.getSharedPreferences("JoinNet", Context.MODE_PRIVATE) : null;
    /**
     * One editor is shared by all writes, and each write commits at once and returns whether the
     * commit succeeded.
     */
    protected static SharedPreferences.Editor m_SharedPreferencesEditor = (m_SharedPreferences != null) ? m_SharedPreferences.edit() : null;

    public static String GetProfileString(String strKey, String strDef)
    {
        return (m_SharedPreferences != null) ? m_SharedPreferences.getString(strKey, strDef) : strDef;
    }

    /**
     * Section and key names are trimmed and matched case-insensitively, and only the first
     * matching section is searched. For section "Net" and key "port", the lines "[net]" and "Port
     * = 8080 # default" give "8080". Any read error, such as a missing file, is logged and yields
     * strDef.
     */
    public static String GetProfileString(String strSection,
            String strKey,
            String strDef,
            String strFilename)
    {
        String strLine;

        try
        {
            FileReader fr = new FileReader(strFilename);
            LineNumberReader lnr = new LineNumberReader(fr);

            strSection = strSection.trim();

            // find the section
            while (true)
            {
                strLine = lnr.readLine();
                if (strLine == null)
                    break;

                strLine = strLine.trim();

                if ((strLine.length() <= 0) || (strLine.charAt(0) != '['))
                    continue;

                // find the end ']'
                int iIndex = strLine.indexOf(']');
                // A header with no closing ']' is ignored.
                if (iIndex < 1)
                    continue;

                strLine = strLine.substring(1, iIndex).trim();
                if (strLine.compareToIgnoreCase(strSection) != 0)
                   continue;

                // we found our section, find the key
                strKey = strKey.trim();

                while (true)
                {
                    strLine = lnr.readLine();
                    if (strLine == null)
                        break;

                    strLine = strLine.trim();

                    if (strLine.length() <= 0)
                        continue;

                    // found another "[section]"
                    if (strLine.charAt(0) == '[')
                        break;

                    // find the '='
                    int iIndexEqual = strLine.indexOf('=');
                    // Lines with no '=', or with '=' as their first char, are skipped.
                    if (iIndexEqual < 1)
                        continue;

                    String strKeyName = strLine.substring(0, iIndexEqual).trim();

                    if (strKeyName.compareToIgnoreCase(strKey) != 0)
                        continue;

                    // there is no string after equal
                    if (iIndexEqual >= strLine.length()-1)
                    {
                        // "Key=" with nothing after the '=' gives an empty string, not strDef.
                        strDef = "";
                        break;
                    }

                    strLine = strLine.substring(iIndexEqual+1);

                    // skip all strings after #, which means comments
                    int iIndexSharp = strLine.indexOf('#');
                    if (iIndexSharp >= 0)
                        strLine = strLine.substring(0, iIndexSharp);

                    // cut any blank chars
                    strLine = strLine.trim();

                    strDef = strLine;
                    break;
                }

                lnr.close();
                fr.close();

                // Returns after the first section with this name, whether or not the key was found
                // in it.
                return strDef;
            }

            lnr.close();
            fr.close();
        }
        catch (Exception e)
        {
            Log.d("JoinNet", e.toString());
        }

        return strDef;
    }

    public static boolean WriteProfileString(String strKey, String strValue)
    {
        boolean bResult;

        if (m_SharedPreferencesEditor == null)
            bResult = false;
        else
        {
            // A null or empty value removes the key, so later reads return the caller's default.
            if ((strValue == null) || (strValue.length() <= 0))
                m_SharedPreferencesEditor.remove(strKey);
            else
                m_SharedPreferencesEditor.putString(strKey, strValue);

            bResult = m_SharedPreferencesEditor.commit();
        }

        return bResult;
    }

    public static int GetProfileInt(String strKey, int iDef)
    {
        return (m_SharedPreferences != null) ? m_SharedPreferences.getInt(strKey, iDef) : iDef;
    }

    public static int GetProfileInt(String strSection,
            String strKey,
            int iDef,
            String strFilename)
    {
        // With "" as the default, a missing key, an empty value and a non-integer value such as
        // "0x10" all leave iDef unchanged.
        String strVal = GetProfileString(strSection, strKey, "", strFilename);

        if ((strVal != null) && (strVal.length() > 0))
        {
            try
            {
                iDef = Integer.parseInt(strVal);
            }
            catch (Exception e)
            {
            }
        }

        return iDef;
    }

    public static boolean WriteProfileInt(String strKey, int iValue)
    {
        boolean bResult;

        if (m_SharedPreferencesEditor == null)
            bResult = false;
        else
        {
            m_SharedPreferencesEditor.putInt(strKey, iValue);
            bResult = m_SharedPreferencesEditor.commit();
        }

        return bResult;
    }
}
