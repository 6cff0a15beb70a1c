package at.privario.milleniumbeatz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ServiceController<RadioService> service;

    @Before
    public void setUp() {
        ScriptedServer.reset();
        ScriptedServer.wavStream(30);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private RadioService start(String action) {
        service = Robolectric.buildService(RadioService.class, new Intent().setAction(action)).create().startCommand(0, 1);
        return service.get();
    }

    private static Object field(RadioService radio, String name) throws Exception {
        Field field = RadioService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(radio);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void playButtonStartsTheStreamWithANotification() {
        ScriptedServer.json("/api/nowplaying/station", 200, "{\"now_playing\":{\"song\":{\"title\":\"Nachtfahrt\",\"artist\":\"Die Testband\"}}}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ScriptedServer.waitFor(() -> "Nachtfahrt".contentEquals(activity.titleText.getText())));
        activity.playButton.performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RadioService.ACTION_TOGGLE, started.getAction());
        service = Robolectric.buildService(RadioService.class, started).create().startCommand(0, 1);
        assertTrue(ScriptedServer.waitFor(() -> RadioService.isPlaying && "Läuft".contentEquals(activity.statusText.getText())));
        assertEquals("Pause", activity.playButton.getText().toString());
        Notification notification = notification();
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void volumeSliderSetsTheClampedPlayerVolume() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.volumeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Intent volume = shadowOf(activity).getNextStartedService();
        assertEquals(RadioService.ACTION_VOLUME, volume.getAction());
        RadioService radio = start(RadioService.ACTION_PLAY);
        ExoPlayer player = (ExoPlayer) field(radio, "player");
        radio.onStartCommand(volume, 0, 2);
        assertEquals(0.85f, player.getVolume(), 0.001f);
        radio.onStartCommand(new Intent(RadioService.ACTION_VOLUME).putExtra(RadioService.EXTRA_VOLUME, 1.5f), 0, 3);
        assertEquals(1f, player.getVolume(), 0f);
        radio.onStartCommand(new Intent(RadioService.ACTION_VOLUME).putExtra(RadioService.EXTRA_VOLUME, -2f), 0, 4);
        assertEquals(0f, player.getVolume(), 0f);
    }

    @Test
    public void stopEndsPlaybackAndTheService() throws Exception {
        RadioService radio = start(RadioService.ACTION_TOGGLE);
        assertTrue(ScriptedServer.waitFor(() -> RadioService.isPlaying));
        radio.onStartCommand(new Intent(RadioService.ACTION_STOP), 0, 2);
        assertTrue(shadowOf(radio).isStoppedBySelf());
        assertFalse(RadioService.isPlaying);
        assertNull(field(radio, "player"));
    }

    @Test
    public void toggleWhilePreparingPauses() {
        RadioService radio = start(RadioService.ACTION_TOGGLE);
        assertTrue(RadioService.isPreparing);
        radio.onStartCommand(new Intent(RadioService.ACTION_TOGGLE), 0, 2);
        assertFalse(RadioService.isPreparing);
        assertFalse(RadioService.isPlaying);
    }

    @Test
    public void reconnectWaitsTwoFiveTenThenFifteenSeconds() throws Exception {
        ScriptedServer.answers.put("/listen/station/radio.mp3", new ScriptedServer.Answer(200, "text/plain", "kein Audio".getBytes()));
        RadioService radio = start(RadioService.ACTION_PLAY);
        long[] delays = {2000, 5000, 10000, 15000, 15000};
        for (int i = 0; i < delays.length; i++) {
            int attempt = i + 1;
            assertTrue(ScriptedServer.waitFor(() -> waitingFor(radio, attempt)));
            assertTrue(RadioService.isPreparing);
            // The reconnect may have been scheduled up to 20 ms before this point.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays[i] - 30));
            assertTrue(waitingFor(radio, attempt));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            assertFalse(waitingFor(radio, attempt));
        }
    }

    @Test
    public void transientFocusLossHoldsAPendingReconnectUntilGain() throws Exception {
        ScriptedServer.answers.put("/listen/station/radio.mp3", new ScriptedServer.Answer(200, "text/plain", "kein Audio".getBytes()));
        RadioService radio = start(RadioService.ACTION_PLAY);
        assertTrue(ScriptedServer.waitFor(() -> waitingFor(radio, 1)));
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(field(radio, "player"));
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(RadioService.isPreparing);
        assertTrue(field(radio, "player") != null);
    }

    private static boolean waitingFor(RadioService radio, int attempt) {
        try {
            return (boolean) field(radio, "reconnectScheduled") && (int) field(radio, "reconnectAttempt") == attempt;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void audioFocusPausesResumesAndDucks() throws Exception {
        RadioService radio = start(RadioService.ACTION_PLAY);
        assertTrue(ScriptedServer.waitFor(() -> RadioService.isPlaying));
        ExoPlayer player = (ExoPlayer) field(radio, "player");
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getVolume(), 0.001f);
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8f, player.getVolume(), 0.001f);
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(RadioService.isPlaying);
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(ScriptedServer.waitFor(() -> RadioService.isPlaying));
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(RadioService.isPlaying || RadioService.isPreparing);
    }
}
