package com.gardedex.ncsmusic2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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
    /**
     * One instance per class: a start and a bind of the same service reach the same object, and
     * onCreate runs once.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Background work of every AsyncTask, held here until settle runs it in order on the test
     * thread.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    /** Robolectric lists a bind among the started services; binding starts nothing. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();

    ScreenHarness() throws IOException {
        server = MediaServer.start(MediaServer.PORT, new File("stubs/media"));
        // Every source lasts 60000 ms and prepares with no delay, so playback can start without
        // real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Robolectric hands out the binder only for an intent equal to this one under
        // filterEquals, so action and component must match the screens' bind.
        Intent start = new Intent("com.gardedex.ncsmusic2018.audio.action.START", null, app, AudioService.class);
        // The screens get this instance's own binder, so player is the very service they drive.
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
        // Stops at once, without waiting for open exchanges such as a stream.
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
        // Loops until a pass runs no task and takes no started service; a task's result and a
        // service's posts reach the looper only on the next pass.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = !tasks.isEmpty();
            while (!tasks.isEmpty()) {
                // First in, first out; tasks queued while one runs are run in this loop too.
                tasks.remove(0).run();
            }
            // Each intent taken, a skipped bind included, forces one more pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // filterEquals ignores extras, so a bind intent equal in action and component is
                // skipped whatever it carries.
                if (binds.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                // Only explicit intents can be run: one without a component throws here.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = create(type.asSubclass(Service.class));
                if (service instanceof IntentService) {
                    // Run on this thread rather than IntentService's worker, so its work ends
                    // before settle goes on. The class must declare onHandleIntent itself; an
                    // inherited one is not found.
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
        // A list with no adapter yet gives no rows.
        for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
            titles.add(((AudioItem) rows.getItem(i)).title);
        }
        return titles;
    }

    static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** Chooses an entry of a row's menu: the group is the action, the item id the row. */
    void rowMenu(Activity screen, int action, int index) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at every show
        screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        settle();
    }

    static String infoText(int id) {
        // Reads from the dialog shown last; with no dialog shown this throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void setWriteSettings(Activity screen, int mode) {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /**
     * Setting a sound through a row's menu entry (action), where the screen refuses: it asks for the right
     * to change settings (OK opens that page), sets nothing when storage is refused, and names the sound
     * (label) when the row is the live stream (row 3) or storage is missing. Leaves everything granted.
     */
    void checkSoundRefusals(Activity screen, int action, int row, int type, String label) throws Exception {
        setWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        rowMenu(screen, action, row);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        setWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(screen, action, row);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        // Holds only if no default of this type was set before.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream whatever row is passed.
        rowMenu(screen, action, 3);
        assertEquals("A live stream can't be set as the " + label + ".", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(screen, action, row);
        assertEquals("Unable to set the " + label + ": no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Does not settle; a caller whose click starts work settles itself.
        view.performClick();
    }
}
