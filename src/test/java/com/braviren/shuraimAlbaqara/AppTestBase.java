/*
 * Base for the cache tests, with loopers that run queued work only when a test idles them. Each
 * test resets shared statics and registers recorders for local broadcasts with record. It then
 * drives services by calling them, or by taking the intent the app queued with nextStarted and
 * executing it with run. Recorded lists fill only after the main looper is idled, so assertions
 * follow run or idleMain.
 */
package com.braviren.shuraimAlbaqara;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric plays Android: the tests start each service the app asks for, as the host would.
 * Static state of the app and of LocalBroadcastManager outlives a test, so it is reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Prefixes for extra keys and for the cache service's actions and broadcasts; tests append the
     * bare name, as in CACHE + "broadcast.SAVED".
     */
    static final String EXTRA = "com.example.shuraimAlbaqara.extra.";
    static final String CACHE = "com.example.shuraimAlbaqara.AudioCache.";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() {
        // Dropping the singleton discards receivers left by earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // The offline test leaves this false; restoring true lets downloads start again.
        ReflectionHelpers.setStaticField(ConnectivityChecker.class, "connected", true);
        PlaylistManager.setLastPlaylist(null);
    }

    /**
     * The local broadcasts of these actions, as they arrive.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with categories matches only if the filter holds all of them, so adding
        // DEFAULT admits broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Starts the service with the intent and waits until its worker and the main thread are idle.
     */
    static <T extends Service> T run(Class<T> serviceClass, Intent intent) {
        // Builds, creates and delivers one start command with flags 0 and start id 1.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        // The worker looper is read from the field mServiceLooper, so serviceClass must have it;
        // idling it runs the queued intent.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Main is idled after the worker so broadcasts the worker posted reach recorders before
        // the caller asserts.
        idleMain();
        return controller.get();
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next intent the app started a service of this class with; others before it are dropped.
     */
    Intent nextStarted(Class<? extends Service> serviceClass) {
        Intent intent;
        // Each call removes the intent from the queue, so skipped intents of other services are
        // lost to later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail("no " + serviceClass.getSimpleName() + " started");
        return null;
    }

    static AudioCacheService createCacheService() {
        // Created but not started; tests call its methods or onStartCommand themselves.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Marks the item downloaded under its file name and puts that file on disk.
     */
    static File downloaded(AudioCacheMap map, String uri) throws Exception {
        // The name is set first; the path read below is expected to be the cache directory joined
        // with that name.
        map.setFileName(uri, map.createFileName(uri));
        map.setDownloaded(uri, true);
        File file = new File(map.getPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }
}
