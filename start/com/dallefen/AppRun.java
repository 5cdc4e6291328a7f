package com.dallefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallefen.server.ShopServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric (its host here) against the shop server stand-in: shared by the
 * start command and the tests.
 */
public final class AppRun {
    private static ShopServer server;
    private static App startedApp;

    private AppRun() {
    }

    /**
     * Starts the stand-in server once and points RetrofitUtil at it (before RetrofitUtil loads).
     * Retrofit hands its callbacks to the main thread only on a Dalvik VM, as on a device.
     */
    public static synchronized ShopServer server() {
        System.setProperty("java.vm.name", "Dalvik");
        if (App.getInstance() != startedApp) {
            startedApp = App.getInstance();
            newEventBus();
        }
        if (server == null) {
            server = ShopServer.start();
            System.setProperty("dallefen.baseUrl", server.baseUrl());
        }
        return server;
    }

    /**
     * Each Robolectric test is a new start of the app (a new App), but statics outlive it: a fresh
     * default EventBus keeps the last run's screens from answering this run's events.
     */
    private static void newEventBus() {
        try {
            Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; network and image loads happen meanwhile.
     * Robolectric's clock moves with each real pause, as time does on a device, so the app's
     * delayed posts run too.
     */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(25));
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** The texts of the shown TextViews below root, in layout order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
