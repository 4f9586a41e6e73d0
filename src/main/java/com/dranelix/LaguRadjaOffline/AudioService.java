/*
 * Owns one MediaPlayer and the playlist being played, and drives them from start commands, player
 * callbacks and bound calls. The playlist manager's worker thread reaches it only through the
 * static instance and a post to the main-looper handler. Every transition goes through setState,
 * which copies the state into the playlist, keeps the foreground notification up while preparing
 * or playing, broadcasts STATE_CHANGED and stops the service when playback stops. play releases
 * the old player, picks a cached file, the URL or an asset, and prepares asynchronously;
 * onPrepared starts playback, onCompletion moves on and onError stops and reports.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds it to read the player's
 * state and starts it with the play, pause, stop, previous and next actions. Every change is told
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lies between play and onPrepared; only Playing and Paused have a prepared track in
     * the player.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.dranelix.LaguRadjaOffline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.dranelix.LaguRadjaOffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.dranelix.LaguRadjaOffline.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist manager's calls from its worker thread.
    private static volatile AudioService instance;

    /** Where a track being prepared starts, when resumeOnPrepare is set; 0 is the start. */
    int pendingSeekPosition;
    /**
     * Set by seekTo or setResumeOnPrepare and cleared in onPrepared.
     */
    private boolean resumeOnPrepare;

    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * The PLAYER_TYPE of the last command, echoed in every STATE_CHANGED broadcast; a command
     * without the extra keeps the old value.
     */
    private int playerType;
    // A playlist asked for with PLAYLIST_LOAD_INTENT, and the index to play once it arrives.
    private String waitingPlaylistId;
    /**
     * -1 means no index was asked for, and playOrResume then resumes or starts from the current
     * track.
     */
    private int waitingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so playlists arriving from the worker thread are adopted on the
        // thread that creates and uses the player.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Published last, after the handler is set, because adoptPlaylist reaches the handler
        // through it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so adoptPlaylist posts no more work to this service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder given this service, through which clients call its public
        // methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Read before the action is checked, so even a START or an unknown action updates the
            // player type.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                onPlayCommand(intent);
            } else if (getPauseAction().equals(action)) {
                // Pause does nothing unless playing; a track still preparing carries on.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null) {
                    play(playlist.previous());
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null) {
                    play(playlist.next(Playlist.AdvanceMode.MANUAL));
                }
            }
            // START only brings the service up.
        }
        // START_NOT_STICKY: the system does not restart a killed service on its own.
        return START_NOT_STICKY;
    }

    private void onPlayCommand(Intent intent) {
        // -1 means no index was given.
        final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        final String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A load is asked for only when the id names a playlist other than the one held; the same
        // id, or no id, plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist is named: have it loaded, and play once onPlaylistLoaded brings it.
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    // Stored before send, so adoptPlaylist finds them however soon the playlist
                    // comes back.
                    waitingPlaylistId = playlistId;
                    waitingTrackIndex = index;
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, and nothing plays.
                    waitingPlaylistId = null;
                }
                return;
            }
        }
        playOrResume(index);
    }

    /** A paused track resumes when no other index is asked for; otherwise the index plays. */
    private void playOrResume(int index) {
        // Example, paused on index 3: PLAY with 3 or with -1 resumes where it paused, and PLAY
        // with 5 starts track 5. The sameTrack check makes index 3 start afresh if its item has
        // changed.
        if (state == State.Paused && (index == -1 || playlist != null
                && playlist.isCurrentIndex(index) && AudioItem.sameTrack(currentItem, playlist.getItem(index)))) {
            player.start();
            setState(State.Playing);
        } else if (index != -1) {
            play(index);
        } else if (playlist != null) {
            // Stopped and no index asked for: the current track plays from its start, or the first
            // track when none is current.
            play(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
        }
    }

    private static void adoptPlaylist(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // The post moves the work from the worker thread to the main thread, where the player and
        // playlist fields are used.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the playlist being waited for is taken. The wait is cleared here, so when
                // both the load and the expand callback bring that id, only the first plays.
                if (loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.playOrResume(service.waitingTrackIndex);
                }
            }
        });
    }

    /** Called on the playlist manager's worker thread. */
    static void onPlaylistLoaded(Playlist loaded) {
        adoptPlaylist(loaded);
    }

    /** Called on the playlist manager's worker thread. */
    static void onPlaylistExpanded(Playlist expanded) {
        adoptPlaylist(expanded);
    }

    /** Plays the playlist's track at index, or stops when there is none. */
    private void play(int index) {
        // Released before anything else, so even a failed play leaves no old track sounding.
        releasePlayer();
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            currentItem = null;
            setState(State.Stopped);
            return;
        }
        // Set before the data source, so the playlist's current index moves even when the track
        // then fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isRemote()) {
                // A copy saved in the screen's audio cache plays in place of the URL.
                final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Only items marked saved are looked up; getFilePath gives the item's stored key,
                // or the MD5 key of the URI.
                final String path = cache != null && cache.isSaved(item.uri) ? cache.getFilePath(item.uri) : null;
                // The file must also exist; a map that says saved while its file is gone streams
                // the URL instead.
                player.setDataSource(path != null && new File(path).exists() ? path : item.uri);
            } else {
                final String folder = playlist.folder;
                // Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", and a null or empty folder opens the uri as it is.
                final AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed even when setDataSource throws; the player does not need the
                    // descriptor once the call returns.
                    fd.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, since setDataSource can throw
            // IllegalArgumentException or IllegalStateException; every such failure ends in fail.
            fail();
            return;
        }
        // Set before prepareAsync, so that onPrepared then moves it on to Playing.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Asynchronous preparation keeps network buffering off the main thread; onPrepared or
        // onError follows.
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    /** The current track cannot be played: the player stops and the error is told. */
    private void fail() {
        // Taken before stop, which clears currentItem, so the message can still name the track.
        final AudioItem item = currentItem;
        stop();
        // A track with no title is named by its uri.
        final String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcastManager.sendBroadcast(newBroadcast("ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, name)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek asked for before the track was prepared is applied here; 0 needs no seek.
        if (resumeOnPrepare && pendingSeekPosition > 0) {
            mp.seekTo(pendingSeekPosition);
        }
        // Cleared each time a track is prepared.
        pendingSeekPosition = 0;
        resumeOnPrepare = false;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 from next means no track follows, and playback stops.
        final int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that anything holding the playlist sees the player's
            // state.
            playlist.playerState = newState;
        }
        // Foreground only while preparing or playing; when paused or stopped, the notification is
        // removed.
        if (newState == State.Playing || newState == State.Preparing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        } else {
            stopForeground(true);
        }
        broadcastManager.sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
        if (newState == State.Stopped) {
            // Nothing left to play: the service lives on only while it is bound.
            stopSelf();
        }
    }

    private static Intent newBroadcast(String name) {
        // Receivers' filters must list CATEGORY_DEFAULT for these broadcasts to match them.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With true, a track being prepared starts at pendingSeekPosition. */
    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    public int getPosition() {
        // -1 while preparing or stopped, when the player has no position to give.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** Seeks the loaded track; a track still preparing starts there once prepared. */
    public void seekTo(int position) {
        // POSITION_CHANGED is broadcast in both cases, with the position asked for.
        if (isTrackLoaded()) {
            player.seekTo(position);
        } else {
            pendingSeekPosition = position;
            resumeOnPrepare = true;
        }
        broadcastManager.sendBroadcast(newBroadcast("POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        // A remote track counts as streaming even when it plays from a cached copy.
        return currentItem != null && currentItem.isRemote();
    }

    /** A prepared track is in the player. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported here and SEQUENTIAL below, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * onStartCommand compares actions against these getters, so a sender must build its intents
     * from the same strings.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
