package net.bradetec.inea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void mainOpensFourTabsAndMenuSwitchesThem() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Shadows.shadowOf(main.getMainLooper()).idle();
        TabHost tabs = main.getTabHost();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertTrue(main.getCurrentActivity() instanceof MainActivity);
        assertNotNull(main.getCurrentActivity().findViewById(R.id.startButton));

        ImageView results = main.findViewById(R.id.wynikiMenuBtn);
        results.performClick();
        Shadows.shadowOf(main.getMainLooper()).idle();
        assertTrue(main.getCurrentActivity() instanceof ResultsActivity);
    }
}
