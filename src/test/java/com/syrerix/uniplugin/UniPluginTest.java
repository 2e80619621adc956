/*
 * Drives the plug-in's modules through UniHost the way the page calls them, one job per test, and
 * checks their callbacks, printed lines, log entries and the phone's system services. Each test
 * gets a fresh Robolectric activity with a host built on it, and tearDown destroys that host.
 * Calls are strings of the form Module.method with optional JSON arguments. Asynchronous answers
 * are awaited with waitFor on the start of a printed line; it gives null when nothing matching
 * arrives within its timeout. The UDP tests send datagrams over loopback to port 11400, the port
 * the broadcast module binds once registered.
 */
package com.syrerix.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syrerix.MediaTestData;
import com.syrerix.activity.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import standin.PlayStoreStandIn;

/** Each job of the plug-in, called as the host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UniPluginTest {
    private Activity activity;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with null attributes, where the runner passes the parsed -Dattrs object.
        host = new UniHost(activity, null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void hookProxiesStartWithTheHost() {
        // Building the host runs each app proxy's onCreate hook and prints a line for it, so both
        // proxies must already appear among the host's lines.
        assertTrue(host.lines.contains("hook com.syrerix.uniplugin.SyrerixSdkAppProxy onCreate"));
        assertTrue(host.lines.contains("hook com.syrerix.uniplugin.NaxWebRTCAppProxy onCreate"));
    }

    @Test
    public void getIdentifierAnswersAnErrorWhereThePhoneHasNoOaid() throws Exception {
        host.call("SyrerixCommonModule.getIdentifier");
        // Without an OAID on the phone, the first callback of getIdentifier (#0) carries code -1.
        assertTrue(host.waitFor("callback SyrerixCommonModule.getIdentifier#0", 30000).contains("\"code\":-1"));
    }

    @Test
    public void billingWithoutPlayStoreAnswersUnavailableAndUnpaid() throws Exception {
        // No Play Store is installed here, so the connection's first callback carries responseCode
        // 3 and isReady answers false.
        host.call("BillingClientModule.initialize {\"enableOneTimeProducts\":true}");
        host.call("BillingClientModule.startConnection");
        assertTrue(host.waitFor("callback BillingClientModule.startConnection#0", 30000).contains("\"responseCode\":3"));
        assertEquals(false, host.call("BillingClientModule.isReady"));
        // Two pay calls in a row still bring no pay callback within 500 ms while the billing
        // service can't be reached.
        host.call("SyrerixGoogleModule.pay {\"productId\":\"vip\",\"productType\":\"subs\"}");
        host.call("SyrerixGoogleModule.pay {\"productId\":\"vip\",\"productType\":\"subs\"}");
        assertNull(host.waitFor("callback SyrerixGoogleModule.pay", 500));
        // the reconnection gives up after its retries: no more attempts come
        int attempts = ShadowLog.getLogsForTag("BillingClient").size();
        // The number of BillingClient log entries is taken before and after a 300 ms wait; a
        // further reconnection attempt would add entries and break the equality.
        host.waitFor(null, 300);
        assertEquals(attempts, ShadowLog.getLogsForTag("BillingClient").size());
    }

    @Test
    public void payForAOneTimeProductEndsUnpaidWithAnAnswerToThePage() throws Exception {
        PlayStoreStandIn playStore = new PlayStoreStandIn();
        // priceAmountMicros is in millionths of the currency unit: 1990000 / 1000000 = 1.99,
        // matching the formatted $1.99.
        playStore.add("{\"productId\":\"cloud7\",\"type\":\"inapp\",\"title\":\"Cloud\",\"skuDetailsToken\":\"t\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}");
        StandIns.installPlayStore(playStore);
        host.call("SyrerixGoogleModule.pay {\"productId\":\"cloud7\",\"productType\":\"inapp\"}");
        // the Play Store takes no payment
        assertTrue(host.waitFor("callback SyrerixGoogleModule.pay#0", 30000).contains("\"code\":3"));
    }

    @Test
    public void callStateIsReadAndFollowed() throws Exception {
        host.call("NaxCallModule.getState {}");
        // The first getState callback carries code 0 for the idle phone.
        assertTrue(host.waitFor("callback NaxCallModule.getState#0", 30000).contains("\"code\":0"));
        host.call("NaxCallModule.bindOnCallStateListener {}");
        // Once the listener is bound, a ringing phone-state broadcast reaches the module, which
        // answers through its keepAlive callback with code 1.
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(host.waitFor("callback NaxCallModule.bindOnCallStateListener#0 keepAlive", 30000).contains("\"code\":1"));
    }

    @Test
    public void audioRoutingSwitchesSpeakerAndEarpiece() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The speaker calls change AudioManager before returning, so the state can be checked
        // right after each call without waiting.
        host.call("NaxAudioModule.setPhoneSpeakerOn");
        assertTrue(audio.isSpeakerphoneOn());
        host.call("NaxAudioModule.setPhoneSpeakerOff");
        assertFalse(audio.isSpeakerphoneOn());
        host.call("NaxAudioModule.setAudioPlayByEarPhone");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void udpBroadcastReachesThePageUntilUnregistered() throws Exception {
        host.call("SyrerixUdpBroadcastModule.registerDeviceBroadcast");
        String line = null;
        // The module opens its socket asynchronously, so the datagram is resent every 100 ms for
        // up to 300 rounds (about 30 s) until the host prints a global DeviceBroadcastEvent.
        for (int i = 0; i < 300 && line == null; i++) {
            send("{\"devId\":\"5e01\"}");
            line = host.waitFor("global DeviceBroadcastEvent", 100);
        }
        assertNotNull(line);
        assertTrue(line.contains("5e01"));
        host.call("SyrerixUdpBroadcastModule.unregisterDeviceBroadcast");
        // Clearing the lines leaves only what arrives after unregistering; String.valueOf turns a
        // null (nothing arrived) into "null", which doesn't contain 5e02.
        host.lines.clear();
        send("{\"devId\":\"5e02\"}");
        assertFalse(String.valueOf(host.waitFor("global", 300)).contains("5e02"));
    }

    @Test
    public void udpBroadcastKeepsReachingThePageAfterADatagramThatIsNotJson() throws Exception {
        host.call("SyrerixUdpBroadcastModule.registerDeviceBroadcast");
        String line = null;
        for (int i = 0; i < 300 && line == null; i++) {
            send("{\"devId\":\"5e01\"}");
            line = host.waitFor("5e01", 100);
        }
        assertNotNull(line);
        // A datagram that isn't JSON must not stop the receiver: the following loop only ends once
        // 5e02 gets through after it.
        send("hello");
        line = null;
        for (int i = 0; i < 300 && line == null; i++) {
            send("{\"devId\":\"5e02\"}");
            line = host.waitFor("5e02", 100);
        }
        assertNotNull(line);
    }

    @Test
    public void udpBroadcastStopsTryingWhileThePortIsTaken() throws Exception {
        // Holding port 11400 makes the module's bind fail; the WARN count must reach one and stay
        // at one after a further 300 ms, so the module stops retrying.
        try (DatagramSocket taken = new DatagramSocket(11400)) {
            host.call("SyrerixUdpBroadcastModule.registerDeviceBroadcast");
            assertTrue(MediaTestData.waitFor(() -> bindFailures() > 0, 30000));
            host.waitFor(null, 300);
            assertEquals(1, bindFailures());
        }
    }

    private static long bindFailures() {
        // Counts WARN entries under the console tag, which the bind failure produces.
        return ShadowLog.getLogsForTag("console").stream().filter(log -> log.type == Log.WARN).count();
    }

    /**
     * Each datagram goes out from a fresh unbound socket to loopback port 11400.
     */
    private static void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 11400));
        }
    }
}
