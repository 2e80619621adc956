package com.syrerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrerix.activity.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CameraStandIn;
import standin.PlayStoreStandIn;

/**
 * What is around the phone in a run of the start command: the run's camera, set from system properties
 * (-Dcamera id, -Dcamera.model, -Dcamera.webrtc, -Dcamera.sdcard folder), which advertises over Bluetooth until it
 * is written a Wi-Fi over GATT, then joins it and binds itself at the backend; FCM, which takes the push
 * server's messages to the app's messaging service; the Play Store's billing service; and the data that staff and other users entered,
 * from the data file -Dstandin.data (stubs/standin-data.json); the browser; the script of the prize draw page. It prints
 * what the camera and the ad server got. AppRunner calls tick() as time passes.
 */
public final class RunDevices {
    /** the P2P server's signalling and keep-alive, and the wrappers of forwarded commands, whose content follows: not printed */
    public static final List<Integer> SIGNALLING = List.of(10, 20, 30, 36, 50, 52, 54, 100, 110, 301, 502);
    private static final String SERVICE = "0000FFF9-0000-1000-8000-00805F9B34FB", WRITE = "0000fff8-0000-1000-8000-00805f9b34fb";
    final CameraStandIn camera;
    private final StandIns standIns;
    /** the camera as the phone's Bluetooth sees it, advertising a name the app looks for */
    private final BluetoothDevice bluetooth = ShadowBluetoothDevice.newInstance("02:00:00:00:5C:10");
    private final List<BluetoothGatt> connected = new ArrayList<>();
    private boolean joined;
    private long advertised;
    /** how much of what the camera and the ad server got is printed, and the talkback's size at the last look */
    private int cameraSeen, adSeen, talkSeen, talkLast, repeats;
    /** the last command printed, and when a command last came (its repeats are counted) or the talkback last grew */
    private String command;
    private long commandAt, talkAt;
    /** what the phone's speaker played, how much of it is printed, its size at the last look and when it last grew */
    private final java.util.concurrent.atomic.AtomicLong played = new java.util.concurrent.atomic.AtomicLong();
    private long playedSeen, playedLast, playedAt;
    private static final String PAGE = "file:///android_asset/prize_draw/index.html";
    /** the page's prizes, as its script lists them: pid and name */
    private static final String[][] PRIZES = {{"cloud7", "7-day cloud storage"}, {"cloud30", "30-day cloud storage"}, {"points50", "50 points"},
            {"points100", "100 points"}, {"none", "Try again"}, {"cloud3", "3-day cloud storage"}};
    /** the prize draw page on screen, what the app last had it run, its count of draws, and the wheel's stop (cell, time) while it turns */
    private WebView page;
    private boolean pageOnTop;
    private Object evaluated;
    private int draws, wheelAt = -1;
    private long wheelStops;

    RunDevices(StandIns standIns) throws Exception {
        this.standIns = standIns;
        camera = new CameraStandIn(System.getProperty("camera", "standin-cam"));
        camera.model = System.getProperty("camera.model", camera.model);
        camera.webRtcLive = Boolean.getBoolean("camera.webrtc");
        if (System.getProperty("camera.sdcard") != null) camera.loadSdcard(new File(System.getProperty("camera.sdcard")));
        shadowOf(bluetooth).setName("NAX_2_" + camera.deviceId);
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                new File(System.getProperty("standin.data", "stubs/standin-data.json")).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        standIns.backend.load(data.getAsJsonObject("backend"));
        // the settings the run's camera holds, which it reports as its state (a list stays a list)
        for (Map.Entry<String, com.google.gson.JsonElement> setting : data.getAsJsonObject("camera").entrySet()) {
            camera.settings.put(setting.getKey(), setting.getValue().isJsonArray()
                    ? new JSONArray(setting.getValue().toString()) : setting.getValue().getAsString());
        }
        for (Map.Entry<String, com.google.gson.JsonElement> config : data.getAsJsonObject("adpConfigs").entrySet()) {
            standIns.ads.configs.put(config.getKey(), config.getValue().toString());
        }
        // the phone's Play Store, whose billing service sells the products that the app's developer entered
        PlayStoreStandIn playStore = new PlayStoreStandIn();
        for (com.google.gson.JsonElement product : data.getAsJsonArray("play")) playStore.add(product.toString());
        StandIns.installPlayStore(playStore);
        // the phone's browser, which opens web addresses outside the app
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
        // the phone's microphone hears silence, at the recorder's rate
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                java.util.concurrent.locks.LockSupport.parkNanos(size * 1_000_000_000L / (2L * record.getSampleRate() * record.getChannelCount()));
                java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
                return size;
            }
        });
    }

    /** What the camera, FCM and the page's script on the top screen do meanwhile. */
    void tick(Activity top) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!joined && adapter.isEnabled() && System.currentTimeMillis() - advertised > 500) {
            advertised = System.currentTimeMillis();
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(bluetooth, -50, new byte[0]);
            }
        }
        for (BluetoothGatt gatt : shadowOf(bluetooth).getBluetoothGatts()) {
            if (!connected.contains(gatt)) {
                // the app connects: the camera offers its service, whose characteristic takes the Wi-Fi details
                connected.add(gatt);
                BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                shadowOf(gatt).addDiscoverableService(service);
                shadowOf(gatt).notifyConnection(bluetooth.getAddress());
            }
            byte[] written = shadowOf(gatt).getLatestWrittenBytes();
            if (!joined && written != null) {
                joined = true;
                System.out.println("camera " + camera.deviceId + " joined " + camera.joinWifi(written, standIns.backend.url()) + " and bound itself");
            }
        }
        deliverPushes();
        page(top);
        received();
    }

    /**
     * What the camera and the ad server got since the last look: commands with their values (a repeated one counted), talkback
     * once it pauses, ad events; and what the phone's speaker played, once it pauses.
     */
    private void received() {
        long now = System.currentTimeMillis();
        if (now - commandAt > 300) sameAgain();
        for (; cameraSeen < camera.requests.size(); cameraSeen++) {
            JSONObject request = camera.requests.get(cameraSeen);
            if (SIGNALLING.contains(request.optInt("code", -1))) continue;
            String text = request.toString();
            commandAt = now;
            if (text.equals(command)) {
                repeats++;
                continue;
            }
            sameAgain();
            command = text;
            System.out.println("camera got " + (text.length() > 160 ? text.substring(0, 160) + "…" : text));
        }
        int talk = camera.talkback.size();
        if (talk != talkLast) talkAt = now;
        if (talk > talkSeen && now - talkAt > 300) {
            System.out.println("camera got " + (talk - talkSeen) + " bytes of talkback");
            talkSeen = talk;
        }
        talkLast = talk;
        long sound = played.get();
        if (sound != playedLast) playedAt = now;
        if (sound > playedSeen && now - playedAt > 300) {
            System.out.println("the phone played " + (sound - playedSeen) + " bytes of sound");
            playedSeen = sound;
        }
        playedLast = sound;
        for (; adSeen < standIns.ads.events.size(); adSeen++) {
            JSONObject event = standIns.ads.events.get(adSeen);
            System.out.println(("ad server got " + event.optString("event") + " " + event.optString("adUnitId") + " " + event.optString("source")).trim()
                    .replaceAll(" +", " ") + (event.has("message") ? ": " + event.optString("message") : ""));
        }
    }

    /** The count of the last command's repeats, once they stop; the next command is printed again. */
    private void sameAgain() {
        if (repeats > 0) System.out.println("camera got it " + repeats + " more times");
        repeats = 0;
        command = null;
    }

    /**
     * The prize draw page's script (assets/prize_draw/index.html), which Robolectric's WebView doesn't run: as the
     * page loads it asks the bridge "Android" for the user and language and reports itself mounted; it runs what the
     * app evaluates (window.play(index, duration), window.onGoBack()); its Math.random is -Dpage.random when given.
     */
    private void page(Activity top) throws Exception {
        WebView view = top == null ? null : webView(top.getWindow().getDecorView());
        pageOnTop = false;
        if (view == null) return;
        org.robolectric.shadows.ShadowWebView shadow = shadowOf(view);
        if (view != page) {
            if (!PAGE.equals(shadow.getLastLoadedUrl()) || shadow.getJavascriptInterface("Android") == null) return;
            page = view;
            evaluated = shadow.getLastEvaluatedJavascriptCallback();
            draws = 0;
            wheelAt = -1;
            bridge("getUserInfo");
            bridge("getLanguage");
            bridge("onMounted");
        }
        pageOnTop = true;
        if (shadow.getLastEvaluatedJavascriptCallback() != evaluated) {
            evaluated = shadow.getLastEvaluatedJavascriptCallback();
            String script = shadow.getLastEvaluatedJavascript();
            System.out.println("page runs " + script);
            Matcher play = Pattern.compile("window\\.play\\((-?\\d+),\\s*(\\d+)\\)").matcher(script);
            if (play.find()) play(Integer.parseInt(play.group(1)), Integer.parseInt(play.group(2)));
            else if (script.contains("window.onGoBack()")) bridge("closeWebView");
        }
        if (wheelAt >= 0 && System.currentTimeMillis() >= wheelStops) {
            // the wheel stops: the page shows the prize and hands it to the app with the page's count of draws
            String[] prize = PRIZES[wheelAt];
            wheelAt = -1;
            draws++;
            System.out.println("page shows " + prize[1]);
            if (!prize[0].equals("none")) bridge("setPid", new JSONObject().put("pid", prize[0]).put("count", draws).toString());
            bridge("showToast", prize[1]);
        }
    }

    /** The page's window.play: the wheel turns for that long and stops at that cell, or at one Math.random picks. */
    private void play(int index, int duration) {
        wheelAt = index >= 0 ? index : (int) Math.floor(Double.parseDouble(System.getProperty("page.random", String.valueOf(Math.random()))) * PRIZES.length);
        wheelStops = System.currentTimeMillis() + duration;
    }

    /** A tap on one of the page's buttons: back, draw, claim, ad or rule. */
    private void pageButton(String button) throws Exception {
        if (!pageOnTop) throw new IllegalStateException("no page with a script on screen");
        switch (button) {
            case "back": bridge("goBack"); break;
            case "draw": play(-1, 2000); break;
            case "claim": bridge("receiveAward"); break;
            case "ad": bridge("showAD"); break;
            case "rule": bridge("goRule"); break;
            default: throw new IllegalArgumentException("the page's buttons are back, draw, claim, ad and rule");
        }
    }

    /** Calls a method of the page's bridge, as its script does, and prints what it returns. */
    private void bridge(String name, String... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        if (bridge == null) return; // the page is closed
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            try {
                Object answer = method.invoke(bridge, (Object[]) args);
                System.out.println("page calls Android." + name + "(" + String.join(", ", args) + ")" + (answer != null ? " = " + answer : ""));
            } catch (InvocationTargetException e) {
                System.out.println("page calls Android." + name + "(" + String.join(", ", args) + "): " + e.getCause());
            }
            return;
        }
        throw new IllegalStateException("the bridge has no " + name);
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** FCM: each message for this install's token goes to the app's messaging service, as FCM starts it. */
    private void deliverPushes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Map.Entry<String, JSONObject> message : standIns.push.outbox) {
            standIns.push.outbox.remove(message);
            if (!message.getKey().equals(FirebaseMessaging.getInstance().getToken().getResult())) continue;
            Bundle data = new Bundle();
            for (String key : (Iterable<String>) message.getValue()::keys) data.putString(key, message.getValue().getString(key));
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
            Class<? extends Service> type = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            int shown = shadowOf(notifications).size();
            ((FirebaseMessagingService) Robolectric.buildService(type).create().get()).onMessageReceived(new RemoteMessage(data));
            for (Notification n : shadowOf(notifications).getAllNotifications().subList(shown, shadowOf(notifications).size())) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** Steps: the camera's alert and online state, and a push about it from the backend through the push server. */
    boolean step(String[] p) throws Exception {
        switch (p[0]) {
            case "alert": camera.alert(standIns.backend.url()); return true;
            case "page": pageButton(p.length > 1 ? p[1].trim() : ""); return true;
            case "offline":
            case "online": camera.reportOnline(standIns.backend.url(), p[0].equals("online")); return true;
            case "push":
                // as the backend does for an alarm: to the client id that each of the camera's owners uploaded
                Map<String, Object> device = standIns.backend.devices.get(camera.deviceId);
                String text = p.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(p, 1, p.length)) : "";
                boolean sent = false;
                for (Map<String, Object> user : standIns.backend.users.values()) {
                    if (device == null || !((List<?>) device.get("owners")).contains(user.get("userId")) || user.get("setCID") == null) continue;
                    String msgId = standIns.push.send((String) user.get("setCID"), new JSONObject().put("push_type", "ALARM")
                            .put("title", device.get("devicesName")).put("body", text).put("params", new JSONObject().put("devicesCode", camera.deviceId).toString()));
                    System.out.println("push " + msgId + " to " + user.get("setCID"));
                    sent = true;
                }
                if (!sent) System.out.println("push: no owner of the camera has uploaded a client id");
                return true;
            default: return false;
        }
    }
}
