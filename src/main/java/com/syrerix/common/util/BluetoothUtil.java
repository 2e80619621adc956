/*
 * Finds nearby BLE devices by name and sends them a JSON payload over GATT. start() scans, and
 * each result whose name (from the device or parsed from the scan record) starts with "a9", "A9",
 * "NAX_2" or "NAX_0" is posted on the EventBus as "event_device_bluetooth_found" when
 * Config.notBlueToothChick() allows. connectGatt then stores the token and pass code and connects;
 * once services are discovered, connectBluetoothGatt writes the payload to a fixed characteristic.
 * initBluetooth must come first, since the scan callback and the connection use its context.
 */
package com.syrerix.common.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.bean.AnyEventType;
import com.syrerix.common.config.Config;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BluetoothUtil {
    Context context;
    String token;
    String passCode;
    /**
     * Fixed service and characteristic UUIDs for the write; if the peer lacks either of them,
     * nothing is sent.
     */
    String serviceId = "0000FFF9-0000-1000-8000-00805F9B34FB";
    String writeId = "0000fff8-0000-1000-8000-00805f9b34fb";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private SysLanguageHelper sysLanguageHelper;

    public void initBluetooth(Context context) {
        this.context = context;
    }

    public void bind() {

    }

    /**
     * Returns -1 when the device has no Bluetooth adapter, -2 when Bluetooth is off, and 0 once an
     * LE scan has started; a running scan is stopped and restarted so the callback is registered
     * only once.
     */
    public int start() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (null == mBluetoothAdapter) {
            LogUtil.e("不支持蓝牙");
            return -1;
        }
        if (mBluetoothAdapter.isEnabled()) {
            if (isScan) {
                cancelDiscover();
            }
            startDiscover();
        } else {
            return -2;
        }
        return 0;
    }

    /**
     * Any previous connection is closed first, so only one GATT is held. autoConnect is false,
     * which asks for a direct connection; token and passCode are kept for the write made later
     * from the callback.
     */
    @SuppressLint("MissingPermission")
    public void connectGatt(BluetoothDevice device, String token, String passCode) {
        this.token = token;
        this.passCode = passCode;
        releaseGatt();
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
    }

    @SuppressLint("MissingPermission")
    private void releaseGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private boolean isScan = false;
    /**
     * Results are dropped without BLUETOOTH_SCAN on Android 12 and later, or without BLUETOOTH on
     * older versions.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            {
                try {
                    String name = null;
                    if (device != null && device.getName() != null && !device.getName().isEmpty()) {
                        name = device.getName();
                    } else {
                        name = Config.getBluetoothName(scanRecord);
                    }
                    // Prefixes are case-sensitive: "A9_01" and "NAX_2x" match, while "nax_2x" and
                    // "A8" do not.
                    if (name != null && !name.isEmpty()
                            && (name.startsWith("a9") || name.startsWith("A9") || name.startsWith("NAX_2") || name.startsWith("NAX_0"))) {
                        LogUtil.d("TAG", "new Device name  " + name);
                        // A matching device is posted only when Config.notBlueToothChick() returns
                        // true; otherwise it is just logged.
                        if (Config.notBlueToothChick()) {
                            LogUtil.d("TAG", "new Device name  发送");
                            EventBus.getDefault().post(new AnyEventType("event_device_bluetooth_found", 0, device));
                        }
                    }

                } catch (NullPointerException e) {

                }
            }

        }
    };

    /**
     * Sends only when the service, the characteristic and the connect permission
     * (BLUETOOTH_CONNECT on Android 12 and later, BLUETOOTH before that) are all present; each
     * failure returns silently. The value is the JSON text of s = token, p = passCode, u = the
     * stored "userid" (empty if unset) and tz = the GMT time zone from SysLanguageHelper.
     */
    public void connectBluetoothGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            BluetoothGattService bluetoothGattService = bluetoothGatt.getService(UUID.fromString(serviceId));
            if (bluetoothGattService == null) return;
            BluetoothGattCharacteristic writeCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(writeId));
            if (writeCharacteristic == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            {
                {
                    sysLanguageHelper = new SysLanguageHelper();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("s", token);
                    jsonObject.put("p", passCode);
                    jsonObject.put("u", SharedPreUtil.getString("userid", ""));
                    jsonObject.put("tz", sysLanguageHelper.getGmtTimeZone());
                    writeCharacteristic.setValue(String.valueOf(jsonObject));

                    // The write is only queued here; its result arrives in onCharacteristicWrite,
                    // which just logs the status.
                    bluetoothGatt.writeCharacteristic(writeCharacteristic);
                    Log.e("TAG", "writeBluetoothGatt ---- send" + token);
                }
            }
        } else {
            LogUtil.d("TAG", "-------------- 空");
        }
    }

    /**
     * Stops scanning and closes the GATT connection.
     */
    public void close() {
        cancelDiscover();
        releaseGatt();
    }

    /**
     * Unlike close, this leaves any running scan going.
     */
    public void unBind() {
        releaseGatt();
    }

    /**
     * These callbacks run on a Binder thread, not the main thread. The flow is connected, then
     * discoverServices, then onServicesDiscovered, then connectBluetoothGatt.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Only a connected state starts discovery; a disconnect is just logged, and the GATT
            // stays open until releaseGatt.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
            }
            Log.e("TAG", "onConnectionStateChange ----" + newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.e("TAG", "onServicesDiscovered ----" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectBluetoothGatt(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e("TAG", "onCharacteristicRead ----" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e("TAG", "onCharacteristicWrite ----" + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.e("TAG", "onDescriptorWrite ----" + status);
            // A descriptor write also sends the payload again.
            connectBluetoothGatt(gatt);
        }
    };

    /**
     * isScan tracks whether the scan callback is registered, so start() can stop it before
     * registering it again.
     */
    @SuppressLint("MissingPermission")
    private void startDiscover() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(leScanCallback);
            isScan = true;
        }
    }

    @SuppressLint("MissingPermission")
    private void cancelDiscover() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(leScanCallback);
            isScan = false;
        }

    }
}
