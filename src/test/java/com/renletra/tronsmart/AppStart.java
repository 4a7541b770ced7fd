/*
 * Runs the app under Robolectric against a local ApiServer and walks its screens in the order they
 * start one another. Optional system properties pick a device class to put in reach and the first
 * screen. The main loop owns one ActivityController at a time. It sets the activity up, then
 * advances the main looper in 100 ms steps between short real sleeps, and hands the next explicit
 * intent back to the loop head. Texts go to standard out and renderings to target/screens.
 */
package com.renletra.tronsmart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renletra.tronsmart.http.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs it in its Android host (Robolectric), with the vendor-server stand-in (ApiServer) on
 * 127.0.0.1 and the app pointed at it. Opens the manifest's launcher activity, or the
 * one named by -Dscreen=<Activity> (simple or full class name), follows each activity a screen starts, and
 * for each screen prints its title and visible texts and writes target/screens/<Activity>.png.
 * -Ddevice=<spunky|apollo|q10|air|studio|force2> puts that product's stand-in (stubs/devices) in reach first;
 * each screen then runs, its main looper idled for up to SECONDS simulated seconds, until it starts the next;
 * it is shown (texts, bars' progress, PNG) once it has run SHOWN_AT seconds, or as it leaves sooner.
 * Run by the README's start command; its name keeps it out of surefire's default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Per-screen limit in simulated seconds; at 100 ms per step the inner loop runs at most 120 ×
     * 10 = 1200 steps.
     */
    private static final int SECONDS = 120;
    /** A screen is shown once it has run this many simulated seconds (its first answers in), or as it leaves. */
    private static final int SHOWN_AT = 2;
    /**
     * Keys are the accepted -Ddevice values and values are class names loaded by reflection. Each
     * class needs a public no-argument constructor and an inReach() method. An unknown key yields
     * null, which Class.forName rejects with a NullPointerException.
     */
    private static final Map<String, String> DEVICES = Map.of("spunky", "devices.SpunkyEarbuds",
            "apollo", "devices.ApolloEarbuds", "q10", "devices.Q10Earbuds", "air", "devices.AirEarbuds",
            "studio", "devices.StudioSpeaker", "force2", "devices.Force2Speaker");

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; its base URL reaches the app through the
        // api.base system property before any activity is built.
        ApiServer server = ApiServer.start(0);
        System.setProperty("api.base", server.base());
        String product = System.getProperty("device", "");
        if (!product.isEmpty()) { // a phone with Bluetooth LE, Bluetooth on
            // The Robolectric shadows report the feature and an enabled adapter, so the app's
            // Bluetooth checks see a ready phone before the device object is put in reach.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            Object device = Class.forName(DEVICES.get(product)).getConstructor().newInstance();
            device.getClass().getMethod("inReach").invoke(device);
        }
        Intent intent = firstIntent(System.getProperty("screen", ""));
        Set<String> seen = new LinkedHashSet<>();
        // LinkedHashSet.add returns false for a class already opened, so a screen that starts an
        // earlier one ends the walk instead of looping; a null intent ends it too.
        while (intent != null && seen.add(intent.getComponent().getClassName())) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() drives create, start, post-create, resume and visible, so the views exist
            // before the looper is stepped.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            // Cleared so the inner loop stops only on an activity started by this screen.
            intent = null;
            for (int step = 1; step <= SECONDS * 10 && intent == null; step++) {
                Thread.sleep(5); // the stand-ins answer from their own threads
                // Each step advances simulated time by 100 ms and runs whatever the main looper
                // has due, including results posted by other threads during the sleep.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                intent = shadowOf(activity).getNextStartedActivity();
                // With SHOWN_AT at 2, the screen is shown at step 20, or at an earlier step where
                // it starts another screen. A start found exactly at step 20 is covered by the
                // first test, so each screen is shown at most once.
                if (step == SHOWN_AT * 10 || (intent != null && step < SHOWN_AT * 10)) {
                    show(activity);
                }
            }
            // An activity that is not finishing stays created; only finished screens go through
            // the full teardown.
            if (activity.isFinishing()) {
                controller.pause().stop().destroy(); // as Android does with a finished screen
            }
            // An intent with no component, such as an implicit one, is only printed. Nulling it
            // ends the walk, because the loop head calls getComponent().
            if (intent != null && intent.getComponent() == null) {
                System.out.println("  starts " + intent);
                intent = null;
            }
        }
        server.stop();
    }

    /**
     * Returns an explicit intent for the first screen. With no name given, it takes the manifest's
     * first launcher match. Otherwise it takes the first declared activity whose full name equals
     * the argument or ends with a dot plus it, so "HomeActivity" matches a HomeActivity in any
     * package and the earliest declaration wins.
     */
    private static Intent firstIntent(String screen) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        if (screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL);
            if (found.isEmpty()) {
                throw new IllegalStateException("no launcher activity in the build yet: name one with -Dscreen=<Activity>");
            }
            return main.setComponent(new ComponentName(context, found.get(0).activityInfo.name));
        }
        for (android.content.pm.ActivityInfo info : packageActivities(context)) {
            if (info.name.equals(screen) || info.name.endsWith("." + screen)) {
                return new Intent().setComponent(new ComponentName(context, info.name));
            }
        }
        throw new IllegalArgumentException("no activity " + screen + " in the manifest");
    }

    private static android.content.pm.ActivityInfo[] packageActivities(android.content.Context context) {
        try {
            // The checked exception is rethrown unchecked, so callers need no throws clause.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints the title and the collected texts, then lays the decor view out at exactly 1080 ×
     * 1920 and draws it into a bitmap. The file is named by simple class name, so two activities
     * with the same simple name write to one PNG.
     */
    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth-first, parent before children. A view that is not VISIBLE is skipped
     * with its whole subtree, and empty texts are left out. A determinate bar becomes
     * [progress/max], e.g. [40/100].
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            texts.add("[" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
