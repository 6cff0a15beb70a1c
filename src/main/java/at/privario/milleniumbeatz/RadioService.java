/*
 * Plays the station's live stream as a foreground service and keeps a media session and a
 * notification in step with it. Start intents and media-session callbacks are routed into
 * startPlayback, pausePlayback or stopPlaybackAndService. These build or release an ExoPlayer
 * whose decoded audio is teed into a BeatAudioTap. Player events, audio-focus changes and a
 * back-off reconnect timer all update the shared flags isPlaying, isPreparing and wantPlayback,
 * and then call updateSessionAndNotification. Static volatile fields expose playback state,
 * now-playing text and visualizer values to other classes, and a 15-second poll refreshes the text
 * on a background thread.
 */
package at.privario.milleniumbeatz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

/**
 * The service is its own focus listener, so requestAudioFocus and abandonAudioFocus both pass this
 * instance.
 */
public class RadioService extends Service implements AudioManager
        .OnAudioFocusChangeListener {
    /**
     * Actions understood by onStartCommand; a missing or unknown action is treated the same as
     * ACTION_PLAY.
     */
    static final String ACTION_PLAY = "at.example.milleniumbeatz.PLAY";
    static final String ACTION_PAUSE = "at.example.milleniumbeatz.PAUSE";
    static final String ACTION_TOGGLE = "at.example.milleniumbeatz.TOGGLE";
    static final String ACTION_STOP = "at.example.milleniumbeatz.STOP";
    static final String ACTION_VOLUME = "at.example.milleniumbeatz.VOLUME";
    /**
     * Float extra read only with ACTION_VOLUME; it is clamped to 0..1, and when it is absent the
     * current volume is kept.
     */
    static final String EXTRA_VOLUME = "volume";

    private static final String CHANNEL_ID = "millenium_beatz_playback";
    /**
     * The same id is used by startForeground and by later notify calls, so each update replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 9201;
    // Back-off between reconnect attempts; the last value is reused once exhausted.
    private static final long[] RECONNECT_DELAYS_MS = {2000, 5000, 10000, 15000};

    /**
     * Static and volatile so other classes can read them without holding the service. Metadata
     * fields are written from the poll thread, and the rest from main-thread service callbacks.
     */
    static volatile boolean isPlaying;
    static volatile boolean isPreparing;
    static volatile boolean hasStarted;
    static volatile String currentTitle = "Radio Millenium-Beatz";
    static volatile String currentArtist = "Live auf Sendung";
    static volatile int currentListeners;
    /**
     * Reassigned as a whole array by publishVisualizer and clearVisualizer rather than written
     * element by element here.
     */
    static volatile float[] visualizerBars = new float[BeatAudioTap.BAR_COUNT];
    static volatile float visualizerBass;
    static volatile float visualizerMid;
    static volatile float visualizerTreble;
    static volatile float visualizerLevel;
    static volatile long visualizerUpdatedAt;
    /**
     * Reconnects, metadata polls and posted metadata results all run on the main looper, in order
     * with the service's own lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Clears the flag before anything else; if playback is no longer wanted, a flag left true
     * would make every later scheduleReconnect return early.
     */
    private final Runnable reconnectPlayback = new Runnable() {
        @Override
        public void run() {
            reconnectScheduled = false;
            if (wantPlayback) startPlayback();
        }
    };
    /**
     * Started in onCreate and removed in onDestroy. Because fetchMetadata returns at once, the
     * 15-second gap is measured from the start of each fetch, not from its end.
     */
    private final Runnable metadataPoll = new Runnable() {
        @Override
        public void run() {
            fetchMetadata();
            handler.postDelayed(this, 15000);
        }
    };
    private ExoPlayer player;
    private AudioManager audioManager;
    private MediaSession mediaSession;
    /**
     * User-chosen level in 0..1; ducking scales only what is passed to the player and leaves this
     * value unchanged.
     */
    private float volume = 0.8f;
    /**
     * Set by a transient focus loss when something was playing or connecting, and consumed by the
     * next AUDIOFOCUS_GAIN.
     */
    private boolean resumeOnFocusGain;
    private boolean ducked;
    private boolean foregroundStarted;
    private BeatAudioTap beatAudioTap;
    /**
     * What the user asked for, as opposed to the player's actual state. It gates reconnects and
     * filters the listener's isPlaying and isPreparing updates.
     */
    private boolean wantPlayback;
    private boolean reconnectScheduled;
    /**
     * Indexes RECONNECT_DELAYS_MS; it is reset once audio actually plays, and on pause, stop or
     * permanent focus loss.
     */
    private int reconnectAttempt;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createNotificationChannel();
        createMediaSession();
        handler.post(metadataPoll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service; it resumes playback.
        String action = intent == null ? ACTION_PLAY : intent.getAction();
        if (action == null) action = ACTION_PLAY;
        // Stop is handled before ensureForeground, so a stop request never posts a foreground
        // notification first.
        if (ACTION_STOP.equals(action)) {
            stopPlaybackAndService();
            return START_NOT_STICKY;
        }
        // Runs on every non-stop command, but startForeground is only called the first time.
        ensureForeground();
        if (ACTION_VOLUME.equals(action)) {
            // For example, an extra of 1.5 gives 1.0, -0.2 gives 0.0, and no extra keeps the
            // current volume.
            volume = Math.max(0f, Math.min(1f, intent.getFloatExtra(EXTRA_VOLUME,
                    volume)));
            applyPlayerVolume();
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_TOGGLE.equals(action)) {
            // A stream that is still connecting also counts as active, so toggling then pauses
            // rather than starting a second connection.
            if (isPlaying || isPreparing) pausePlayback();
            else startPlayback();
        } else {
            startPlayback();
        }
        // Sticky restarts arrive with a null intent, which the code above maps to play.
        return START_STICKY;
    }

    /**
     * Stores the latest analysis values and stamps them with elapsedRealtime.
     */
    static void publishVisualizer(float[] bars, float bass, float mid,
            float treble, float level) {
        visualizerBars = bars;
        visualizerBass = bass;
        visualizerMid = mid;
        visualizerTreble = treble;
        visualizerLevel = level;
        visualizerUpdatedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Zero bars, zero bands and a zero timestamp form the idle state shown after a pause, stop or
     * release.
     */
    static void clearVisualizer() {
        visualizerBars = new float[BeatAudioTap.BAR_COUNT];
        visualizerBass = 0f;
        visualizerMid = 0f;
        visualizerTreble = 0f;
        visualizerLevel = 0f;
        visualizerUpdatedAt = 0L;
    }

    /**
     * Records the wish to play and drops any pending reconnect. It resumes an already prepared
     * player if one exists; otherwise it builds a fresh player on the stream URL.
     */
    private void startPlayback() {
        wantPlayback = true;
        cancelReconnect();
        // Fast path for a player that was paused after it finished preparing. If resuming throws,
        // the player is released and the code falls through to a full rebuild.
        if (player != null && hasStarted && !isPreparing) {
            try {
                requestAudioFocus();
                player.play();
                // Read straight away, this may still be false; onIsPlayingChanged corrects it once
                // the player really starts.
                isPlaying = player.isPlaying();
                updateSessionAndNotification();
                return;
            } catch (Exception ignored) {
                releasePlayer();
            }
        }
        // Releases any previous player first, so at most one player and one tap exist; events from
        // the old player are ignored by the identity checks in the listener.
        releasePlayer();
        requestAudioFocus();
        // Set before building so the notification already shows the connecting title.
        isPreparing = true;
        hasStarted = true;
        updateSessionAndNotification();
        try {
            // Tap the decoded audio so the visualizer can analyse it.
            beatAudioTap = new BeatAudioTap();
            TeeAudioProcessor audioProcessor = new TeeAudioProcessor(beatAudioTap);
            // Replaces only the audio sink, so that every decoded buffer passes through the
            // TeeAudioProcessor. Float output is forced off whatever the caller requests.
            RenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
                @Override
                protected AudioSink buildAudioSink(Context context,
                        boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                    return new DefaultAudioSink.Builder(context)
                            .setAudioProcessors(new AudioProcessor[]{audioProcessor})
                            .setEnableFloatOutput(false)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .build();
                }
            };
            // Held in a final local so each listener callback can compare it with the current
            // player field.
            final ExoPlayer createdPlayer = new ExoPlayer.Builder(this,
                    renderersFactory).build();
            player = createdPlayer;
            // The false argument leaves focus handling to this service, which requests focus
            // itself and reacts in onAudioFocusChange.
            createdPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(), false);
            createdPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
            // A headphone unplug pauses the player; this surfaces through
            // onIsPlayingChanged(false) while wantPlayback stays true.
            createdPlayer.setHandleAudioBecomingNoisy(true);
            createdPlayer.setVolume(volume);
            createdPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Ignore events from a player that has already been replaced.
                    if (player != createdPlayer) return;
                    if (state == Player.STATE_BUFFERING) {
                        isPlaying = false;
                        // Buffering is shown as preparing only while the user still wants
                        // playback.
                        isPreparing = wantPlayback;
                    } else if (state == Player.STATE_READY) {
                        isPreparing = false;
                        isPlaying = wantPlayback && createdPlayer.isPlaying();
                        // A working connection resets the back-off, so the next drop waits 2 s
                        // again.
                        if (isPlaying) reconnectAttempt = 0;
                    } else if (state == Player.STATE_ENDED) {
                        // A live stream ending means the connection dropped.
                        handlePlaybackFailure(createdPlayer);
                        return;
                    }
                    updateSessionAndNotification();
                }

                @Override
                public void onIsPlayingChanged(boolean playing) {
                    if (player != createdPlayer) return;
                    // Playing only counts while it is wanted, so a late start event after a user
                    // pause does not show the stream as playing.
                    isPlaying = wantPlayback && playing;
                    if (isPlaying) {
                        isPreparing = false;
                        reconnectAttempt = 0;
                    } else if (!wantPlayback) {
                        clearVisualizer();
                    }
                    updateSessionAndNotification();
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Errors and STATE_ENDED share one path; reconnectScheduled stops the two from
                    // queueing two retries.
                    handlePlaybackFailure(createdPlayer);
                }
            });
            createdPlayer.setMediaItem(MediaItem.fromUri(ApiClient.STREAM_URL));
            createdPlayer.setPlayWhenReady(true);
            createdPlayer.prepare();
        } catch (Exception e) {
            isPlaying = false;
            releasePlayer();
            if (wantPlayback) scheduleReconnect();
            else {
                isPreparing = false;
                updateSessionAndNotification();
            }
        }
    }

    /**
     * Ignores failures from a player that has already been replaced. Otherwise it clears the
     * flags, drops the player and retries only if playback is still wanted.
     */
    private void handlePlaybackFailure(ExoPlayer failedPlayer) {
        if (player != failedPlayer) return;
        isPlaying = false;
        isPreparing = false;
        releasePlayer();
        if (wantPlayback) scheduleReconnect();
        else updateSessionAndNotification();
    }

    private void scheduleReconnect() {
        if (!wantPlayback || reconnectScheduled) return;
        // Worked example: attempts 0, 1, 2 and 3 wait 2 s, 5 s, 10 s and 15 s; attempt 4 and every
        // later one reuse 15 s.
        long delay = RECONNECT_DELAYS_MS[Math.min(reconnectAttempt,
                RECONNECT_DELAYS_MS.length - 1)];
        reconnectAttempt++;
        reconnectScheduled = true;
        // The wait counts as preparing, so the session shows buffering and the notification shows
        // the connecting title.
        isPreparing = true;
        updateSessionAndNotification();
        handler.postDelayed(reconnectPlayback, delay);
    }

    private void cancelReconnect() {
        handler.removeCallbacks(reconnectPlayback);
        reconnectScheduled = false;
    }

    /**
     * User pause: it clears every intent to play, including a pending focus resume. The prepared
     * player is kept, so the next startPlayback takes the fast path.
     */
    private void pausePlayback() {
        wantPlayback = false;
        resumeOnFocusGain = false;
        reconnectAttempt = 0;
        cancelReconnect();
        isPreparing = false;
        if (player != null) player.pause();
        isPlaying = false;
        clearVisualizer();
        updateSessionAndNotification();
    }

    /**
     * Pauses and publishes the idle state but leaves wantPlayback and resumeOnFocusGain to the
     * caller, which sets them before calling this.
     */
    private void pauseForAudioFocus() {
        if (player != null) player.pause();
        isPlaying = false;
        isPreparing = false;
        clearVisualizer();
        updateSessionAndNotification();
    }

    /**
     * Full teardown. After it, mediaSession is null, so updateSessionAndNotification skips the
     * session part.
     */
    private void stopPlaybackAndService() {
        wantPlayback = false;
        reconnectAttempt = 0;
        cancelReconnect();
        isPreparing = false;
        isPlaying = false;
        hasStarted = false;
        releasePlayer();
        if (audioManager != null) audioManager.abandonAudioFocus(this);
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // Passing true also removes the notification; foregroundStarted is reset so later updates
        // do not post it again.
        stopForeground(true);
        foregroundStarted = false;
        stopSelf();
    }

    /**
     * Nulls the field before release, so callbacks fired by the old player during release fail the
     * player-identity checks. Release exceptions are swallowed so teardown always finishes.
     */
    private void releasePlayer() {
        if (player == null) {
            beatAudioTap = null;
            clearVisualizer();
            return;
        }
        ExoPlayer oldPlayer = player;
        player = null;
        try {
            oldPlayer.release();
        } catch (Exception ignored) {
        }
        beatAudioTap = null;
        clearVisualizer();
    }

    /**
     * Requests lasting focus on the music stream before each start or resume.
     */
    private void requestAudioFocus() {
        if (audioManager != null)
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent loss: playback is no longer wanted and is not resumed when focus returns.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumeOnFocusGain = false;
            wantPlayback = false;
            reconnectAttempt = 0;
            cancelReconnect();
            if (isPlaying || isPreparing) pauseForAudioFocus();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Resume on regain only if something was actually playing or connecting; until then
            // no reconnect may restart the stream.
            resumeOnFocusGain = isPlaying || isPreparing;
            // Unlike permanent loss, the back-off count is kept here.
            wantPlayback = false;
            cancelReconnect();
            if (isPlaying || isPreparing) pauseForAudioFocus();
        } else if (focusChange
                == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Keeps playing at reduced volume; for example, 0.8 becomes 0.2 until focus is
            // regained.
            ducked = true;
            applyPlayerVolume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Restores the full volume and restarts playback only if the transient loss
            // interrupted something.
            ducked = false;
            applyPlayerVolume();
            if (resumeOnFocusGain) {
                resumeOnFocusGain = false;
                startPlayback();
            }
        }
    }

    private void applyPlayerVolume() {
        // Volume changes made while no player exists take effect through setVolume(volume) when
        // the next player is built.
        if (player == null) return;
        // While ducked, play at a quarter of the chosen volume.
        float outputVolume = ducked ? volume * 0.25f : volume;
        try {
            player.setVolume(outputVolume);
        } catch (Exception ignored) {
        }
    }

    /**
     * Media buttons and transport controls go to the same methods as the start intents.
     */
    private void createMediaSession() {
        mediaSession = new MediaSession(this, "MilleniumBeatzSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                startPlayback();
            }

            @Override
            public void onPause() {
                pausePlayback();
            }

            @Override
            public void onStop() {
                stopPlaybackAndService();
            }
        });
        mediaSession.setActive(true);
        // foregroundStarted is still false here, so only the session state is published.
        updateSessionAndNotification();
    }

    /**
     * Maps the flags onto the session, with playing taking priority over preparing and preparing
     * over paused. Speed is 1 only while playing, and the position is unknown because the stream
     * is live.
     */
    private void updateSessionAndNotification() {
        if (mediaSession != null) {
            int state;
            if (isPlaying) state = PlaybackState.STATE_PLAYING;
            else if (isPreparing) state = PlaybackState.STATE_BUFFERING;
            else state = PlaybackState.STATE_PAUSED;
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP |
                            PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                            isPlaying ? 1f : 0f)
                    .build());
            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM,
                            "Radio Millenium-Beatz")
                    .build());
        }
        // The notification is only reposted after ensureForeground has shown it; before that,
        // updates touch just the session.
        if (foregroundStarted) {
            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void ensureForeground() {
        if (foregroundStarted) return;
        startForeground(NOTIFICATION_ID, buildNotification());
        foregroundStarted = true;
    }

    /**
     * Request codes 1, 2 and 3 keep the three PendingIntents distinct, and FLAG_UPDATE_CURRENT
     * refreshes the toggle's action on each rebuild.
     */
    private Notification buildNotification() {
        Intent activityIntent = new Intent(this, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
                activityIntent, flags);
        // The button carries an explicit PAUSE or PLAY chosen when the notification is built,
        // rather than ACTION_TOGGLE.
        String toggleAction = isPlaying || isPreparing ? ACTION_PAUSE :
                ACTION_PLAY;
        PendingIntent toggleIntent = PendingIntent.getService(this, 2,
                new Intent(this, RadioService.class).setAction(toggleAction),
                flags);
        PendingIntent stopIntent = PendingIntent.getService(this, 3,
                new Intent(this, RadioService.class).setAction(ACTION_STOP),
                flags);
        // Channel-based builder on API 26 and later, where the channel from
        // createNotificationChannel exists.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ?
                new Notification.Builder(this, CHANNEL_ID) :
                new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(isPreparing ? "Verbindung wird hergestellt …" :
                        currentTitle)
                .setContentText(currentArtist)
                .setSubText("Millenium-Beatz")
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(isPlaying || isPreparing)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(
                        isPlaying || isPreparing ? R.drawable.ic_pause :
                                R.drawable.ic_play,
                        isPlaying || isPreparing ? "Pause" : "Play", toggleIntent)
                        .build())
                .addAction(new Notification.Action.Builder(R.drawable.ic_stop,
                        "Stop", stopIntent).build());
        if (mediaSession != null) {
            // Compact view shows action 0 and action 1: play/pause and stop.
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1));
        }
        return builder.build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Radio-Wiedergabe", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Steuerung der Millenium-Beatz-Wiedergabe");
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Starts a new thread for each poll. It writes the volatile statics there, then posts the
     * refresh to the main thread. Any exception skips this poll and keeps the previous text.
     */
    private void fetchMetadata() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiClient.NowPlaying nowPlaying = ApiClient.fetchNowPlaying();
                    currentTitle = nowPlaying.title;
                    // An empty artist falls back to the default line shown before any metadata
                    // arrives.
                    currentArtist = nowPlaying.artist.isEmpty() ? "Live auf Sendung" :
                            nowPlaying.artist;
                    currentListeners = nowPlaying.listeners;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSessionAndNotification();
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }, "RadioMetadata").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start intents and the media session.
        return null;
    }

    /**
     * Resets the static flags as well, so readers do not see a playing state after the service is
     * gone.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(metadataPoll);
        cancelReconnect();
        releasePlayer();
        if (mediaSession != null) mediaSession.release();
        if (audioManager != null) audioManager.abandonAudioFocus(this);
        isPlaying = false;
        isPreparing = false;
        hasStarted = false;
        wantPlayback = false;
        resumeOnFocusGain = false;
        reconnectAttempt = 0;
        ducked = false;
        foregroundStarted = false;
        clearVisualizer();
        super.onDestroy();
    }
}
