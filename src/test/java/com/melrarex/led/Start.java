/*
 * Starts whatever activity the package's launcher intent names, as a launcher would. It runs the
 * main looper for one second so the delayed camera open can happen. It then prints the drawable
 * entry name shown by each of the three views, and the camera and flash state read from the
 * activity's m_led field.
 */
package com.melrarex.led;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start under Robolectric: launches the app as the launcher does, lets the camera open and
 * prints what the screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher entry and is not named here, yet the m_led
        // read below still requires an activity with that field.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Same one-second wait the tests use before the camera counts as open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int id : new int[] {R.id.led_button, R.id.sos_button, R.id.led_bg}) {
            ImageView view = activity.findViewById(id);
            System.out.println(context.getResources().getResourceEntryName(id) + " shows "
                    + context.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()));
        }
        CloudLed led = ReflectionHelpers.getField(activity, "m_led");
        System.out.println("camera open: " + led.isOpen() + ", flash lit: " + led.getIsOn());
    }
}
