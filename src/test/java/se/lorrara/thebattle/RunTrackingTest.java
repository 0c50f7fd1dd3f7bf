/*
 * Drives the run tab of a signed-in MainActivity under Robolectric and checks the tracking service
 * it starts. Each test follows the same path. A button click makes the activity start the service,
 * and deliver() hands that intent to a service Robolectric builds. fix() then pushes GPS locations
 * into the service's LocationManager while moving the main looper's clock forward. settle() after
 * each step lets the service's state reach the activity, so assertions can read both the service's
 * fields and the screen's texts. The helpers share the activity and the controller, and deliver()
 * must run before fix(), since fix() reads the service.
 */
package se.lorrara.thebattle;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrara.thebattle.TestSupport.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Recording a run: the run tab's buttons, the tracking service and its GPS rules. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "se.lorrara.thebattle") // the app's clock is Robolectric's
public class RunTrackingTest {
    private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    private MainActivity a;
    /**
     * Built by the first deliver() and reused for later commands. The resume test replaces it with
     * a service built from nothing, which stands for a restarted process.
     */
    private ServiceController<RunTrackingService> service;

    @Test
    public void startAsksForLocationThenRecordsOnlyFixesThatPassItsRules() throws Exception {
        runTab();
        find(a.root, "0.00 km\nDISTANCE");
        click(a, "⌖  Start Battle run");
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED. With both
        // denied, the activity must show a toast and start no service.
        a.onRequestPermissionsResult(100, LOCATION, new int[] {-1, -1});
        assertEquals("Location permission is required for Battle runs.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedService());

        // The shadow grant is set before the granted callback, so any permission check made then
        // agrees with the results passed in.
        shadowOf(a.getApplication()).grantPermissions(LOCATION);
        a.onRequestPermissionsResult(100, LOCATION, new int[] {0, 0});
        deliver();
        assertEquals("recording", service.get().status);
        find(a.root, "■  Finish");
        assertNull(findOrNull(a.root, "⌖  Start Battle run"));

        // Worked numbers: 0.0003° of latitude is about 33.4 m. Five fixes are kept, but only the
        // two 33.4 m steps add distance, for 66.8 m. The clock moves 10+10+30+10+10+10+10 = 90 s,
        // hence 01:30, and 90 s over about 0.0668 km gives the 22:26 pace.
        fix(0, 5, 0, 0);          // first point
        fix(0.0002, 60, 10, 0);   // too inaccurate
        fix(0.0004, 5, 10, 20);   // too old
        fix(0.0003, 5, 10, 0);    // 33 m in 10 s: counted
        fix(0.0018, 5, 60, 0);    // a 167 m jump: kept, not counted
        // The seconds argument sets only the fix's timestamp. This fix is stamped 2 s after the
        // previous one even though the clock moves 10 s, so 67 m in 2 s is about 33 m/s.
        fix(0.0024, 5, 62, 0);    // 67 m in 2 s: kept, not counted
        fix(0.0027, 5, 72, 0);    // 33 m in 10 s: counted
        assertEquals(5, service.get().points.size());
        assertEquals(66.8, service.get().distanceMeters, 0.5);
        find(a.root, "0.07 km\nDISTANCE");
        find(a.root, "01:30\nTIME");
        find(a.root, "22:26 /km\nPACE");
        Notification shown = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("0.07 km · 00:01", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void pausedFixesAndTimeAreLeftOutAndFinishOffersThePreview() throws Exception {
        startGranted();
        fix(0, 5, 0, 0);
        click(a, "Ⅱ  Pause");
        deliver();
        assertEquals("paused", service.get().status);
        // This call moves the clock 10 + 50 = 60 s while paused. The fix is dropped, and none of
        // that time may count.
        fix(0.0003, 5, 10, 50);   // dropped, and 60 s paused
        click(a, "▶  Resume");
        deliver();
        fix(0.0006, 5, 80, 0);
        assertEquals(2, service.get().points.size());
        assertEquals(66.8, service.get().distanceMeters, 0.5);

        click(a, "■  Finish");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        assertEquals("finished", service.get().status);
        // Only the 10 s before the pause and the 10 s after resuming count, giving 00:20. With
        // just two points, the preview asks for a third.
        find(a.root, "00:20\nTIME");
        find(a.root, "Preview and save");
        find(a.root, "The run needs at least three GPS points.");
        assertNull(findOrNull(a.root, "■  Finish"));
    }

    @Test
    public void aNewServiceResumesTheRecordingRunAndResetClearsIt() throws Exception {
        startGranted();
        for (int i = 0; i < 5; i++) fix(i * 0.0003, 5, i * 10, 0); // the fifth fix saves a snapshot
        RunTrackingService first = service.get();
        first.locationManager.removeUpdates(first); // the process dies

        // A service created without an intent must take its status, run id and points from the
        // snapshot the first service saved.
        service = Robolectric.buildService(RunTrackingService.class).create();
        RunTrackingService again = service.get();
        assertEquals("recording", again.status);
        assertEquals(first.runId, again.runId);
        assertEquals(5, again.points.size());
        // service now holds the new instance, so this fix reaches it. Going from 0.0012 to 0.0015
        // is one more 33.4 m step.
        fix(0.0015, 5, 50, 0);
        assertEquals(6, again.points.size());
        assertEquals(first.distanceMeters + 33.4, again.distanceMeters, 0.5);

        a.sendTrackingCommand("reset");
        deliver();
        assertEquals("idle", again.status);
        assertEquals("{}", RunTrackingService.loadSnapshot(a).toString());
        find(a.root, "0.00 km\nDISTANCE");
        find(a.root, "⌖  Start Battle run");
    }

    @Test
    public void anHoursBroadcastsStayAsSmallAsTheFirstAndTheActivityKeepsTheRoute() throws Exception {
        startGranted();
        // 360 fixes make 359 steps of 0.0003°, about 12 km over an hour on the clock.
        for (int i = 0; i < 360; i++) fix(i * 0.0003, 5, i * 10, 0); // an hour, a fix each 10 s
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        // The second broadcast sent is the baseline that the last one's state length is held to.
        int first = sent.get(1).getStringExtra(RunTrackingService.EXTRA_STATE).length();
        int last = sent.get(sent.size() - 1).getStringExtra(RunTrackingService.EXTRA_STATE).length();
        assertTrue(first + " then " + last, last < first + 40); // only the figures' digits grow
        find(a.root, "12.00 km\nDISTANCE");
        assertEquals(360, a.trackingState.getJSONArray("points").length());
    }

    private void runTab() throws Exception {
        a = launchSignedIn(account(newEmail(), "Runner"));
        click(a, "🏃\nRun");
    }

    private void startGranted() throws Exception {
        runTab();
        shadowOf(a.getApplication()).grantPermissions(LOCATION);
        click(a, "⌖  Start Battle run");
        deliver();
    }

    /** Hands the service the intent the activity started it with, as the system would. */
    private void deliver() {
        settle(a);
        Intent intent = shadowOf(a).getNextStartedService();
        assertNotNull("the activity started no service", intent);
        // Only the first call builds and creates the service. Later calls reuse that controller,
        // so status and points carry over between commands.
        if (service == null) service = Robolectric.buildService(RunTrackingService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        settle(a);
    }

    /** A GPS fix north of the start, after 10 s more (plus its age) on the device's clock. */
    private void fix(double north, float accuracy, int seconds, int ageSeconds) {
        // Idling the main looper moves Robolectric's SystemClock forward. The extra ageSeconds
        // lets the fix be stamped that far in the past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10 + ageSeconds));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(59.3 + north);
        l.setLongitude(18.0);
        l.setAccuracy(accuracy);
        l.setTime(1_700_000_000_000L + seconds * 1000L);
        // The elapsed-realtime stamp lies ageSeconds behind the clock, for example 20 s for the
        // too-old fix.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L);
        LocationManager manager = service.get().locationManager;
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(l);
        settle(a);
    }
}
