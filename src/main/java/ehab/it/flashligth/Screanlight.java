/*
 * Turns the phone into a lamp by filling the whole window with one plain white view and raising
 * this window's brightness.
 */
package ehab.it.flashligth;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class Screanlight extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with no title, as the manifest's theme gives it. The whole screen white at
        // full brightness is the light; Back returns to MainActivity.
        View light = new View(this);
        light.setBackgroundColor(Color.WHITE);
        setContentView(light);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Window brightness runs from 0 to 1, so 1 overrides the system setting with the maximum
        // while this window is in front.
        params.screenBrightness = 1;
        getWindow().setAttributes(params);
    }
}
