/*
 * Runs MainActivity under Robolectric and checks its widgets, the PCM audio it writes, its ad
 * calls and its saved preferences. Before each test a listener captures the first buffer any
 * AudioTrack writes, with its track and format, and then opens a latch. Tests wait on that latch
 * before sample and assertTick read the buffer. Lamp stepping is driven by advancing main-looper
 * time with idleFor. Each test builds a fresh activity through launch, which must run before view
 * or lamp are used.
 */
package obteria.dumbekmetronome;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected background of the stopped Play button and of a lit beat-one lamp when accent is on.
     */
    private static final int GREEN = 0xFF7CFC00;
    /**
     * Background of a lamp that is not lit.
     */
    private static final int LAMP_OFF = 0xFF353333;

    /**
     * Kept so tests can drive pause, resume, stop and destroy on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // The first buffer the sound thread writes, with its track and format.
    private final CountDownLatch written = new CountDownLatch(1);
    /**
     * Volatile because the audio thread writes these fields and the test thread reads them after
     * awaiting the latch.
     */
    private volatile AudioTrack track;
    private volatile byte[] sound;
    private volatile AudioFormat format;

    @Before
    public void listenToAudio() {
        // The listener fires on every write; the count check keeps only the first buffer, so later
        // writes cannot replace what a test is reading.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, audioFormat) -> {
            if (written.getCount() > 0) {
                track = audioTrack;
                sound = data;
                format = audioFormat;
                written.countDown();
            }
        });
    }

    private void launch() {
        // setup carries the activity through create, start and resume, so views and ads exist on
        // return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private Button lamp(int beat) {
        // Beats are numbered from 1 while lampButtons is indexed from 0, so beat 1 reads index 0.
        return activity.lampButtons[beat - 1];
    }

    private static int color(View view) {
        // Throws ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Sets the BPM text before clicking, so an empty string exercises the missing-value path.
     */
    private void pressPlay(String bpm) {
        ((EditText) view(R.id.bpm_editText)).setText(bpm);
        view(R.id.play_button).performClick();
    }

    private void awaitSound() throws InterruptedException {
        // Fails after 10 seconds rather than hanging when no sound thread ever writes.
        assertTrue(written.await(10, TimeUnit.SECONDS));
    }

    // The little-endian 16-bit sample at index i of the first buffer written.
    private short sample(int i) {
        // The low byte is masked with 0xff to stop sign extension, and the high byte keeps its
        // sign. Bytes 0x34, 0x12 give 0x1234 = 4660, and bytes 0x00, 0xFF give 0xFF00, which as a
        // short is -256.
        return (short) ((sound[2 * i] & 0xff) | (sound[2 * i + 1] << 8));
    }

    // A tick of the given tone starts at sample start and lasts 1000 samples.
    private void assertTick(double hertz, int start) {
        // Sample 0 is sin(0) = 0 and proves nothing, so the first and last non-zero points of the
        // tick are checked instead.
        for (int i : new int[] {1, 999}) {
            // Expects a full-scale sine with phase zero at start, within 2 for rounding. At 523.25
            // Hz and i = 1, sin(2π·523.25/8000) ≈ 0.3995, and times 32767 that is about 13090.
            assertEquals(Math.sin(2 * Math.PI * i * hertz / 8000) * Short.MAX_VALUE, sample(start + i), 2);
        }
    }

    private void assertStopped() {
        Button play = view(R.id.play_button);
        assertEquals("Play", play.getText().toString());
        assertEquals(GREEN, color(play));
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());
        // A stopped state needs the track both stopped and released; release leaves it
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    private void assertLampsShown(int beats) {
        // Lamps beyond the beat count are INVISIBLE, not GONE, so the checks cover all 16 slots.
        for (int beat = 1; beat <= 16; beat++) {
            assertEquals(beat <= beats ? View.VISIBLE : View.INVISIBLE, lamp(beat).getVisibility());
        }
    }

    @Test
    public void launchShowsDefaultSettings() {
        launch();
        // Spinner position n means n + 1 beats, so position 7 shows 8 lamps.
        assertEquals(7, ((Spinner) view(R.id.beat_number_spinner)).getSelectedItemPosition());
        assertLampsShown(8);
        assertTrue(((CheckBox) view(R.id.accent_checkbox)).isChecked());
        assertEquals("50", ((EditText) view(R.id.bpm_editText)).getText().toString());
        assertEquals("Play", ((Button) view(R.id.play_button)).getText().toString());
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());
    }

    @Test
    public void startRequestsBannerAndInterstitial() {
        launch();
        assertTrue(((AdView) view(R.id.adView)).isLoading());
        assertTrue(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void playStepsLampsAndWritesAccentedTicks() throws InterruptedException {
        launch();
        ((Spinner) view(R.id.beat_number_spinner)).setSelection(1);
        pressPlay("120");
        Button play = view(R.id.play_button);
        assertEquals("Stop", play.getText().toString());
        assertEquals(Color.RED, color(play));
        assertEquals(View.VISIBLE, view(R.id.progress_bar).getVisibility());
        // With accent on, lamp 1 lights green as soon as Play is pressed.
        assertEquals(GREEN, color(lamp(1)));

        // At 120 BPM a beat is 500 ms, so this moves one beat forward: lamp 2 lights red and lamp
        // 1 goes dark.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(LAMP_OFF, color(lamp(1)));
        assertEquals(Color.RED, color(lamp(2)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(GREEN, color(lamp(1)));
        assertEquals(LAMP_OFF, color(lamp(2)));

        awaitSound();
        // Stops before the format checks, so the sound thread ends even if an assertion fails.
        play.performClick();
        assertEquals(8000, format.getSampleRate());
        assertEquals(1, format.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
        // At 120 BPM a beat is 4000 samples: a 1000-sample tick, then silence.
        assertTick(987.77, 0);
        // Checks both ends of the silent gap, samples 1000 through 3999.
        assertEquals(0, sample(1000));
        assertEquals(0, sample(3999));
        // The second beat is unaccented and uses the lower tone, while accented beat one used
        // 987.77 Hz.
        assertTick(523.25, 4000);
    }

    @Test
    public void accentOffMakesBeatOneRedAndLow() throws InterruptedException {
        launch();
        // Accent is checked by default, so this click turns it off.
        view(R.id.accent_checkbox).performClick();
        pressPlay("120");
        assertEquals(Color.RED, color(lamp(1)));
        awaitSound();
        view(R.id.play_button).performClick();
        // With accent off, beat one gets the same tone and red lamp as every other beat.
        assertTick(523.25, 0);
    }

    @Test
    public void playRefusesMissingOrOutOfRangeBpm() {
        launch();
        pressPlay("");
        assertEquals("Please enter a BPM between 30 and 250!", ShadowToast.getTextOfLatestToast());
        // 251 is one above the allowed maximum and gives a different message from the empty field.
        pressPlay("251");
        assertEquals("BPM should be a number between 30 and 250!", ShadowToast.getTextOfLatestToast());
        assertEquals("Play", ((Button) view(R.id.play_button)).getText().toString());
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());
        // A latch still at 1 means no audio was written, so a refused BPM started no playback.
        assertEquals(1, written.getCount());
    }

    @Test
    public void stopEndsSoundAndLamps() throws InterruptedException {
        launch();
        pressPlay("120");
        awaitSound();
        view(R.id.play_button).performClick();
        assertStopped();
        // Two seconds would move the lamps through four beats while playing; lamp 2 staying dark
        // shows that stepping ended with Stop.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LAMP_OFF, color(lamp(2)));
    }

    @Test
    public void playRightAfterStopEndsTheOldSoundThread() throws InterruptedException {
        // The first sound thread is held in its write, as on a device, until Stop and Play have
        // been pressed again.
        AtomicReference<Thread> first = new AtomicReference<>();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch replayed = new CountDownLatch(1);
        // Runs beside the @Before listener. compareAndSet picks the first writing thread only and
        // blocks it inside the write until replayed opens; an interrupt ends the wait early.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, audioFormat) -> {
            if (first.compareAndSet(null, Thread.currentThread())) {
                held.countDown();
                try {
                    replayed.await();
                } catch (InterruptedException e) {
                }
            }
        });
        launch();
        pressPlay("120");
        assertTrue(held.await(10, TimeUnit.SECONDS));
        view(R.id.play_button).performClick();
        pressPlay("120");
        replayed.countDown();
        // The 5-second cap keeps a stuck thread from hanging the test.
        first.get().join(5000);
        // Read before the final Stop, so ending the second playback cannot make the first thread
        // look finished.
        boolean oldThreadEnded = !first.get().isAlive();
        view(R.id.play_button).performClick();
        assertTrue(oldThreadEnded);
    }

    @Test
    public void pauseWhilePlayingStops() throws InterruptedException {
        launch();
        pressPlay("120");
        awaitSound();
        // Pausing must leave the same stopped state as the Stop button.
        controller.pause();
        assertStopped();
    }

    @Test
    public void everyThirdStopShowsInterstitialAndRequestsNext() {
        launch();
        InterstitialAd ad = activity.mInterstitialAd;
        int[] shown = {0};
        int[] requested = {0};
        // Wraps the loaded ad so calls to show and loadAd are counted while still reaching it. The
        // request made at launch came before the wrapper and is not counted.
        activity.mInterstitialAd = new InterstitialAd(activity) {
            @Override
            public boolean isLoaded() {
                return ad.isLoaded();
            }

            @Override
            public void show() {
                shown[0]++;
                ad.show();
            }

            @Override
            public void loadAd(AdRequest adRequest) {
                requested[0]++;
                ad.loadAd(adRequest);
            }
        };
        Button play = view(R.id.play_button);
        // Two full Play and Stop cycles.
        for (int stops = 0; stops < 2; stops++) {
            pressPlay("120");
            play.performClick();
        }
        pressPlay("120");
        // A stop caused by pause shows no ad.
        controller.pause().resume();
        assertEquals(0, shown[0]);

        pressPlay("120");
        play.performClick();
        // The next Stop click shows the ad once.
        assertEquals(1, shown[0]);
        assertEquals(1, requested[0]);
        // Showing cleared the loaded flag, so true here proves a new request was made after
        // showing.
        assertTrue(ad.isLoaded());
    }

    @Test
    public void beatCountShowsThatManyLamps() {
        launch();
        ((Spinner) view(R.id.beat_number_spinner)).setSelection(3);
        // Lets the spinner's selection callback run on the main looper before the lamps are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertLampsShown(4);
    }

    @Test
    public void volumeFollowsSavedSettingAndSlider() {
        // commit writes the value at once, so onCreate can read it. The value is a percentage of
        // the stream maximum: with a maximum of 15, 15·80/100 = 12 by integer division.
        activityPreferences().edit().putInt("MetronomeVolume", 80).commit();
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) view(R.id.volume_seekbar)).setProgress(30);
        assertEquals(max * 30 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void helpShowsDialogWithPolicyLink() {
        launch();
        view(R.id.help_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(dialog).getTitle().toString());
        TextView text = (TextView) shadowOf(dialog).getView();
        // The help text must be Spanned and carry exactly one URLSpan.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://metronome-app.example/privacy-policy", links[0].getURL());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before isShowing is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bpmFieldShowsCursorWhenTapped() {
        launch();
        EditText bpm = view(R.id.bpm_editText);
        // The cursor stays hidden until the field is tapped and is hidden again when Play is
        // pressed.
        assertFalse(bpm.isCursorVisible());
        bpm.performClick();
        assertTrue(bpm.isCursorVisible());
        pressPlay("120");
        assertFalse(bpm.isCursorVisible());
        // Pausing ends the playback that pressPlay started.
        controller.pause();
    }

    @Test
    public void settingsAreSavedOnDestroyAndRestored() {
        launch();
        ((Spinner) view(R.id.beat_number_spinner)).setSelection(3);
        view(R.id.accent_checkbox).performClick();
        ((EditText) view(R.id.bpm_editText)).setText("120");
        ((SeekBar) view(R.id.volume_seekbar)).setProgress(30);
        // Settings are written during destruction, so the activity must go all the way to destroy.
        controller.pause().stop().destroy();

        // A new activity reads the values the destroyed one saved.
        launch();
        assertEquals(3, ((Spinner) view(R.id.beat_number_spinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) view(R.id.accent_checkbox)).isChecked());
        assertEquals("120", ((EditText) view(R.id.bpm_editText)).getText().toString());
        assertEquals(30, ((SeekBar) view(R.id.volume_seekbar)).getProgress());

        // An empty field keeps the last BPM.
        ((EditText) view(R.id.bpm_editText)).setText("");
        controller.pause().stop().destroy();
        // The default of 0 tells a missing key apart from the saved 120.
        assertEquals(120, activityPreferences().getInt("BeatBPM", 0));
    }

    private SharedPreferences activityPreferences() {
        // Opens the activity's preferences file through the application, so it works before any
        // activity is launched.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }
}
