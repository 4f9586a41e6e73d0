package com.dranelix.LaguRadjaOffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Does Android's part for the app under Robolectric, which runs no service by itself: one instance
 * of each service the app starts or binds, its intents delivered, binds answered with the real
 * service's binder, and the main looper idled so that local broadcasts arrive.
 */
public final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final List<Intent> binds = new ArrayList<>();

    private Host() {
    }

    /** Media info for every data source, AsyncTasks inline, external storage mounted. */
    public static void setUp() {
        services.clear();
        binds.clear();
        // A test is a new process: statics of earlier tests' screens and services go.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio561665_PlaylistManager.setLoadedPlaylist(null);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        answerBind(shadowApp, new Intent("com.dranelix.LaguRadjaOffline.audio.action.START", null, app, AudioService.class), AudioService.class);
        answerBind(shadowApp, new Intent("com.dranelix.LaguRadjaOffline.audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        answerBind(shadowApp, new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private static void answerBind(ShadowApplication shadowApp, Intent intent, Class<? extends Service> cls) {
        IBinder binder = service(cls).onBind(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(RuntimeEnvironment.getApplication(), cls), binder);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Idles the main looper and delivers started service intents until nothing is left. */
    public static void drain() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 1000; round++) {
            idleMainLooper();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!removeBind(intent)) {
                deliver(intent);
            }
        }
        throw new IllegalStateException("services keep starting each other");
    }

    static void bound(Intent intent) {
        binds.add(intent);
    }

    private static boolean removeBind(Intent intent) {
        for (int i = 0; i < binds.size(); i++) {
            if (binds.get(i) == intent) {
                binds.remove(i);
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(cls);
            if (service instanceof IntentService) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActivityController<Audio561665> launch(Intent intent) {
        ActivityController<Audio561665> controller = Robolectric.buildActivity(Audio561665.class, intent).setup();
        drain();
        return controller;
    }

    /** Long-presses a row as a user does: the context menu's dialog. */
    public static AlertDialog longPress(Activity activity, int row) {
        layOut(activity).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the context menu's entry of that group, then drains; false when none is offered. */
    public static boolean choose(AlertDialog menu, int group) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getGroupId() == group) {
                list.performItemClick(null, i, i);
                drain();
                return true;
            }
        }
        return false;
    }

    /** The action bar title, one line a row of the list, and the status line. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
        RecyclerView recycler = layOut(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            text.append("  ").append(texts(recycler.getChildAt(i)).trim()).append('\n');
        }
        TextView status = activity.findViewById(R.id.track_title);
        return text.append(status.getText()).toString();
    }

    /** Lays the list out, as a frame of the screen does, so that every row has its view. */
    public static RecyclerView layOut(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
