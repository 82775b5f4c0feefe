/*
 * Opens each help activity and checks that its text view shows parsed markup rather than raw tags,
 * with at least one bold span, and that the action bar has home-as-up enabled.
 */
package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private static void assertFormattedWithUp(AppCompatActivity activity, int textId) {
        TextView text = activity.findViewById(textId);
        Spanned shown = (Spanned) text.getText();
        // No < left means the markup was parsed into spans instead of being shown literally.
        assertFalse(shown.toString().contains("<"));
        StyleSpan[] styles = shown.getSpans(0, shown.length(), StyleSpan.class);
        assertTrue(styles.length > 0);
        // Only the first span is checked for bold; any later spans may have other styles.
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        ActionBar actionBar = activity.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit among the display options, so it is tested with a mask.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void gettingStartedShowsFormattedText() {
        assertFormattedWithUp(Robolectric.buildActivity(GettingStartedActivity.class).setup().get(),
                R.id.getting_started);
    }

    @Test
    public void tipsShowFormattedText() {
        assertFormattedWithUp(Robolectric.buildActivity(TipsActivity.class).setup().get(),
                R.id.tv_tips_and_tricks);
    }
}
