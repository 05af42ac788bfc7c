/*
 * Runs a flashlight screen that drives the camera flash in two modes, a steady torch and an SOS
 * blink pattern run on a background thread. Startup picks one of four layouts by screen diagonal,
 * starts a battery icon receiver and a once-a-second clock, and, when the device reports a flash,
 * polls every second for camera permission and every 4 s to retry a failed open. The click
 * handlers turn the other mode off before starting one. Each turn-off posts a camera release 10 s
 * later, which a later turn-on cancels or undoes by reopening through the cameraReleased flag.
 * Banner and interstitial ads from the ad library load at startup, after fixed delays and on the
 * first back press.
 */
package ehab.it.flashligth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Acts as its own interstitial listener, so the ad callbacks at the end of the class react to
 * whichever interstitial was created last.
 */
public class MainActivity extends Activity implements InterstitialAdListener {

    private AdView adView;
    ImageView battery_level;
    ImageView led_button ;
    ImageView screen_button;
    ImageView sos_button;
    TextView time;
    MediaPlayer mp;
    boolean isflashon = false;
    /**
     * Volatile because the SOS thread reads it at the top of each blink cycle while the UI thread
     * clears it, so the clear is seen without locking.
     */
    volatile boolean issoson = false;
    boolean hasFlash;
    int level;
    /**
     * Starts at 0. It is 1 after releaseCamera ran and 0 again once a turn-on has reopened the
     * camera.
     */
    int cameraReleased = 0;
    int firstBackPress = 1;
    private Camera camera = null;
    /**
     * Starts at 0. The permission timer keeps calling openCameraIfAllowed each second while it
     * stays 0.
     */
    int permissionGranted = 0;
    Camera.Parameters params;
    Handler releaseHandler;
    /**
     * Starts at 1, so the 4 s retry timer does nothing until an open fails.
     */
    int cameraOk = 1;
    /**
     * Guards every releaseHandler use, because that handler is only created inside the turn-off
     * methods.
     */
    int releasePosted = 0;
    /**
     * 1 to 4 for the _s, default, _l and _xl layouts. Both button image methods read it.
     */
    int screen;
    BroadcastReceiver batteryReceiver;
    CountDownTimer clockTimer;
    CountDownTimer permissionTimer;
    CountDownTimer retryTimer;
    Handler handler1;
    Handler handler2;
    Thread sosThread;

    /**
     * Battery-changed broadcasts are sticky, so registering delivers the current level at once and
     * again on each change. Example: level 65 fails > 80 and passes > 60, giving the four-bar
     * icon. A missing extra yields -1, which matches no branch and leaves the icon unchanged.
     */
    public void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                level = intent.getIntExtra("level", -1);
                if (level > 80) {
                    battery_level.setImageResource(R.drawable.battery_bar_5_ico);
                } else if (level > 60) {
                    battery_level.setImageResource(R.drawable.battery_bar_4_ico);
                } else if (level > 40) {
                    battery_level.setImageResource(R.drawable.battery_bar_3_ico);
                } else if (level > 20) {
                    battery_level.setImageResource(R.drawable.battery_bar_2_ico);
                } else if (level >= 0) {
                    battery_level.setImageResource(R.drawable.battery_bar_1_ico);

                }

            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Pick the layout by the screen diagonal in inches
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        if (screenInches > 6.7) {
            setContentView(R.layout.activity_main_xl);
            screen = 4;
        } else if (screenInches > 5.5) {
            setContentView(R.layout.activity_main_l);
            screen = 3;
        } else if (screenInches < 4.5) {
            setContentView(R.layout.activity_main_s);
            screen = 1;
        } else {
            setContentView(R.layout.activity_main);
            screen = 2;
        }

        time = findViewById(R.id.time);
        battery_level = findViewById(R.id.battery_level);
        led_button = findViewById(R.id.Led_button);
         screen_button = findViewById(R.id.screen_button);
        sos_button = findViewById(R.id.sos_button);
        RelativeLayout adViewContainer = findViewById(R.id.adViewContainer);
        // The banner is added to the container before loadAd, so it shows in place when it
        // arrives.
        adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);
        adViewContainer.addView(adView);
        adView.loadAd();
        registerBatteryReceiver();
        // A duration of 1,000,000,000 ms keeps this ticking for about 11.5 days. Each 1 s tick
        // re-reads the system time and shows it as 12-hour time with an AM/PM marker.
        clockTimer = new CountDownTimer(1000000000, 1000) {
            public void onTick(long millisUntilFinished) {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat dateformat = new SimpleDateFormat("hh:mm aa");
                String datetime = dateformat.format(c.getTime());
                time.setText(datetime);
            }
            public void onFinish() {

            }
        };
        clockTimer.start();
        // Both flags are still false here, so these set the off images that fit the chosen layout.
        toggleButtonImage_sos();

        toggleButtonImage_led();


        // Without a flash, no permission request, timers or ad handlers are created. That is why
        // onDestroy checks hasFlash before cancelling them.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
                    .create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
        } else {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request does not wait for the user's answer. The permission timer below
                // picks up the grant by polling.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
            } else openCameraIfAllowed();
            // Keep trying to get the camera until the permission is granted
            permissionTimer = new CountDownTimer(1000000, 1000) {
                // Runs for 1000 ticks. Once permissionGranted becomes 1, the remaining ticks do
                // nothing.
                public void onTick(long millisUntilFinished) {
                    if (permissionGranted == 0) {
                        openCameraIfAllowed();
                    }

                }

                public void onFinish() {

                }
            };
            permissionTimer.start();
            // Retry opening the camera after a failure
            retryTimer = new CountDownTimer(1000000, 4000) {
                // 250 ticks 4 s apart. Each one only calls openCameraIfAllowed while cameraOk is
                // 0, which getCamera sets on a failed open.
                public void onTick(long millisUntilFinished) {
                    if (cameraOk == 0) {
                        openCameraIfAllowed();
                    }

                }

                public void onFinish() {

                }
            };
            retryTimer.start();


            // handler1 is not releaseHandler, which stays null until a turn-off assigns it. That is
            // why the cancels check releasePosted == 1.
            handler1 = new Handler();
            // 100 s after startup this creates and loads an interstitial. onAdLoaded then shows it
            // as soon as it arrives.
            handler1.postDelayed(new Runnable() {
                public void run() {
                    loadInterstitialAd();
                    interstitialAd.loadAd();

                }
            }, 100000);

            handler2 = new Handler();
            // A second interstitial, 250 s after startup, handled the same way.
            handler2.postDelayed(new Runnable() {
                public void run() {
                    loadInterstitialAd();
                    interstitialAd.loadAd();

                }
            }, 250000);


        }

    }


    /**
     * Called from onCreate and both timers. It does nothing until the camera permission is held.
     */
    public void openCameraIfAllowed() {
        if(ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            getCamera();
            // permissionGranted is set even if getCamera failed. Retrying after a failure is left to cameraOk.
            permissionGranted = 1;


        }
    }

    /**
     * Toggles the torch. Because turnoffsos joins the blink thread, the SOS pattern has fully
     * stopped before the torch is lit.
     */
    public void led_click(View v) {
        if (isflashon) {
            turnOffFlash();
        } else {
            if (issoson) {
                turnoffsos();
            }
            turnOnFlash();
        }
    }

    /**
     * Opens the Screanlight activity. The camera state here is left as it is.
     */
    public void screen_click(View v) {
        startActivity(new Intent(MainActivity.this, Screanlight.class));
    }

    /**
     * Toggles SOS, turning the torch off first so the two modes never drive the flash together.
     */
    public void sos_click(View v) {
        if (issoson) {
            turnoffsos();



        } else {
            if (isflashon) {
                turnOffFlash();
            }
            turnOnsos();
        }
    }

    /**
     * Picks the on or off image by isflashon. screen 4 uses the _3 pair, screen 3 uses f1_1/f2_2,
     * and screens 1 and 2 share f1/f2.
     */
    private void toggleButtonImage_led() {
        if (screen == 4) {
            if (isflashon) {
                led_button.setImageResource(R.drawable.f1_3);
            } else {
                led_button.setImageResource(R.drawable.f2_3);
            }
        } else if (screen == 3) {
            if (isflashon) {
                led_button.setImageResource(R.drawable.f1_1);
            } else {
                led_button.setImageResource(R.drawable.f2_2);
            }
        } else {
            if (isflashon) {
                led_button.setImageResource(R.drawable.f1);
            } else {
                led_button.setImageResource(R.drawable.f2);
            }
        }
    }

    /**
     * Same image choice as the LED button, driven by issoson.
     */
    private void toggleButtonImage_sos() {
        if (screen == 4) {
            if (issoson) {
                sos_button.setImageResource(R.drawable.f1_3);
            } else {
                sos_button.setImageResource(R.drawable.f2_3);
            }
        } else if (screen == 3) {
            if (issoson) {
                sos_button.setImageResource(R.drawable.f1_1);
            } else {
                sos_button.setImageResource(R.drawable.f2_2);
            }
        } else {
            if (issoson) {
                sos_button.setImageResource(R.drawable.f1);
            } else {
                sos_button.setImageResource(R.drawable.f2);
            }
        }
    }

    private void getCamera() {
        // releaseCamera does not null camera, so after a release this skips opening. Reopening then goes
        // through the cameraReleased == 1 path in the turn-on methods.
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
                permissionGranted = 1;
                // cameraOk = 1 stops the 4 s retry timer from calling openCameraIfAllowed again.
                cameraOk = 1;
            } catch (RuntimeException e) {
                Toast.makeText(this, "Camera Error\n Failed to Open", Toast.LENGTH_SHORT).show();
                // cameraOk = 0 makes the 4 s timer retry openCameraIfAllowed.
                cameraOk = 0;
            }
        }
    }


    /**
     * Unlike getCamera, it opens without checking the camera field, replacing the reference to the
     * released camera.
     */
    private void reopenCamera() {
        try {
            camera = Camera.open();
            params = camera.getParameters();
        } catch (RuntimeException e) {
            Toast.makeText(this, "Camera Error\n Failed to Open", Toast.LENGTH_SHORT).show();
            // camera = null skips the caller's turn-on; cameraReleased stays 1, so the next tap
            // tries again.
            camera = null;
        }
    }

    /**
     * Both branches turn on the torch the same way. Only the released branch reopens first and
     * resets cameraReleased. If the camera or parameters are missing, nothing changes, so
     * isflashon and the image stay off.
     */
    public void turnOnFlash() {

        // cameraReleased == 1 means the camera was released and has to be reopened
        if (cameraReleased == 1) {
            reopenCamera();


            if (camera == null || params == null) {

            } else {
                isflashon = true;
                toggleButtonImage_led();
                // cameraReleased = 0 marks the camera as open again, so the next turn-on uses it directly.
                cameraReleased = 0;
                playSound();
                // Torch mode is applied on a new thread, while isflashon, the image and the sound
                // are updated right away on the UI thread.
                Thread thread1 = new Thread() {
                    @Override
                    public void run() {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        camera.startPreview();
                    }
                };
                thread1.start();
                if (releasePosted == 1) {
                    // Cancels the delayed releaseCamera() posted by the last turn-off so the lit camera is
                    // not released.
                    releaseHandler.removeCallbacksAndMessages(null);
                }
            }
        } else {
            if (camera == null || params == null) {

            } else {
                isflashon = true;
                toggleButtonImage_led();
                playSound();
                Thread thread1 = new Thread() {
                    @Override
                    public void run() {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        camera.startPreview();
                    }
                };
                thread1.start();

                if (releasePosted == 1) {
                    releaseHandler.removeCallbacksAndMessages(null);
                }
            }
        }
    }


    /**
     * Parameters are read fresh before switching the flash off. A new handler posts releaseCamera
     * 10 s later, unless a turn-on cancels it first.
     */
    public void turnOffFlash() {
        if (camera == null || params == null) {

        } else {
            isflashon = false;
            toggleButtonImage_led();
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            playSound();
            // releasePosted = 1 records that releaseHandler now exists and holds a pending release, which later
            // turn-ons may cancel.
            releasePosted = 1;
            // Release the camera if it stays unused for a while
            releaseHandler = new Handler();
            releaseHandler.postDelayed(new Runnable() {
                public void run() {
                    releaseCamera();
                }
            }, 10000);
        }
    }

    /**
     * Each blink cycle is 80 ms of torch and 120 ms off, about 200 ms plus the parameter calls, so
     * roughly five flashes per second. issoson is tested only at the loop top, so a stop takes
     * effect at the end of the current cycle.
     */
    public void turnOnsos() {

        if (cameraReleased == 1) {
            reopenCamera();

            if (camera == null || params == null) {

            } else {
                issoson = true;
                toggleButtonImage_sos();
                cameraReleased = 0;
                playSound();
                if (releasePosted == 1) {
                    releaseHandler.removeCallbacksAndMessages(null);
                }
        // The thread shares params and camera with the UI thread. It must have ended before they
        // are reset or released, which turnoffsos and onDestroy ensure by joining it.
        sosThread = new Thread() {
            @Override
            public void run() {
                while (issoson) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(params);
                    camera.startPreview();
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    camera.startPreview();
                    try {
                        Thread.sleep(120);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        sosThread.start();
            }
        } else {
            if (camera == null || params == null) {

            } else {
                issoson = true;
                toggleButtonImage_sos();
                playSound();
                if (releasePosted == 1) {
                    releaseHandler.removeCallbacksAndMessages(null);
                }
                sosThread = new Thread() {
                    @Override
                    public void run() {
                        while (issoson) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(params);
                            camera.startPreview();
                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(params);
                            camera.startPreview();
                            try {
                                Thread.sleep(120);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                sosThread.start();
            }
        }
    }

    /**
     * The join runs on the UI thread and blocks it for up to one blink cycle, about 200 ms.
     */
    public void turnoffsos() {
        if (camera == null || params == null) {

        } else {
            issoson = false;
            // Wait for the blinking thread to finish its cycle, so its last OFF cannot follow a
            // turn-on that comes next.
            try {
                sosThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            toggleButtonImage_sos();
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            playSound();
            releasePosted = 1;
            releaseHandler = new Handler();
            releaseHandler.postDelayed(new Runnable() {
                public void run() {
                    releaseCamera();
                }
            }, 10000);
        }
    }

    /**
     * Runs on the main thread from the 10 s posts in turnOffFlash and turnoffsos. The test passes
     * unless both flags are true.
     */
    public void releaseCamera() {
        if ((isflashon == false) || (issoson == false)) {
            camera.stopPreview();
            camera.release();
            // cameraReleased = 1 tells turnOnFlash and turnOnsos to open the camera again before use.
            cameraReleased = 1;

        }
    }


    /**
     * The flags are read as they stand at the call. Turn-on paths set their flag first and get
     * light_switch_off, while turn-off paths clear theirs first and get light_switch_on. Each call
     * creates a new player, and the player releases itself when playback completes.
     */
    private void playSound() {
        if ((!isflashon) && (!issoson)) {
            mp = MediaPlayer.create(this, R.raw.light_switch_on);
        } else {
            mp = MediaPlayer.create(this, R.raw.light_switch_off);
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }

    /**
     * The activity is not finished. Home is brought to the front, so the activity and any lit
     * flash stay alive in the background.
     */
    @Override
    public void onBackPressed() {
        Intent backtoHome = new Intent(Intent.ACTION_MAIN);
        backtoHome.addCategory(Intent.CATEGORY_HOME);
        backtoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the first back press loads an interstitial; firstBackPress = 0 skips it afterwards.
        if (firstBackPress == 1) {
            loadInterstitialAd();
            interstitialAd.loadAd();

        }
        firstBackPress = 0;

        startActivity(backtoHome);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop what would otherwise keep running on the dead activity, then free the camera.
        unregisterReceiver(batteryReceiver);
        clockTimer.cancel();
        if (hasFlash) {
            permissionTimer.cancel();
            retryTimer.cancel();
            handler1.removeCallbacksAndMessages(null);
            handler2.removeCallbacksAndMessages(null);
        }
        if (releasePosted == 1) {
            releaseHandler.removeCallbacksAndMessages(null);
        }
        issoson = false;
        if (sosThread != null) {
            try {
                sosThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // cameraReleased == 1 means releaseCamera already released it.
        if (camera != null && cameraReleased == 0) {
            camera.release();
        }


    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();


    }

    /**
     * Replaced by each loadInterstitialAd call. The listener callbacks always act on the latest
     * one.
     */
    private InterstitialAd interstitialAd;

    /**
     * Only creates the ad and attaches this listener. Every caller calls loadAd right after.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.setAdListener(this);

    }

    /**
     * Load failures are ignored, and no retry is scheduled.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }

    /**
     * The ad is shown as soon as it loads, whatever screen is in front at that moment.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        interstitialAd.show();
    }

    /**
     * These callbacks are empty. Clicks, impressions and dismissal trigger no reload or state
     * change.
     */
    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }
}
