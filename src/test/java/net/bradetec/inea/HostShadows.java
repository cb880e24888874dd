/*
 * Replaces Robolectric's shadows of TabActivity, ActivityGroup, TabHost and TabSpec with shadows
 * that override nothing. The framework's own tab code then runs and starts each tab's activity.
 * ChildActivityShadow gives child activities the parent link the tabs depend on. NoSandboxActivity
 * answers a check that LocalActivityManager makes without a context.
 */
package net.bradetec.inea;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric fakes: its own shadows of the tab classes never start a
 * tab's activity, so these let the framework's real tab code run, as on a phone.
 */
public class HostShadows {

    /** A child activity's parent is Activity.mParent, which LocalActivityManager sets. */
    @Implements(Activity.class)
    public static class ChildActivityShadow extends ShadowActivity {
        @RealObject
        private Activity self;

        @Override
        @Implementation
        protected Activity getParent() {
            // Robolectric's own parent is used when it is set. Otherwise the framework field is
            // read by reflection.
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(self, "mParent");
        }
    }

    /**
     * Because these shadow classes declare no methods, the real framework methods of
     * ActivityGroup, TabActivity, TabHost and TabSpec run in place of Robolectric's.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ChildActivityShadow {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ChildActivityShadow {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** LocalActivityManager asks this with no context on SDK 35; no tab is a sandbox activity. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSandboxActivity {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, so every tab intent is started as an ordinary child activity.
            return false;
        }
    }
}
