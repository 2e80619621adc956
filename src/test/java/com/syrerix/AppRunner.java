package com.syrerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.syrerix.activity.StandIns;
import com.syrerix.rtc.SyrerixRtcEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.CameraStandIn;

/**
 * The start command (README): starts the app under Robolectric as Android would (the Application from
 * the manifest, then its launcher activity), with the backend, camera, push and ad stand-ins on loopback, and does
 * the user's part. Steps come from -Dsteps
 * ("tap id; type id text; back; wait seconds", separated by ';' or new lines) or from the file
 * -DstepsFile. After each step it prints the current activity
 * and the texts on screen and saves target/screens/NN.png. Not a test: surefire runs it only when
 * named with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the phone has Google Play services, and its surface views get their surfaces
@Config(shadows = {ShadowPlayServices.class, ShadowPhoneSurfaces.Plain.class, ShadowPhoneSurfaces.OpenGl.class})
@LazyApplication(LazyApplication.LazyLoad.ON) // MyApp starts once the settings point at the stand-ins
public class AppRunner {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private int shot;
    /** the run's camera, FCM and the stand-ins' data */
    private RunDevices devices;
    /** the backend, push and ad servers on loopback, with the settings that point the app at them */
    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void run() throws Exception {
        // the camera stand-in on loopback, and the setting that points the app at it (the servers: standIns)
        devices = new RunDevices(standIns);
        CameraStandIn camera = devices.camera;
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        settle(1);
        report("start");
        String steps = System.getProperty("steps", "");
        String file = System.getProperty("stepsFile");
        BufferedReader in = new BufferedReader(file != null ? new FileReader(file) : new StringReader(steps.replace(';', '\n')));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] p = line.split("\\s+", 3);
            try {
                step(p);
            } catch (Exception e) {
                System.out.println("step failed: " + line + ": " + e);
            }
            report(line);
        }
        camera.stop();
    }

    private void step(String[] p) throws Exception {
        if (devices.step(p)) {
            settle(1);
            return;
        }
        switch (p[0]) {
            case "tap": view(p[1]).performClick(); settle(1); break;
            case "type": ((TextView) view(p[1])).setText(p.length > 2 ? p[2] : ""); settle(0); break;
            case "back":
                View root = top();
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle(1);
                break;
            case "wait": settle(Double.parseDouble(p[1])); break;
            default: throw new IllegalArgumentException("steps are tap, type, back, wait, alert, offline, online, push");
        }
    }

    /** Runs the main looper for that long, in real time too (the app's threads and servers answer meanwhile). */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            devices.tick();
            follow();
            Thread.sleep(seconds > 0 ? 100 : 0);
        } while (System.currentTimeMillis() < end);
    }

    /** Does the system's part: opens started activities and closes finished ones, handing back results. */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) open(next);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) continue;
            stack.remove(i);
            boolean wasTop = i == stack.size();
            c.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Activity below = stack.get(stack.size() - 1).get();
                try {
                    shadowOf(below).receiveResult(intents.remove(i), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code
                }
                stack.get(stack.size() - 1).restart().resume();
            } else {
                intents.remove(i);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null && intent.resolveActivity(app.getPackageManager()) == null) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.resolveActivity(app.getPackageManager()).getClassName();
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() != cls) continue;
                while (stack.size() > i + 1) stack.get(stack.size() - 1).get().finish();
                follow();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).newIntent(intent);
                    return;
                }
                stack.get(i).get().finish();
                follow();
                break;
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        intents.add(intent);
    }

    /** The windows on screen: the top activity's and those it opened (dialogs, popups), bottom first. */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        if (top == null) return shown;
        Object token = top.getWindow().getAttributes().token, window = top.getWindow().getDecorView().getWindowToken();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Object owner = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (root.isShown() && (owner == token || owner == window)) shown.add(root);
        }
        return shown;
    }

    private View top() {
        List<View> roots = windows();
        if (roots.isEmpty()) throw new IllegalStateException("nothing on screen");
        return roots.get(roots.size() - 1);
    }

    /** The view with that id name, looked for in the topmost windows first (dialogs, popups). */
    private View view(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName()); if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = id == 0 ? null : roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no view on screen with id " + idName);
    }

    private void report(String step) throws Exception {
        System.out.println("== " + step);
        System.out.println("activity: " + (stack.isEmpty() ? "none" : stack.get(stack.size() - 1).get().getClass().getName()));
        List<View> roots = windows();
        for (View root : roots) texts(root);
        if (roots.isEmpty()) return;
        View base = roots.get(0);
        int w = Math.max(1, base.getWidth()), h = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            canvas.save();
            canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", shot++));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getPath());
    }

    private void texts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
