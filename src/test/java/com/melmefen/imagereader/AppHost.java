package com.melmefen.imagereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melmefen.imagereader.client.components.DataHandler;
import com.melmefen.imagereader.client.components.MultiViewPager;
import com.melmefen.imagereader.client.landing.LandingPageFragment;
import com.melmefen.imagereader.utils.ConnectivityUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import standin.tumblr.TumblrApiServer;

/**
 * The app's host here: a device on Wi-Fi with a charged battery, the Tumblr API stand-in of stubs/
 * on loopback, and the services the app starts run as Android would run them.
 */
public class AppHost {

    /**
     * Resolved against the working directory of the test run.
     */
    public static final File DATA = new File("stubs/standin/tumblr/data");

    public final TumblrApiServer server;

    /** The controller of the last activity launched. */
    public static ActivityController<MainActivity> controller;

    public AppHost(File dataFile) throws IOException {
        // a new process: Robolectric keeps the app's own statics from one test to the next
        ReflectionHelpers.setStaticField(LandingPageFragment.class, "firstVisit", true);
        // With the singleton cleared, the next use builds a fresh DataHandler for this test.
        ReflectionHelpers.setStaticField(DataHandler.class, "instance", null);
        server = new TumblrApiServer(dataFile, new File(DATA, "img"));
        // Set before any launch, so they are in place when the app first reads them.
        System.setProperty("imagereader.tumblr.scheme", "http");
        System.setProperty("imagereader.tumblr.authority", server.getAuthority());
        setNetwork(true, true);
        // Battery at 80 of 100. Being sticky, it still reaches receivers registered later.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
    }

    public AppHost() throws IOException {
        this(new File(DATA, "blog.json"));
    }

    public void stop() {
        server.stop();
    }

    /** Connects the device (or not) and says whether it is on Wi-Fi. */
    public static void setNetwork(boolean online, boolean wifi) {
        // The cached manager is dropped so ConnectivityUtils fetches the reshadowed one.
        ReflectionHelpers.setStaticField(ConnectivityUtils.class, "connManager", null);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, wifi,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // A null active network is how offline is shown.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Runs the intent on a service: created, its work done, destroyed. The work runs on the main
     * thread, since Robolectric's ResultReceiver answers on the sender's thread where Android posts
     * the answer to the receiver's handler.
     */
    public static void runService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
            // onHandleIntent is protected, hence reflection. It runs once per intent, between
            // create and destroy.
            ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            controller.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the services the app started, then lets the app's threads and main looper work, for about the given time. */
    public static void settle(long millis) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        // Runs at least one pass even when millis is 0. The end time is wall clock, so settle(100)
        // makes about two passes.
        do {
            Intent started;
            // Services started by a service that just ran are picked up in the same pass.
            while ((started = shadowOf(application).getNextStartedService()) != null) {
                runService(started);
            }
            // 50 ms of main-looper time, then 20 ms of real time for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Launches the app and lets its first download land. */
    public static MainActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits up to 100 × settle(100), about 10 s, for the first posts. The 500 ms after that
        // lets the pages fill.
        for (int i = 0; i < 100 && adapter(activity).getPosts() == null; i++) {
            settle(100);
        }
        settle(500);
        return activity;
    }

    public static MainAdapter adapter(MainActivity activity) {
        // Reads private fields of the activity.
        return ReflectionHelpers.getField(activity, "adapter");
    }

    public static MultiViewPager pager(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "pager");
    }
}
