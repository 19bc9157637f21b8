/*
 * Writes a small INI-style file and checks how JNPreference reads ints and strings from it.
 */
package com.elvovel.joinnet.JNUI;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class JNPreferenceTest
{
	@Test
	public void IniRules() throws Exception
	{
		File f = File.createTempFile("pref", ".jnj");
		f.deleteOnExit();
		Files.write(f.toPath(), ("[Other]\nname = wrong\n"
				+ " [ General ] \n  SIZE_W = 320 # width\nnoequals\nsize_h = 12abc\ntitle = a;b\nempty =\n"
				+ "[general]\nsize_w = 640\n").getBytes());
		String strFile = f.getPath();
		// Sections and keys match ignoring case and surrounding spaces, and the '#' comment is
		// dropped. The first [general] section is the one read, so 640 from the later section
		// never comes back.
		assertEquals(320, JNPreference.GetProfileInt("general", "Size_W", 176, strFile));
		// "12abc" is not a whole number, so the default 144 comes back.
		assertEquals(144, JNPreference.GetProfileInt("general", "size_h", 144, strFile));
		// ';' does not start a comment.
		assertEquals("a;b", JNPreference.GetProfileString("GENERAL", "title", "", strFile));
		// A key with nothing after '=' gives the empty string, not the default. A key found only
		// in another section, or a missing section, gives the default.
		assertEquals("", JNPreference.GetProfileString("general", "empty", "def", strFile));
		assertEquals("def", JNPreference.GetProfileString("general", "name", "def", strFile));
		assertEquals("def", JNPreference.GetProfileString("missing", "size_w", "def", strFile));
	}
}
