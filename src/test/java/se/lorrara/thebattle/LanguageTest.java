/*
 * On first launch the app asks for a language. The choice is stored under "language" in the
 * "thebattle.preferences" file and the app moves to the sign-in screen in that language. A later
 * launch skips the chooser because the stored choice is found.
 */
package se.lorrara.thebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static se.lorrara.thebattle.TestSupport.click;
import static se.lorrara.thebattle.TestSupport.find;
import static se.lorrara.thebattle.TestSupport.findOrNull;
import static se.lorrara.thebattle.TestSupport.launch;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void freshInstallChoosesEnglishAndTheNextStartGoesToSignIn() {
        MainActivity first = launch();
        find(first.root, "Choose your language");
        click(first, "English");
        assertEquals("en", first.getSharedPreferences("thebattle.preferences", Context.MODE_PRIVATE)
            .getString("language", null));
        find(first.root, "Run. Conquer. Defend.");
        find(first.root, "G   Continue with Google");

        MainActivity second = launch();
        // A second launch reads the saved language and goes straight to sign-in.
        assertNull(findOrNull(second.root, "Choose your language"));
        find(second.root, "Run. Conquer. Defend.");
    }

    @Test
    public void swedishIsKeptToo() {
        MainActivity activity = launch();
        click(activity, "Swedish");
        // Both the headline and the Google button are shown in Swedish.
        find(activity.root, "Spring. Erövra. Försvara.");
        find(activity.root, "G   Fortsätt med Google");
    }
}
