/*
 * Runs MainActivity under Robolectric with a shadow magnetometer and a shadow media player, then
 * checks its screens, progress bar, vibration, sound, ads and started intents. The @Before method
 * registers the sensor and the raw sound's media info before it builds the activity, so both exist
 * when the activity starts. Tests feed readings through read() and press views through click().
 * click() idles the main looper so that posted work runs before the assertions. The remaining
 * helpers read state back from views, shadows and log tags.
 */
package com.meldalio.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can drive lifecycle steps such as pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSensorManager sensors;
    private Sensor magnetometer;
    /**
     * Holds the most recent MediaPlayer the activity created, and stays null until it creates one.
     */
    private MediaPlayer player;

    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(sensorManager);
        // A magnetometer must be added before the activity is built, or the activity finds no such
        // sensor to listen to.
        magnetometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build();
        sensors.addSensor(magnetometer);
        // Gives the shadow player media info for the raw sound's resource URI, a 1000 ms duration
        // with no preparation delay, so it can prepare and play that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.meldalio.metaldetector/" + R.raw.metaldetector),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each new player overwrites the field, so playing() always inspects the latest one. The
        // soundSwitch test relies on this when it checks that no new player appears while sound is
        // off.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // setup() runs create, start, post-create, resume and makes the activity visible, so every
        // test begins with the activity resumed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void read(float x, float y, float z) {
        // Delivers the event only to listeners registered at that moment, so a paused activity
        // sees nothing.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{x, y, z}).build());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startScan() {
        click(R.id.choose1);
        click(R.id.button1_start);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.progressbar)).getProgress();
    }

    private int picture(int id) {
        // Compares drawables by the resource id they were inflated from rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean vibrating() {
        return shadowOf(activity.vibrator).isVibrating();
    }

    private boolean playing() {
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private int interstitialsShown() {
        // The interstitial class logs one entry under this tag for each ad it shows, so the entry
        // count equals the number of ads shown.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void launchShowsChooseScreenOverMenuWithBannerRequest() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, visibility(R.id.choose_layout));
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        Typeface font = ((TextView) activity.findViewById(R.id.button1_text)).getTypeface();
        // A non-default typeface means a custom font was applied to the button text.
        assertTrue(font != null && font != Typeface.DEFAULT);
        assertEquals(R.drawable.line_down_scanner,
                shadowOf(activity.findViewById(R.id.progressbar).getBackground()).getCreatedFromResId());
        // The first banner log lists the request's test devices, and every entry of devices_id
        // must appear in it.
        String banner = ShadowLog.getLogsForTag("AdView").get(0).msg;
        for (String device : activity.getResources().getStringArray(R.array.devices_id))
            assertTrue(banner.contains(device));
    }

    @Test
    public void choosingShowsDetectorAndReadingsDriveTheBar() {
        click(R.id.choose2);
        assertEquals(View.INVISIBLE, visibility(R.id.choose_layout));
        assertEquals(R.drawable.choose_2, picture(R.id.metalldetector));
        read(30, 40, 0);
        // The bar shows the field magnitude: sqrt(30² + 40² + 0²) = 50.
        assertEquals(50, progress());
    }

    @Test
    public void startHidesMenuResetsBarAndStartsTimer() {
        click(R.id.choose1);
        read(30, 40, 0);
        click(R.id.button1_start);
        assertEquals(View.INVISIBLE, visibility(R.id.menu));
        // Pressing start resets the bar to 0 even though a reading of 50 came in before it.
        assertEquals(0, progress());
        assertTrue(activity.timeHdl.hasCallbacks(activity.timeRun));
    }

    @Test
    public void scanAboveThresholdVibratesAndSoundsUntilBackAtThreshold() {
        startScan();
        read(300, 0, 0);
        // A reading of 300 gives a magnitude of 300, and the test expects that to trigger both
        // vibration and sound.
        assertEquals(300, progress());
        assertTrue(vibrating());
        assertTrue(playing());
        // A magnitude of 200 must stop both, so 200 counts as not above the threshold.
        read(200, 0, 0);
        assertFalse(vibrating());
        assertFalse(playing());
    }

    @Test
    public void readingsIgnoredOnChooseScreenAndWhileStopped() {
        read(300, 0, 0);
        // While the choose screen is up, readings leave the bar at 0.
        assertEquals(0, progress());
        assertFalse(vibrating());
        click(R.id.choose3);
        controller.pause().stop();
        read(300, 0, 0);
        assertEquals(0, progress());
        // No player is created while the activity is stopped, even for a strong reading.
        assertNull(player);
        controller.restart().resume();
        read(30, 40, 0);
        assertEquals(50, progress());
    }

    @Test
    public void leavingDuringScanReleasesSensorSoundAndVibrationUntilResume() {
        startScan();
        read(300, 0, 0);
        MediaPlayer first = player;
        controller.pause();
        // Pause alone must unregister the sensor listener.
        assertFalse(sensors.hasListener(activity));
        controller.stop();
        assertFalse(vibrating());
        // END means the player was released on stop, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.restart().resume();
        assertTrue(sensors.hasListener(activity));
        read(300, 0, 0);
        assertTrue(vibrating());
        assertTrue(playing());
    }

    @Test
    public void soundSwitchStopsPlaybackAndSilencesScan() {
        startScan();
        read(300, 0, 0);
        MediaPlayer first = player;
        click(R.id.sound);
        assertEquals(R.drawable.button_sound_off, picture(R.id.sound));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        read(300, 0, 0);
        // While sound is off, readings must not create a new player.
        assertTrue(player == first);
        assertTrue(vibrating());
        click(R.id.sound);
        assertEquals(R.drawable.button_sound_on, picture(R.id.sound));
        read(300, 0, 0);
        assertTrue(playing());
    }

    @Test
    public void vibrationSwitchCancelsAndSilencesScan() {
        startScan();
        read(300, 0, 0);
        click(R.id.vibro);
        assertEquals(R.drawable.button_vibration_off, picture(R.id.vibro));
        assertFalse(vibrating());
        read(300, 0, 0);
        assertFalse(vibrating());
        assertTrue(playing());
    }

    @Test
    public void backDuringScanReturnsToMenuThenBackOnMenuCloses() {
        startScan();
        read(300, 0, 0);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.menu));
        assertEquals(View.VISIBLE, visibility(R.id.choose_layout));
        // Back during a scan must remove the pending timer callback.
        assertFalse(activity.timeHdl.hasCallbacks(activity.timeRun));
        assertFalse(vibrating());
        assertFalse(playing());
        read(300, 0, 0);
        assertFalse(vibrating());
        // The first back only returns to the menu, and the second one finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsOpensStoreOrElseBrowser() {
        click(R.id.button2_more);
        // Without activity checking, the market intent counts as started even though nothing
        // handles it.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // From here on, starting an activity fails unless a registered activity resolves the
        // intent, so the market intent fails and the code falls back to the browser search URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent search = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(search, browser);
        click(R.id.button2_more);
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void everySecondChooseStartOrBackShowsAnInterstitial() {
        click(R.id.choose1);
        assertEquals(0, interstitialsShown());
        // Choose, start, back and choose are the 1st to 4th counted events. Only the 2nd and 4th
        // show an ad, giving counts 0, 1, 1, 2.
        click(R.id.button1_start);
        assertEquals(1, interstitialsShown());
        // The logged entry carries the ad unit id, so it must contain the adv_inter string.
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg
                .contains(activity.getString(R.string.adv_inter)));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, interstitialsShown());
        click(R.id.choose2);
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void permissionResultsToastForOwnCodesOnly() {
        // Request code 5 with empty results must produce no toast.
        activity.onRequestPermissionsResult(5, new String[0], new int[0]);
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1, new String[]{"p"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        // An empty grant array under code 4 counts as not granted.
        activity.onRequestPermissionsResult(4, new String[]{"p"}, new int[0]);
        assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
    }
}
