/*
 * Runs a screen that lists the tracks of one playlist and offers play, pause, previous, next,
 * seek, shuffle and repeat controls, while the actual playback happens in AudioService and
 * downloads are handled by AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks Audio561665_PlaylistManager to load a saved JSON copy. The manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a
 * refreshed list adapter and a hand-over to the audio service. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, cancels CacheSyncTask, unbinds
 * and unregisters them. Track context menus encode the action in the group id and the track index
 * in the item id. The sound-setting actions pass through a write-settings step and a
 * storage-permission step, with pendingRequestCode and pendingItemId carrying the request across
 * dialogs and results.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Class implementing the Audio UI.

public class Audio561665
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * One resolver is shared by every instance of this activity; isParentReachable asks it whether
     * a parent screen can be reached from here.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

// Broadcast receivers.

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is filled and registered in onStart only while it is null, and is
     * unregistered and set back to null in onStop, so a non-null value means the receiver is
     * currently registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers register through it, so they only see broadcasts
     * sent inside this process with the same manager.
     */
    private LocalBroadcastManager broadcastManager;

// Cache state synchronisation.

    private CacheSyncTask cacheSyncTask;
    /**
     * Set back to null when the cache service disconnects.
     */
    private AudioCacheController pendingDownload;

// Text shown in the track title view.

    private String statusText;

// The playlist.

    private Playlist playlist;

// Activity action bar items.

    private MenuItem refreshMenuItem;

// Whether the refresh action should show progress once it is available.

    private boolean progressRunning;

// Whether the playlist is expanded and saved by the playlist manager.

    private boolean playlistExpandable;

// Auto-play a track when the activity starts.

    private boolean autoPlayPending;

// The index of a track to auto-play.

    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, while the
     * activity is being kept across a configuration change.
     */
    private boolean retainingInstance;

// Pending ringtone request while permissions are asked for.

    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode. Both are -1 when no sound request is waiting;
     * codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, matching the
     * context menu group ids.
     */
    private int pendingItemId = -1;

// Whether the refresh action is shown in the menu.

    private boolean needRefreshAction;

// Background service features.
// audioService is valid when serviceBound is true, and cacheServiceBound follows audioCacheService.

    private AudioService audioService;
    /**
     * Set from the binder in cacheServiceConnection; the context menu actions call it directly
     * when it is set and fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Checked in onStart so a second bind is not made while one already exists, and cleared on
     * unbind or disconnect.
     */
    private boolean cacheServiceBound;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the track info callbacks use it to show dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Created once by showToast and then reused for every later message.
     */
    private Toast toast = null;

// Current visibility state of the blinking time view.

    private boolean blinkVisible = false;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for enabled controls and for shuffle or repeat indicators that are switched on;
     * applyToolbarColors replaces the starting value with a color from the theme or the toolbar
     * swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators that are switched off; applyToolbarColors derives it
     * from activeColor and the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * Last toolbar color other than -1 received in onToolbarSwatchReady, used as the background of
     * the music controls.
     */
    private int toolbarColor;

    /**
     * Found in onCreate; several methods call getAdapter on it without a null check, so they
     * depend on onCreate having run first, which the lifecycle guarantees before onStart binds the
     * services.
     */
    protected RecyclerView recyclerView;

// When serviceBound is false, bindRequested indicates whether binding was requested.

    private boolean serviceBound = false;
    /**
     * Set just before bindService in onStart and playTrackAt, and cleared in onStop after
     * unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Scroll position source for saveListPosition and target for restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

// Controls that need to be updated.

    private SeekBar seekBar;
    /**
     * These control views are looked up lazily the first time they are needed and then cached;
     * onStop clears trackTitleView and seekBar so the next start finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Rotation of the default display when the activity was created.
     */
    private int displayRotation = -1;

// Index of this activity in the list of parent activity classes.

    int parentIndex = -1;

// Context menu and share features.

    private boolean ringtoneEnabled = true;
    /**
     * These switches are checked both when the context menu is built and again when an entry is
     * chosen.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

// Track info dialog state.

    int trackInfoScrollY;
    /**
     * The trackInfo fields feed onPrepareDialog for dialog 2 and are saved in onSaveInstanceState,
     * so the dialog shows the same text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and its presence on restore makes onCreate load the saved playlist with a
     * maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch that fills the track info; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in hasNewHtml; when they match no stream metadata is
     * requested and the dialog opens with empty metadata. It is carried across recreation in the
     * saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show track details; cleared by the dialog's OK button or by
     * cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    // Connection to the audio service.

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrackAt completes. It redraws the controls from
        // the service's state, reconciles the activity's playlist with the one the service holds,
        // and then performs any pending auto-play.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio561665.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio561665.this.serviceBound = true;
            // Done before the playlist checks so the seek bar, times and buttons match the service
            // as soon as it is known.
            Audio561665.this.refreshPlaybackUi();
            // A paused service that is playing this list gets the blinking time display, the same
            // as when a Paused state broadcast arrives.
            if (Audio561665.this.audioService != null && Audio561665.this.isPlayingThisList()
                    && Audio561665.this.audioService.getState() == AudioService.State.Paused) {
                Audio561665.this.startBlinking();
            }
            if (Audio561665.this.playlist != null && Audio561665.this.audioService != null) {
                final Playlist servicePlaylist = Audio561665.this.audioService.getPlaylist();
                // A service with a non-empty playlist that isSameAs this one wins: the activity
                // adopts the service's object so both share the current index and player state. A
                // service with no playlist or an empty one is given the activity's. A non-empty,
                // different service playlist is left alone here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio561665.this.playlist.isSameAs(servicePlaylist)) {
                        Audio561665.this.playlist = servicePlaylist;
                        // Pending seek goes to 0 and resume-on-prepare is turned off so the
                        // adopted list does not jump to or resume an old position.
                        Audio561665.this.audioService.pendingSeekPosition = 0;
                        Audio561665.this.audioService.setResumeOnPrepare(false);
                        final AudioListAdapter adapter = (AudioListAdapter) Audio561665.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio561665.this.audioService.setPlaylist(Audio561665.this.playlist);
                    Audio561665.this.audioService.pendingSeekPosition = 0;
                    Audio561665.this.audioService.setResumeOnPrepare(false);
                }
                // An explicit track index from the AutoPlayTrack intent extra takes priority over
                // the plain pending flag, which plays track 0. Both are reset so auto-play happens
                // once per activity instance.
                if (Audio561665.this.autoPlayTrack >= 0) {
                    Audio561665.this.playTrackAt(Audio561665.this.autoPlayTrack);
                    Audio561665.this.autoPlayTrack = -1;
                    Audio561665.this.autoPlayPending = false;
                } else if (Audio561665.this.autoPlayPending) {
                    Audio561665.this.playTrackAt(0);
                    Audio561665.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            Audio561665.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; the next onStart or playTrackAt decides whether to bind
            // again.
            Audio561665.this.serviceBound = false;
        }
    };

    // Connection to the audio cache service.

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service binds. It makes sure the service uses audio_cache.dat, asks
        // AudioCacheLoader to merge this screen's own cache file if one may exist, and then starts
        // a CacheSyncTask.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio561665.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio561665.this.cacheServiceBound = true;
            final AudioCacheService audioCacheService = Audio561665.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // A cache that is already open under another non-empty name is registered and
                // saved under that name before switching to audio_cache.dat. An open cache with no
                // name is replaced by opening audio_cache.dat with the second argument true, and
                // no open cache at all uses false.
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.openCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.currentCache);
                            audioCacheService.save(audioCacheService.currentFileName);
                            audioCacheService.openCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.openCache("audio_cache.dat", false);
                }
            }
            // The loader is only started when the screen's own cache file has not been marked as
            // not found and is not already the current cache, so a missing file is not searched
            // for again.
            if ("Audio561665_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio561665_cache.dat")
                    && !"Audio561665_cache.dat".equals(audioCacheService.currentFileName)) {
                final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.FILENAME", "Audio561665_cache.dat");
                intent.putExtra("com.dranelix.LaguRadjaOffline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A new task is created on every cache connect. Its activity field must be set before
            // execute because doInBackground reads the activity's fields; onStop cancels it.
            Audio561665.this.cacheSyncTask = new CacheSyncTask();
            Audio561665.this.cacheSyncTask.activity = Audio561665.this;
            Audio561665.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio561665.this.cacheServiceBound = false;
            // The service reference in audioCacheService itself is left as it is.
            Audio561665.this.pendingDownload = null;
        }
    };

    // Toggles the visibility of the current time view while paused.

    private Blinker blinkController = new Blinker(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it. Starting from false,
        // the first tick hides the time, the second shows it, and so on; the Blinker schedules the
        // repeats.
        @Override
        public final void run() {
            if (Audio561665.this.currentTimeView != null) {
                // INVISIBLE keeps the view's space, so the controls do not shift while the time
                // blinks.
                Audio561665.this.currentTimeView.setVisibility(Audio561665.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped only when the view exists, so the on and off phases stay in step with
                // what is shown.
                Audio561665.this.blinkVisible = !Audio561665.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.

    private Runnable progressUpdater = new Runnable() {
        // Redraws the position once and re-posts itself after 1000 ms only while the service
        // reports playing, so the loop ends by itself on pause or stop. refreshPlaybackUi starts
        // it.
        @Override
        public final void run() {
            if (Audio561665.this.audioService != null && Audio561665.this.seekBar != null) {
                final int position = Audio561665.this.audioService.getPosition();
                // A position of -1 means the service has none; the time text then shows 0:00.
                if (position != -1) {
                    Audio561665.this.seekBar.setProgress(position);
                    Audio561665.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio561665.this.seekBar.setProgress(position);
                    Audio561665.this.setCurrentTimeText("0:00");
                }
                if (Audio561665.this.audioService.isPlaying()) {
                    Audio561665.this.seekBar.postDelayed(Audio561665.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Artist, album and year that are present go in brackets
     * after the title, separated by commas: title Song, artist A and year 1999 give Song (A,
     * 1999). Remote items get their uri appended after a space. An item without a title falls back
     * to its uri, and a null item gives an empty name. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String trackName = "";
        if (nowPlayingItem != null) {
            String title = nowPlayingItem.title;
            if (title != null && title.length() > 0) {
                String artist = nowPlayingItem.artist;
                String album = nowPlayingItem.album;
                String year = nowPlayingItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String songInfo = title + " (";
                    if (hasArtist) {
                        songInfo += artist;
                        if (hasAlbum) {
                            songInfo += ", " + album;
                        }
                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        songInfo += album;
                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        songInfo += year;
                    }
                    title = songInfo + ")";
                }
                if (nowPlayingItem.isRemote()) {
                    trackName = (title.length() > 0 ? title + " " : title) + nowPlayingItem.uri;
                } else {
                    trackName = title;
                }
            } else if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0) {
                trackName = nowPlayingItem.uri;
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. It stores the request first
     * so the dialog callbacks and onRequestPermissionsResult can finish it. It returns early while
     * storage write access is missing, either after showing a rationale dialog or after asking for
     * the permission directly. With access it sets the sound now and clears the pending pair.
     */
    private void setSoundWithPermission(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // Any result other than PERMISSION_GRANTED means storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that a rationale should be shown, which it does after an earlier
            // refusal; the explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The request uses the stored code so the answer arrives in
                            // onRequestPermissionsResult with that same code.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio561665.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio561665.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio561665.this.pendingRequestCode = -1;
                                Audio561665.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio561665.this.pendingRequestCode = -1;
                        Audio561665.this.pendingItemId = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
                return;
            }
            // Asked directly with the same code, so onRequestPermissionsResult can pick the sound
            // type from it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Codes outside 1 to 3 do nothing, but they still clear the pending pair below.
        switch (requestCode) {
            case 1: {
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                // Request 3 maps to the alarm type.
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the second one starts a fresh
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        // Load the saved version of the playlist.

        final Intent loadIntent = new Intent(
                "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.action.LOAD", null, Audio561665.this,
                Audio561665_PlaylistManager.class);
        loadIntent.putExtra(
                "com.dranelix.LaguRadjaOffline.PlaylistManager.extra.FILENAME",
                "Audio561665_playlist.json");
        loadIntent.putExtra(
                "com.dranelix.LaguRadjaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Audio561665.this.startService(loadIntent);
    }

    // Fills the track info fields from an item and its stream metadata.

    private void fillTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Fills the dialog fields for an item that has no tags, optionally adding stream metadata.
        // Artist, album and year are cleared, so onPrepareDialog hides those sections.
        String shoutcastText;
        // The metadata is compared by identity with StreamMetadata.empty(), so only that exact
        // object counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // The current song, when the stream reports one, follows the item title after a blank
            // line: item title Radio and song X give Radio, an empty line, then X.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate. A streamStatus of zero means offline.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the stream metadata listener. It clears the fetch state at once and posts the
     * dialog work to the handler so it runs on the UI thread. The progress dialog is removed
     * before the details dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Display track info selected in the context menu

        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio561665.this.removeDialog(3);
                    Audio561665.this.fillTrackInfo(audioItem, metadata);
                    Audio561665.this.trackInfoScrollY = 0;
                    Audio561665.this.showingTrackInfo = true;
                    Audio561665.this.showDialog(2);
                    Audio561665.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle drawable with the inactive tint. SHUFFLE only
     * changes the tint to active and keeps whatever drawable the view already has.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on both the activity's and the service's playlists, redraws the
     * indicator, stores the mode in preferences and shows the message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the activity's list each time; turning it off only
            // changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                final Playlist ownPlaylist = this.playlist;
                // The service's list takes a copy of this list's shuffle order when the service
                // list is empty or the sizes match, so both play the same order. For example, a
                // 10-entry order is copied onto a 10-item service list, but a 12-item service list
                // shuffles itself instead.
                if (ownPlaylist != null && ownPlaylist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || ownPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Keep the service's shuffle order in step with this list.
                    servicePlaylist.shuffleOrder = new ArrayList<>(ownPlaylist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back with
                // valueOf. commit writes synchronously before the toast appears.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the inactive tint. ONE_TRACK
     * switches to the repeat-one drawable, and ALL_TRACKS uses the plain drawable with the active
     * tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's playlist, redraws the
     * indicator, stores the mode under REPEAT_MODE and shows the message. The options menu passes
     * null, which skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener is attached to both buttons; it tells them apart by its which
     * argument, where only BUTTON_POSITIVE continues the request.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this list.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // For example, a service playing another list gives playing true but showPause false, so
        // the play button stays visible here.
        final boolean showPause = playing && this.isPlayingThisList();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service turns the name into a path and the file system is checked.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(Audio561665.this.lastBadHtml);
    }

    /**
     * First step for sound requests on systems where settings writing must be granted. After
     * confirmation it opens the system screen for this package with request code 50, and
     * onActivityResult resumes the request from the stored pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The settings screen is opened for this package; any other button
                            // drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranelix.LaguRadjaOffline"));
                                Audio561665.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                Audio561665.this.pendingRequestCode = -1;
                                Audio561665.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio561665.this.pendingRequestCode = -1;
                        Audio561665.this.pendingItemId = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track.

    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the service on the track it
        // has. With no playlist in the service the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugCheck();
                final Playlist ownPlaylist = this.playlist;
                boolean same = true;
                // The activity's current list is compared with the service's field by field, with
                // identity as a shortcut; a null current list counts as different.
                if (ownPlaylist != servicePlaylist) {
                    if (ownPlaylist instanceof Playlist) {
                        final Playlist other = (Playlist) ownPlaylist;
                        if (!ObjectUtil.equal(servicePlaylist.name, other.name)
                                || !ObjectUtil.equal(servicePlaylist.id, other.id)
                                || !ObjectUtil.equal(servicePlaylist.title, other.title)
                                || !ObjectUtil.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtil.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtil.equal(servicePlaylist.kind, other.kind)
                                || !ObjectUtil.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtil.equal(servicePlaylist.expandState, other.expandState)
                                || !ObjectUtil.equal(servicePlaylist.items, other.items)
                                || !ObjectUtil.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When they differ and the new list is not the same list as the service's, the
                    // service keeps its own playlist and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found stays -1 and is rejected by isValidIndex, so the
                    // new list's own current index is kept.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so the controls and list rows
                // keep showing it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.pendingSeekPosition = 0;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Messages that are null or empty are ignored.
            if (this.toast == null) {
                // One toast is reused, so quick taps replace its text instead of queuing several
                // toasts.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the control views. A color of -1 means: take the foreground color of the toolbar
     * theme, or keep activeColor if the theme has none. inactiveColor starts equal to activeColor
     * and is derived from it when a toolbar theme exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.themedContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme),
                    this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here whatever their mode; updateModeIcons gives an
        // enabled mode its active tint the next time it runs.
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * soundType is a RingtoneManager type. Checks run in this order: external
     * storage, playlist, item, live stream, and a phone for ringtones. The first failure shows its
     * toast and nothing else happens.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // Read-write mounted storage is checked first because SetRingtoneService receives the
        // track folder along with the item.
        if (isStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item and the could-not-get-selected-item
                // message.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts are
                        // registered for SetRingtoneReceiver in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranelix.LaguRadjaOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dranelix.LaguRadjaOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranelix.LaguRadjaOffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total time view on first use and caches it.
     */
    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Makes a track current and asks the service to play it. Nothing is started unless the adapter
     * has an item at that index and the service reference is set. The service is given the
     * playlist first, so the TRACK_INDEX extra refers to the same list.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

        if (listAdapter != null) {
            audioItem = listAdapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setResumeOnPrepare(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, Audio561665.this, audioService.getClass());
            playerIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.TRACK_INDEX", trackIndex);
            startService(playerIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // With the reference set but the connection marked unbound, the same play intent is
            // used to bind again, and onServiceConnected then redraws the controls; otherwise they
            // are redrawn at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks up the current time view on first use and caches it.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only these three types are valid; any other value throws. Every caller in this
                // class passes one of these three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is kept even when the view is missing, because it is saved across recreation and
     * compared with the no_track text elsewhere.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist again from the track resource arrays. The
     * skeleton playlist, carrying path, kind, current modes and this class name, goes in through
     * the manager's static setter before the intent starts. SAVE_AFTER_EXPANDING makes the manager
     * write the result to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio561665_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio561665/playlist_0";
        playlistExpander.kind = Playlist.Kind.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio561665_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio561665_track_files);
        intent.putExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio561665_track_titles);
        intent.putExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio561665_track_descriptions);
        intent.putExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio561665_track_types);
        intent.putExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.FILENAME", "Audio561665_playlist.json");
        intent.putExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position and performs any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playingList;

            // Auto-play only starts when the service is stopped, or paused on a different list; a
            // paused service on this same list is left paused. The explicit index is cleared
            // whether it played or not.
            if (autoPlayTrack >= 0) {
                playingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                playingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                    playTrackAt(0);
                }
            }
            // Reached after either auto-play branch, so the pending flag is spent even when
            // nothing was played.
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position uses the activity's own
     * preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dranelix.LaguRadjaOffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. getSavedRepeatMode returns null only when no preferences
     * object is available, and only then are the playlist, the service and OFF tried in that
     * order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();

        if (savedRepeatMode == null) {
            if (this.playlist != null) {
                savedRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                savedRepeatMode = this.audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = this.getSavedShuffleMode();

        if (savedShuffleMode == null) {
            if (this.playlist != null) {
                savedShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                savedShuffleMode = this.audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    /**
     * A missing key gives OFF. A stored name that matches no RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return savedMode;
    }

    /**
     * A missing key gives SEQUENTIAL. A stored name that matches no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return savedMode;
    }

    private void restoreListPosition() {
        // MODE_PRIVATE: the file belongs to this activity alone.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing key scrolls to the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * track, using the activity's own preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, and is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then puts both the bar and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Most controls and every service broadcast are gated on this check: it is false when either
     * the service or the playlist is null, or when the service holds a different list.
     */
    private boolean isPlayingThisList() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) no special grant exists, so the answer is true; from M on the system's
     * canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means no
        // phone. This hides the ringtone menu entry and refuses the ringtone type in setAsSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag keeps the blink task from being posted twice while it is already scheduled.
     */
    private void startBlinking() {
        if (this.blinkController != null) {
            final Blinker blinker = this.blinkController;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED (read-write) counts. MEDIA_MOUNTED_READ_ONLY does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a refresh menu item yet, the request is remembered in progressRunning so
     * onCreateOptionsMenu can start it once the item exists. With the item present, the action
     * view is expanded now and the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean progressRunning = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressRunning = false;
        }
        this.progressRunning = progressRunning;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Redraws every playback control from the service. With the service playing or holding this
     * list, the seek bar range, position, times and title come from the service, and the position
     * updater runs while playing. Otherwise every control is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop clears the cached bar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisList()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text is only taken when nothing meaningful is shown yet, so an
                    // error message or text set by a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String text;
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags seek, and only while
                // this list is still the one playing, but the time text follows the drag either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio561665.this.audioService != null) {
                            if (Audio561665.this.isPlayingThisList()) {
                                Audio561665.this.audioService.seekTo(progress);
                            }
                            Audio561665.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));

                this.stopBlinking();

                // The whole list is redrawn so no row keeps showing a playing or paused state.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the JSON file. The PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.action.SAVE", null, Audio561665.this, Audio561665_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.FILENAME", "Audio561665_playlist.json");
        Audio561665_PlaylistManager.setLoadedPlaylist(Audio561665.this.playlist);
        Audio561665.this.startService(intent);
    }

    /**
     * Uses the saved modes, with their fallbacks, rather than the service's current ones.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Needs the time view; when it was never looked up, the blinker is not stopped here.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            // The blinker may have left the time hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the track index as its item id and
     * the action as its group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to 13
     * download actions, 14 play, 16 to 18 transport for the current track on this list, and 19
     * delete download. An invalid index adds nothing.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without a phone, as hasCellularPhone decides, gets no ringtone entry.
            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries are only offered for downloadable items that are not live streams;
            // onContextItemSelected checks the same conditions again.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            if (this.isPlayingThisList() && this.playlist.isCurrentIndex(position)) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }
            // Delete is only offered once the cache service reports the uri as saved.
            if (item != null && item.isDownloadable() && this.audioCacheService != null && this.audioCacheService.isSaved(item.uri)) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio561665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 comes from requestWriteSettings. When the grant is now present, the
        // stored request continues into the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id. Play and pause go to the service as intents.
     * Previous and next go to the service when it is playing this list, and otherwise only move
     * this list's current index and redraw the rows. The indicators toggle shuffle and cycle
     * repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist before the play intent, so the
                    // TRACK_INDEX extra, the current index or 0 without a playlist, refers to this
                    // list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.pendingSeekPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio561665.this, this.audioService.getClass());
                    intent.putExtra("com.dranelix.LaguRadjaOffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, Audio561665.this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio561665.this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisList()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, Audio561665.this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisList()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, Audio561665.this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle based on the saved mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id selects the action, as set in
     * onItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Menu items without an id give -1 and are passed on unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info only shows the progress dialog here; onPrepareDialog for id 3 starts the
        // fetch for pendingTrackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type first needs the settings-writing grant and then the storage
            // permission; the code passed on matches the group id, so results find their way back
            // to the same type.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Shares the built now-playing text as plain text through the system chooser flow.
            case 4: {
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getActivityTitle(this, this.parentIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it once downloaded.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from being matched to and reused with an earlier one. The play intent
                        // carries the track index, playlist id, manager prefix, optional title and
                        // a second PendingIntent that reloads the playlist file.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dranelix.LaguRadjaOffline.audio.action.PLAY", null, Audio561665.this, AudioService.class);
                        playIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio561665_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio561665_PlaylistManager.newLoadIntent(this, "Audio561665_playlist.json");
                        playIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise an AUTOPLAY download intent carrying the same
                            // PendingIntent starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.dranelix.LaguRadjaOffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without playback, directly when the cache service is bound and
            // through a DOWNLOAD intent otherwise.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.dranelix.LaguRadjaOffline.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.dranelix.LaguRadjaOffline.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra(
                                    "com.dranelix.LaguRadjaOffline.extra.AUTOPLAY",
                                    false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        final AudioCacheService cacheService = this.audioCacheService;
                        final String fromUri = item.uri;
                        // A cancel is sent to FileDownloader only for uris the current cache lists
                        // as QUEUED or DOWNLOADING. The intent carries the current time and the
                        // cache file name.
                        if (cacheService.currentCache != null && fromUri != null && fromUri.length() > 0) {
                            final CacheItem.Status status = cacheService.currentCache.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.dranelix.LaguRadjaOffline.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop only act on the current track of this list, the same condition under
            // which the menu offers them.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumeOnPrepare(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, Audio561665.this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumeOnPrepare(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio561665.this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Play from start rewinds the current track on this list and resets the cache
                // service's stored progress for its uri. For any other track only the stored
                // progress is reset, which needs the cache service. The list is redrawn when
                // either happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.pendingSeekPosition = 0;
                        this.audioService.setResumeOnPrepare(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getTrackUri(itemId), 0);
                        }
                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getTrackUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the downloaded file, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.dranelix.LaguRadjaOffline.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.dranelix.LaguRadjaOffline.extra.FROM_URI",
                                    item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, and gets a playlist:
     * built at once from resource arrays for a fixed list, or requested from the playlist manager
     * for an expandable one. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Must be set before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio561665_activity_title);

        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id given in their own layout.
            // onToolbarSwatchReady looks them up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control button sends its clicks to onClick, which dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Finds this class in the activity_000_classes array, whose entries are class names
        // relative to the package; the index is later used for the activity title in share text.
        if (this.parentIndex == -1) {
            final String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            final String className = this.getClass().getName();
            final String packagePrefix = this.getPackageName() + ".";
            for (int i = 0; i < classNames.length; ++i) {
                if (className.equals(packagePrefix + classNames[i])) {
                    this.parentIndex = i;
                    break;
                }
            }
        }

        boolean hasTrackInfo = false;

        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            hasTrackInfo = (this.pendingTrackInfoItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no explicit auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, for example after recreation during a load, nothing
        // new is requested and the answer arrives through the receiver. Without a saved state the
        // expandable flag is then recomputed.
        if (!Audio561665_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // maxAge is the longest age, in milliseconds, accepted for the saved playlist
                // file, one day. A value of 0 is passed while the track info dialog was showing or
                // its fetch was pending.
                long maxAge = (this.showingTrackInfo || hasTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A fixed list is built straight from the four resource arrays with the saved
                // modes and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio561665.this);
                playlistExpander.path = "Audio561665/playlist_0";
                playlistExpander.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                final Resources resources = this.getResources();
                playlistExpander.setTrackArrays(resources.getStringArray(R.array.Audio561665_track_files),
                        resources.getStringArray(R.array.Audio561665_track_titles),
                        resources.getStringArray(R.array.Audio561665_track_descriptions),
                        resources.getStringArray(R.array.Audio561665_track_types));
                playlistExpander.kind = Playlist.Kind.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.activityClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();

                this.refreshAdapter();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio561665_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Route audio to the music stream.

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors are applied until onToolbarSwatchReady supplies real ones.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 shows the track details and 3 is the progress dialog shown while they are
     * fetched. onPrepareDialog fills and drives them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio561665.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio561665.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one and runs the fetch again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio561665.this.trackInfoTask != null) {
                            Audio561665.this.trackInfoTask.cancel(true);
                            Audio561665.this.trackInfoTask = null;
                            Audio561665.this.pendingTrackInfoItem = null;
                            Audio561665.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown on the toolbar with the share icon.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is only kept for expandable playlists; a refresh requested before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callbacks do not post dialogs for a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshAdapter returns to it when
            // the new list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat entries only count as handled while a playlist exists.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a track loaded, the share text is the service's now-playing text, unless
                // that text is the no-track message, plus the uri for remote items. Otherwise the
                // current playlist item is described, and an empty result falls back to the
                // activity title.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getActivityTitle(this, this.parentIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false for the shuffle entries, so they are also passed on to the
            // superclass.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio561665.this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so a later restart can scroll back to it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: every section except the title is hidden together with its heading and line
        // when its field is empty; an empty title shows the no-title text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // For each section, the heading, rule and text are hidden together with View.GONE
                // when the field is empty.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio561665.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3: starts the fetch suited to the pending item. Live streams use
            // ShoutcastInfoTask unless their uri equals lastBadHtml, assets read their tags from
            // an AssetFileDescriptor, and every other item uses RemoteTrackInfoTask with its uri.
            // With no pending item, dialog 2 is shown with the stored fields.
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        final ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(final StreamMetadata metadata) {
                                Audio561665.this.showTrackInfo(pendingItem, metadata);
                            }
                        };
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    // A stream whose uri matches lastBadHtml gets the empty metadata, so only the
                    // item title and description appear.
                    this.showTrackInfo(pendingItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = pendingItem;
                // The listener clears the fetch state at once, then posts to the handler to swap
                // the progress dialog for the details dialog on the UI thread.
                final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        Audio561665.this.trackInfoTask = null;
                        Audio561665.this.pendingTrackInfoItem = null;
                        if (Audio561665.this.handler != null) {
                            Audio561665.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio561665.this.removeDialog(3);
                                    // An empty or missing tag title falls back to the item's own
                                    // title.
                                    Audio561665.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                    Audio561665.this.trackInfoAlbum = album;
                                    Audio561665.this.trackInfoArtist = artist;
                                    Audio561665.this.trackInfoYear = year;
                                    Audio561665.this.trackInfoShoutcast = "";
                                    Audio561665.this.trackInfoDescription = pendingItem.description;
                                    Audio561665.this.trackInfoScrollY = 0;
                                    Audio561665.this.showingTrackInfo = true;
                                    Audio561665.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio561665/playlist_0";
                        // Asset tracks are opened relative to the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". An empty or
                        // null folder uses the uri as it is. After a restart the list may not be
                        // loaded yet; its folder is then the one this screen's list is built in.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            // Show what is known about the item without its tags.
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio561665.this.removeDialog(3);
                                    Audio561665.this.fillTrackInfo(pendingItem, null);
                                    Audio561665.this.trackInfoScrollY = 0;
                                    Audio561665.this.showingTrackInfo = true;
                                    Audio561665.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Reached for items that are neither live streams nor assets.
                final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Reached after recreation when no item was pending, so the details dialog opens with
            // whatever fields were restored.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio561665.this.removeDialog(3);
                        Audio561665.this.showingTrackInfo = true;
                        Audio561665.this.showDialog(2);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the saved modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu2.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. The stored pendingItemId picks the track,
        // and a refused permission does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request 3 maps to the alarm type.
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every result, including codes handled by the superclass.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. An EXPANDED status expands again. A
        // SAVED status reloads the file if it is at most one day old.
        if (this.playlistExpandable) {
            // The ad manager hears about the restart only for expandable lists.
            AdManager.onActivityRestart();
            final PlaylistStatus playlistStatus = Audio561665_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being kept for a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved so a recreated activity can restart the fetch and load the
        // playlist with a maximum age of 0.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is only captured while the details dialog is showing; otherwise the
        // last known value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the audio and cache services if needed, registers the three local receivers and
        // redraws the controls. Until the service connects, refreshPlaybackUi shows the no-track
        // state.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while an earlier one is still connecting.
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent startIntent = new Intent("com.dranelix.LaguRadjaOffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dranelix.LaguRadjaOffline.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while not bound; its connection then starts a
        // new CacheSyncTask.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // The audio receiver hears state, now-playing text, position, track change and error
            // broadcasts.
            final IntentFilter filter = new IntentFilter("com.dranelix.LaguRadjaOffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguRadjaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguRadjaOffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguRadjaOffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguRadjaOffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dranelix.LaguRadjaOffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dranelix.LaguRadjaOffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // The playlist receiver hears loaded, not loaded, saved, expanded and error broadcasts
            // for this screen's manager.
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written on every stop unless the manager is already saving it.
        if (this.playlistExpandable && !Audio561665_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // The sync task reads activity fields in the background, so it is stopped before the
        // services are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens once a bind was requested, connected or not, and it resets both bind
        // flags for the next onStart.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so the next start looks the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressRunning, so a refresh that is still running is not restarted from
        // the saved flag.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        // -1 leaves the control background as it is. foregroundColor is passed on, so -1 there also
        // falls back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout is set through this hook of the superclass.
        this.setContentView(R.layout.audio_main);
    }

    // Support setting a sound file in several categories.

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dranelix.LaguRadjaOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranelix.LaguRadjaOffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives playlist manager broadcasts.

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's loaded playlist.
            // mayHandOver is worked out before the replacement, against the old list: the service
            // has no playlist, or it holds the list being replaced.
            if ("com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean mayHandOver = Audio561665.this.audioService != null && (Audio561665.this.audioService.getPlaylist() == null || Audio561665.this.audioService.getPlaylist().isSameAs(Audio561665.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio561665.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio561665.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio561665_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio561665.this.playlist = loadedPlaylist;
                    // The saved modes are put back on the loaded list, since the file may carry
                    // older ones.
                    Audio561665.this.playlist.repeatMode = repeatMode;
                    Audio561665.this.playlist.shuffleMode = shuffleMode;
                    Audio561665.this.syncServicePlaylist(Audio561665.this.playlist);
                    Audio561665.this.refreshAdapter();
                    Audio561665.this.updateModeIcons();
                    // Only a loaded list is saved again here; an expanded one was already written
                    // because of SAVE_AFTER_EXPANDING.
                    Audio561665.this.savePlaylist();

                    // A service that had no list or had the old list takes the new one even when
                    // syncServicePlaylist declined.
                    if (mayHandOver) {
                        Audio561665.this.audioService.setPlaylist(Audio561665.this.playlist);
                        Audio561665.this.audioService.pendingSeekPosition = 0;
                    }
                    Audio561665.this.refreshPlaybackUi();

                    // Starts blinking when the service is paused on this list, as a Paused
                    // broadcast would.
                    if (Audio561665.this.audioService != null && Audio561665.this.isPlayingThisList() && Audio561665.this.audioService.getState() == AudioService.State.Paused) {
                        Audio561665.this.startBlinking();
                    }
                }
            } else if ("com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to a full expansion from the resources.
                Audio561665.this.expandPlaylist();
            } else if ("com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean mayHandOver = Audio561665.this.audioService != null && (Audio561665.this.audioService.getPlaylist() == null || Audio561665.this.audioService.getPlaylist().isSameAs(Audio561665.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio561665.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio561665.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio561665_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio561665.this.playlist = loadedPlaylist;
                    Audio561665.this.playlist.repeatMode = repeatMode;
                    Audio561665.this.playlist.shuffleMode = shuffleMode;
                    Audio561665.this.syncServicePlaylist(Audio561665.this.playlist);
                    Audio561665.this.refreshAdapter();
                    Audio561665.this.updateModeIcons();

                    if (mayHandOver) {
                        Audio561665.this.audioService.setPlaylist(Audio561665.this.playlist);
                        Audio561665.this.audioService.pendingSeekPosition = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                Audio561665.this.stopRefreshAnimation();
            } else if (!"com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dranelix.LaguRadjaOffline.Audio561665.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name; a name that matches no
                // constant makes valueOf throw. Only ERROR_EXPANDING needs handling here, which
                // ends the refresh animation.
                final String statusName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio561665.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives audio service broadcasts.

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing or holding this screen's list.
            if (!Audio561665.this.isPlayingThisList()) {
                return;
            }
            if ("com.dranelix.LaguRadjaOffline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.STATE");
                intent.getIntExtra("com.dranelix.LaguRadjaOffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; a missing value makes
                // valueOf throw NullPointerException, and an unknown one IllegalArgumentException.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio561665.this.audioService != null) {
                            Audio561665.this.setTrackTitle(Audio561665.this.audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button already shows, and the position is
                        // reset to 0:00.
                        Audio561665.this.updatePlayPauseButtons(true);
                        Audio561665.this.stopBlinking();
                        if (Audio561665.this.seekBar != null) {
                            Audio561665.this.seekBar.setProgress(0);
                        }
                        Audio561665.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio561665.this.resetProgress();
                        Audio561665.this.updatePlayPauseButtons(false);
                        Audio561665.this.stopBlinking();
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (Audio561665.this.statusText != null && !Audio561665.this.statusText.equals(Audio561665.this.getString(R.string.no_track))) {
                            Audio561665.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh also restarts the once-a-second position updater.
                        Audio561665.this.refreshPlaybackUi();
                        Audio561665.this.updatePlayPauseButtons(true);
                        Audio561665.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio561665.this.updatePlayPauseButtons(false);
                        Audio561665.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so the current row shows the new state.
                final RecyclerView.Adapter adapter = Audio561665.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dranelix.LaguRadjaOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio561665.this.seekBar != null) {
                    // A missing extra moves the bar and time to 0.
                    final int seekPosition = intent.getIntExtra("com.dranelix.LaguRadjaOffline.extra.SEEK_POSITION", 0);
                    Audio561665.this.seekBar.setProgress(seekPosition);
                    Audio561665.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.dranelix.LaguRadjaOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message. Text arriving while the service is
                // stopped and a title is shown becomes empty instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio561665.this.getString(R.string.no_track);
                } else if (Audio561665.this.audioService != null && Audio561665.this.audioService.getState() == AudioService.State.Stopped && Audio561665.this.statusText != null && !Audio561665.this.statusText.equals(Audio561665.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio561665.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.dranelix.LaguRadjaOffline.broadcast.TRACK_CHANGED".equals(action) && "com.dranelix.LaguRadjaOffline.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; TRACK_CHANGED needs no handling here.
                final String errorMessage = intent.getStringExtra("com.dranelix.LaguRadjaOffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio561665.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute by the cache connection; doInBackground reads the playlist and both
         * services through it.
         */
        Audio561665 activity;

        /**
         * Runs on a background thread. It walks the playlist and corrects each cached item's
         * state: a complete flag is dropped when its file is gone, a DOWNLOADED item becomes
         * complete or goes back to NONE depending on its file, queued downloads are re-queued when
         * online, and the playing item gets its live player status. It returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // MEDIA_MOUNTED_READ_ONLY also counts here because checking for an existing file
                // only needs read access. setAsSound accepts only MEDIA_MOUNTED.
                boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = NetworkChecker.isConnected();

                if (activity.audioService != null) {
                    // Decided once before the loop, so the whole walk uses the same answer.
                    boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlayingThisList) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // The empty item stands in as a playing item that matches no track.
                        playingItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            // Tracks are matched by normalized uri, ignoring case, so small
                            // differences in how a uri is written still identify the playing item.
                            final boolean equalTracks = playingItem != null
                                    && audioItem.uri != null
                                    && playingItem.uri != null
                                    && AudioItem.normalizeUri(audioItem.uri)
                                            .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (!(hasExternalStorage && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (hasExternalStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // Queued items are only re-queued while the network is reported
                                // connected, and only if downloadable and not live streams.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isPlayingThisList || !equalTracks)) {
                                    // Not playing, or not the selected track.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING, a paused one gets
                            // PAUSED, and a player that is neither skips the update.
                            if (isPlayingThisList && equalTracks) {
                                CacheItem.Status playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; player statuses are left
                    // untouched.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (hasExternalStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    // Check for the file: if found mark it complete, otherwise reset the status.
                                    if (hasExternalStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is returned boxed and cast back to Boolean in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
