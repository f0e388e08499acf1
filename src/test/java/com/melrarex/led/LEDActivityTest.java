/*
 * Robolectric tests that drive LEDActivity through a launcher start, button clicks, intents,
 * broadcasts, call states and lifecycle changes. Each test checks the flash mode of the camera
 * held in the activity's m_led field and the drawable shown by each ImageView. Every test first
 * calls launch or launchAndOpenCamera, which set the shared controller and activity fields. Time
 * is simulated: idleFor advances the main looper's clock, so delayed work such as the camera open,
 * the SOS blink or a broadcast's delivery runs only when a test idles.
 */
package com.melrarex.led;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LEDActivityTest {
    /**
     * Set by launch; a later launch replaces it, so tests that launch twice check only the newest
     * activity.
     */
    private ActivityController<LEDActivity> controller;
    private LEDActivity activity;

    /** A camera that another app holds: opening it fails as Camera.open does then. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private void launch(Intent intent) {
        // setup() runs create, start and resume, so the activity is on screen, but, as the first
        // test shows, its camera is not yet open.
        controller = Robolectric.buildActivity(LEDActivity.class, intent).setup();
        activity = controller.get();
    }

    private void launchAndOpenCamera() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // One second of looper time covers the delayed camera open checked in the first test, so
        // clicks that follow act on an open camera.
        idleFor(1000);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private CloudLed led() {
        // Reads the private m_led field by reflection, so renaming that field breaks these tests
        // at run time, not at compile time.
        return ReflectionHelpers.getField(activity, "m_led");
    }

    private String flashMode() {
        // Dereferences m_Camera, so call it only while the activity holds an open camera.
        return led().m_Camera.getParameters().getFlashMode();
    }

    private String shown(int viewId) {
        ImageView view = activity.findViewById(viewId);
        // Maps the view's drawable back to its resource entry name, such as "button_on", using the
        // shadow's record of which resource id created it; this works only for drawables loaded
        // from a resource.
        return activity.getResources().getResourceEntryName(
                shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
    }

    @Test
    public void startShowsOffStateAndOpensCameraAfterOneSecond() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("button_off", shown(R.id.led_button));
        assertEquals("sos_off", shown(R.id.sos_button));
        assertEquals("bg_off", shown(R.id.led_bg));
        // Right after setup the camera is still closed; only the one-second idle opens it and
        // takes the wake lock.
        assertFalse(led().isOpen());
        idleFor(1000);
        assertTrue(led().isOpen());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void ledButtonTurnsTorchOnAndOff() {
        launchAndOpenCamera();
        click(R.id.led_button);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals("button_on", shown(R.id.led_button));
        assertEquals("bg_on", shown(R.id.led_bg));
        // The same button toggles, so the second click must restore both the flash mode and the
        // two images.
        click(R.id.led_button);
        assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals("button_off", shown(R.id.led_button));
        assertEquals("bg_off", shown(R.id.led_bg));
    }

    @Test
    public void clickSoundPlaysOnlyInNormalRingerModeWithTouchSoundsOn() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each data source gets a default MediaInfo so players the activity creates can load their
        // sound, and the listener records every player shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Context context = RuntimeEnvironment.getApplication();
        // Touch sounds on, with the default normal ringer mode, is the case in which a click must
        // play.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        launchAndOpenCamera();
        click(R.id.led_button);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        idleFor(1000);
        // END is the state of a released player, so after one second the sound has finished and
        // been freed.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent mode the SOS click must create no second player, so the count stays at one.
        click(R.id.sos_button);
        assertEquals(1, players.size());
    }

    @Test
    public void sosBlinksEverySixHundredMillisUntilPressedAgain() {
        launchAndOpenCamera();
        click(R.id.led_button);
        click(R.id.sos_button);
        assertEquals("sos_on", shown(R.id.sos_button));
        assertEquals("button_off", shown(R.id.led_button));
        assertEquals("bg_on", shown(R.id.led_bg));
        // SOS starts with the torch off and bg_on shown even though the led button had lit it; the
        // flash then alternates every 600 ms, lit at 600 and off at 1200.
        assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
        idleFor(600);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        idleFor(600);
        assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
        // This third step is not checked; whichever phase it leaves, stopping SOS must turn the
        // torch off, and 600 ms later no leftover blink relights it.
        idleFor(600);
        click(R.id.sos_button);
        assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals("sos_off", shown(R.id.sos_button));
        assertEquals("bg_off", shown(R.id.led_bg));
        idleFor(600);
        assertEquals(Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void ledButtonCancelsSosBlinking() {
        launchAndOpenCamera();
        click(R.id.sos_button);
        click(R.id.led_button);
        assertEquals("sos_off", shown(R.id.sos_button));
        assertEquals("button_on", shown(R.id.led_button));
        idleFor(1200);
        // 1200 ms spans two blink periods, so a still-lit torch shows that no blink from the
        // cancelled SOS turns it off.
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void gestureIntentLightsTorchAtLaunchAndOnNewIntent() {
        Intent gesture = new Intent(Intent.ACTION_VIEW, Uri.parse("led://gesture")).putExtra("command", "open");
        launch(gesture);
        idleFor(200);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals("button_on", shown(R.id.led_button));

        launchAndOpenCamera();
        // A fresh activity then gets a plain intent carrying only the command extra through
        // onNewIntent, so there the extra alone must be enough.
        controller.newIntent(new Intent().putExtra("command", "open"));
        idleFor(200);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals("button_on", shown(R.id.led_button));
    }

    @Test
    public void callStateRingingFinishesButIdleDoesNot() {
        launchAndOpenCamera();
        click(R.id.led_button);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(activity.isFinishing());
        // The shadow notifies call state listeners as soon as the state is set, so isFinishing is
        // checked without idling.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraOpenBroadcastTurnsLightOffAndFinishes() {
        launchAndOpenCamera();
        click(R.id.led_button);
        // Kept before the broadcast so the released camera can still be checked through its
        // shadow, whatever m_led holds afterwards.
        Camera camera = led().m_Camera;
        activity.sendBroadcast(new Intent("camera.open"));
        // sendBroadcast queues delivery on the main looper; idleFor(0) runs the work already due
        // without moving the clock.
        idleFor(0);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("button_off", shown(R.id.led_button));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void releaseCameraBroadcastFreesCamera() {
        launchAndOpenCamera();
        click(R.id.led_button);
        Camera camera = led().m_Camera;
        activity.sendBroadcast(new Intent("com.melrarex.led.releaseCamera"));
        idleFor(0);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(led().getIsOn());
        assertEquals("button_off", shown(R.id.led_button));
        assertEquals("bg_off", shown(R.id.led_bg));
        // Unlike camera.open, this broadcast only frees the camera and resets the images; the
        // activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hallBroadcastsSetAndClearHallDown() {
        launchAndOpenCamera();
        activity.sendBroadcast(new Intent("xolo.key.HALL_DOWN"));
        idleFor(0);
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isHallDown"));
        activity.sendBroadcast(new Intent("xolo.key.HALL_UP"));
        idleFor(0);
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isHallDown"));
        activity.sendBroadcast(new Intent("xolo.action.HALL_STATE_CHANGE"));
        idleFor(0);
        // The state change action is sent while the flag is false, so true here shows it sets the
        // flag too.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isHallDown"));
    }

    @Test
    public void pauseFreesCameraResumeReopensItAndBackFinishes() {
        launchAndOpenCamera();
        click(R.id.sos_button);
        Camera camera = led().m_Camera;
        // Pausing during SOS must release the camera and reset the SOS and background images;
        // after resume the camera is usable only after another second.
        controller.pause();
        idleFor(0);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("sos_off", shown(R.id.sos_button));
        assertEquals("bg_off", shown(R.id.led_bg));
        controller.resume();
        idleFor(1000);
        assertTrue(led().isOpen());
        click(R.id.led_button);
        assertEquals(Parameters.FLASH_MODE_TORCH, flashMode());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraShowsToastAndFinishes() {
        // Every camera open throws here, so the delayed open shows the device_busy toast, finishes
        // and leaves m_Camera null.
        launchAndOpenCamera();
        assertEquals(activity.getString(R.string.device_busy), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(led().m_Camera);
        for (int button : new int[] {R.id.led_button, R.id.sos_button}) {
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            click(button);
            assertTrue(activity.isFinishing());
        }
        // Each loop launch clicks without idling, and a total of three shows that each click also
        // raised a toast, one more per button.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
