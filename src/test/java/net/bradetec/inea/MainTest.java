/*
 * Checks Main's tab host: there are four tabs and Start is shown first. Each menu button switches
 * the current tab activity and turns its own icon to the active drawable. Back from the current
 * tab steps to the tab visited before. drawableOf reads the resource id a button's drawable was
 * created from, which is how active and inactive icons are told apart.
 */
package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    static int drawableOf(Main main, int button) {
        Drawable drawable = ((ImageView) main.findViewById(button)).getDrawable();
        return Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void tabsSwitchFromMenuAndBackStepsThroughHistory() throws Exception {
        // Starts the replacements before Main so its startup requests reach the local API.
        AppRunner.startReplacements();
        Main main = AppRunner.startMain(new Intent()).get();
        assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
        assertTrue(AppRunner.tab(main) instanceof MainActivity);
        assertTrue(main.getCurrentActivity().findViewById(R.id.speed_indicator) instanceof SpeedIndicator);
        assertEquals(R.drawable.start_btn_act, drawableOf(main, R.id.startMenuBtn));

        main.findViewById(R.id.wynikiMenuBtn).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.tab(main) instanceof ResultsActivity);
        assertEquals(R.drawable.results_btn_act, drawableOf(main, R.id.wynikiMenuBtn));
        // Selecting another tab returns the Start button to its inactive drawable.
        assertEquals(R.drawable.start_btn, drawableOf(main, R.id.startMenuBtn));

        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.tab(main) instanceof PreferencesActivity);
        main.findViewById(R.id.signalMenuBtn).performClick();
        AppRunner.idle();
        assertTrue(AppRunner.tab(main) instanceof SignalActivity);
        assertEquals(R.drawable.signal_btn_act, drawableOf(main, R.id.signalMenuBtn));

        // Back from the settings tab returns to the signal tab visited just before, not to the
        // first tab, so history is followed in visit order.
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        AppRunner.idle();
        AppRunner.tab(main).onBackPressed();
        AppRunner.idle();
        assertTrue(AppRunner.tab(main) instanceof SignalActivity);
    }
}
