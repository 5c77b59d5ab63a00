/*
 * Runs a full-screen metal detector screen: the user picks one of three detector images, then
 * magnetometer readings drive a progress bar and, above a threshold, looping sound and vibration.
 * onResume registers the sensor listener and onPause unregisters it, so readings arrive only in
 * the foreground. The mainScreen flag decides whether readings have any effect: setChoose clears
 * it, while backButton and onStop set it. Picks, starts and returns to the menu all go through
 * showAd, which shows the interstitial on every second call.
 */
package com.meldalio.metaldetector;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    public static MainActivity instance;
    private static final String TAG="MainActivity";

    /**
     * Index 1 to 3 of the picked detector, turned into the drawable name choose_1 to choose_3 in
     * setChoose.
     */
    private int choose=1;
    /**
     * Counts showAd calls; an ad shows when the count before incrementing is odd, so calls with
     * counts 0, 1, 2, 3 show ads on the second and fourth call only.
     */
    private int countGames=0;

    private SFun sFun;
    private GAdv adv;

    public Vibrator vibrator;
    private MediaPlayer sound;

    private int displayH;
    private int displayW;

    private final int REQUEST_CAMERA=1;
    private final int REQUEST_WRITE=2;
    private final int REQUEST_READ=3;
    private final int REQUEST_RECORD=4;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * While true, onSensorChanged ignores readings entirely, including the progress bar.
     */
    private boolean mainScreen =true;

    /**
     * Pattern alternates off and on times in milliseconds: 0 off, 150 on, 300 off; vibrate is
     * passed repeat index 0, so it loops from the start until cancel.
     */
    private long[] vibroPattern={0,150,300};
    private boolean vibro=true;
    private boolean snd=true;

    //таймер игры
    Handler timeHdl = new Handler();
    /**
     * Only reschedules itself every second; started by the start button and removed in backButton.
     */
    Runnable timeRun = new Runnable() {
        @Override
        public void run() {
            timeHdl.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//не отключаем экран
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // GAdv looks up the banner view in this layout, so it must be created after
        // setContentView.
        adv=new GAdv(this);
        sFun=new SFun(this);
        instance=this;
        setSizes();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        for(int i=1;i<=3;i++){
            // A copy of i is captured because the loop variable cannot be used inside the
            // anonymous listener; ids choose1 to choose3 are found by name.
            final int fi=i;
            int chooseId=getResources().getIdentifier("choose"+i, "id", getPackageName());
            findViewById(chooseId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setChoose(fi);
                }
            });
        }
        //запускаем датчик магнитного поля для получения данных
        mSensorManager=(SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        findViewById(R.id.progressbar).setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.line_down_scanner, null));
        Typeface tf= Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/latha.ttf");
        ((TextView)findViewById(R.id.button1_text)).setTypeface(tf);
        ((TextView)findViewById(R.id.button2_text)).setTypeface(tf);
    }
    private void setSizes(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH= displaymetrics.heightPixels;
        displayW= displaymetrics.widthPixels;
    }
    /**
     * Hides the choice overlay and shows the matching detector image; clearing mainScreen is what
     * lets readings start giving feedback.
     */
    private void setChoose(int no){
        choose=no;
        findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
        int detector=getResources().getIdentifier("choose_"+choose, "drawable", getPackageName());
        ((ImageView) findViewById(R.id.metalldetector)).setImageResource(detector);
        showAd();
        mainScreen =false;
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sound:
                if(snd){
                    snd=false;
                    ((ImageView) findViewById(R.id.sound)).setImageResource(R.drawable.button_sound_off);
                }else{
                    snd=true;
                    ((ImageView) findViewById(R.id.sound)).setImageResource(R.drawable.button_sound_on);
                }
                // Releasing and nulling the player lets onSensorChanged create a new one on the
                // next strong reading if sound was just turned back on.
                if(sound!=null) {
                    sound.stop();
                    sound.release();
                    sound=null;
                }
                break;
            case R.id.vibro:
                if(vibro){
                    vibro=false;
                    ((ImageView) findViewById(R.id.vibro)).setImageResource(R.drawable.button_vibration_off);
                }else{
                    vibro=true;
                    ((ImageView) findViewById(R.id.vibro)).setImageResource(R.drawable.button_vibration_on);
                }
                // Any running pattern stops at once; if vibro is now on, the next reading above
                // the threshold starts it again.
                if(vibrator!=null&&vibrator.hasVibrator()) vibrator.cancel();
                break;
            // Starting a session does not touch mainScreen; feedback depends only on setChoose
            // having been called.
            case R.id.button1_start:
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                showAd();
                ((ProgressBar)findViewById(R.id.progressbar)).setProgress(0);
                timeHdl.postDelayed(timeRun, 1000);
                break;
            case R.id.button2_more:
                try {
                    // Tries the store app's scheme first; when no app handles it,
                    // ActivityNotFoundException is caught and a web search page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio")));
                }
                break;
            default:
                break;
        }
    }
    private void showAd(){
        if( countGames%2!=0){
            Log.d(TAG,"showAd");
            adv.showAD(0);
        }
        countGames++;
    }
    /**
     * Shows both overlays again so the next session begins with a detector choice, and stops the
     * timer, vibration and sound.
     */
    private void backButton(){
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.choose_layout).setVisibility(View.VISIBLE);
        if(vibrator!=null&&vibrator.hasVibrator()) vibrator.cancel();
        mainScreen = true;
        timeHdl.removeCallbacks(timeRun);
        if(sound!=null) {
            sound.stop();
            sound.release();
            sound=null;
        }
        showAd();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Readings stop driving feedback while the activity is hidden, so the vibration and sound
        // stop here. onResume recomputes the flag from choose_layout's visibility.
        mainScreen = true;
        if(vibrator!=null&&vibrator.hasVibrator()) vibrator.cancel();
        if(sound!=null) {
            sound.stop();
            sound.release();
            sound=null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // onStop forced mainScreen to true, so it is rebuilt here: feedback resumes only if a
        // detector was already chosen.
        if(findViewById(R.id.choose_layout).getVisibility()==View.VISIBLE)
            mainScreen=true;
        else mainScreen=false;
    }
    @Override
    public void onBackPressed() {
        // An invisible menu means a session is running, so back returns to the menu instead of
        // closing the activity.
        if(findViewById(R.id.menu).getVisibility()==View.INVISIBLE){
            backButton();
        }
        else super.onBackPressed();
    }
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    }
    //запрос разрешения
    private boolean requestPermission(String[] permission, int requestCode) {
        boolean granted = false;
        // Only the first permission of the array is checked; true means it was already granted,
        // false means a request was started and its outcome arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED)
        {
            granted=true;
        } else {
            ActivityCompat.requestPermissions(this, permission, requestCode);
        }
        return granted;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
            case REQUEST_WRITE:
            case REQUEST_READ:
            case REQUEST_RECORD:
                // Only the first result is inspected; an empty array, as when the request is
                // interrupted, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resultRequest(requestCode);
                    Toast.makeText(this,R.string.permission_granted, Toast.LENGTH_SHORT).show();
                }
                else Toast.makeText(this,R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    private void resultRequest(int requestCode)
    {
        switch (requestCode)
        {
            default:
                    break;
        }
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x,y,z;
        // The whole reading is dropped while mainScreen is true.
        if(!mainScreen)
            switch (event.sensor.getType()){
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // The field strength is the vector length sqrt(x²+y²+z²) in microtesla, e.g.
                    // values 30, 40, 0 give 50; the progress bar receives it truncated to int.
                    x=(event.values[0]*event.values[0]);
                    y=(event.values[1]*event.values[1]);
                    z=(event.values[2]*event.values[2]);
                    double field=Math.sqrt(x+y+z);
                    Log.d(TAG,String.valueOf(field));
                    ((ProgressBar)findViewById(R.id.progressbar)).setProgress((int)field);
                    // Only strictly above 200 gives feedback: values 120, 160, 0 give exactly 200
                    // and fall to the else branch.
                    if(field>200) {
                        // vibrate is called again on every strong reading, whereas the player is
                        // created only when sound is null, so a single looping player runs until
                        // the field drops.
                        if(vibro&&vibrator!=null&&vibrator.hasVibrator()) vibrator.vibrate(vibroPattern, 0);
                        if(snd&&sound==null) {
                            sound = MediaPlayer.create(this, R.raw.metaldetector);
                            sound.setLooping(true);
                            sound.seekTo(0);
                            sound.start();

                        }
                    }
                    else{
                        // A reading at or below the threshold stops and releases the player and
                        // cancels vibration, so the next strong reading starts both afresh.
                        if(sound!=null) {
                            sound.stop();
                            sound.release();
                            sound=null;
                        }
                        if(vibrator!=null&&vibrator.hasVibrator()) vibrator.cancel();
                    }
                    break;
                default:
                    break;
            }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
