/*
 * Runs Play Billing purchases for registered Activity pages and reports each outcome to the page's
 * listener as a JSONObject with a numeric code. A call to pay claims the single active
 * PaymentSession and waits for a connected client through runWhenBillingReady. It then queries
 * product details and launches the flow; onPurchasesUpdated matches returned purchases back to a
 * session, has the server check them through CommonProtocol, and only then acknowledges or
 * consumes them. Sessions are kept per purchase token in memory and in SharedPreferences, so
 * activate and queryOldOrder can recover unfinished purchases after a page or the process goes
 * away. Results that find no listener are parked for a minute and replayed by register, and the
 * client is ended by a delayed release once nothing is in progress.
 */
package com.syrerix.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.syrerix.base.BaseProtocol;
import com.syrerix.base.CommonProtocol;
import com.syrerix.bean.GooglePlayBean;
import com.syrerix.common.config.Config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class SyrerixGooglePay implements PurchasesUpdatedListener {

    private final String TAG = SyrerixGooglePay.class.getSimpleName();
    /**
     * Built by init and set back to null by releaseBillingClientIfIdle, both under connectionLock;
     * volatile because billing callbacks and main-thread runnables read it without that lock, so
     * code reading it must tolerate it turning null between calls.
     */
    private volatile BillingClient mBillingclient; //Google 支付
    private static SyrerixGooglePay instance;
    /**
     * Set by init from the application context of whatever context is passed; persistence,
     * package-name lookup and client creation all return early or fail while it is still null.
     */
    private Context applicationContext;
    JSONArray jsonArray = new JSONArray();
    /**
     * Message.what value for the pay-wait countdown; each tick is sent one second after the
     * previous one by sendHandlerMessage.
     */
    private final int MSG_PAY_WAIT = 10001;
    /**
     * Seconds left in that countdown; pay resets it to 30, and each MSG_PAY_WAIT tick lowers it by
     * one until it reaches zero and code 364 is sent.
     */
    private int payWaitTime = 30;
    /**
     * Becomes true once a flow has launched, a result has come back or a failure was reported;
     * while true, the next countdown tick removes further ticks instead of counting down.
     */
    private boolean isAfootPay = false;
    /**
     * registrationLock guards registrations and deferredPaymentResults, paymentLock guards the
     * session, token and product-type collections, and connectionLock guards the connection flag,
     * the ready-task queue and replacing mBillingclient.
     */
    private final Object registrationLock = new Object();
    private final Object paymentLock = new Object();
    private final Object connectionLock = new Object();
    /**
     * Newest entry last; every lookup scans from the end, so the page that most recently
     * registered or was activated wins over older live pages.
     */
    private final List<ListenerRegistration> registrations = new ArrayList<>();
    /**
     * Results that found no pay listener when sent; each is kept for at most
     * DEFERRED_PAYMENT_RESULT_TTL_MS and handed out by register to a matching page.
     */
    private final List<DeferredPaymentResult> deferredPaymentResults = new ArrayList<>();
    /**
     * Sessions taken out of activePaymentSession by the orphan grace timer or the flow timeout,
     * kept up to DETACHED_PAYMENT_SESSION_TTL_MS so a late Play callback can still be matched to
     * them.
     */
    private final List<PaymentSession> detachedPaymentSessions = new ArrayList<>();
    /**
     * Keyed by purchase token; holds sessions whose purchase is pending or under verification, so
     * repeated callbacks and retries for one token resolve to the same session object.
     */
    private final Map<String, PaymentSession> pendingPaymentSessions = new HashMap<>();
    /**
     * In-memory copy of what is saved under KEY_PENDING_PAYMENT_SESSIONS; an entry leaves only
     * when its purchase is acknowledged or consumed, or when it is found invalid or older than
     * thirty days during loading.
     */
    private final Map<String, PersistedPaymentSession> persistedPaymentSessions = new HashMap<>();
    /**
     * Last time a pending notice was sent per token, used by notifyPayPending to drop repeats
     * inside PENDING_NOTIFICATION_DEDUP_MS.
     */
    private final Map<String, Long> pendingNotificationTimes = new HashMap<>();
    /**
     * Failure count per token and the retry runnable queued for it; both are cleared on
     * verification success and when the persisted session is removed.
     */
    private final Map<String, Integer> purchaseVerificationRetryCounts = new HashMap<>();
    private final Map<String, Runnable> purchaseVerificationRetryRunnables = new HashMap<>();
    /**
     * productId to productType, filled from pay, product and purchase queries and the persisted
     * store; resolveProductType falls back to it when a session has no type.
     */
    private final Map<String, String> knownProductTypes = new HashMap<>();
    /**
     * Tokens whose server verification is running; verifyPurchaseAndFinalize returns early for a
     * token already in this set.
     */
    private final Set<String> purchaseVerificationsInFlight = new HashSet<>();
    /**
     * Tokens whose success result was already delivered, so a repeated verification of the same
     * token finalizes again without reporting success twice.
     */
    private final Set<String> deliveredPurchaseSuccessTokens = new HashSet<>();
    /**
     * Keys of owner class, user id and product type for old-order queries awaiting a response, so
     * the same query is not sent twice at once.
     */
    private final Set<String> oldOrderQueriesInFlight = new HashSet<>();
    /**
     * Tasks waiting on the current connection attempt; completeBillingConnection runs or fails all
     * of them together and empties the list.
     */
    private final List<BillingReadyTask> pendingBillingReadyTasks = new ArrayList<>();
    /**
     * Acknowledge and consume calls still waiting for a response; releaseBillingClientIfIdle keeps
     * the client while this is above zero.
     */
    private final AtomicInteger pendingPurchaseFinalizations = new AtomicInteger();
    /**
     * Bound to the main looper, so the countdown and every posted runnable here run on the UI
     * thread.
     */
    private final Handler handler;
    /**
     * A single shared instance so removeCallbacks can cancel a pending release before reposting or
     * when a page registers.
     */
    private final Runnable releaseBillingClientRunnable = this::releaseBillingClientIfIdle;
    /**
     * Posted by unregister when the page owning the active session goes away, and cancelled when a
     * new page takes the session over or it is cleared.
     */
    private final Runnable orphanPaymentSessionTimeoutRunnable = this::detachOrphanedPaymentSession;
    /**
     * Posted after a successful launch; fires after PAYMENT_FLOW_TIMEOUT_MS unless
     * clearPaymentSession or startPaymentSession cancels it first.
     */
    private final Runnable paymentFlowTimeoutRunnable = this::expireActivePaymentSession;
    /**
     * True while a startConnection call is outstanding, so other callers queue their task instead
     * of starting another connection.
     */
    private boolean billingConnectionInProgress;
    /**
     * Makes SharedPreferences loading happen once per process, and only after a context is known.
     */
    private boolean persistedPaymentSessionsLoaded;
    /**
     * At most one purchase runs at a time; startPaymentSession refuses a new one while this is
     * non-null.
     */
    private volatile PaymentSession activePaymentSession;

    /**
     * All delays here are milliseconds: 60L * 1000L is one minute, 10L * 60L * 1000L is 600,000 ms
     * or ten minutes, and 30L * 24L * 60L * 60L * 1000L is 2,592,000,000 ms or thirty days.
     */
    private static final long BILLING_RELEASE_DELAY_MS = 3000L;
    private static final long ORPHAN_PAYMENT_SESSION_GRACE_MS = 60L * 1000L;
    private static final long DETACHED_PAYMENT_SESSION_TTL_MS = 10L * 60L * 1000L;
    private static final long PERSISTED_PAYMENT_SESSION_TTL_MS = 30L * 24L * 60L * 60L * 1000L;
    private static final long PENDING_NOTIFICATION_DEDUP_MS = 3000L;
    private static final long DEFERRED_PAYMENT_RESULT_TTL_MS = 60L * 1000L;
    private static final long PAYMENT_FLOW_TIMEOUT_MS = 10L * 60L * 1000L;
    private static final long PURCHASE_VERIFICATION_RETRY_DELAY_MS = 60L * 1000L;
    /**
     * A token gets at most three delayed retries; from the fourth failure on, only another
     * purchase update or old-order query can start verification again.
     */
    private static final int MAX_PURCHASE_VERIFICATION_RETRIES = 3;
    /**
     * SharedPreferences file and key under which persisted sessions are stored as one JSON array
     * string.
     */
    private static final String PAYMENT_PREFS_NAME = "syrerix_google_pay";
    private static final String KEY_PENDING_PAYMENT_SESSIONS = "pending_payment_sessions";

    /**
     * Receives payment, pending, consume and purchase-query results, each as a JSONObject carrying
     * a code field; the type parameter is not used by the method.
     */
    public interface SyrerixGooglePayListener<T> {
        /**
         * 支付过程中 需要上报结果的回调
         * @param data 支付结果
         */
        void onPurchasesUpdated(JSONObject data);

    }

    /**
     * Receives product detail results from this class: state 368 with a list of ProductDetails, or
     * 369 with null data when nothing was found or billing was unavailable.
     */
    public interface SyrerixGoogleProductListener<T>{
        /**
         * 获取商品信息的回调
         */
        void onGoogleProductUpdated(int state,T data);
    }

    /**
     * Creates the main-looper handler whose MSG_PAY_WAIT branch drives the countdown: each tick
     * either stops because a flow is under way, lowers payWaitTime and schedules the next tick, or
     * reports a timeout.
     */
    public SyrerixGooglePay() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (MSG_PAY_WAIT == msg.what){
                    Log.i(SyrerixGooglePay.class.getSimpleName(),"等待支付时长："+payWaitTime);
                    if (isAfootPay){
                        handler.removeMessages(MSG_PAY_WAIT);
                    }else {
                        // Zero seconds left before any flow launched: the active session gets code
                        // 364 and is cleared, which also cancels its orphan and flow timers.
                        if (payWaitTime<=0){
                            handler.removeMessages(MSG_PAY_WAIT);
                            PaymentSession session = activePaymentSession;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 364);
                            jsonObject.put("msg", "failure");
                            notifyPaymentResult(session, null, jsonObject, true);
                            clearPaymentSession(session);
                        }else {
                            payWaitTime--;
                            sendHandlerMessage();
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns the one shared instance, creating it on the first call; all registrations, sessions
     * and the billing client live on that instance.
     */
    public static SyrerixGooglePay getInstance() {
        if (instance == null) {
            instance = new SyrerixGooglePay();
        }
        return instance;
    }

    /**
     * One page's listeners, held through weak references so a registration never keeps an Activity
     * or listener alive; ownerClassName and deviceId let a session move to a later page of the
     * same class for the same device.
     */
    private static final class ListenerRegistration {
        final String ownerClassName;
        volatile String deviceId;
        WeakReference<Activity> owner;
        WeakReference<SyrerixGooglePayListener> payListener;
        WeakReference<SyrerixGoogleProductListener> productListener;

        ListenerRegistration(Activity owner,
                             @Nullable SyrerixGooglePayListener payListener,
                             @Nullable SyrerixGoogleProductListener productListener) {
            this(owner, payListener, productListener, "");
        }

        ListenerRegistration(Activity owner,
                             @Nullable SyrerixGooglePayListener payListener,
                             @Nullable SyrerixGoogleProductListener productListener,
                             @Nullable String deviceId) {
            this.ownerClassName = owner.getClass().getName();
            // Null and empty device ids both become an empty string, so later equals calls on
            // deviceId never see null.
            this.deviceId = TextUtils.isEmpty(deviceId) ? "" : deviceId;
            update(owner, payListener, productListener);
        }

        void update(Activity owner,
                    @Nullable SyrerixGooglePayListener payListener,
                    @Nullable SyrerixGoogleProductListener productListener) {
            update(owner, payListener, productListener, null);
        }

        void update(Activity owner,
                    @Nullable SyrerixGooglePayListener payListener,
                    @Nullable SyrerixGoogleProductListener productListener,
                    @Nullable String deviceId) {
            // All three references are replaced, so passing a null listener clears the earlier
            // one; deviceId only changes when a non-empty value is given.
            this.owner = new WeakReference<>(owner);
            this.payListener = new WeakReference<>(payListener);
            this.productListener = new WeakReference<>(productListener);
            if (!TextUtils.isEmpty(deviceId)) {
                this.deviceId = deviceId;
            }
        }
    }

    /**
     * A result that had no listener when sent, stamped with its creation time for the one-minute
     * expiry in pruneDeferredPaymentResultsLocked.
     */
    private static final class DeferredPaymentResult {
        final String ownerClassName;
        final String deviceId;
        final String userId;
        final JSONObject result;
        final long createdAtMs;

        DeferredPaymentResult(String ownerClassName, String deviceId, String userId, JSONObject result) {
            this.ownerClassName = ownerClassName;
            this.deviceId = TextUtils.isEmpty(deviceId) ? "" : deviceId;
            this.userId = TextUtils.isEmpty(userId) ? "" : userId;
            this.result = result;
            this.createdAtMs = System.currentTimeMillis();
        }

        /**
         * Delivered only to a page of the same class and device while the same user is signed in;
         * an empty device or user id never matches, so such results simply expire.
         */
        boolean matchesRegistration(ListenerRegistration registration) {
            return registration != null
                    && ownerClassName.equals(registration.ownerClassName)
                    && !TextUtils.isEmpty(deviceId)
                    && deviceId.equals(registration.deviceId)
                    && !TextUtils.isEmpty(userId)
                    && userId.equals(Config.getUserid());
        }
    }

    /**
     * State for one purchase attempt from pay until acknowledge or consume; registration can be
     * swapped to a newer page while the product and account fields stay fixed.
     */
    private static final class PaymentSession {
        final String ownerClassName;
        volatile ListenerRegistration registration;
        final String productId;
        final String productType;
        final String developerPayload;
        final String offerToken;
        final String userId;
        final String deviceId;
        final String businessOrderId;
        final long createdAtMs;
        /**
         * ownerUnregisteredAtMs is when the owning page unregistered, and 0 once rebound;
         * detachedAtMs is when the session left activePaymentSession; they drive the rebind grace
         * window and detached expiry.
         */
        long ownerUnregisteredAtMs;
        long detachedAtMs;

        PaymentSession(ListenerRegistration registration,
                       String productId,
                       String productType,
                       String developerPayload,
                       String offerToken,
                       String userId,
                       String deviceId,
                       String businessOrderId) {
            this(registration,
                    registration.ownerClassName,
                    productId,
                    productType,
                    developerPayload,
                    offerToken,
                    userId,
                    deviceId,
                    businessOrderId,
                    System.currentTimeMillis());
        }

        PaymentSession(ListenerRegistration registration,
                       String ownerClassName,
                       String productId,
                       String productType,
                       String developerPayload,
                       String offerToken,
                       String userId,
                       String deviceId,
                       String businessOrderId,
                       long createdAtMs) {
            this.registration = registration;
            this.ownerClassName = ownerClassName;
            this.productId = productId;
            this.productType = productType;
            this.developerPayload = developerPayload;
            this.offerToken = offerToken;
            this.userId = userId;
            this.deviceId = TextUtils.isEmpty(deviceId) ? "" : deviceId;
            // businessOrderId falls back to developerPayload, then to an empty string; for example
            // businessOrderId "" with payload "p1" stores "p1", and both empty store "".
            this.businessOrderId = TextUtils.isEmpty(businessOrderId)
                    ? (TextUtils.isEmpty(developerPayload) ? "" : developerPayload)
                    : businessOrderId;
            this.createdAtMs = createdAtMs;
        }

        boolean matchesPurchase(Purchase purchase) {
            if (purchase == null || TextUtils.isEmpty(productId) || purchase.getProducts() == null
                    || !purchase.getProducts().contains(productId)) {
                return false;
            }
            if (TextUtils.isEmpty(developerPayload)) {
                return true;
            }
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            return accountIdentifiers == null
                    || TextUtils.isEmpty(accountIdentifiers.getObfuscatedAccountId())
                    || developerPayload.equals(accountIdentifiers.getObfuscatedAccountId());
        }

        /**
         * Compares Activity instances by identity, so a recreated Activity of the same class does
         * not count as the same owner.
         */
        boolean matchesOwner(Activity activity) {
            return activity != null && registration != null && registration.owner.get() == activity;
        }

        /**
         * TextUtils.equals treats two empty device ids as equal here, whereas
         * canRebindPaymentSession and the persisted checks reject an empty device id.
         */
        boolean matchesRegistration(@Nullable ListenerRegistration candidate) {
            return candidate != null
                    && ownerClassName.equals(candidate.ownerClassName)
                    && TextUtils.equals(deviceId, candidate.deviceId);
        }
    }

    /**
     * The stored form of a session keyed by purchase token, without the live registration; restore
     * rebuilds a PaymentSession bound to a given page.
     */
    private static final class PersistedPaymentSession {
        final String purchaseToken;
        final String ownerClassName;
        final String productId;
        final String productType;
        final String developerPayload;
        final String offerToken;
        final String userId;
        final String deviceId;
        final String businessOrderId;
        final long createdAtMs;

        PersistedPaymentSession(String purchaseToken, PaymentSession session) {
            this(purchaseToken,
                    session.ownerClassName,
                    session.productId,
                    session.productType,
                    session.developerPayload,
                    session.offerToken,
                    session.userId,
                    session.deviceId,
                    session.businessOrderId,
                    session.createdAtMs);
        }

        PersistedPaymentSession(String purchaseToken,
                                String ownerClassName,
                                String productId,
                                String productType,
                                String developerPayload,
                                String offerToken,
                                String userId,
                                String deviceId,
                                String businessOrderId,
                                long createdAtMs) {
            this.purchaseToken = purchaseToken;
            this.ownerClassName = ownerClassName;
            this.productId = productId;
            this.productType = productType;
            this.developerPayload = developerPayload;
            this.offerToken = offerToken;
            this.userId = userId;
            this.deviceId = TextUtils.isEmpty(deviceId) ? "" : deviceId;
            this.businessOrderId = TextUtils.isEmpty(businessOrderId)
                    ? (TextUtils.isEmpty(developerPayload) ? "" : developerPayload)
                    : businessOrderId;
            this.createdAtMs = createdAtMs;
        }

        /**
         * Recovery needs the same page class, an equal non-empty device id, and a non-empty user
         * id equal to currentUserId; a null target never matches.
         */
        boolean matchesAccountAndOwner(String currentUserId, @Nullable ListenerRegistration target) {
            return target != null
                    && ownerClassName.equals(target.ownerClassName)
                    && !TextUtils.isEmpty(deviceId)
                    && deviceId.equals(target.deviceId)
                    && !TextUtils.isEmpty(userId)
                    && userId.equals(currentUserId);
        }

        /**
         * Keeps the original createdAtMs, so the thirty-day limit keeps counting from the first
         * attempt rather than from the restore.
         */
        PaymentSession restore(ListenerRegistration target) {
            return new PaymentSession(target,
                    ownerClassName,
                    productId,
                    productType,
                    developerPayload,
                    offerToken,
                    userId,
                    deviceId,
                    businessOrderId,
                    createdAtMs);
        }
    }

    /**
     * Work that needs a connected client; each submitted task gets onReady or onFailure once,
     * either at once in runWhenBillingReady or when the shared connection attempt completes.
     */
    private interface BillingReadyTask {
        void onReady();

        void onFailure(BillingResult result);
    }

    /**
     * Prunes destroyed pages, then returns the newest registration whose Activity is alive and not
     * finishing; null when no page is usable.
     */
    @Nullable
    private ListenerRegistration getCurrentRegistration() {
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            for (int i = registrations.size() - 1; i >= 0; i--) {
                ListenerRegistration registration = registrations.get(i);
                Activity owner = registration.owner.get();
                if (owner != null && !owner.isFinishing() && !owner.isDestroyed()) {
                    return registration;
                }
            }
            return null;
        }
    }

    /**
     * Like the unfiltered lookup but limited to registrations with this device id; an empty id
     * falls back to the unfiltered version.
     */
    @Nullable
    private ListenerRegistration getCurrentRegistration(@Nullable String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return getCurrentRegistration();
        }
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            for (int i = registrations.size() - 1; i >= 0; i--) {
                ListenerRegistration registration = registrations.get(i);
                Activity owner = registration.owner.get();
                if (deviceId.equals(registration.deviceId)
                        && owner != null
                        && !owner.isFinishing()
                        && !owner.isDestroyed()) {
                    return registration;
                }
            }
            return null;
        }
    }

    /**
     * Keeps the session's own registration while it is still listed and has the same class and
     * device; otherwise rebinds the session to the newest live page that canRebindPaymentSession
     * accepts, clearing its unregistered time, so later results follow that page.
     */
    @Nullable
    private ListenerRegistration getRegistrationForSession(@Nullable PaymentSession session) {
        if (session == null) {
            return null;
        }
        ListenerRegistration sessionRegistration = session.registration;
        if (isRegistered(sessionRegistration) && session.matchesRegistration(sessionRegistration)) {
            return sessionRegistration;
        }
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            for (int i = registrations.size() - 1; i >= 0; i--) {
                ListenerRegistration registration = registrations.get(i);
                Activity owner = registration.owner.get();
                if (owner == null || owner.isFinishing() || owner.isDestroyed()) {
                    continue;
                }
                if (canRebindPaymentSession(session, registration)) {
                    session.registration = registration;
                    session.ownerUnregisteredAtMs = 0L;
                    return registration;
                }
            }
            return null;
        }
    }

    /**
     * Needs both a class name and a device id, otherwise returns null; used to find a page for a
     * persisted session when the caller's page has a different class or device.
     */
    @Nullable
    private ListenerRegistration getRegistrationForOwnerClass(String ownerClassName, String deviceId) {
        if (TextUtils.isEmpty(ownerClassName)) {
            return null;
        }
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            for (int i = registrations.size() - 1; i >= 0; i--) {
                ListenerRegistration registration = registrations.get(i);
                Activity owner = registration.owner.get();
                if (ownerClassName.equals(registration.ownerClassName)
                        && deviceId.equals(registration.deviceId)
                        && owner != null
                        && !owner.isFinishing()
                        && !owner.isDestroyed()) {
                    return registration;
                }
            }
            return null;
        }
    }

    @Nullable
    private SyrerixGooglePayListener getPayListener(@Nullable ListenerRegistration registration) {
        return isRegistered(registration) ? registration.payListener.get() : null;
    }

    @Nullable
    private SyrerixGoogleProductListener getProductListener(@Nullable ListenerRegistration registration) {
        return isRegistered(registration) ? registration.productListener.get() : null;
    }

    /**
     * A registration counts only while it is still in the list, so one removed by unregister
     * yields no listeners even if its Activity is still reachable.
     */
    private boolean isRegistered(@Nullable ListenerRegistration registration) {
        if (registration == null) {
            return false;
        }
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            return registrations.contains(registration);
        }
    }

    /**
     * Drops entries whose Activity was collected or destroyed; finishing Activities stay listed
     * and are skipped by the lookups instead. The caller must hold registrationLock.
     */
    private void pruneRegistrationsLocked() {
        Iterator<ListenerRegistration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Activity owner = iterator.next().owner.get();
            if (owner == null || owner.isDestroyed()) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes entries for this Activity instance and any collected ones; comparison is by
     * identity, so another instance of the same class stays registered.
     */
    private void removeRegistrationLocked(Activity activity) {
        Iterator<ListenerRegistration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Activity owner = iterator.next().owner.get();
            if (owner == null || owner == activity) {
                iterator.remove();
            }
        }
    }

    /**
     * Runs the task at once when the client is connected, fails it with SERVICE_UNAVAILABLE when
     * init has not built a client, and otherwise queues it behind a single connection attempt
     * shared by all waiting tasks.
     */
    private void runWhenBillingReady(BillingReadyTask task) {
        BillingClient billingClient = mBillingclient;
        if (billingClient == null) {
            task.onFailure(buildBillingFailure(
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    "BillingClient is not initialized"));
            return;
        }

        if (billingClient.isReady()) {
            task.onReady();
            return;
        }

        // Only the caller that flips billingConnectionInProgress from false to true calls
        // startConnection; later callers just wait in the queue for the same outcome.
        boolean shouldConnect;
        synchronized (connectionLock) {
            pendingBillingReadyTasks.add(task);
            shouldConnect = !billingConnectionInProgress;
            if (shouldConnect) {
                billingConnectionInProgress = true;
            }
        }
        if (!shouldConnect) {
            return;
        }

        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    completeBillingConnection(billingResult);
                }

                @Override
                public void onBillingServiceDisconnected() {
                    completeBillingConnection(buildBillingFailure(
                            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                            "Billing service disconnected"));
                }
            });
        } catch (RuntimeException error) {
            // A throwing startConnection still completes the attempt, so queued tasks receive
            // onFailure with ERROR instead of waiting forever.
            completeBillingConnection(buildBillingFailure(
                    BillingClient.BillingResponseCode.ERROR,
                    TextUtils.isEmpty(error.getMessage())
                            ? "Unable to connect to Billing service"
                            : error.getMessage()));
        }
    }

    /**
     * Copies and empties the queue under the lock, then runs the tasks after releasing it, so
     * tasks that call runWhenBillingReady again start a fresh queue. Readiness also requires the
     * client to still exist and be connected, because it may have been released meanwhile.
     */
    private void completeBillingConnection(BillingResult billingResult) {
        List<BillingReadyTask> tasks;
        synchronized (connectionLock) {
            billingConnectionInProgress = false;
            tasks = new ArrayList<>(pendingBillingReadyTasks);
            pendingBillingReadyTasks.clear();
        }

        boolean ready = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && mBillingclient != null
                && mBillingclient.isReady();
        // Each task's runtime exception is logged and the loop continues, so one failing task does
        // not stop the others from being told.
        for (BillingReadyTask task : tasks) {
            try {
                if (ready) {
                    task.onReady();
                } else {
                    task.onFailure(billingResult);
                }
            } catch (RuntimeException error) {
                Log.e(TAG, "Billing ready task failed", error);
            }
        }
        // Every attempt ends by restarting the release timer; the release itself still checks that
        // nothing is in progress.
        scheduleBillingClientRelease();
    }

    private BillingResult buildBillingFailure(int responseCode, String message) {
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(message)
                .build();
    }

    /**
     * Sent when pay finds another session active: code 361 with billingCode ERROR goes only to the
     * requesting page, and the active session is left untouched.
     */
    private void notifyBillingFlowBusy(ListenerRegistration registration) {
        SyrerixGooglePayListener listener = getPayListener(registration);
        if (listener == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("code", 361);
            result.put("billingCode", BillingClient.BillingResponseCode.ERROR);
            result.put("msg", "another billing flow is already active");
            listener.onPurchasesUpdated(result);
        } catch (RuntimeException error) {
            Log.e(TAG, "Billing busy callback failed", error);
        }
    }

    /**
     * Starts a purchase for the page registered with the given deviceId (or devicesCode), or the
     * newest live page when neither is given. productType defaults to "subs" and businessOrderId
     * falls back to developerPayload. A second call while a session is active is answered as busy;
     * otherwise the flow continues in querySkuDetailsAsync once billing is ready.
     */
    public void pay(JSONObject data) {
        String deviceId = data != null && data.containsKey("deviceId") ? data.getString("deviceId") : "";
        if (TextUtils.isEmpty(deviceId) && data != null && data.containsKey("devicesCode")) {
            deviceId = data.getString("devicesCode");
        }
        ListenerRegistration registration = getCurrentRegistration(deviceId);
        // A device id with no live page stops here with only a log line, because without a
        // registration there is no listener to call.
        if (!TextUtils.isEmpty(deviceId) && registration == null) {
            Log.w(TAG, "Unable to start billing flow: no active page for device " + deviceId);
            return;
        }
        Activity activity = registration == null ? null : registration.owner.get();
        if (activity == null) {
            Log.w(TAG, "Unable to start billing flow without a registered Activity");
            return;
        }
        // Builds the client if needed and loads persisted sessions, so later purchase callbacks
        // can be matched against them.
        init(activity.getApplicationContext());

        String productId = data.containsKey("productId") ? data.getString("productId") : "";
        String productType = data.containsKey("productType") ? data.getString("productType") : "subs";
        String developerPayload = data.containsKey("developerPayload") ? data.getString("developerPayload") : "";
        String offerToken = data.containsKey("offerIdToken") ? data.getString("offerIdToken") : "";
        // When no device id came in the data, the session takes the id the page registered with,
        // which later rebinding and recovery compare against.
        String targetDeviceId = TextUtils.isEmpty(deviceId) ? registration.deviceId : deviceId;
        String businessOrderId = data.containsKey("businessOrderId") ? data.getString("businessOrderId") : "";
        if (TextUtils.isEmpty(businessOrderId)) {
            businessOrderId = developerPayload;
        }
        PaymentSession session = new PaymentSession(registration,
                productId,
                productType,
                developerPayload,
                offerToken,
                Config.getUserid(),
                targetDeviceId,
                businessOrderId);
        if (!startPaymentSession(session)) {
            notifyBillingFlowBusy(registration);
            return;
        }

        // Resets the countdown state for this attempt; the countdown only advances while
        // MSG_PAY_WAIT messages are queued on the handler.
        handler.removeMessages(MSG_PAY_WAIT);
        isAfootPay = false;
        payWaitTime = 30;
        // 判断客户端是否准备就绪，判断是否连接成功
        runWhenBillingReady(new BillingReadyTask() {
            @Override
            public void onReady() {
                querySkuDetailsAsync(productId,productType,session);
            }

            @Override
            public void onFailure(BillingResult billingResult) {
                notifyPayFailure(session, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Does nothing when the session is no longer active or the client was released, so a late
     * details response cannot open a flow for an abandoned attempt.
     */
    void launchBillingFlow(ProductDetails productDetails, String productType, PaymentSession session){
        if (activePaymentSession != session || mBillingclient == null) {
            return;
        }
        Log.w(TAG,"Google  pay---666666666666666"+productDetails);
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
        // Subscriptions need an offer token: the one passed to pay when present, otherwise the
        // default picked by selectSubscriptionOffer; a given token that matches no offer fails the
        // session with ITEM_UNAVAILABLE.
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            ProductDetails.SubscriptionOfferDetails offerDetails = selectSubscriptionOffer(productDetails, session.offerToken);
            if (offerDetails == null) {
                notifyPayFailure(session, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "no eligible subscription offer");
                return;
            }
            productDetailsParamsList = SingletonListHelper.wrapAsList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerDetails.getOfferToken()).build());
            Log.w(TAG,"Google pay---selected offerId=" + offerDetails.getOfferId());
        } else {
            productDetailsParamsList = SingletonListFactory.wrapAsList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails).build());
        }
        // The flow is launched from the live Activity of the session's current page; a finished,
        // destroyed or collected page fails the session with DEVELOPER_ERROR.
        Activity activity = session.registration.owner.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            notifyPayFailure(session, BillingClient.BillingResponseCode.DEVELOPER_ERROR, "payment context is not an activity");
            return;
        }
        BillingFlowParams.Builder reply = BillingFlowParams.newBuilder();
        reply.setProductDetailsParamsList(productDetailsParamsList);
        if (!TextUtils.isEmpty(session.developerPayload)) {
            reply.setObfuscatedAccountId(session.developerPayload);
        }
        BillingResult billingResult = mBillingclient.launchBillingFlow(activity, reply.build());
        // Any response code other than OK fails and clears the session right away, since no
        // purchase callback will follow.
        if (billingResult.getResponseCode() != 0) {
            Log.w(TAG,"Google  pay---88888888888");
            notifyPayFailure(session, billingResult.getResponseCode(), billingResult.getDebugMessage());
        } else {
            // After a successful launch the countdown stops and the ten-minute flow timeout
            // starts; clearPaymentSession cancels that timeout when a result ends the session.
            isAfootPay = true;
            handler.removeMessages(MSG_PAY_WAIT);
            handler.removeCallbacks(paymentFlowTimeoutRunnable);
            handler.postDelayed(paymentFlowTimeoutRunnable, PAYMENT_FLOW_TIMEOUT_MS);
        }
    }

    /**
     * Queries details for one product (type defaults to subs when null) and launches the flow with
     * the entry whose id matches; an error code or no matching entry fails the session with
     * "product unavailable". The stale-session check matches the one in launchBillingFlow.
     */
    void querySkuDetailsAsync(String productId,String productType, PaymentSession session) {
        if (activePaymentSession != session || mBillingclient == null) {
            return;
        }
        Log.w(TAG,"Google  pay---4444444444444"+productId);
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                .setProductList(
                        SingletonListWrapper.wrapAsList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(productType == null ?
                                                BillingClient.ProductType.SUBS:productType)
                                        .build()))
                .build();
        mBillingclient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                Log.w(TAG,"Google  pay---55555555555555   "+billingResult.getResponseCode()+list);
                if (billingResult.getResponseCode() == 0){
                    for (ProductDetails productDetails1 : list) {
                        if (productId.equals(productDetails1.getProductId())){
                            launchBillingFlow(productDetails1,productType, session);
                            return;
                        }
                    }
                }
                notifyPayFailure(session, billingResult.getResponseCode(), "product unavailable");
            }
        });
    }

    /*
     *  支付回调
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Every Play callback marks the flow as under way and stops the countdown before the
        // result is examined.
        isAfootPay = true;
        handler.removeMessages(MSG_PAY_WAIT);
        PaymentSession currentSession = activePaymentSession;
        // With a non-empty list and OK, each purchase is handled by its state; an empty or null
        // list, or any non-OK code, fails the active session, or the newest detached one when none
        // is active.
        if (purchases != null && purchases.size() > 0) {
            Log.w(TAG,"Google  pay---111111111---"+purchases.size());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                boolean shouldClearSession = false;
                for (Purchase purchase: purchases) {
                    if(purchase == null) {
                        continue;
                    }
                    // A pending purchase is tied only to the active session of the current user
                    // that matches it; it is stored by token, in memory and on disk, so its later
                    // completion can be matched, and is reported with code 365.
                    if(Purchase.PurchaseState.PENDING == purchase.getPurchaseState()) {
                        if (isSessionForCurrentUser(currentSession)
                                && currentSession.matchesPurchase(purchase)) {
                            rememberPurchaseSession(purchase, currentSession);
                            notifyPayPending(currentSession, getCurrentRegistration(), purchase, "play_pending");
                            Log.i(TAG, "Google purchase is pending: " + currentSession.productId);
                            shouldClearSession = true;
                        }
                        continue;
                    }
                    // A purchased item goes to server verification with the session found by
                    // findSessionForPurchase; without one it stays unacknowledged, so a later
                    // old-order query can pick it up once a session can be recovered.
                    if(Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                        ListenerRegistration recoveryRegistration = getCurrentRegistration();
                        PaymentSession verificationSession = findSessionForPurchase(
                                purchase,
                                currentSession,
                                recoveryRegistration);
                        // Purchases belonging to the active session mark it for clearing after the
                        // loop, so every purchase in the batch still sees the same current
                        // session.
                        if (verificationSession == currentSession) {
                            shouldClearSession = true;
                        }
                        if (verificationSession == null) {
                            Log.w(TAG, "Keep Google purchase unacknowledged because its business session could not be recovered: "
                                    + purchase.getProducts());
                            continue;
                        }
                        verifyPurchaseAndFinalize(purchase, verificationSession, recoveryRegistration);
                    } else if (isSessionForCurrentUser(currentSession)
                            && currentSession.matchesPurchase(purchase)) {
                        // Purchases in any other state only end the matching active session;
                        // nothing is reported for them.
                        shouldClearSession = true;
                    }
                }
                if (shouldClearSession) {
                    clearPaymentSession(currentSession);
                }
            } else {
                // A failure with no active session goes to the newest detached session, which is
                // removed from the list; for example, a cancel arriving after the orphan grace
                // period still reaches the page that started it.
                PaymentSession session = currentSession == null
                        ? takeMostRecentDetachedPaymentSession()
                        : currentSession;
                notifyPayFailure(session, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }else {
            Log.w(TAG,"Google  pay---111111111---code"+billingResult.getResponseCode());
            PaymentSession session = currentSession == null
                    ? takeMostRecentDetachedPaymentSession()
                    : currentSession;
            notifyPayFailure(session, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * Splits a store price into {currency symbol, price}: the text before the first digit and after
     * the last digit is the symbol, without spaces, so "$4.99" gives "$" and "4.99", and "4,99 €"
     * gives "€" and "4,99". A string without digits is kept whole, with an empty symbol.
     */
    public static String[] splitCurrency(String formattedPrice) {
        int start = 0;
        while (start < formattedPrice.length() && !Character.isDigit(formattedPrice.charAt(start))) {
            start++;
        }
        int end = formattedPrice.length();
        while (end > start && !Character.isDigit(formattedPrice.charAt(end - 1))) {
            end--;
        }
        // start < end only when a digit exists; for example "1 299,00 kr" gives start 0 and end 8,
        // so the price keeps its inner space as "1 299,00" and the symbol is " kr" with whitespace
        // removed, "kr". formattedPrice must not be null.
        if (start < end) {
            return new String[]{(formattedPrice.substring(0, start) + formattedPrice.substring(end)).replaceAll("[\\s\\u00A0\\u202F]", ""),
                    formattedPrice.substring(start, end)};
        }
        return new String[]{"", formattedPrice};
    }

    /**
     * Returns null for null input or any product that is not a subscription; otherwise the offer
     * selectSubscriptionOffer picks without a token.
     */
    public static @Nullable ProductDetails.SubscriptionOfferDetails
    getDefaultSubscriptionOffer(ProductDetails productDetails) {
        if (productDetails == null
                || !BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            return null;
        }
        return selectSubscriptionOffer(productDetails, "");
    }

    /**
     * False when the default falls back to offers.get(0), because that fallback is only reached
     * when no offer has an offer id.
     */
    public static boolean hasEligibleSubscriptionOffer(ProductDetails productDetails) {
        ProductDetails.SubscriptionOfferDetails offerDetails =
                getDefaultSubscriptionOffer(productDetails);
        return offerDetails != null && !TextUtils.isEmpty(offerDetails.getOfferId());
    }

    /**
     * Same as hasEligibleSubscriptionOffer with the added need for a zero-priced phase in the
     * chosen offer.
     */
    public static boolean hasEligibleFreeTrialOffer(ProductDetails productDetails) {
        ProductDetails.SubscriptionOfferDetails offerDetails =
                getDefaultSubscriptionOffer(productDetails);
        return offerDetails != null && !TextUtils.isEmpty(offerDetails.getOfferId())
                && hasFreeTrialPhase(offerDetails);
    }

    /**
     * With a token, only an exact token match is returned, else null. Without one, the first offer
     * with an id and a free phase wins, then the first offer with an id, then the first offer at
     * all; for example offers with ids [none, "a", "b"] where only "b" has a free phase give "b".
     */
    private static @Nullable ProductDetails.SubscriptionOfferDetails
    selectSubscriptionOffer(ProductDetails productDetails, String offerToken) {
        List<ProductDetails.SubscriptionOfferDetails> offers =
                productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }

        ProductDetails.SubscriptionOfferDetails firstOffer = null;
        if (!TextUtils.isEmpty(offerToken)) {
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (offerToken.equals(offer.getOfferToken())) {
                    return offer;
                }
            }
            return null;
        }

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (TextUtils.isEmpty(offer.getOfferId())) {
                continue;
            }
            if (hasFreeTrialPhase(offer)) {
                return offer;
            }
            if (firstOffer == null) {
                firstOffer = offer;
            }
        }
        if (firstOffer != null) {
            return firstOffer;
        }

        return offers.get(0);
    }

    /**
     * A free phase is any pricing phase priced at 0 micros.
     */
    private static boolean hasFreeTrialPhase(ProductDetails.SubscriptionOfferDetails offerDetails) {
        for (ProductDetails.PricingPhase phase
                : offerDetails.getPricingPhases().getPricingPhaseList()) {
            if (phase.getPriceAmountMicros() == 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries owned purchases of one type for the page captured by queryPurchases, records each
     * product's type, and reports code 0 with the list or -1 on failure; purchases are not
     * verified or finalized here.
     */
    void queryPurchasesType(String productType, @Nullable ListenerRegistration registration) {
        if (mBillingclient == null){
            return;
        }
        mBillingclient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                SyrerixGooglePayListener payListener = getPayListener(registration);
                if (billingResult.getResponseCode() == 0){
                    for (Purchase purchase : list) {
                        if (purchase.getProducts() != null) {
                            for (String productId : purchase.getProducts()) {
                                rememberProductType(productId, productType);
                            }
                        }
                    }
                    if (payListener != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 0);
                        jsonObject.put("msg", "success");
                        jsonObject.put("list", list);
                        safelyNotifyPayListener(payListener, jsonObject, "Query purchases callback failed");
                    }
                } else if (payListener != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", -1);
                    jsonObject.put("msg", "failure");
                    jsonObject.put("list", list);
                    safelyNotifyPayListener(payListener, jsonObject, "Query purchases callback failed");
                }
            }
        });

    }

    /**
     * Starts one details query per entry, all sharing a synchronized result list and a counter of
     * outstanding queries; the last response to arrive reports the combined result. Each entry
     * needs productId and productType, and a null or empty array reports 369 at once.
     */
    private void querySkuDetailsList(JSONArray skuDetailsList,
                                     @Nullable ListenerRegistration registration) {
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            notifyProductDetailsResult(369, null, registration);
            return;
        }
        List<ProductDetails> productDetailsList =
                Collections.synchronizedList(new ArrayList<>());
        AtomicInteger pendingQueries = new AtomicInteger(skuDetailsList.size());
        for (int i = 0; i < skuDetailsList.size(); i++) {
            JSONObject json = skuDetailsList.getJSONObject(i);
            String productId = json.getString("productId");
            String productType = json.getString("productType");
            rememberProductType(productId, productType);
            querySkuDetails(productId,productType, productDetailsList, pendingQueries, registration);
        }
    }

    /**
     * 确认已购买的订阅
     */
    public void acknowledged(Purchase purchase) {
        // Acknowledges a purchase without session context; once acknowledged, its persisted
        // session is removed as well.
        acknowledged(purchase, null);
    }

    /**
     * Only purchased items are handled; one already acknowledged just has its persisted session
     * removed. The finalization counter rises before the call and falls in the response or when
     * the call throws, so the client is not released in between.
     */
    private void acknowledged(Purchase purchase, @Nullable PaymentSession session) {
        if (mBillingclient == null || purchase == null ) {
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            pendingPurchaseFinalizations.incrementAndGet();
            try {
                mBillingclient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        // Persisted state stays when acknowledgement fails, so a later recovery
                        // query can verify and acknowledge the purchase again.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            removePersistedPaymentSession(purchase.getPurchaseToken());
                        } else {
                            Log.w(TAG, "Unable to acknowledge verified Google purchase: "
                                    + billingResult.getDebugMessage());
                        }
                        onPurchaseFinalizationFinished();
                    }
                });
            } catch (RuntimeException error) {
                onPurchaseFinalizationFinished();
                Log.e(TAG, "Unable to acknowledge Google purchase", error);
            }
        } else {
            removePersistedPaymentSession(purchase.getPurchaseToken());
        }
    }

    /**
     * Consumes with callbacks going to the newest live page at call time.
     */
    public void consumePurchase(Purchase purchase) {
        consumePurchase(purchase, getCurrentRegistration(), null);
    }

    /**
     * Consumes a purchased one-time product, reporting code 3 on success and 4 on failure to the
     * given page; the persisted session is removed only on success, using the token Play returns.
     */
    private void consumePurchase(Purchase purchase,
                                 @Nullable ListenerRegistration registration,
                                 @Nullable PaymentSession session) {
        if (mBillingclient == null || purchase == null ) {
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        pendingPurchaseFinalizations.incrementAndGet();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                SyrerixGooglePayListener payListener = getPayListener(registration);
                try {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (payListener != null) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 4);
                            jsonObject.put("msg", "failure");
                            safelyNotifyPayListener(payListener, jsonObject, "Consume failure callback failed");
                        }
                        return;
                    }
                    removePersistedPaymentSession(outToken);
                    if (payListener != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 3);
                        jsonObject.put("msg", "success");
                        safelyNotifyPayListener(payListener, jsonObject, "Consume success callback failed");
                    }
                } finally {
                    // The finally also covers the early return on failure, so the counter falls
                    // once per response.
                    onPurchaseFinalizationFinished();
                }
            }
        };
        try {
            mBillingclient.consumeAsync(consumeParams, listener);
        } catch (RuntimeException error) {
            onPurchaseFinalizationFinished();
            Log.e(TAG, "Unable to consume Google purchase", error);
            SyrerixGooglePayListener payListener = getPayListener(registration);
            if (payListener != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 4);
                jsonObject.put("msg", "failure");
                safelyNotifyPayListener(payListener, jsonObject, "Consume failure callback failed");
            }
        }
    }

    /**
     * Code 360 carries the purchase with the session's device id and business order id; with no
     * listener available it is parked for the next matching register.
     */
    private void notifyPaySuccess(@Nullable PaymentSession session,
                                  @Nullable ListenerRegistration fallback,
                                  Purchase purchase) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 360);
        jsonObject.put("msg", "success");
        jsonObject.put("data", purchase);
        jsonObject.put("deviceId", session == null ? "" : session.deviceId);
        jsonObject.put("businessOrderId", session == null ? "" : session.businessOrderId);
        notifyPaymentResult(session, fallback, jsonObject, true);
    }

    /**
     * USER_CANCELED maps to 362, ITEM_ALREADY_OWNED to 363 and every other code to 361, with the
     * raw code kept as billingCode; the session is cleared in finally even if building or sending
     * the result throws.
     */
    private void notifyPayFailure(@Nullable PaymentSession session,
                                  int responseCode,
                                  String debugMessage) {
        isAfootPay = true;
        handler.removeMessages(MSG_PAY_WAIT);
        int code;
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            code = 362;
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            code = 363;
        } else {
            code = 361;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("billingCode", responseCode);
            jsonObject.put("msg", TextUtils.isEmpty(debugMessage) ? "failure" : debugMessage);
            notifyPaymentResult(session, null, jsonObject, true);
        } finally {
            clearPaymentSession(session);
        }
    }

    /**
     * Sends code 365. Per token, a repeat within three seconds of the last sent notice is dropped,
     * and a dropped call does not move that time: notices at t=0, 2000 and 3500 ms send at 0 and
     * 3500. Calls with no token are never deduplicated.
     */
    private void notifyPayPending(@Nullable PaymentSession session,
                                  @Nullable ListenerRegistration fallback,
                                  Purchase purchase,
                                  String reason) {
        String token = purchase == null ? null : purchase.getPurchaseToken();
        if (!TextUtils.isEmpty(token)) {
            long now = System.currentTimeMillis();
            synchronized (paymentLock) {
                Long lastNotification = pendingNotificationTimes.get(token);
                if (lastNotification != null
                        && now - lastNotification < PENDING_NOTIFICATION_DEDUP_MS) {
                    return;
                }
                pendingNotificationTimes.put(token, now);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 365);
        jsonObject.put("msg", "payment pending");
        jsonObject.put("reason", reason);
        jsonObject.put("data", purchase);
        jsonObject.put("deviceId", session == null ? "" : session.deviceId);
        jsonObject.put("businessOrderId", session == null ? "" : session.businessOrderId);
        notifyPaymentResult(session, fallback, jsonObject, true);
    }

    /**
     * Product results go only to a live registered page and, unlike payment results, are not
     * parked when no listener exists.
     */
    private void notifyProductDetailsResult(int code,
                                            @Nullable Object data,
                                            @Nullable ListenerRegistration registration) {
        SyrerixGoogleProductListener listener = getProductListener(registration);
        if (listener == null) {
            return;
        }
        try {
            listener.onGoogleProductUpdated(code, data);
        } catch (RuntimeException error) {
            Log.e(TAG, "Product details callback failed", error);
        }
    }

    /**
     * Removes the page's registration; if it owned the active session, a one-minute grace timer
     * starts, after which the session is detached unless a page of the same class and device took
     * it over. Sessions it owned are stamped so canRebindPaymentSession accepts a new page within
     * that minute.
     */
    public void unregister(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (registrationLock) {
            removeRegistrationLocked(activity);
            pruneRegistrationsLocked();
        }
        PaymentSession session = activePaymentSession;
        if (session != null && session.matchesOwner(activity)) {
            handler.removeCallbacks(orphanPaymentSessionTimeoutRunnable);
            handler.postDelayed(orphanPaymentSessionTimeoutRunnable, ORPHAN_PAYMENT_SESSION_GRACE_MS);
        }
        markPaymentSessionsOwnerUnregistered(activity);
        scheduleBillingClientRelease();
    }

    /**
     * When the grace timer fires, nothing changes if getRegistrationForSession still finds or
     * rebinds a page; otherwise the session moves to the detached list so a late Play result can
     * reach it, its timers stop, and no result is sent.
     */
    private void detachOrphanedPaymentSession() {
        PaymentSession session = activePaymentSession;
        if (session == null || getRegistrationForSession(session) != null) {
            return;
        }
        synchronized (paymentLock) {
            // Checked again under the lock because another thread may have replaced or cleared the
            // active session since it was read.
            if (activePaymentSession != session) {
                return;
            }
            activePaymentSession = null;
            session.detachedAtMs = System.currentTimeMillis();
            detachedPaymentSessions.add(session);
            pruneDetachedPaymentSessionsLocked();
        }
        handler.removeMessages(MSG_PAY_WAIT);
        handler.removeCallbacks(paymentFlowTimeoutRunnable);
        Log.w(TAG, "Detached orphaned payment session for " + session.productId);
        scheduleBillingClientRelease();
    }

    /**
     * Fires ten minutes after a launch with no result: the session is detached like an orphan, so
     * a purchase completing later can still be matched, and code 364 is sent to its page.
     */
    private void expireActivePaymentSession() {
        PaymentSession expiredSession = activePaymentSession;
        if (expiredSession == null) {
            return;
        }
        synchronized (paymentLock) {
            if (activePaymentSession != expiredSession) {
                return;
            }
            activePaymentSession = null;
            expiredSession.detachedAtMs = System.currentTimeMillis();
            detachedPaymentSessions.add(expiredSession);
            pruneDetachedPaymentSessionsLocked();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 364);
        jsonObject.put("msg", "billing flow timeout");
        notifyPaymentResult(expiredSession, null, jsonObject, true);
        Log.w(TAG, "Payment flow timed out for " + expiredSession.productId);
        scheduleBillingClientRelease();
    }

    /**
     * Clears only if the given session is still the active one, so a stale callback cannot end a
     * newer purchase; null matches only when no session is active. The release timer restarts
     * either way.
     */
    private void clearPaymentSession(@Nullable PaymentSession session) {
        boolean changed;
        synchronized (paymentLock) {
            if (activePaymentSession == session) {
                activePaymentSession = null;
                changed = true;
            } else {
                changed = false;
            }
        }
        if (changed) {
            handler.removeCallbacks(orphanPaymentSessionTimeoutRunnable);
            handler.removeCallbacks(paymentFlowTimeoutRunnable);
        }
        scheduleBillingClientRelease();
    }

    /**
     * Claims the single active slot, records the product's type, and cancels timers left over from
     * the previous session; returns false without changes when the slot is taken.
     */
    private boolean startPaymentSession(PaymentSession session) {
        synchronized (paymentLock) {
            pruneDetachedPaymentSessionsLocked();
            if (activePaymentSession != null) {
                return false;
            }
            activePaymentSession = session;
            knownProductTypes.put(session.productId, session.productType);
            handler.removeCallbacks(orphanPaymentSessionTimeoutRunnable);
            handler.removeCallbacks(paymentFlowTimeoutRunnable);
            return true;
        }
    }

    /**
     * Removes and returns the newest detached session after pruning, so a session receives at most
     * one failure from this path.
     */
    @Nullable
    private PaymentSession takeMostRecentDetachedPaymentSession() {
        synchronized (paymentLock) {
            pruneDetachedPaymentSessionsLocked();
            if (detachedPaymentSessions.isEmpty()) {
                return null;
            }
            return detachedPaymentSessions.remove(detachedPaymentSessions.size() - 1);
        }
    }

    /**
     * Drops detached sessions older than ten minutes; the caller must hold paymentLock.
     */
    private void pruneDetachedPaymentSessionsLocked() {
        long now = System.currentTimeMillis();
        Iterator<PaymentSession> iterator = detachedPaymentSessions.iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().detachedAtMs > DETACHED_PAYMENT_SESSION_TTL_MS) {
                iterator.remove();
            }
        }
    }

    /**
     * Empty ids or types are ignored, so a later lookup never returns an empty type from this map.
     */
    private void rememberProductType(String productId, String productType) {
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(productType)) {
            return;
        }
        synchronized (paymentLock) {
            knownProductTypes.put(productId, productType);
        }
    }

    /**
     * The session's own type wins; otherwise the first listed product with a known type is used.
     * Null blocks both verification and finalization.
     */
    @Nullable
    private String resolveProductType(Purchase purchase, @Nullable PaymentSession session) {
        if (session != null && !TextUtils.isEmpty(session.productType)) {
            return session.productType;
        }
        if (purchase == null || purchase.getProducts() == null) {
            return null;
        }
        synchronized (paymentLock) {
            for (String productId : purchase.getProducts()) {
                String productType = knownProductTypes.get(productId);
                if (!TextUtils.isEmpty(productType)) {
                    return productType;
                }
            }
        }
        return null;
    }

    /**
     * Called from register: gathers the active, pending and detached sessions and moves to the new
     * registration those whose same Activity re-registered with the same class and device, or
     * whose old page is gone and canRebindPaymentSession allows it. Rebinding the active one
     * cancels its orphan timer.
     */
    private void rebindPaymentSessions(Activity owner, ListenerRegistration registration) {
        List<PaymentSession> sessions = new ArrayList<>();
        synchronized (paymentLock) {
            if (activePaymentSession != null) {
                sessions.add(activePaymentSession);
            }
            sessions.addAll(pendingPaymentSessions.values());
            sessions.addAll(detachedPaymentSessions);
        }
        for (PaymentSession session : sessions) {
            boolean sameActivity = session.matchesOwner(owner);
            boolean sameDeviceAndClass = session.matchesRegistration(registration);
            boolean recoverable = !isRegistered(session.registration)
                    && canRebindPaymentSession(session, registration);
            if ((sameActivity && sameDeviceAndClass) || recoverable) {
                session.registration = registration;
                session.ownerUnregisteredAtMs = 0L;
                if (session == activePaymentSession) {
                    handler.removeCallbacks(orphanPaymentSessionTimeoutRunnable);
                }
            }
        }
    }

    /**
     * Requires the same class and an equal non-empty device id, then either the same Activity
     * instance or an owner that unregistered at most one minute ago; for example unregistered at
     * t=0, a new page at t=45 s qualifies and one at t=61 s does not.
     */
    private boolean canRebindPaymentSession(PaymentSession session,
                                            ListenerRegistration newRegistration) {
        if (session == null || newRegistration == null) {
            return false;
        }
        if (!session.ownerClassName.equals(newRegistration.ownerClassName)
                || TextUtils.isEmpty(session.deviceId)
                || !session.deviceId.equals(newRegistration.deviceId)) {
            return false;
        }
        if (session.registration.owner.get() == newRegistration.owner.get()) {
            return true;
        }
        // A zero timestamp means the old owner never unregistered, so a different Activity cannot
        // take the session over.
        return session.ownerUnregisteredAtMs > 0
                && System.currentTimeMillis() - session.ownerUnregisteredAtMs
                <= ORPHAN_PAYMENT_SESSION_GRACE_MS;
    }

    /**
     * Stamps every session owned by this Activity, wherever it is held, with the same unregister
     * time, starting its rebind grace window.
     */
    private void markPaymentSessionsOwnerUnregistered(Activity owner) {
        long now = System.currentTimeMillis();
        synchronized (paymentLock) {
            if (activePaymentSession != null
                    && activePaymentSession.matchesOwner(owner)) {
                activePaymentSession.ownerUnregisteredAtMs = now;
            }
            for (PaymentSession session : pendingPaymentSessions.values()) {
                if (session.matchesOwner(owner)) {
                    session.ownerUnregisteredAtMs = now;
                }
            }
            for (PaymentSession session : detachedPaymentSessions) {
                if (session.matchesOwner(owner)) {
                    session.ownerUnregisteredAtMs = now;
                }
            }
        }
    }

    private void rememberPurchaseSession(Purchase purchase, PaymentSession session) {
        if (purchase == null || session == null
                || TextUtils.isEmpty(purchase.getPurchaseToken())) {
            return;
        }
        synchronized (paymentLock) {
            // Loaded first because persistPaymentSessionsLocked writes the whole map, and an
            // unloaded map would overwrite earlier saved sessions with just this one.
            loadPersistedPaymentSessionsLocked();
            String token = purchase.getPurchaseToken();
            pendingPaymentSessions.put(token, session);
            persistedPaymentSessions.put(token, new PersistedPaymentSession(token, session));
            persistPaymentSessionsLocked();
        }
    }

    /**
     * Search order is the pending session for the token, then the fallback, then the newest
     * matching detached session (removed from the list), then the persisted record restored for a
     * page of its class and device. In-memory candidates must belong to the current user and match
     * the purchase; a restored session is cached as pending.
     */
    @Nullable
    private PaymentSession findSessionForPurchase(Purchase purchase,
                                                  @Nullable PaymentSession fallback,
                                                  @Nullable ListenerRegistration registration) {
        if (purchase == null || TextUtils.isEmpty(purchase.getPurchaseToken())) {
            return null;
        }
        PersistedPaymentSession persisted;
        synchronized (paymentLock) {
            loadPersistedPaymentSessionsLocked();
            PaymentSession pending = pendingPaymentSessions.get(purchase.getPurchaseToken());
            if (isSessionForCurrentUser(pending) && pending.matchesPurchase(purchase)) {
                return pending;
            }
            if (isSessionForCurrentUser(fallback) && fallback.matchesPurchase(purchase)) {
                return fallback;
            }
            pruneDetachedPaymentSessionsLocked();
            for (int i = detachedPaymentSessions.size() - 1; i >= 0; i--) {
                PaymentSession detached = detachedPaymentSessions.get(i);
                if (isSessionForCurrentUser(detached) && detached.matchesPurchase(purchase)) {
                    detachedPaymentSessions.remove(i);
                    return detached;
                }
            }
            persisted = persistedPaymentSessions.get(purchase.getPurchaseToken());
        }
        if (persisted == null) {
            return null;
        }
        // The caller's page is used only when class and device match the record; otherwise the
        // newest live page with that class and device is looked up, and none means no recovery.
        ListenerRegistration target = registration;
        if (target == null
                || !persisted.ownerClassName.equals(target.ownerClassName)
                || !persisted.deviceId.equals(target.deviceId)) {
            target = getRegistrationForOwnerClass(persisted.ownerClassName, persisted.deviceId);
        }
        if (!persisted.matchesAccountAndOwner(Config.getUserid(), target)) {
            Log.w(TAG, "Skip Google purchase recovery because account or page does not match: "
                    + persisted.productId);
            return null;
        }
        PaymentSession restored = persisted.restore(target);
        synchronized (paymentLock) {
            pendingPaymentSessions.put(purchase.getPurchaseToken(), restored);
        }
        return restored;
    }

    /**
     * A session with an empty user id never counts as the current user's, so it is never notified,
     * verified or finalized.
     */
    private boolean isSessionForCurrentUser(@Nullable PaymentSession session) {
        if (session == null || TextUtils.isEmpty(session.userId)) {
            return false;
        }
        return session.userId.equals(Config.getUserid());
    }

    /**
     * Ends per-token bookkeeping once a purchase is finalized: pending session, pending-notice
     * time, delivered flag, retry count and queued retry; storage is rewritten only when a
     * persisted entry existed.
     */
    private void removePersistedPaymentSession(String purchaseToken) {
        if (TextUtils.isEmpty(purchaseToken)) {
            return;
        }
        synchronized (paymentLock) {
            loadPersistedPaymentSessionsLocked();
            pendingPaymentSessions.remove(purchaseToken);
            pendingNotificationTimes.remove(purchaseToken);
            deliveredPurchaseSuccessTokens.remove(purchaseToken);
            purchaseVerificationRetryCounts.remove(purchaseToken);
            Runnable retryRunnable = purchaseVerificationRetryRunnables.remove(purchaseToken);
            if (retryRunnable != null) {
                handler.removeCallbacks(retryRunnable);
            }
            if (persistedPaymentSessions.remove(purchaseToken) != null) {
                persistPaymentSessionsLocked();
            }
        }
    }

    /**
     * Loads at most once, and only after init has set a context. Entries with a missing required
     * field, a non-positive time or an age over thirty days are dropped, and any parse error
     * discards everything; when anything was dropped the cleaned list is saved back. Kept entries
     * also seed knownProductTypes.
     */
    private void loadPersistedPaymentSessionsLocked() {
        if (persistedPaymentSessionsLoaded || applicationContext == null) {
            return;
        }
        // The flag is set before parsing, so an unreadable stored value is not parsed again on
        // later calls.
        persistedPaymentSessionsLoaded = true;
        String encoded = applicationContext
                .getSharedPreferences(PAYMENT_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PENDING_PAYMENT_SESSIONS, "");
        if (TextUtils.isEmpty(encoded)) {
            return;
        }
        boolean changed = false;
        long now = System.currentTimeMillis();
        try {
            JSONArray array = JSON.parseArray(encoded);
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                String token = object.getString("purchaseToken");
                String ownerClassName = object.getString("ownerClassName");
                String productId = object.getString("productId");
                String productType = object.getString("productType");
                String userId = object.getString("userId");
                String deviceId = object.getString("deviceId");
                String businessOrderId = object.getString("businessOrderId");
                long createdAtMs = object.getLongValue("createdAtMs");
                if (TextUtils.isEmpty(token)
                        || TextUtils.isEmpty(ownerClassName)
                        || TextUtils.isEmpty(productId)
                        || TextUtils.isEmpty(productType)
                        || TextUtils.isEmpty(userId)
                        || TextUtils.isEmpty(deviceId)
                        || createdAtMs <= 0
                        || now - createdAtMs > PERSISTED_PAYMENT_SESSION_TTL_MS) {
                    changed = true;
                    continue;
                }
                PersistedPaymentSession session = new PersistedPaymentSession(
                        token,
                        ownerClassName,
                        productId,
                        productType,
                        object.getString("developerPayload"),
                        object.getString("offerToken"),
                        userId,
                        deviceId,
                        businessOrderId,
                        createdAtMs);
                persistedPaymentSessions.put(token, session);
                knownProductTypes.put(productId, productType);
            }
        } catch (RuntimeException error) {
            // On a parse error, entries read before the failure are also discarded, and the empty
            // map is saved below.
            Log.e(TAG, "Unable to restore pending Google payment sessions", error);
            persistedPaymentSessions.clear();
            changed = true;
        }
        if (changed) {
            persistPaymentSessionsLocked();
        }
    }

    /**
     * Writes the whole map as a JSON array; the caller must hold paymentLock. Nothing is written
     * before init has set a context.
     */
    private void persistPaymentSessionsLocked() {
        if (applicationContext == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (PersistedPaymentSession session : persistedPaymentSessions.values()) {
            JSONObject object = new JSONObject();
            object.put("purchaseToken", session.purchaseToken);
            object.put("ownerClassName", session.ownerClassName);
            object.put("productId", session.productId);
            object.put("productType", session.productType);
            object.put("developerPayload", session.developerPayload);
            object.put("offerToken", session.offerToken);
            object.put("userId", session.userId);
            object.put("deviceId", session.deviceId);
            object.put("businessOrderId", session.businessOrderId);
            object.put("createdAtMs", session.createdAtMs);
            array.add(object);
        }
        // apply stores the value in memory at once and writes to disk in the background.
        applicationContext
                .getSharedPreferences(PAYMENT_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_PAYMENT_SESSIONS, array.toJSONString())
                .apply();
    }

    /**
     * Refuses when the signed-in user differs, leaving the purchase unacknowledged; otherwise
     * records the session, cancels a queued retry and returns if this token is already being
     * checked. It then calls the subscription or product check and, on success, the notify call; a
     * missing auth token, an unknown type or any error goes to onPurchaseVerificationFailed.
     */
    private void verifyPurchaseAndFinalize(Purchase purchase, PaymentSession session,
                                           @Nullable ListenerRegistration fallback) {
        if (purchase == null || session == null
                || TextUtils.isEmpty(purchase.getPurchaseToken())) {
            return;
        }
        if (!isSessionForCurrentUser(session)) {
            Log.w(TAG, "Keep Google purchase unacknowledged because the app account changed: "
                    + session.productId);
            return;
        }
        rememberPurchaseSession(purchase, session);
        String purchaseToken = purchase.getPurchaseToken();
        synchronized (paymentLock) {
            Runnable retryRunnable = purchaseVerificationRetryRunnables.remove(purchaseToken);
            if (retryRunnable != null) {
                handler.removeCallbacks(retryRunnable);
            }
            // Add fails when the token is already present, so overlapping callbacks and retries
            // run one verification per token at a time.
            if (!purchaseVerificationsInFlight.add(purchaseToken)) {
                return;
            }
        }
        String productType = resolveProductType(purchase, session);
        String authToken = Config.getToken();
        // Checked before any network call; this failure still counts toward the retry limit like a
        // server error.
        if (TextUtils.isEmpty(authToken)
                || (!BillingClient.ProductType.SUBS.equals(productType)
                && !BillingClient.ProductType.INAPP.equals(productType))) {
            onPurchaseVerificationFailed(
                    purchase,
                    session,
                    fallback,
                    "missing account or product type");
            return;
        }
        GooglePlayBean googlePlayBean = new GooglePlayBean();
        googlePlayBean.setPackageName(applicationContext.getPackageName());
        googlePlayBean.setSubscriptionId(session.productId);
        googlePlayBean.setSubscription(session.productId);
        googlePlayBean.setPurchaseToken(purchaseToken);
        CommonProtocol protocol = new CommonProtocol();
        BaseProtocol.OnHttpCallback callback = new BaseProtocol.OnHttpCallback() {
            @Override
            public void onHttpSuccess(int requestCode, Message msg) {
                notifyGooglePurchase(protocol, authToken, googlePlayBean, purchase,
                        session, fallback, purchaseToken);
            }

            @Override
            public void onHttpError(int requestCode, String errorMsg, Object data) {
                onPurchaseVerificationFailed(
                        purchase,
                        session,
                        fallback,
                        TextUtils.isEmpty(errorMsg) ? "server verification failed" : errorMsg);
            }
        };
        try {
            // The product type chooses the subscription or one-time check; anything but subs
            // reaching here is inapp because of the check above.
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                protocol.purchasesSubscriptionsGet(callback, authToken, googlePlayBean);
            } else {
                protocol.purchasesProductsGet(callback, authToken, googlePlayBean);
            }
        } catch (RuntimeException error) {
            onPurchaseVerificationFailed(
                    purchase,
                    session,
                    fallback,
                    TextUtils.isEmpty(error.getMessage()) ? "server verification failed" : error.getMessage());
        }
    }

    /**
     * Second server call, made only after the check succeeded; success is posted to the main
     * handler so finalization and callbacks run on the UI thread.
     */
    private void notifyGooglePurchase(CommonProtocol protocol,
                                      String authToken,
                                      GooglePlayBean googlePlayBean,
                                      Purchase purchase,
                                      PaymentSession session,
                                      @Nullable ListenerRegistration fallback,
                                      String purchaseToken) {
        BaseProtocol.OnHttpCallback callback = new BaseProtocol.OnHttpCallback() {
            @Override
            public void onHttpSuccess(int requestCode, Message msg) {
                handler.post(() -> onPurchaseVerificationSucceeded(purchase, session, fallback, purchaseToken));
            }

            @Override
            public void onHttpError(int requestCode, String errorMsg, Object data) {
                onPurchaseVerificationFailed(
                        purchase,
                        session,
                        fallback,
                        TextUtils.isEmpty(errorMsg) ? "Google purchase notification failed" : errorMsg);
            }
        };
        try {
            protocol.googlePalyNotify(callback, authToken, googlePlayBean);
        } catch (RuntimeException error) {
            onPurchaseVerificationFailed(
                    purchase,
                    session,
                    fallback,
                    TextUtils.isEmpty(error.getMessage()) ? "Google purchase notification failed" : error.getMessage());
        }
    }

    /**
     * Clears the in-flight and retry state, sends success at most once per token, then
     * acknowledges or consumes. The delivered flag stays until the persisted session is removed,
     * so a repeated success before finalization completes only finalizes again.
     */
    private void onPurchaseVerificationSucceeded(Purchase purchase,
                                                 PaymentSession session,
                                                 @Nullable ListenerRegistration fallback,
                                                 String purchaseToken) {
        boolean shouldNotifySuccess;
        synchronized (paymentLock) {
            purchaseVerificationsInFlight.remove(purchaseToken);
            pendingNotificationTimes.remove(purchaseToken);
            purchaseVerificationRetryCounts.remove(purchaseToken);
            Runnable retryRunnable = purchaseVerificationRetryRunnables.remove(purchaseToken);
            if (retryRunnable != null) {
                handler.removeCallbacks(retryRunnable);
            }
            shouldNotifySuccess = deliveredPurchaseSuccessTokens.add(purchaseToken);
        }
        if (shouldNotifySuccess) {
            notifyPaySuccess(session, fallback, purchase);
        }
        finalizeVerifiedPurchase(purchase, session, fallback);
        scheduleBillingClientRelease();
    }

    /**
     * Counts failures per token: failures one to three schedule a retry a minute later, later ones
     * do not. With no token the count stays 0, so the pending notice is sent but nothing is
     * retried.
     */
    private void onPurchaseVerificationFailed(Purchase purchase,
                                              PaymentSession session,
                                              @Nullable ListenerRegistration fallback,
                                              String message) {
        String purchaseToken = purchase == null ? null : purchase.getPurchaseToken();
        int retryCount;
        Runnable retryRunnable = null;
        synchronized (paymentLock) {
            purchaseVerificationsInFlight.remove(purchaseToken);
            if (!TextUtils.isEmpty(purchaseToken)) {
                retryCount = purchaseVerificationRetryCounts.getOrDefault(purchaseToken, 0) + 1;
                purchaseVerificationRetryCounts.put(purchaseToken, retryCount);
                if (retryCount <= MAX_PURCHASE_VERIFICATION_RETRIES) {
                    retryRunnable = () -> verifyPurchaseAndFinalize(purchase, session, fallback);
                    purchaseVerificationRetryRunnables.put(purchaseToken, retryRunnable);
                }
            } else {
                retryCount = 0;
            }
        }
        Log.w(TAG, "Google purchase verification deferred for " + session.productId + ": "
                + message);
        // Only the first failure posts a pending notice with reason "verification", so each retry
        // does not notify the page again.
        if (retryCount <= 1) {
            handler.post(() -> notifyPayPending(session, fallback, purchase, "verification"));
        }
        if (retryRunnable != null) {
            handler.postDelayed(retryRunnable, PURCHASE_VERIFICATION_RETRY_DELAY_MS);
        }
        scheduleBillingClientRelease();
    }

    /**
     * Subscriptions are acknowledged and one-time products consumed, with consume callbacks going
     * to the session's page or else the fallback; an unknown type is logged and the persisted
     * session stays for a later recovery.
     */
    private void finalizeVerifiedPurchase(Purchase purchase,
                                          PaymentSession session,
                                          @Nullable ListenerRegistration fallback) {
        String productType = resolveProductType(purchase, session);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            acknowledged(purchase, session);
        } else if (BillingClient.ProductType.INAPP.equals(productType)) {
            ListenerRegistration consumeRegistration = getRegistrationForSession(session);
            consumePurchase(
                    purchase,
                    consumeRegistration == null ? fallback : consumeRegistration,
                    session);
        } else {
            Log.e(TAG, "Unable to finalize verified purchase with unknown product type: "
                    + purchase.getProducts());
        }
    }

    /**
     * Drops results for sessions of a different user. With a session it uses the session's page,
     * rebinding if needed, or the fallback when canRebindPaymentSession accepts it; with no
     * session it uses the fallback, then the newest live page. Without any listener, a result that
     * has a session and deferIfMissing set is parked.
     */
    private void notifyPaymentResult(@Nullable PaymentSession session,
                                     @Nullable ListenerRegistration fallback,
                                     JSONObject result,
                                     boolean deferIfMissing) {
        if (session != null && !isSessionForCurrentUser(session)) {
            Log.w(TAG, "Skip Google payment callback because the app account changed: "
                    + session.productId);
            return;
        }
        ListenerRegistration registration = getRegistrationForSession(session);
        if (session == null) {
            if (registration == null) {
                registration = fallback;
            }
            if (registration == null) {
                registration = getCurrentRegistration();
            }
        } else if (registration == null && fallback != null
                && canRebindPaymentSession(session, fallback)) {
            session.registration = fallback;
            session.ownerUnregisteredAtMs = 0L;
            registration = fallback;
        }
        SyrerixGooglePayListener listener = getPayListener(registration);
        if (listener != null) {
            safelyNotifyPayListener(listener, result, "Payment callback failed");
        } else if (deferIfMissing && session != null) {
            deferPaymentResult(session, result);
        }
    }

    /**
     * Listener exceptions are logged, so a failing page callback cannot interrupt billing
     * callbacks or finalization.
     */
    private void safelyNotifyPayListener(SyrerixGooglePayListener listener,
                                         JSONObject data,
                                         String message) {
        try {
            listener.onPurchasesUpdated(data);
        } catch (RuntimeException error) {
            Log.e(TAG, message, error);
        }
    }

    /**
     * Stored under registrationLock because register drains this list under the same lock; expired
     * entries are pruned first.
     */
    private void deferPaymentResult(PaymentSession session, JSONObject result) {
        if (session == null || result == null) {
            return;
        }
        synchronized (registrationLock) {
            pruneDeferredPaymentResultsLocked();
            deferredPaymentResults.add(new DeferredPaymentResult(
                    session.ownerClassName,
                    session.deviceId,
                    session.userId,
                    result));
        }
    }

    /**
     * Drops parked results older than one minute; the caller must hold registrationLock.
     */
    private void pruneDeferredPaymentResultsLocked() {
        long now = System.currentTimeMillis();
        Iterator<DeferredPaymentResult> iterator = deferredPaymentResults.iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().createdAtMs > DEFERRED_PAYMENT_RESULT_TTL_MS) {
                iterator.remove();
            }
        }
    }

    /**
     * Each call restarts the three-second delay, so the release check runs three seconds after the
     * last activity that called it.
     */
    private void scheduleBillingClientRelease() {
        handler.removeCallbacks(releaseBillingClientRunnable);
        handler.postDelayed(releaseBillingClientRunnable, BILLING_RELEASE_DELAY_MS);
    }

    /**
     * One countdown tick per second; the handler decides whether to continue.
     */
    private void sendHandlerMessage() {
        handler.sendEmptyMessageDelayed(MSG_PAY_WAIT, 1000L);
    }

    /**
     * Ends the connection only when no page is registered, no session is active, no acknowledge,
     * consume, verification or retry is outstanding, and no connection attempt or queued task
     * remains; init builds a new client on next use.
     */
    private void releaseBillingClientIfIdle() {
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            if (!registrations.isEmpty()) {
                return;
            }
        }
        synchronized (paymentLock) {
            if (activePaymentSession != null
                    || pendingPurchaseFinalizations.get() > 0
                    || !purchaseVerificationsInFlight.isEmpty()
                    || !purchaseVerificationRetryRunnables.isEmpty()) {
                return;
            }
        }
        synchronized (connectionLock) {
            if (billingConnectionInProgress || !pendingBillingReadyTasks.isEmpty()) {
                return;
            }
        }
        handler.removeMessages(MSG_PAY_WAIT);

        // The client is swapped out under the lock, so a concurrent init sees null and builds a
        // new client instead of reusing the one being ended.
        BillingClient billingClient;
        synchronized (connectionLock) {
            billingClient = mBillingclient;
            mBillingclient = null;
            billingConnectionInProgress = false;
        }
        if (billingClient != null) {
            billingClient.endConnection();
            Log.i(TAG, "BillingClient connection released");
        }
    }

    /**
     * Clamped at zero so a surplus decrement cannot let the counter go negative and hide later
     * finalizations from the release check.
     */
    private void onPurchaseFinalizationFinished() {
        if (pendingPurchaseFinalizations.decrementAndGet() < 0) {
            pendingPurchaseFinalizations.set(0);
        }
        scheduleBillingClientRelease();
    }

    /**
     * Public recovery entry: defaults the type to subs, reuses the context set earlier (returning
     * if none was set), and verifies purchased items that match a session; a failed query is
     * reported to the current page as code 361.
     */
    public void queryOldOrder(String productType) {
        ListenerRegistration registration = getCurrentRegistration();
        init(applicationContext);
        if (mBillingclient == null){
            return;
        }
        if (TextUtils.isEmpty(productType)) {
            productType = BillingClient.ProductType.SUBS;
        }
        Log.w(TAG,"Google  pay--- productType"+productType);
        final String finalProductType = productType;
        runWhenBillingReady(new BillingReadyTask() {
            @Override
            public void onReady() {
                queryOldOrderAsync(finalProductType, registration, true);
            }

            @Override
            public void onFailure(BillingResult billingResult) {
                Log.w(TAG, "Unable to query old Google orders: "
                        + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Deduplicated by a key of owner class, user and type, for example "no_owner|42|inapp" when no
     * page is given; a second call with the same key returns while the first awaits its response.
     */
    private void queryOldOrderAsync(String productType,
                                    @Nullable ListenerRegistration registration,
                                    boolean notifyFailure) {
        if (mBillingclient == null) {
            return;
        }
        String ownerClassName = registration == null ? "no_owner" : registration.ownerClassName;
        // The key is removed when the response arrives or the call throws, so a later call can
        // query again.
        String requestKey = ownerClassName + '|' + Config.getUserid() + '|' + productType;
        synchronized (paymentLock) {
            if (!oldOrderQueriesInFlight.add(requestKey)) {
                return;
            }
        }
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(productType).build();
        try {
            mBillingclient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                     @NonNull List<Purchase> list) {
                    synchronized (paymentLock) {
                        oldOrderQueriesInFlight.remove(requestKey);
                    }
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (notifyFailure) {
                            SyrerixGooglePayListener listener = getPayListener(registration);
                            if (listener != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 361);
                                jsonObject.put("billingCode", billingResult.getResponseCode());
                                jsonObject.put("msg", billingResult.getDebugMessage());
                                safelyNotifyPayListener(listener, jsonObject,
                                        "Old order failure callback failed");
                            }
                        }
                        return;
                    }
                    LogUtil.d(TAG,"onQueryPurchasesResponse"+list);
                    // 处理查询到的购买记录
                    for (Purchase purchase : list) {
                        if (purchase.getProducts() != null) {
                            for (String productId : purchase.getProducts()) {
                                rememberProductType(productId, productType);
                            }
                        }
                        PaymentSession session = findSessionForPurchase(purchase, null, registration);
                        // Pending purchases are only reported when a session is found; purchased
                        // ones are verified; other states are skipped.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            if (session != null) {
                                notifyPayPending(session, registration, purchase, "play_pending");
                            }
                            continue;
                        }
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (session == null) {
                                Log.w(TAG, "Keep old Google purchase unacknowledged because its business session could not be recovered: "
                                        + purchase.getProducts());
                                continue;
                            }
                            verifyPurchaseAndFinalize(purchase, session, registration);
                        }
                    }
                }
            });
        } catch (RuntimeException error) {
            synchronized (paymentLock) {
                oldOrderQueriesInFlight.remove(requestKey);
            }
            Log.e(TAG, "Unable to query old Google orders", error);
        }
    }

    /**
     * Can be called repeatedly: keeps the latest non-null application context, loads persisted
     * sessions once, and builds a client with pending one-time purchases enabled only when none
     * exists. It does not connect; runWhenBillingReady does.
     */
    public void init(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
        if (applicationContext == null) {
            return;
        }
        synchronized (paymentLock) {
            loadPersistedPaymentSessionsLocked();
        }
        PendingPurchasesParams pending;
        pending = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        synchronized (connectionLock) {
            if (mBillingclient == null) {
                mBillingclient = BillingClient.newBuilder(applicationContext)
                        .setListener(this)
                        .enablePendingPurchases(pending)
                        .build();
            }
        }
    }

    /**
     * Registers with an empty device id, so results parked for a device id are not delivered to
     * this page.
     */
    public void register(Activity activity,
                         @Nullable SyrerixGooglePayListener SyrerixGooglePayListener,
                         @Nullable SyrerixGoogleProductListener SyrerixGoogleProductListener) {
        register(activity, SyrerixGooglePayListener, SyrerixGoogleProductListener, "");
    }

    /**
     * Adds or updates this Activity's registration, takes the parked results matching its class,
     * device and current user, cancels a pending client release, rebinds sessions, and replays the
     * taken results on the main thread when a pay listener is set.
     */
    public void register(Activity activity,
                         @Nullable SyrerixGooglePayListener SyrerixGooglePayListener,
                         @Nullable SyrerixGoogleProductListener SyrerixGoogleProductListener,
                         @Nullable String deviceId){
        if (activity == null) {
            return;
        }
        List<JSONObject> deferredResults = new ArrayList<>();
        ListenerRegistration registration;
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            registration = null;
            // Looks up by Activity identity, so a recreated Activity gets a new registration
            // appended as the newest.
            for (ListenerRegistration existing : registrations) {
                if (existing.owner.get() == activity) {
                    registration = existing;
                    break;
                }
            }
            if (registration == null) {
                registration = new ListenerRegistration(
                        activity,
                        SyrerixGooglePayListener,
                        SyrerixGoogleProductListener,
                        deviceId);
                registrations.add(registration);
            } else {
                registration.update(
                        activity,
                        SyrerixGooglePayListener,
                        SyrerixGoogleProductListener,
                        deviceId);
            }
            // Expired results are pruned before matching, so only results under a minute old are
            // replayed.
            pruneDeferredPaymentResultsLocked();
            Iterator<DeferredPaymentResult> iterator = deferredPaymentResults.iterator();
            while (iterator.hasNext()) {
                DeferredPaymentResult deferredResult = iterator.next();
                if (deferredResult.matchesRegistration(registration)) {
                    deferredResults.add(deferredResult.result);
                    iterator.remove();
                }
            }
        }
        // Cancelling the release first keeps the client that init may reuse from being ended right
        // after this page registers.
        handler.removeCallbacks(releaseBillingClientRunnable);
        init(activity.getApplicationContext());
        rebindPaymentSessions(activity, registration);
        if (registration.payListener.get() != null) {
            ListenerRegistration deferredTarget = registration;
            // Posted, so the listener is called after register returns and on the main thread, and
            // only if the registration is still listed then.
            handler.post(() -> {
                SyrerixGooglePayListener listener = getPayListener(deferredTarget);
                if (listener == null) {
                    return;
                }
                for (JSONObject deferredResult : deferredResults) {
                    safelyNotifyPayListener(listener, deferredResult,
                            "Deferred payment callback failed");
                }
            });
        }
    }

    /**
     * Moves the page's registration to the end of the list so it becomes the newest for lookups,
     * then starts recovery of its persisted purchases; an Activity that never registered is
     * ignored.
     */
    public void activate(Activity activity) {
        if (activity == null) {
            return;
        }
        ListenerRegistration registration;
        synchronized (registrationLock) {
            pruneRegistrationsLocked();
            registration = null;
            Iterator<ListenerRegistration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                ListenerRegistration existing = iterator.next();
                if (existing.owner.get() == activity) {
                    registration = existing;
                    iterator.remove();
                    break;
                }
            }
            if (registration != null) {
                registrations.add(registration);
            }
        }
        if (registration != null) {
            recoverPersistedPurchases(activity, registration);
        }
    }

    /**
     * Collects the types of persisted sessions belonging to this page's class, device and the
     * current user, and runs one old-order query per type with failure callbacks turned off.
     */
    private void recoverPersistedPurchases(Activity activity, ListenerRegistration registration) {
        if (activity == null || registration == null) {
            return;
        }
        init(activity.getApplicationContext());
        Set<String> productTypes = new HashSet<>();
        String userId = Config.getUserid();
        synchronized (paymentLock) {
            loadPersistedPaymentSessionsLocked();
            for (PersistedPaymentSession session : persistedPaymentSessions.values()) {
                if (session.matchesAccountAndOwner(userId, registration)) {
                    productTypes.add(session.productType);
                }
            }
        }
        for (String productType : productTypes) {
            runWhenBillingReady(new BillingReadyTask() {
                @Override
                public void onReady() {
                    queryOldOrderAsync(productType, registration, false);
                }

                @Override
                public void onFailure(BillingResult billingResult) {
                    Log.w(TAG, "Unable to recover pending Google purchase: "
                            + billingResult.getDebugMessage());
                }
            });
        }
    }

    /**
     * Lists owned purchases of the requested type (subs by default) for the page captured now; a
     * failed connection reports code -1 with an empty list.
     */
    public void queryPurchases(JSONObject data) {
        ListenerRegistration registration = getCurrentRegistration();
        init(applicationContext);
        if (mBillingclient == null){
            return;
        }
        String productType = data != null && data.containsKey("productType") ? data.getString("productType") : BillingClient.ProductType.SUBS;
        runWhenBillingReady(new BillingReadyTask() {
            @Override
            public void onReady() {
                queryPurchasesType(productType, registration);
            }

            @Override
            public void onFailure(BillingResult billingResult) {
                SyrerixGooglePayListener listener = getPayListener(registration);
                if (listener == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -1);
                jsonObject.put("msg", billingResult.getDebugMessage());
                jsonObject.put("list", Collections.emptyList());
                safelyNotifyPayListener(listener, jsonObject, "Query purchases failure callback failed");
            }
        });
    }

    /**
     * Captures the page before any asynchronous step, so results go to it even if another page
     * registers later; a missing client or failed connection reports 369.
     */
    public void querySkuDetails(JSONArray skuDetailsList) {
        Log.w(TAG,"Google  pay---" + skuDetailsList);
        Log.w(TAG,"Google  pay--- querySkuDetails");
        ListenerRegistration registration = getCurrentRegistration();
        init(applicationContext);
        if (mBillingclient == null) {
            notifyProductDetailsResult(369, null, registration);
            return;
        }
        runWhenBillingReady(new BillingReadyTask() {
            @Override
            public void onReady() {
                querySkuDetailsList(skuDetailsList, registration);
            }

            @Override
            public void onFailure(BillingResult billingResult) {
                notifyProductDetailsResult(
                        369, null, registration);
            }
        });
    }

    /**
     * Queries one product and adds the details whose id matches to the shared list. A failed query
     * also counts down, so one failing product does not block the combined result.
     */
    private void querySkuDetails(String productId,
                                 String productType,
                                 List<ProductDetails> list,
                                 AtomicInteger atomicInteger,
                                 @Nullable ListenerRegistration registration){
        if (mBillingclient == null){
            notifyProductDetailsResult(369, null, registration);
            return;
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                .setProductList(
                        SingletonListMaker.wrapAsList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(productType == null ?
                                                BillingClient.ProductType.SUBS:productType)
                                        .build()))
                .build();
        mBillingclient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                Log.w(TAG,"Google  pay---99999999999999code" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    // 收集与请求商品匹配的商品详情
                    for (ProductDetails productDetails : productDetailsList) {
                        if (productId.equals(productDetails.getProductId())){
                            list.add(productDetails);
                        }
                    }
                }
                // Only the response that brings the counter to zero reports: 368 with all
                // collected details, or 369 when none matched.
                if (atomicInteger.decrementAndGet() == 0) {
                    List<ProductDetails> details;
                    // A synchronized list must be locked by hand while copying, because the copy
                    // iterates over it.
                    synchronized (list) {
                        details = new ArrayList<>(list);
                    }
                    if (details.isEmpty()) {
                        notifyProductDetailsResult(369, null, registration);
                    } else {
                        notifyProductDetailsResult(368, details, registration);
                    }
                }
            }
        });
    }

}
