package com.syrerix;

import static org.robolectric.Shadows.shadowOf;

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
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrerix.activity.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.CameraStandIn;
import standin.PlayStoreStandIn;

/**
 * What is around the phone in a run of the start command: the run's camera, set from system properties
 * (-Dcamera id, -Dcamera.model, -Dcamera.webrtc, -Dcamera.sdcard folder), which advertises over Bluetooth until it
 * is written a Wi-Fi over GATT, then joins it and binds itself at the backend; FCM, which takes the push
 * server's messages to the app's messaging service; the Play Store's billing service; and the data that staff and other users entered,
 * from the data file -Dstandin.data (stubs/standin-data.json). AppRunner calls tick() as time passes.
 */
final class RunDevices {
    private static final String SERVICE = "0000FFF9-0000-1000-8000-00805F9B34FB", WRITE = "0000fff8-0000-1000-8000-00805f9b34fb";
    final CameraStandIn camera;
    private final StandIns standIns;
    /** the camera as the phone's Bluetooth sees it, advertising a name the app looks for */
    private final BluetoothDevice bluetooth = ShadowBluetoothDevice.newInstance("02:00:00:00:5C:10");
    private final List<BluetoothGatt> connected = new ArrayList<>();
    private boolean joined;
    private long advertised;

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
        // the settings the run's camera holds, which it reports as its state
        for (Map.Entry<String, com.google.gson.JsonElement> setting : data.getAsJsonObject("camera").entrySet()) {
            camera.settings.put(setting.getKey(), setting.getValue().getAsString());
        }
        for (Map.Entry<String, com.google.gson.JsonElement> config : data.getAsJsonObject("adpConfigs").entrySet()) {
            standIns.ads.configs.put(config.getKey(), config.getValue().toString());
        }
        // the phone's Play Store, whose billing service sells the products that the app's developer entered
        PlayStoreStandIn playStore = new PlayStoreStandIn();
        for (com.google.gson.JsonElement product : data.getAsJsonArray("play")) playStore.add(product.toString());
        StandIns.installPlayStore(playStore);
    }

    /** What the camera and FCM do meanwhile. */
    void tick() throws Exception {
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
