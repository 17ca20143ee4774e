package com.gardedex.ncsmusic2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mediaserver.MediaServer;

/**
 * Plays the part of the device for a screen under Robolectric: the media server on localhost, the
 * player and cache services bound as the screens bind them, every service the app starts run with its
 * intent, and the background tasks run in order.
 */
class ScreenHarness {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    private final HttpServer server;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    /** Robolectric lists a bind among the started services; binding starts nothing. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();

    ScreenHarness() throws IOException {
        server = MediaServer.start(MediaServer.PORT, new File("stubs/media"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Intent start = new Intent("com.gardedex.ncsmusic2018.audio.action.START", null, app, AudioService.class);
        player = (AudioService) create(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), player.onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        binds.add(new Intent.FilterComparison(start));
        binds.add(new Intent.FilterComparison(bindCache));
        cache = (AudioCacheService) create(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    /** Ends the services as the system would, and the media server. */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        server.stop(0);
    }

    private Service create(Class<? extends Service> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Starts the screen as the launcher does, and lets it settle. */
    <T extends Activity> T launch(Class<T> screen) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        settle();
        return controller.get();
    }

    /** Runs started services, background tasks and the main looper until nothing is left to do. */
    void settle() throws Exception {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = !tasks.isEmpty();
            while (!tasks.isEmpty()) {
                tasks.remove(0).run();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (binds.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = create(type.asSubclass(Service.class));
                if (service instanceof IntentService) {
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
        }
    }

    /** The titles of the list's rows. */
    static List<String> rows(Activity screen) {
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
            titles.add(((AudioItem) rows.getItem(i)).title);
        }
        return titles;
    }

    static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
    }
}
