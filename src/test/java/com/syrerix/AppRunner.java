package com.syrerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.activity.StandIns;
import com.syrerix.media.NaxPlayer;
import com.syrerix.rtc.SyrerixRtcEngine;
import com.syrerix.video.NaxVideoFrame;

import gpu.ShadowEglRenderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.CameraStandIn;

/**
 * The start command (README): starts the app under Robolectric as Android would (the Application from
 * the manifest, then its launcher activity), with the backend, camera, push and ad stand-ins on loopback, and does
 * the phone's and the user's part. Steps come from -Dsteps (separated by ';' or new lines; the README lists them)
 * or from the file -DstepsFile. After each step it prints the current activity
 * and the texts on screen and saves target/screens/NN.png. Not a test: surefire runs it only when
 * named with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a phone's screen; the phone has Google Play services, and its surface views get their surfaces
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowPlayServices.class, ShadowPhoneSurfaces.Plain.class, ShadowPhoneSurfaces.OpenGl.class, AppRunner.ProcessEnd.class})
@LazyApplication(LazyApplication.LazyLoad.ON) // MyApp starts once the settings point at the stand-ins
public class AppRunner {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /** the screens started outside the app (system dialogs, settings), each with the screen that started it */
    private final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> outsideFrom = new ArrayList<>();
    private final List<ScanResult> scanned = new ArrayList<>();
    private final Set<String> notified = new HashSet<>();
    private Network joined;
    private int shot, toasts;
    /** what the phone's display shows of a window between the screenshots */
    private Bitmap display;
    /** the run's camera, FCM and the stand-ins' data */
    private RunDevices devices;
    /** the backend, push and ad servers on loopback, with the settings that point the app at them */
    @Rule
    public final StandIns standIns = new StandIns();

    /** Android's killProcess on the app's own process: here it ends the process's run, and the host starts a new one. */
    @Implements(Process.class)
    public static class ProcessEnd extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            if (pid == Process.myPid()) throw new ProcessEnded();
        }
    }

    /** An Error, so that the app's own catch (Exception) lets it through, as nothing runs on in a killed process. */
    static class ProcessEnded extends Error {
    }

    @Test
    public void run() throws Exception {
        // the camera stand-in on loopback, and the setting that points the app at it (the servers: standIns)
        devices = new RunDevices(standIns);
        CameraStandIn camera = devices.camera;
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.start(0);
        // the phone: a 64-bit Arm one, which runs the player's AI super-resolution
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a", "armeabi"});
        // its codec list names its H.264 decoder, where ExoPlayer looks for one
        ShadowPhoneVideo.listDecoder();
        // as on a phone, a view's animation moves on as its window is drawn, and ends there (settle draws the frames)
        ShadowView.setUseRealViewAnimations(true);
        // the phone's own screens that the app starts: Bluetooth's switch dialog, the location and Wi-Fi settings
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        for (String action : new String[] {BluetoothAdapter.ACTION_REQUEST_ENABLE, Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_WIFI_SETTINGS}) {
            ComponentName screen = new ComponentName("com.android.settings", action);
            shadowOf(packages).addActivityIfNotPresent(screen);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(packages).addIntentFilterForActivity(screen, filter);
        }
        launch();
        report("start");
        String steps = System.getProperty("steps", "");
        String file = System.getProperty("stepsFile");
        if (file != null) steps = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new StringReader(steps.replace(';', '\n')));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] p = line.split("\\s+", 2);
            try {
                step(p[0], p.length > 1 ? p[1] : "");
            } catch (ProcessEnded e) {
                System.out.println("the app ended its process; Android starts it again for the screen it started");
                newProcess();
                settle(1);
            } catch (Exception e) {
                System.out.println("step failed: " + line + ": " + e);
            }
            report(line);
        }
        camera.stop();
    }

    public void step(String name, String args) throws Exception {
        String[] a = args.split("\\s+");
        if (!outside.isEmpty() && Set.of("tap", "row", "at", "hold", "drag", "type").contains(name)) {
            throw new IllegalStateException("a screen outside the app covers it: allow, deny or back first");
        }
        if (devices != null && devices.step(new String[] {name, args})) {
            settle(1);
            return;
        }
        switch (name) {
            case "tap": click(find(args)); settle(1); break;
            case "row": row(a.length > 1 ? view(a[0]) : null, Integer.parseInt(a[a.length - 1])); settle(1); break;
            case "hold": touch(find(args.substring(0, args.lastIndexOf(' '))), null, Double.parseDouble(a[a.length - 1]), 0, 0); break;
            case "drag": touch(find(args.replaceAll("(\\s+-?\\d+){2}$", "")), null, 0,
                    Float.parseFloat(a[a.length - 2]), Float.parseFloat(a[a.length - 1])); break;
            case "at":
                // a grid's cell n (its child view n), or the point x y in the view's pixels
                View in = find(args.replaceAll("(\\s+\\d+){1,2}$", ""));
                boolean cell = !args.matches(".*\\s\\d+\\s+\\d+");
                View c = cell ? ((ViewGroup) in).getChildAt(Integer.parseInt(a[a.length - 1])) : null;
                touch(in, cell ? new float[] {c.getLeft() + c.getWidth() / 2f, c.getTop() + c.getHeight() / 2f}
                        : new float[] {Float.parseFloat(a[a.length - 2]), Float.parseFloat(a[a.length - 1])}, 0, 0, 0);
                break;
            case "type":
                String[] t = args.split("\\s+", 2);
                ((TextView) view(t[0])).setText(t.length > 1 ? t[1] : "");
                settle(0);
                break;
            case "back":
                if (!outside.isEmpty()) {
                    answer(Activity.RESULT_CANCELED, null);
                } else {
                    View root = top();
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                settle(1);
                break;
            case "allow": system(true); settle(1); break;
            case "deny": system(false); settle(1); break;
            case "wifi": wifi(args); settle(1); break;
            case "notification": notification(); settle(1); break;
            case "restart":
                newProcess();
                launch();
                break;
            case "wait": settle(Double.parseDouble(args)); break;
            default: throw new IllegalArgumentException("steps are tap, row, at, hold, drag, type, back, allow, deny, wifi, notification, restart, wait, alert, offline, online, push, page");
        }
    }

    /** The launcher from the manifest, as a tap on the app's icon starts it. */
    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(1);
    }

    /** Runs the main looper for that long, in real time too (the app's threads and servers answer meanwhile). */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // the phone's frame: the windows that asked to be drawn are drawn
            for (View root : windows()) {
                if (!root.isDirty()) continue;
                if (display == null || display.getWidth() != root.getWidth() || display.getHeight() != root.getHeight()) {
                    display = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                }
                draw(root, new Canvas(display));
            }
            if (devices != null) devices.tick(stack.isEmpty() ? null : stack.get(stack.size() - 1).get());
            follow();
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                Object text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text");
                System.out.println("toast: " + (text != null ? text : textsOf(shown.get(toasts).getView(), false).trim()));
            }
            Thread.sleep(seconds > 0 ? 100 : 0);
        } while (System.currentTimeMillis() < end);
    }

    /** Does the system's part: opens started activities and closes finished ones, handing back results. */
    public void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) open(next);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) continue;
            stack.remove(i);
            boolean wasTop = i == stack.size();
            cover(c, true);
            c.destroy();
            Intent request = intents.remove(i);
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                result(below, request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                // under a system dialog or another app's screen it stays covered
                if (outside.isEmpty()) uncover(below);
            }
        }
    }

    /** Another screen covers this one: it loses focus and pauses, and stops unless the other is a dialog. */
    private static void cover(ActivityController<? extends Activity> c, boolean stop) {
        if (ReflectionHelpers.<Boolean>getField(c.get(), "mResumed")) c.windowFocusChanged(false).pause();
        if (stop && !ReflectionHelpers.<Boolean>getField(c.get(), "mStopped")) c.stop();
    }

    /** The screen is on top again: it starts, resumes and gets focus. */
    private static void uncover(ActivityController<? extends Activity> c) {
        if (ReflectionHelpers.<Boolean>getField(c.get(), "mStopped")) c.restart();
        if (!ReflectionHelpers.<Boolean>getField(c.get(), "mResumed")) c.resume();
        c.windowFocusChanged(true);
    }

    /** The result of what the screen started for one; Android hands it over before the screen resumes. */
    private static void result(ActivityController<? extends Activity> to, Intent request, int code, Intent data) {
        if (ReflectionHelpers.<Boolean>getField(to.get(), "mStopped")) to.restart();
        try {
            shadowOf(to.get()).receiveResult(request, code, data);
        } catch (RuntimeException notForResult) {
            // started without a request code
        }
    }

    @SuppressWarnings("unchecked")
    public void open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Class<? extends Activity> cls = null;
        try {
            if (intent.getComponent() != null || intent.resolveActivity(app.getPackageManager()) != null) {
                String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                        : intent.resolveActivity(app.getPackageManager()).getClassName();
                cls = (Class<? extends Activity>) Class.forName(name);
            }
        } catch (ClassNotFoundException e) {
            // another app's screen
        }
        if (cls == null) {
            // a system dialog or another app's screen covers the app until the user answers it or goes back
            System.out.println("started outside the app: " + intent);
            if (stack.isEmpty()) return;
            ActivityController<? extends Activity> from = stack.get(stack.size() - 1);
            // a system dialog only pauses the screen under it; another app's screen stops it
            cover(from, !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())
                    && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction()));
            outside.add(intent);
            outsideFrom.add(from);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() != cls) continue;
                // the screens above it finish and close, without coming to the top on the way; so does
                // the screen itself, unless it is to take the intent as a new one (SINGLE_TOP)
                boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                for (int j = stack.size() - 1; j >= (singleTop ? i + 1 : i); j--) {
                    stack.get(j).get().finish();
                    cover(stack.get(j), true);
                    stack.remove(j).destroy();
                    intents.remove(j);
                }
                if (singleTop) {
                    stack.get(i).newIntent(intent);
                    uncover(stack.get(i));
                    return;
                }
                break;
            }
        }
        // as Android orders it: the screen below pauses, the new one opens, then the one below stops
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) cover(below, false);
        stack.add(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true));
        intents.add(intent);
        if (below != null) cover(below, true);
    }

    /**
     * The user's answer to the last system dialog: a permission request (granting or refusing what was asked),
     * the request to turn Bluetooth on, or the location settings (location goes on).
     */
    private void system(boolean allow) {
        if (outside.isEmpty()) throw new IllegalStateException("no system dialog open");
        Intent asked = outside.get(outside.size() - 1);
        Application app = RuntimeEnvironment.getApplication();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (allow) shadowOf(app).grantPermissions(names);
            else shadowOf(app).denyPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            answer(Activity.RESULT_OK, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction())) {
            if (allow) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            answer(allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(asked.getAction())) {
            LocationManager location = app.getSystemService(LocationManager.class);
            if (allow) {
                shadowOf(location).setLocationEnabled(true);
                shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            }
            answer(Activity.RESULT_CANCELED, null);
        } else {
            throw new IllegalStateException("not a system dialog: " + asked + " (back returns from it)");
        }
    }

    /** Closes the last screen outside the app and hands its result to the screen that started it. */
    private void answer(int code, Intent data) {
        Intent asked = outside.remove(outside.size() - 1);
        ActivityController<? extends Activity> from = outsideFrom.remove(outsideFrom.size() - 1);
        if (!from.get().isDestroyed()) result(from, asked, code, data);
        if (outside.isEmpty() && !stack.isEmpty()) uncover(stack.get(stack.size() - 1));
    }

    /** The phone joins that Wi-Fi network, seen in the scan results, as its connection and the system's broadcasts report it. */
    private void wifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        ScanResult seen = new ScanResult();
        seen.SSID = ssid;
        seen.BSSID = String.format("02:00:00:00:%02x:01", scanned.size() + 1);
        seen.capabilities = "[WPA2-PSK-CCMP][ESS]";
        seen.frequency = 2437;
        seen.level = -45;
        scanned.removeIf(r -> r.SSID.equals(ssid));
        scanned.add(seen);
        shadowOf(wifi).setScanResults(new ArrayList<>(scanned));
        WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setBssid(seen.BSSID)
                .setNetworkId(scanned.size()).build();
        shadowOf(wifi).setConnectionInfo(info);
        if (joined != null) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onLost(joined);
            shadowOf(connectivity).removeNetwork(joined);
        }
        joined = ShadowNetwork.newInstance(100 + scanned.size());
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(joined, connected);
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        shadowOf(connectivity).setNetworkCapabilities(joined, capabilities);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(joined);
            callback.onCapabilitiesChanged(joined, capabilities);
        }
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
    }

    /** A tap on the latest notification shown: its content intent is sent as the system sends it. */
    private void notification() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StatusBarNotification latest = null;
        for (StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
            if (latest == null || n.getPostTime() >= latest.getPostTime()) latest = n;
        }
        if (latest == null || latest.getNotification().contentIntent == null) throw new IllegalStateException("no notification to tap");
        latest.getNotification().contentIntent.send();
        if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(latest.getTag(), latest.getId());
    }

    /**
     * Android's part when the app's process ends: its screens go with it, its receivers and Application too, and
     * the next start is a new process, a new Application over the same data (preferences, files, databases).
     * The JVM lives on here, so the screens are closed (onDestroy) to let go of what they hold: their EventBus
     * registrations, connections and players.
     */
    private void newProcess() throws Exception {
        for (int i = stack.size() - 1; i >= 0; i--) {
            cover(stack.get(i), true);
            stack.get(i).destroy();
        }
        stack.clear();
        intents.clear();
        outside.clear();
        outsideFrom.clear();
        Application old = RuntimeEnvironment.getApplication();
        for (ShadowApplication.Wrapper r : shadowOf(old).getRegisteredReceivers()) {
            try {
                old.getPackageManager().getReceiverInfo(new ComponentName(old, r.broadcastReceiver.getClass()), 0);
            } catch (PackageManager.NameNotFoundException registeredAtRun) {
                r.context.unregisterReceiver(r.broadcastReceiver);
            }
        }
        StandIns.newProcess();
        Application fresh = old.getClass().getDeclaredConstructor().newInstance();
        Context base = old.getBaseContext();
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, fresh));
        ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach", ClassParameter.from(Context.class, base));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", fresh);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", fresh);
        RuntimeEnvironment.application = fresh;
        toasts = 0; // the new application's toasts
        fresh.onCreate();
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
        // the activity's own window is below the dialogs that it showed before it was added
        if (shown.remove(top.getWindow().getDecorView())) shown.add(0, top.getWindow().getDecorView());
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
        int shown = id; // a hidden copy (a hidden tab's list) may come first in the tree
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = id == 0 ? null : roots.get(i).findViewByPredicate(at -> at.getId() == shown && onScreen(at));
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view on screen with id " + idName);
    }

    /** The view with that id name, else the one that shows that text (the whole text first, then a part), topmost windows first. */
    private View find(String target) {
        try {
            return view(target);
        } catch (IllegalArgumentException noId) {
            List<View> roots = windows();
            for (boolean whole : new boolean[] {true, false}) {
                for (int i = roots.size() - 1; i >= 0; i--) {
                    View v = withText(roots.get(i), target, whole);
                    if (v != null) return v;
                }
            }
            throw new IllegalArgumentException("no view on screen with id or text " + target);
        }
    }

    /** Shown, and of a size that a finger can reach (a view of no width or height is on no screen). */
    private static boolean onScreen(View v) {
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    private static View withText(View v, String text, boolean whole) {
        if (!onScreen(v)) return null;
        if (v instanceof TextView) {
            String shown = ((TextView) v).getText().toString().trim();
            if (whole ? shown.equals(text) : shown.contains(text)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text, whole);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap: it reaches the view, or the nearest one around it that takes taps, or the list that the row is in. */
    private static void click(View v) {
        for (View at = v; ; ) {
            ViewParent parent = at.getParent();
            if (parent instanceof AdapterView && !at.hasOnClickListeners()) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            if (at.isClickable() || at.hasOnClickListeners() || !(parent instanceof View)) {
                at.performClick();
                return;
            }
            at = (View) parent;
        }
    }

    /** Taps row n of that list, or of the first list on screen (topmost window first), scrolled into view. */
    private void row(View list, int n) throws Exception {
        if (list == null) {
            List<View> roots = windows();
            for (int i = roots.size() - 1; i >= 0 && list == null; i--) list = firstList(roots.get(i));
            if (list == null) throw new IllegalStateException("no list on screen");
        }
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(n);
            settle(0);
            RecyclerView.ViewHolder row = ((RecyclerView) list).findViewHolderForAdapterPosition(n);
            if (row == null) throw new IllegalArgumentException("no row " + n);
            click(row.itemView);
        } else {
            AdapterView<?> rows = (AdapterView<?>) list;
            rows.setSelection(n);
            settle(0);
            rows.performItemClick(rows.getChildAt(n - rows.getFirstVisiblePosition()), n, rows.getItemIdAtPosition(n));
        }
    }

    private static View firstList(View v) {
        if (!v.isShown()) return null;
        if (v instanceof RecyclerView || v instanceof AdapterView) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A finger on that point of the view (its middle if none): held that long, or moved by (dx, dy) pixels at a
     * finger's pace, a frame's move at a time, then rested on (a quarter second of frames at the same point); then lifted.
     */
    private void touch(View v, float[] point, double seconds, float dx, float dy) throws Exception {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = point != null ? point[0] : v.getWidth() / 2f, y = point != null ? point[1] : v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(v, down, MotionEvent.ACTION_DOWN, at, x, y);
        int moves = (int) Math.ceil(Math.hypot(dx, dy) / 8); // about 500 pixels a second
        for (int i = 1; i <= (moves > 0 ? moves + 15 : 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            int done = Math.min(i, moves);
            send(v, down, MotionEvent.ACTION_MOVE, at, x + dx * done / moves, y + dy * done / moves);
        }
        settle(moves > 0 ? 0 : seconds);
        send(v, down, MotionEvent.ACTION_UP, at, x + dx, y + dy);
        settle(1);
    }

    private static void send(View v, long down, int action, int[] at, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        event.offsetLocation(-at[0], -at[1]);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    public void report(String step) throws Exception {
        System.out.println("== " + step);
        System.out.println("activity: " + (stack.isEmpty() ? "none" : stack.get(stack.size() - 1).get().getClass().getName()));
        for (Intent o : outside) {
            String[] asked = o.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("outside the app: " + (o.getAction() != null ? o.getAction() : o) + (o.getData() != null ? " " + o.getData() : "")
                    + (asked != null ? " " + Arrays.toString(asked) : ""));
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
            if (notified.add(n.getKey() + n.getPostTime())) {
                System.out.println("notification: " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<View> roots = windows();
        for (View root : roots) System.out.print(textsOf(root, true));
        if (roots.isEmpty()) return;
        View base = roots.get(0);
        int w = Math.max(1, base.getWidth()), h = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect place = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, place);
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor((int) (lp.dimAmount * 255) << 24);
            canvas.save();
            canvas.translate(place.left, place.top);
            draw(root, canvas);
            canvas.restore();
            if (root == base) video(root, canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d.png", shot++));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getPath());
    }

    /** Draws the window at the time it is now (the time its views' animations take their step at). */
    private static void draw(View root, Canvas canvas) {
        ReflectionHelpers.callInstanceMethod(Shadow.extract(root), "setDrawingTime", ClassParameter.from(long.class, SystemClock.uptimeMillis()));
        root.draw(canvas);
    }

    /**
     * The camera's picture where the screen shows it: the GPU's part, drawing the player's latest frame (RGBA) on its GL
     * surfaces, and the picture last drawn on a surface view's surface (the WebRTC video).
     */
    private static void video(View v, Canvas canvas) {
        if (!v.isShown()) return;
        NaxVideoFrame frame = NaxPlayer.getInstance().getVideoFrame(0);
        Bitmap picture = v instanceof SurfaceView ? ShadowEglRenderer.picture(((SurfaceView) v).getHolder().getSurface()) : null;
        if (picture == null && v instanceof GLSurfaceView && frame != null && frame.width > 0 && frame.data != null
                && frame.data.length >= frame.width * frame.height * 4) {
            picture = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
            picture.copyPixelsFromBuffer(ByteBuffer.wrap(frame.data, 0, frame.width * frame.height * 4));
        }
        if (picture != null) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            canvas.drawBitmap(picture, null, new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()), null);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) video(((ViewGroup) v).getChildAt(i), canvas);
        }
    }

    /** The texts under v (only those shown, or all of them: a toast's view is in no window here). */
    private static String textsOf(View v, boolean shownOnly) {
        StringBuilder out = new StringBuilder();
        if (v == null || shownOnly && !v.isShown()) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(textsOf(((ViewGroup) v).getChildAt(i), shownOnly));
        }
        return out.toString();
    }
}
