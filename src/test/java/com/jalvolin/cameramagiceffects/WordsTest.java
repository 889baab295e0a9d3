/*
 * Checks that Words.get gives a text for each key the app uses under English, French and Spanish
 * default locales, and that an unlisted locale such as German gets the English text.
 */
package com.jalvolin.cameramagiceffects;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.*;

public class WordsTest {

	@Test
	public void everyKeyTheAppAsksForHasItsTextInEachLanguageAndOtherLanguagesGetEnglish() {
		String[] keys = { "cancel", "share", "areyousuredelete", "imagesavedin", "filewasdeleted", "filecouldnotdeleted",
				"saveandshare", "The photo could not be saved" };
		// The default locale is shared by the whole process, so it is restored in finally for
		// later tests.
		Locale before = Locale.getDefault();
		try {
			for (String language : new String[] { "en", "fr", "es" }) {
				Locale.setDefault(new Locale(language));
				for (String key : keys) assertNotNull(key + " in " + language, Words.get(key));
			}
			Locale.setDefault(Locale.FRENCH);
			assertEquals("Annuler", Words.get("cancel"));
			Locale.setDefault(Locale.GERMAN);
			assertEquals("Cancel", Words.get("cancel"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
