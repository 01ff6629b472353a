/*
 * Runs a metronome screen that plays a synthesized click track and flashes one lamp button per
 * beat. Pressing Play reads the BPM, beat count and accent setting, opens a streaming AudioTrack,
 * and starts a background thread that writes one-second blocks of PCM ticks and silence until
 * playFlag is cleared or the track is replaced. A main-thread Runnable lights the lamps on a
 * 60000/bpm millisecond timer, and a playback-position notification once per bar resets it to beat
 * 1 so the lamps follow the sound. Settings are read from shared preferences in onCreate and
 * written back in onDestroy, and banner and interstitial ads are loaded, with an interstitial
 * offered on every third stop.
 */
package obteria.dumbekmetronome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Created along with the activity, so posted runnables such as the lamp timer run on the main
     * thread and may touch views.
     */
    private Handler handler = new Handler();

    public static final String PREFERENCES_FILE_NAME = "dumbekmetronome_pref";

    /**
     * All sample counts below assume this rate: one beat lasts 60/bpm*8000 samples, e.g. 4000 at
     * 120 BPM.
     */
    private int sampleRate = 8000; // Samples Per Second	(8kHz)
    private double tickFirstFrequency = 987.77;  // B5 - Hz
    private double tickFrequency = 523.25;  // C5 - Hz
    /**
     * The rest of each beat is silence, so the BPM range checked on Play keeps every beat longer
     * than a tick: at 250 BPM a beat is 1920 samples, leaving 920 of silence.
     */
    private final int tickNumOfSamples = 1000; // 125ms per tick
    /**
     * Set by calcSilence from bpm when playback starts; one tick plus this silence make one beat.
     */
    private int silenceNumOfSamples;

    /**
     * Written on the main thread and read by the generator thread on every sample, hence volatile;
     * clearing it ends the write loop.
     */
    private volatile boolean playFlag = false;

    /**
     * Lamp i shows beat i+1, which buttonChangeColor and whichButtonVisible rely on.
     */
    Button [] lampButtons = new Button [16];
    /**
     * One-based index of the lamp to light next, advanced by runnable and reset to 1 once per bar
     * by the position listener.
     */
    private int currentBeat;

    private Button playBtn;
    private SeekBar volumeSeekBar;
    private ProgressBar progressBar;
    private EditText bpmEditText;
    private Spinner beatNumberSpinner;
    private CheckBox accentCheckBox;
    private int metronomeVolume;
    private int bpm, beatNumber;
    private boolean accentChecked;
    /**
     * Replaced on each Play; the generator thread compares its own track with this field to learn
     * that it has been superseded.
     */
    private volatile AudioTrack mAudioTrack;
    InterstitialAd mInterstitialAd;
    /**
     * Counts stops since the last interstitial attempt and wraps at 3.
     */
    private int useNum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        //interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Reloading after each close means an interstitial can be ready again by the next third
        // stop.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                requestNewInterstitial();
            }

        });
        requestNewInterstitial();

        useNum = 0;

        lampButtons[0] = findViewById(R.id.button_1);
        lampButtons[1] = findViewById(R.id.button_2);
        lampButtons[2] = findViewById(R.id.button_3);
        lampButtons[3] = findViewById(R.id.button_4);
        lampButtons[4] = findViewById(R.id.button_5);
        lampButtons[5] = findViewById(R.id.button_6);
        lampButtons[6] = findViewById(R.id.button_7);
        lampButtons[7] = findViewById(R.id.button_8);
        lampButtons[8] = findViewById(R.id.button_9);
        lampButtons[9] = findViewById(R.id.button_10);
        lampButtons[10] = findViewById(R.id.button_11);
        lampButtons[11] = findViewById(R.id.button_12);
        lampButtons[12] = findViewById(R.id.button_13);
        lampButtons[13] = findViewById(R.id.button_14);
        lampButtons[14] = findViewById(R.id.button_15);
        lampButtons[15] = findViewById(R.id.button_16);

        beatNumberSpinner = findViewById(R.id.beat_number_spinner);
        accentCheckBox = findViewById(R.id.accent_checkbox);
        volumeSeekBar = findViewById(R.id.volume_seekbar);
        bpmEditText = findViewById(R.id.bpm_editText);
        playBtn = findViewById(R.id.play_button);
        progressBar = findViewById(R.id.progress_bar);

        // Keeps the screen on while the bar is visible, which is only during playback.
        progressBar.setKeepScreenOn(true);
        progressBar.setVisibility(View.GONE);

        bpmEditText.setCursorVisible(false);

        playFlag = false;

        // Spinner element
        beatNumberSpinner.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        List<Integer> beatNumberList = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));

        // Creating adapter for spinner
        ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, beatNumberList);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        beatNumberSpinner.setAdapter(dataAdapter);

        // Get information stored in settings file
        SharedPreferences mysettings = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        // Defaults apply on first run: 8 beats, accent on, 50 BPM, volume 50.
        beatNumber = mysettings.getInt("BeatNumber", 8);
        accentChecked = mysettings.getBoolean("AccentChecked", true);
        bpm = mysettings.getInt("BeatBPM", 50);
        metronomeVolume = mysettings.getInt("MetronomeVolume", 50);

        bpmEditText.setText(String.valueOf(bpm));

        // Volume SeekBar
        volumeSeekBar.setMax(100);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        volumeSeekBar.setProgress(metronomeVolume);
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Maps 0..100 onto the music stream's range with integer division, e.g. a stream maximum
        // of 15 at volume 50 gives 7.
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * metronomeVolume / volumeSeekBar.getMax()), 0);

        // Spinner positions 0..15 stand for beat counts 1..16, hence the minus one.
        beatNumberSpinner.setSelection(beatNumber-1);
        whichButtonVisible();
        accentCheckBox.setChecked(accentChecked);
        clearAllButtonColor();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing if no interstitial has finished loading yet.
     */
    public void showMyInterstitialAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void onAboutButtonClick(View view)
    {
        final TextView textView = new TextView(this);
        textView.setPadding(20,20,20,20);
        final String helpString = "Dumbek Metronome is a very simple and easy to use metronome that is perfect for practicing dumbek.\nThe user can:\n- set the number of beats\n- set the speed in BPM\n- decide to have accent on the first beat\n- adjust the volume.\n\n" +
                "Read the app privacy policy here:\nhttp://metronome-app.example/privacy-policy";
        final SpannableString s = new SpannableString(helpString);
        // Linkify marks the web address as a link and LinkMovementMethod makes it tappable inside
        // the dialog.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        textView.setText(s);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder aboutAlertDialog = new AlertDialog.Builder(this);
        aboutAlertDialog.setTitle("Help");
        // Now configure the AlertDialog aboutAlertDialog...
        aboutAlertDialog.setView(textView);
        aboutAlertDialog.setCancelable(true);
        aboutAlertDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog aboutAlert = aboutAlertDialog.create();
        aboutAlert.show();
    }

    // Play button event listener
    public void onPlayButtonClick(View view){
        // The button label doubles as the play state: Play means stopped, Stop means running.
        if (playBtn.getText().equals("Play"))
        {
            if (!bpmEditText.getText().toString().equals("")) {

                try {
                    bpm = Integer.valueOf(bpmEditText.getText().toString());
                } catch (NumberFormatException e) {
                    // More digits than an int holds, so the range check below refuses it.
                    bpm = Integer.MAX_VALUE;
                }
                // Validity check for BPM
                if (bpm >= 30 && bpm <= 250) {

                    // Set before the generator thread starts, otherwise its fill loop would end at
                    // once.
                    playFlag = true;

                    playBtn.setText("Stop");
                    playBtn.setBackgroundColor(Color.RED);
                    progressBar.setVisibility(View.VISIBLE);
                    bpmEditText.setCursorVisible(false);
                    clearAllButtonColor();
                    // Lamp 1 is lit immediately and runnable is posted, so beat 1 shows at once
                    // and later beats follow every 60000/bpm ms.
                    currentBeat = 1;
                    buttonChangeColor(currentBeat);
                    handler.post(runnable);

                    // A buffer of sampleRate bytes holds 4000 sixteen-bit mono frames, half a
                    // second, so writes block and pace the generator.
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            sampleRate, AudioTrack.MODE_STREAM);
                    mAudioTrack.play();

                    // Beat count and accent are captured here because the bar marker below and the
                    // generator both read them.
                    beatNumber = beatNumberSpinner.getSelectedItemPosition() + 1;
                    accentChecked = accentCheckBox.isChecked();

                    // One notification period per bar in frames: at 120 BPM and 8 beats,
                    // 0.5*8000*8 = 32000 frames, so the lamps are resynced every 4 seconds; this
                    // must follow the track's creation because it configures mAudioTrack.
                    soundEndEvent((int) (60.0 / bpm * sampleRate * beatNumber));
                    playMetronome();
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(), "BPM should be a number between 30 and 250!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(getApplicationContext(), "Please enter a BPM between 30 and 250!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        else {
            // Clearing the flag stops the generator's fill loop at its next sample; an
            // IllegalStateException from stop or release is swallowed.
            playFlag = false;
            playBtn.setText("Play");
            playBtn.setBackgroundColor(0xFF7CFC00);
            progressBar.setVisibility(View.GONE);
            try {
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
            } catch (IllegalStateException e) {}
            // Stops the lamp timer; lamp colors stay as they are until the next Play clears them.
            handler.removeCallbacks(runnable);

            // Show ad every third stop
            useNum ++;
            if (useNum == 3){
                useNum = 0;
                showMyInterstitialAd();
            }
        }
    }

    // To stop metronome when it goes to background
    @Override
    protected void onPause() {
        super.onPause();
        // Same shutdown as the Stop branch, so leaving the screen silences the track and halts the
        // lamps.
        playFlag = false;
        playBtn.setText("Play");
        playBtn.setBackgroundColor(0xFF7CFC00);
        progressBar.setVisibility(View.GONE);
        try {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
            }
        } catch (IllegalStateException e) {}
        handler.removeCallbacks(runnable);
    }

    // BPM edit text event listener
    public void onBpmClick (View view) {
        bpmEditText.setCursorVisible(true);
    }

    @Override
    public void onDestroy() {
        // Reads the widgets rather than the fields, so changes made while stopped are saved too.
        beatNumber = beatNumberSpinner.getSelectedItemPosition() + 1;
        accentChecked = accentCheckBox.isChecked();
        // Keep the last BPM when the field is empty
        if (!bpmEditText.getText().toString().equals(""))
            try {
                // An unparsable value keeps bpm as it was; no range check is made here, so
                // whatever parses is stored and Play checks it again next time.
                bpm = Integer.valueOf(bpmEditText.getText().toString());
            } catch (NumberFormatException e) {}
        metronomeVolume = volumeSeekBar.getProgress();

        // Store the state
        SharedPreferences settingsfile = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor myeditor = settingsfile.edit();
        myeditor.putInt("BeatNumber", beatNumber); //Saving beat number
        myeditor.putBoolean("AccentChecked", accentChecked);   // Saving last accent checked state
        myeditor.putInt("BeatBPM", bpm);       //Save last BPM
        myeditor.putInt("MetronomeVolume", metronomeVolume);   // Save volume
        // commit writes synchronously, so the values are stored before the activity finishes
        // tearing down.
        myeditor.commit();
        super.onDestroy();
    }

    // Accent checkbox event listener
    public void onAccentCheckBoxClick(View view) {
        // The generator reads accentChecked on each sample, so toggling during playback changes
        // the accent at once.
        if (accentCheckBox.isChecked()) accentChecked = true;
        else accentChecked = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only updates lamp visibility; the beat count used for sound and lamps changes at the
        // next Play.
        whichButtonVisible();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(volumeSeekBar)) {
            AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Same integer mapping as in onCreate, applied on every change including programmatic
            // ones.
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * progress / seekBar.getMax()), 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void buttonChangeColor(int currentBeat){
        // All lamps are darkened first so only one is lit; beat 1 is green when accented and red
        // otherwise, other beats red at index beat minus one.
        clearAllButtonColor();
        if (currentBeat == 1) {
            if (accentChecked)
                lampButtons[0].setBackgroundColor(0xFF7CFC00);
            else
                lampButtons[0].setBackgroundColor(Color.RED);
        }
        else
            lampButtons[currentBeat - 1].setBackgroundColor(Color.RED);
    }

    public void clearAllButtonColor() {
        for (int i = 0; i < lampButtons.length; i++)
            lampButtons[i].setBackgroundColor(0xFF353333);
    }

    // Setting beat number
    public void whichButtonVisible() {
        for (int i = 0; i < lampButtons.length; i++) {
            // Lamps up to the selected position show: position 7 (8 beats) shows indices 0..7 and
            // hides 8..15 while keeping their layout space.
            if (i <= beatNumberSpinner.getSelectedItemPosition())
                lampButtons[i].setVisibility(View.VISIBLE);
            else lampButtons[i].setVisibility(View.INVISIBLE);
        }
    }

    // Generates the sound
    public double[] getSineWave(int samples, int sampleRate, double frequencyOfTone) {
        double[] sample = new double[samples];
        for (int i = 0; i < samples; i++) {
            // sampleRate / frequencyOfTone is the period in samples, e.g. 8000 / 523.25 ≈ 15.29;
            // the division is floating point because the frequency is a double.
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / frequencyOfTone));
        }
        return sample;
    }

    // Converts the samples to 16bit PCM
    public byte[] get16BitPcm(double[] samples) {
        byte[] generatedSound = new byte[2 * samples.length];
        int index = 0;
        for (double sample : samples) {
            // scale to maximum amplitude
            short maxSample = (short) (sample * Short.MAX_VALUE);
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSound[index++] = (byte) (maxSample & 0x00ff);
            // Masking before the shift keeps just the high byte whatever the sign; -1.0 gives
            // 0x8001, written as 0x01 then 0x80.
            generatedSound[index++] = (byte) ((maxSample & 0xff00) >>> 8);
        }
        return generatedSound;
    }

    // Writes the sound to the audio track.
    public void writeSound(AudioTrack track, double[] samples) {
        byte[] generatedSnd = get16BitPcm(samples);
        // In stream mode this blocks until the bytes fit in the track's buffer.
        track.write(generatedSnd, 0, generatedSnd.length);
    }

    public void calcSilence() {
        // At 120 BPM: 60/120*8000 = 4000 samples per beat, minus 1000 tick samples leaves 3000 of
        // silence.
        silenceNumOfSamples = (int) (60.0 / bpm * sampleRate) - tickNumOfSamples;
    }

    public void soundEndEvent(int position) {
        // Given one bar in frames; only the periodic notification does any work.
        mAudioTrack.setNotificationMarkerPosition(position);
        mAudioTrack.setPositionNotificationPeriod(position);
        mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            public void onMarkerReached(AudioTrack track) {
            }
            public void onPeriodicNotification(AudioTrack track) {
                // Drops any pending lamp step and restarts at beat 1, cutting back drift between
                // the handler delays and the audio once per bar.
                handler.removeCallbacks(runnable);
                currentBeat = 1;
                handler.post(runnable);
            }
        });
    }

    private Runnable runnable = new Runnable() {
        public void run() {
            // Lights currentBeat, then schedules itself one beat later: 500 ms at 120 BPM.
            buttonChangeColor(currentBeat);
            currentBeat++;
            // Wraps after the beat count captured at Play, as the sound does.
            if (currentBeat > beatNumber)
                currentBeat = 1;
            handler.postDelayed(this, (long) (60000.0 / bpm));
        }
    };

    private void metronomeSound (AudioTrack track) {
        // t counts tick samples played, s silence samples, and b the beat within the bar, where 0
        // is the accented beat.
        int t = 0;
        int s = 0;
        int b = 0;

        calcSilence();
        double[] tickFirst = getSineWave(tickNumOfSamples, sampleRate, tickFirstFrequency);
        double[] tick = getSineWave(tickNumOfSamples, sampleRate, tickFrequency);
        // A one-second block reused for every write; per sample, the tick plays until t reaches
        // 1000, then silence until s reaches silenceNumOfSamples, then the next beat starts.
        double[] sound = new double[sampleRate];

        do {
            // Checking playFlag per sample lets a stop end the fill early; the block is still
            // written once before the outer condition ends the loop.
            for (int i = 0; i < sound.length && playFlag; i++) {
                if (t < tickNumOfSamples) {
                    // accentChecked is read live here, while beatNumber stays as captured at Play.
                    if (b == 0 && accentChecked)
                        sound[i] = tickFirst[t];
                    else sound[i] = tick[t];
                    t++;
                }
                else {
                    sound[i] = 0.0;
                    s++;
                    if (s >= silenceNumOfSamples) {
                        t = 0;
                        s = 0;
                        b++;
                        // Wraps using beatNumber captured at Play, as the lamp runnable does.
                        if (b > beatNumber -1)
                            b = 0;
                    }
                }
            }
            writeSound(track, sound);
        } while (playFlag && track == mAudioTrack);
    }

    public void playMetronome () {
        // Captured before the thread starts, so the generator keeps its own track even after a
        // later Play reassigns mAudioTrack.
        final AudioTrack track = mAudioTrack;
        Runnable runnable = new Runnable() {
            public void run() {
                metronomeSound(track);
            }
        };
        // The generator blocks on AudioTrack.write, so it runs on its own thread. It writes only to
        // the track it was started with, and ends when playFlag is cleared or a later Play has
        // replaced that track.
        Thread mythread = new Thread(runnable);
        mythread.start();
    }
}
