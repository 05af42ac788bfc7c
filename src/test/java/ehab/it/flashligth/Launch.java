/*
 * Runs MainActivity under Robolectric as a scripted session. System properties set the screen
 * qualifiers, whether the phone has a flash and the battery level, and then a comma-separated list
 * of taps is played against whichever activity is in front. After the start and after every tap,
 * show prints one status line, then any permission prompt, opened activity, dialog, toast or ad
 * log that appeared since the last step. The front field follows the white light when it opens and
 * falls back to main once that finishes, while the seen fields make each dialog, toast and log
 * print once.
 */
package ehab.it.flashligth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start: Robolectric's phone runs the app as its user would. Not run by the plain test command;
 * see README.md. It gives the phone what a phone has, taps the real views as -Dtaps says, and prints
 * what the screen shows after each step. Only the phone's part: the app's logic is all in MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Taps and back go here: main, or the Screanlight built from main's intent until it finishes.
     */
    private Activity front;
    /**
     * How many ShadowLog entries show has already scanned, so each ad log is printed once.
     */
    private int logsSeen;
    /**
     * getLatestAlertDialog keeps returning the same dialog, so it is compared by identity to print
     * it only once.
     */
    private AlertDialog dialogSeen;
    private int toastsSeen;

    @Test
    public void run() throws InterruptedException {
        // Qualifiers are set before the activity is built so its resources resolve for them, for
        // example "w800dp-h1280dp-mdpi".
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        // The flash defaults to present: only the exact string "false" removes it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH,
                !"false".equals(System.getProperty("flash")));
        // Every sound source gets empty media info, so the player shadow accepts whatever sound
        // the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Sticky, so a receiver registered later during setup still gets the level; the default is
        // 100 when -Dbattery is absent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", Integer.getInteger("battery", 100)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        front = main;
        show("start");
        // For example -Dtaps=led,wait:10,back. An empty property splits into one empty string,
        // which taps nothing but still prints a step.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.startsWith("wait:")) {
                // Advances the main looper's clock, running the app's timers due in that time;
                // "wait:10" idles ten seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(tap.substring(5))));
            } else if (tap.equals("back")) {
                front.onBackPressed();
            } else if (!tap.isEmpty()) {
                // Any word other than led or sos taps the screen button.
                int id = tap.equals("led") ? R.id.Led_button : tap.equals("sos") ? R.id.sos_button : R.id.screen_button;
                front.findViewById(id).performClick();
            }
            show(tap);
        }
    }

    private void show(String step) throws InterruptedException {
        // Once the app has asked and the permission is still missing, this plays the user allowing
        // it.
        if (shadowOf(main).getLastRequestedPermission() != null
                && app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            System.out.println("  the app asks for CAMERA: the user taps Allow");
        }
        System.out.println("[" + step + "] clock " + main.time.getText() + " | battery " + image(R.id.battery_level)
                + " | LED " + image(R.id.Led_button) + " | SOS " + image(R.id.sos_button) + " | torch " + torch());
        // A finished Screanlight means back was pressed there, so later taps go to main again.
        if (front != main && front.isFinishing()) {
            front = main;
            System.out.println("  back on MainActivity");
        }
        // Robolectric only records started intents, so the light is built here from the intent
        // itself; taking the intent consumes it, so each opening is reported once.
        Intent next = shadowOf(front).getNextStartedActivity();
        if (next != null && next.hasCategory(Intent.CATEGORY_HOME)) {
            System.out.println("  opened the home screen");
        } else if (next != null && next.getComponent() != null) {
            front = Robolectric.buildActivity(Screanlight.class, next).setup().get();
            // Child 0 of the content frame is the view Screanlight passed to setContentView.
            View light = ((ViewGroup) front.findViewById(android.R.id.content)).getChildAt(0);
            // %08X prints ARGB, so full white shows as #FFFFFFFF.
            System.out.printf("  opened %s: colour #%08X, brightness %s%n", next.getComponent().getShortClassName(),
                    ((ColorDrawable) light.getBackground()).getColor(), front.getWindow().getAttributes().screenBrightness);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != dialogSeen) {
            dialogSeen = dialog;
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (; logsSeen < ShadowLog.getLogs().size(); logsSeen++) {
            ShadowLog.LogItem log = ShadowLog.getLogs().get(logsSeen);
            if (log.tag.equals("AdView") || log.tag.equals("InterstitialAd")) {
                System.out.println("  ad stand-in: " + log.msg);
            }
        }
    }

    // The torch is switched on the app's own threads: its modes are watched for a quarter second.
    private String torch() throws InterruptedException {
        // Reads MainActivity's private camera field; null means no camera was opened.
        Camera camera = ReflectionHelpers.getField(main, "camera");
        if (camera == null) {
            return "no camera";
        }
        if (shadowOf(camera).isReleased()) {
            return "camera released";
        }
        Set<String> modes = new LinkedHashSet<>();
        // The set keeps the first-seen order, so a steady LED prints "torch" while SOS blinking
        // prints "torch/off" or "off/torch".
        for (int n = 0; n < 25; n++) {
            Thread.sleep(10);
            modes.add(main.params.getFlashMode());
        }
        return String.join("/", modes);
    }

    private String image(int id) {
        ImageView view = main.findViewById(id);
        // The resource entry name the drawable came from, such as "f1"; "none" when the view has
        // no image.
        return view.getDrawable() == null ? "none"
                : main.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
