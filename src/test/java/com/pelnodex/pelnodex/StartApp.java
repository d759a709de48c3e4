/*
 * Starts the app the way a phone launcher would under Robolectric. It resolves the launcher intent
 * from the manifest and builds that activity class by reflection with the same intent. It then
 * prints either that no dialog is shown, or the dialog's message and its labelled buttons.
 */
package com.pelnodex.pelnodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does a phone launcher's part under Robolectric, the Android host here, and prints
 * what the screen shows. Run it with `mvn -q test -Dtest=StartApp`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolution needs an activity with a MAIN/LAUNCHER filter in the manifest; without one
        // this returns null and the next line throws a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launching " + launch.getComponent().flattenToShortString());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(activityClass, launch).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null dialog means none was created during setup; a hidden one is treated the same way.
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("The player activity runs; no dialog is shown.");
            return;
        }
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            // A button that was never given a label has empty text and is left out.
            if (button != null && button.getText().length() > 0)
                System.out.println("Button: " + button.getText());
        }
    }
}
