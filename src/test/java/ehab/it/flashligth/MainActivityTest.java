/*
 * Checks MainActivity's behaviour under Robolectric, one scenario per test. Each test builds the
 * activity with start, choosing whether the phone has a flash and whether the camera permission is
 * already granted, then taps views and reads results: images by resource entry name, the torch by
 * the flash mode in params, ads by the log lines the ad classes write. Timers on the main looper
 * are driven by idle, which moves the fake clock, whereas the torch is switched on the app's own
 * threads, so its checks poll or sleep in real time. BusyCamera lets one test make Camera.open
 * fail as if another app held the camera.
 */
package ehab.it.flashligth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can take the activity through later lifecycle steps, such as destroy.
     */
    private ActivityController<MainActivity> controller;

    // Another app holds the camera while busy is set.
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static, like the open method it guards; the test that sets it clears it again before it
         * ends.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) {
                // Android's Camera.open fails with a RuntimeException like this one when the
                // camera service refuses the connection.
                throw new RuntimeException("Fail to connect to camera service");
            }
            // When not busy, the normal shadow's open gives a new Camera.
            return ShadowCamera.open();
        }
    }

    @Before
    public void phoneHasSound() {
        // Runs before every test so the app's sounds have media info to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    private MainActivity start(boolean flash, boolean cameraAllowed) {
        // Set before the build because the activity checks for a flash during setup, as the
        // no-flash test sees its dialog right after start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (cameraAllowed) {
            // Without this grant the activity asks for the permission instead of opening the
            // camera.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static void idle(int seconds) {
        // Runs every main-looper task due within the given seconds; idle(0) runs only what is
        // already queued, such as a broadcast delivery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String image(MainActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    // The torch is switched on threads of the app's own, so its mode is awaited.
    private static void assertTorch(String mode, MainActivity activity) throws InterruptedException {
        // Polls up to 100 times 20 ms, two seconds in all, before the final assert reports the
        // mode seen.
        for (int n = 0; n < 100 && !mode.equals(activity.params.getFlashMode()); n++) {
            Thread.sleep(20);
        }
        assertEquals(mode, activity.params.getFlashMode());
    }

    private static int interstitialsShown() {
        // Each show on the interstitial class writes one log line under this tag.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void extraLargeScreenShowsItsOwnImagesForLedAndSos() {
        MainActivity activity = start(true, true);
        // With default qualifiers the clock test sees screen 1, so this size is what gives 4 and
        // the images ending in _3.
        assertEquals(4, activity.screen);
        assertEquals("f2_3", image(activity, R.id.Led_button));
        activity.findViewById(R.id.sos_button).performClick();
        assertEquals("f1_3", image(activity, R.id.sos_button));
        // Tapping SOS again stops its blinking so no thread keeps running past the test.
        activity.findViewById(R.id.sos_button).performClick();
    }

    @Test
    public void clockShowsTheTimeOfDay() {
        SimpleDateFormat clock = new SimpleDateFormat("hh:mm aa");
        String before = clock.format(new Date());
        MainActivity activity = start(false, false);
        assertEquals(1, activity.screen);
        String shown = activity.time.getText().toString();
        // Also accepts the format taken after start, in case the minute turned between reading the
        // clock and building the activity.
        assertTrue(shown, shown.equals(before) || shown.equals(clock.format(new Date())));
    }

    @Test
    public void batteryBarsFollowTheLevel() {
        MainActivity activity = start(false, false);
        // Each level is one above a multiple of 20, so 21 gives two bars and 81 five; -1 sends no
        // level extra at all, which must show five bars.
        int[] levels = {0, 21, 41, 61, 81, -1};
        String[] bars = {"1", "2", "3", "4", "5", "5"};
        for (int n = 0; n < levels.length; n++) {
            Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
            if (levels[n] >= 0) {
                battery.putExtra("level", levels[n]);
            }
            // Not sticky, so idle(0) is what delivers it to the activity's receiver before the
            // image is read.
            app.sendBroadcast(battery);
            idle(0);
            assertEquals("battery_bar_" + bars[n] + "_ico", image(activity, R.id.battery_level));
        }
    }

    @Test
    public void phoneWithoutFlashShowsTheErrorAndNoCameraOrInterstitials() {
        MainActivity activity = start(false, true);
        assertEquals("Sorry, your device doesn't support flash light!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 250 seconds passes both moments at which interstitials appear in the banner test, yet
        // none may appear without a flash.
        idle(250);
        // params stays null because the camera was never opened.
        assertNull(activity.params);
        assertEquals(0, interstitialsShown());
    }

    @Test
    public void cameraIsAskedForAndOpensOnceAllowed() {
        MainActivity activity = start(true, false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Two seconds of timers pass while the permission is missing, and the camera stays closed.
        idle(2);
        assertNull(activity.params);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting through the shadow delivers no permission result to the activity, so the camera
        // opens from a check the app runs as the clock moves on.
        idle(1);
        assertNotNull(activity.params);
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void ledTurnsTheTorchOnAndOffAndTheIdleCameraIsReleasedAndReopened() throws Exception {
        MainActivity activity = start(true, true);
        // f2 is the off image and f1 the on image, for the LED here as for SOS below.
        assertEquals("f2", image(activity, R.id.Led_button));
        activity.findViewById(R.id.Led_button).performClick();
        assertEquals("f1", image(activity, R.id.Led_button));
        assertTorch(Camera.Parameters.FLASH_MODE_TORCH, activity);
        activity.findViewById(R.id.Led_button).performClick();
        assertEquals("f2", image(activity, R.id.Led_button));
        assertTorch(Camera.Parameters.FLASH_MODE_OFF, activity);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // The camera is released ten seconds after the torch goes off: nine idle seconds are not
        // yet enough, the tenth is.
        idle(9);
        assertFalse(shadowOf(camera).isReleased());
        idle(1);
        assertTrue(shadowOf(camera).isReleased());
        BusyCamera.busy = true;
        // With the camera held elsewhere the tap must leave the LED off and show the toast
        // instead.
        activity.findViewById(R.id.Led_button).performClick();
        assertEquals("f2", image(activity, R.id.Led_button));
        assertEquals("Camera Error\n Failed to Open", ShadowToast.getTextOfLatestToast());
        BusyCamera.busy = false;
        activity.findViewById(R.id.Led_button).performClick();
        assertEquals("f1", image(activity, R.id.Led_button));
        // The field now holds a newly opened Camera, not the released one read earlier.
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(activity, "camera")).isReleased());
        assertTorch(Camera.Parameters.FLASH_MODE_TORCH, activity);
    }

    @Test
    public void sosBlinksUntilTappedAgain() throws Exception {
        MainActivity activity = start(true, true);
        activity.findViewById(R.id.sos_button).performClick();
        assertEquals("f1", image(activity, R.id.sos_button));
        assertTorch(Camera.Parameters.FLASH_MODE_TORCH, activity);
        // Seeing torch, off and torch in turn shows the light blinking rather than staying on.
        assertTorch(Camera.Parameters.FLASH_MODE_OFF, activity);
        assertTorch(Camera.Parameters.FLASH_MODE_TORCH, activity);
        activity.findViewById(R.id.sos_button).performClick();
        assertEquals("f2", image(activity, R.id.sos_button));
        // Real time for the SOS thread to notice the second tap and stop, leaving the torch off.
        Thread.sleep(1000);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.params.getFlashMode());
    }

    @Test
    public void ledAndSosSwitchEachOtherOff() throws Exception {
        MainActivity activity = start(true, true);
        activity.findViewById(R.id.Led_button).performClick();
        activity.findViewById(R.id.sos_button).performClick();
        // Tapping SOS switches the LED's image off and leaves the torch to SOS.
        assertEquals("f2", image(activity, R.id.Led_button));
        assertEquals("f1", image(activity, R.id.sos_button));
        assertTorch(Camera.Parameters.FLASH_MODE_TORCH, activity);
        activity.findViewById(R.id.Led_button).performClick();
        assertEquals("f1", image(activity, R.id.Led_button));
        assertEquals("f2", image(activity, R.id.sos_button));
        // After 300 ms the torch is still on, so the stopped SOS thread does not switch the LED's
        // light off.
        Thread.sleep(300);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.params.getFlashMode());
        // Turns the LED off so the test leaves the torch off.
        activity.findViewById(R.id.Led_button).performClick();
    }

    @Test
    public void closingTheScreenStopsSosAndTheTimersAndFreesTheCamera() {
        MainActivity activity = start(true, true);
        activity.findViewById(R.id.Led_button).performClick();
        activity.findViewById(R.id.sos_button).performClick();
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // Destroy runs pause, stop and destroy, with the LED on and SOS blinking at that moment.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(activity.sosThread.isAlive());
        idle(1);
        // ZERO means nothing is left queued on the main looper, so every timer was cancelled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void screenOpensTheWhiteLightAtFullBrightness() {
        MainActivity activity = start(true, true);
        activity.findViewById(R.id.screen_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Screanlight.class.getName(), next.getComponent().getClassName());
        // Robolectric does not start the activity itself, so it is built from the recorded intent.
        Screanlight light = Robolectric.buildActivity(Screanlight.class, next).setup().get();
        assertEquals(1f, light.getWindow().getAttributes().screenBrightness, 0f);
        // Full screen comes from the theme rather than from Screanlight's code.
        assertTrue((light.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ViewGroup content = light.findViewById(android.R.id.content);
        // 0xFFFFFFFF is opaque white, the colour Color.WHITE gives.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void bannerSitsInItsContainerAndInterstitialsShowAt100And250Seconds() {
        MainActivity activity = start(true, true);
        RelativeLayout container = activity.findViewById(R.id.adViewContainer);
        // The banner is added as the container's first child.
        assertTrue(container.getChildAt(0) instanceof AdView);
        idle(99);
        assertEquals(0, interstitialsShown());
        // The first interstitial appears at exactly 100 seconds and the second at 250, which is
        // 100 plus 150.
        idle(1);
        assertEquals(1, interstitialsShown());
        idle(150);
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void backOpensTheHomeScreenAndShowsAnInterstitialTheFirstTimeOnly() {
        // No flash and no permission, as the back button needs neither.
        MainActivity activity = start(false, false);
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, interstitialsShown());
        activity.onBackPressed();
        // A second back opens the home screen again without another interstitial.
        assertEquals(1, interstitialsShown());
    }
}
