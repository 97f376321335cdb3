/*
 * Drives MainActivity through its lifecycle under Robolectric and checks the calls it offers
 * Unity. On launch it must bind the billing service, and on destroy it must unbind it. The link's
 * type query parameter is handed out once per launch or new intent. It also reports the package
 * name and the free disk space. Each test builds its own activity, so no state carries from one
 * test to the next.
 */
package com.belvovo.friendsScpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void launchBindsTheBillingServiceAndDestroyUnbindsIt() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService billing = new StandInBillingService(app);
        // Registers billing for this bind intent only, so mService equals billing only if
        // MainActivity binds with the same action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(billing, controller.get().mService);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        ServiceConnection connection = controller.get().mServiceConn;
        controller.destroy();
        // Idles the main looper so work posted by the unbind runs before the bound and unbound
        // lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(connection, shadowOf(app).getUnboundServiceConnections().get(0));
    }

    @Test
    public void linkTypeIsGivenOnceAtLaunchAndOnNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link("app://open?type=stage")).setup();
        MainActivity activity = controller.get();
        assertEquals("stage", activity.GetExecuteType());
        // A second read gives null, because the type is handed out only once per link.
        assertNull(activity.GetExecuteType());

        // The new link reaches the same activity through onNewIntent while it is stopped, then the
        // activity comes back to the front.
        controller.pause().stop().newIntent(link("app://open?type=shop")).restart().resume();
        assertEquals("shop", activity.GetExecuteType());
        assertNull(activity.GetExecuteType());

        controller.pause().stop().newIntent(link("app://open")).restart().resume();
        assertNull(activity.GetExecuteType());
    }

    @Test
    public void packageNameAndFreeDiskSpace() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("com.belvovo.friendsScpuzzle", activity.GetPackageName());

        File dir = new File("/data/game");
        // registerStats takes total, free and available block counts; 10 available blocks times
        // BLOCK_SIZE is expected, so GetDiskSpace reports available space, not free space.
        ShadowStatFs.registerStats(dir, 100, 50, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, activity.GetDiskSpace("/data/game"));
    }
}
