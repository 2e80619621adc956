package com.syrerix.uniplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.syrerix.activity.StandIns;
import com.syrerix.rtc.SyrerixRtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CameraStandIn;
import standin.PlayStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in's start example (not a test; run by name, see README):
 * -Dcalls='Name.method {json}; step …', -Dattrs='{"Component":{"attr":"v","@event":""}}'. Besides calls, the
 * steps of the phone and its user: "wait ms", "allow [permission …]", "deny", "back", "ring", "hangup",
 * "wifi SSID …", "broadcast", "show Component", and AppRunner's "tap id-or-text" on the pages that a module opens,
 * whose texts and screen are printed and saved after each step while one is open. -Dwait=ms keeps taking callbacks
 * after the last step, -Dvoice=file is what the phone's microphone hears (16-bit PCM, in a loop). It starts the
 * stand-in camera (id -Dcamera, default cam01, SD card -Dcamera.sdcard) on loopback, port -Dport (default any free
 * one), which streams its picture to a WebRTC answer; "$port" in the calls stands for its port, "$doc" for the page's
 * documents folder, "$key" or "$key@text" for key's value in the newest callback or event (with text in it) that
 * holds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w360dp-h640dp", shadows = {com.syrerix.ShadowPhoneSurfaces.Plain.class, com.syrerix.ShadowPhoneSurfaces.OpenGl.class})
public class UniPluginRunner {
    private Activity activity;
    private UniHost host;
    private CameraStandIn camera;
    private ActivityController<? extends Activity> page;
    /** the pages on screen, as AppRunner keeps the app's screens: the module's page and those it opens */
    private final com.syrerix.AppRunner screens = new com.syrerix.AppRunner();
    private int cameraSeen;
    private int pageRequest;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        camera = new CameraStandIn(System.getProperty("camera", "cam01"));
        camera.webRtcLive = true; // it streams its H.264 picture to the WebRTC session it offered, once the answer is in
        if (System.getProperty("camera.sdcard") != null) camera.loadSdcard(new java.io.File(System.getProperty("camera.sdcard")));
        if (System.getProperty("camera.wifi") != null) camera.settings.put("wifiName", System.getProperty("camera.wifi")); // -Dcamera.wifi: the Wi-Fi it joined at setup
        String port = String.valueOf(camera.start(Integer.parseInt(System.getProperty("port", "0"))));
        SyrerixRtcEngine.apGatewayHost = "127.0.0.1";
        SyrerixRtcEngine.apGatewayPort = camera.port();
        hear(System.getProperty("voice"));
        // the phone's Play Store, whose billing service sells the products that the app's developer entered
        PlayStoreStandIn playStore = new PlayStoreStandIn();
        for (Object product : JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/standin-data.json"))),
                StandardCharsets.UTF_8)).getJSONArray("play")) {
            playStore.add(JSON.toJSONString(product));
        }
        StandIns.installPlayStore(playStore);
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        host = new UniHost(activity, JSON.parseObject(System.getProperty("attrs", "{}")));
        host.print("camera " + camera.deviceId + " on 127.0.0.1:" + port);
        // the page's documents folder (uni-app's "_doc/"), as the page hands its absolute path to the plug-in
        String doc = new java.io.File("target/doc").getAbsolutePath() + java.io.File.separator;
        new java.io.File(doc).mkdirs();
        for (String step : System.getProperty("calls", "").split(";\\s*(?=[A-Za-z])")) {
            try {
                step(bind(step.trim().replace("$port", port).replace("$doc", doc)));
            } catch (Exception e) {
                host.print("error " + e);
            }
            phone();
            if (page != null) screens.report(step);
        }
        host.waitFor(null, Long.parseLong(System.getProperty("wait", "2000")));
        host.print("camera received " + camera.talkback.size() + " bytes of talkback; the phone played " + played + " bytes");
        host.destroy();
        camera.stop();
    }

    private void step(String step) throws Exception {
        String[] words = step.split("\\s+");
        switch (words[0]) {
            case "":
                break;
            case "wait":
                host.waitFor(null, Long.parseLong(words[1]));
                break;
            case "allow":
            case "deny":
                answer(words);
                break;
            case "back":
            case "tap":
                host.print(step);
                screens.step(words[0], step.substring(words[0].length()).trim());
                break;
            case "ring":
            case "hangup":
                host.print(step);
                TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                boolean ring = words[0].equals("ring");
                shadowOf(phone).setCallState(ring ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE);
                activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
                        ring ? TelephonyManager.EXTRA_STATE_RINGING : TelephonyManager.EXTRA_STATE_IDLE));
                break;
            case "wifi":
                host.print(step);
                List<ScanResult> networks = new ArrayList<>();
                for (int i = 1; i < words.length; i++) {
                    ScanResult network = ScanResultFactory.newScanResult();
                    network.SSID = words[i];
                    network.BSSID = String.format("02:00:00:00:00:%02x", i);
                    network.capabilities = "[WPA2-PSK-CCMP][ESS]";
                    network.level = -50;
                    network.frequency = 2437;
                    networks.add(network);
                }
                shadowOf(wifi()).setScanResults(networks);
                break;
            case "show":
                host.print(step);
                host.show(words[1]);
                break;
            case "broadcast":
                host.print("camera broadcasts");
                camera.broadcast(11400);
                break;
            default:
                host.print("call " + step);
                host.call(step);
        }
    }

    /** "$key" ("$key@text"): the value of key in the newest callback or event (that holds text) that holds it, as JSON. */
    private String bind(String step) {
        Matcher m = Pattern.compile("\\$([A-Za-z_]\\w*)(?:@([\\w.#]+))?").matcher(step);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = host.value(m.group(1), m.group(2) == null ? "" : m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }

    /** The user's answer to the last permission dialog, or to the named permissions that the page asks for. */
    private void answer(String[] words) {
        boolean allow = words[0].equals("allow");
        String[] asked;
        int requestCode = -1;
        if (words.length > 1) {
            asked = new String[words.length - 1];
            for (int i = 1; i < words.length; i++) {
                asked[i - 1] = words[i].contains(".") ? words[i] : "android.permission." + words[i];
            }
        } else {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null) {
                host.print("no permission asked");
                return;
            }
            asked = request.requestedPermissions;
            requestCode = request.requestCode;
        }
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(asked);
        }
        host.print((allow ? "allowed " : "denied ") + String.join(" ", asked));
        if (requestCode >= 0) {
            host.permissionResult(requestCode, asked, results);
        }
    }

    /**
     * What the phone does after a step: opens the page a module started, and the pages that it opens (closing those that
     * finish), joins the network it enabled, leaves the joined network once it is forgotten; prints what the camera got.
     */
    private void phone() throws Exception {
        ShadowActivity.IntentForResult started = page != null ? null : shadowOf(activity).getNextStartedActivityForResult();
        if (page != null) {
            screens.follow();
        }
        shadowOf(activity).clearNextStartedActivities();
        if (page != null && !screens.stack.contains(page)) {
            closePage();
        }
        if (started != null && started.intent.getComponent() != null) {
            pageRequest = started.requestCode;
            screens.open(started.intent);
            page = screens.stack.get(screens.stack.size() - 1);
            host.print("page " + page.get().getClass().getSimpleName() + " opened");
        }
        for (; cameraSeen < camera.requests.size(); cameraSeen++) {
            if (com.syrerix.RunDevices.SIGNALLING.contains(camera.requests.get(cameraSeen).optInt("code", -1))) continue;
            host.print("camera got " + camera.requests.get(cameraSeen));
        }
        Pair<Integer, Boolean> enabled = shadowOf(wifi()).getLastEnabledNetwork();
        if (enabled != null && enabled.first != wifi().getConnectionInfo().getNetworkId()) {
            for (WifiConfiguration network : wifi().getConfiguredNetworks()) {
                if (network.networkId == enabled.first) {
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(network.SSID.replace("\"", ""));
                    shadowOf(info).setNetworkId(network.networkId);
                    shadowOf(info).setFrequency(2437);
                    shadowOf(wifi()).setConnectionInfo(info);
                    host.print("phone joined " + network.SSID);
                }
            }
        }
        // as on Android, removing the joined network's configuration leaves that network
        WifiInfo current = wifi().getConnectionInfo();
        if (current.getNetworkId() != -1 && wifi().getConfiguredNetworks().stream().noneMatch(n -> n.networkId == current.getNetworkId())) {
            shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
            host.print("phone left " + current.getSSID());
        }
    }

    /** The page ends: its result goes back through the host, as uni-app hands it to the modules. */
    private void closePage() {
        Activity closed = page.get();
        host.activityResult(pageRequest, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        page = null;
        host.print("page " + closed.getClass().getSimpleName() + " closed");
    }

    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone's microphone hears the file's bytes in a loop, at the recorder's rate (none: silence). */
    private static void hear(String file) throws Exception {
        byte[] voice = file == null ? new byte[2] : Files.readAllBytes(Paths.get(file));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                java.util.concurrent.locks.LockSupport.parkNanos(size * 1_000_000_000L / (2L * record.getSampleRate() * record.getChannelCount()));
                for (int i = 0; i < size; i++, at = (at + 1) % voice.length) {
                    buffer[offset + i] = voice[at];
                }
                return size;
            }
        });
    }
}
