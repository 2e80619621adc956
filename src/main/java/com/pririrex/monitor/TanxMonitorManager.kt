/*
 * Turns ad interaction, click and exposure events into one HTTP request per tracking URL, and
 * keeps the state needed for deduplication and retries. Public calls tag the event type and hand
 * the event to the serial executor. There each URL becomes a MonitorRecord that goes through
 * validation, duplicate checks and a blocking Util.send. Records are tracked by URL hash in the
 * in-flight map, the succeeded map and the retry queue. Failed records join the retry queue, which
 * is mirrored to the file cache as JSON when offline mode is on. start must run before any event,
 * because config is assigned there.
 */
package com.pririrex.monitor

import com.pririrex.monitor.core.EventLogger
import com.pririrex.monitor.core.FileCache
import com.pririrex.monitor.core.Log
import com.pririrex.monitor.core.Monitor
import com.pririrex.monitor.core.UrlBuilder
import com.pririrex.monitor.core.Util
import com.pririrex.monitor.model.MonitorConfig
import com.pririrex.monitor.model.MonitorEvent
import com.pririrex.monitor.model.MonitorRecord
import com.pririrex.monitor.model.TanxMonitorType
import com.pririrex.monitor.thread.ContainerType
import com.pririrex.monitor.thread.ExecutorFactory
import com.pririrex.monitor.thread.MonitorExecutor
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.collections.ArrayDeque

object TanxMonitorManager {
    /**
     * Keyed by URL hash, an entry exists only from just before Util.send until it returns; both
     * duplicate checks and the one-retry-at-a-time gate read it.
     */
    private val inFlight = linkedMapOf<String, MonitorRecord>()

    /**
     * Hashes of records that got response code 200; later events with deduplicate set and the same
     * hash are dropped.
     */
    private val succeeded = linkedMapOf<String, MonitorRecord>()

    /**
     * FIFO of failed records, restored from and written to the file cache under the key
     * tanx_monitor_retry_cache.
     */
    private val retryQueue = ArrayDeque<MonitorRecord>()

    private var serialThread: MonitorExecutor = ExecutorFactory().create()

    private var mainThread: MonitorExecutor = ExecutorFactory().create()

    /**
     * Assigned only by start; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var config: MonitorConfig
        private set

    /**
     * Queue size recorded at the last size-triggered write in addToRetry.
     */
    private var lastRetryCheckSize = 0

    private var currentRetry: MonitorRecord? = null

    private var initialized: Boolean = false

    /**
     * Only exceptions thrown by execute itself are caught and logged against the event; the work
     * inside runs on the serial executor.
     */
    private fun dispatch(event: MonitorEvent) {
        try {
            serialThread.execute {
                enqueueEvent(event)
            }
        } catch (throwable: Exception) {
            EventLogger.logError(event, throwable.stackTraceToString())
        }
    }

    /**
     * Every URL gets its own record and hash, so an event with three URLs produces three
     * independent sends and duplicate checks.
     */
    private fun enqueueEvent(event: MonitorEvent) {
        if (event.urls.isEmpty()) {
            EventLogger.logError(event, "urls is empty")
            return
        }
        EventLogger.logDispatch(event)
        for (url in event.urls) {
            val record = MonitorRecord(url = url)
            record.adId = event.adId
            record.slotId = event.slotId
            record.params = event.params
            record.appId = event.appId
            record.deduplicate = event.deduplicate
            record.sdkVersion = event.sdkVersion
            record.extra = event.extra
            record.networkType = event.networkType
            sendRecord(record)
        }
    }

    /**
     * Cached records are appended behind anything already queued; an empty cache string decodes
     * nothing.
     */
    private fun loadFromFile() {
        if (!config.enableOffline) {
            Log.log("TanxMonitorManager", "readFromFile", "enableOffline is false")
            return
        }

        serialThread.execute {
            val cacheStr = FileCache.get("tanx_monitor_retry_cache")
            if (cacheStr.isNotEmpty()) {
                val cache = Json.decodeFromString(
                    ListSerializer(MonitorRecord.serializer()),
                    cacheStr,
                )
                cache.forEach { retryQueue.addLast(it) }
            }
        }
    }

    private fun syncToFile() {
        if (!config.enableOffline) {
            Log.log("TanxMonitorManager", "syncToFile", "enableOffline is false")
            return
        }
        serialThread.execute {
            // Copies the queue into a list, so the JSON is built from a snapshot taken inside the
            // serial task.
            val list = retryQueue.map { it }
            val cache = Json.encodeToString(
                ListSerializer(MonitorRecord.serializer()),
                list,
            )
            Log.log("TanxMonitorManager", "syncToFile", "try to write to file")
            FileCache.put("tanx_monitor_retry_cache", cache)
        }
    }

    private fun retryNext() {
        if (!config.enableRetry) {
            return
        }

        if (retryQueue.isEmpty()) {
            return
        }

        // Only one retry is sent at a time.
        currentRetry?.let {
            // Another retry starts only after the current one's send has returned and left the
            // in-flight map.
            if (inFlight.containsKey(it.hash)) {
                return
            }
        }

        val next = retryQueue.removeFirst()

        // An expired or exhausted record is dropped, and the queue is saved without it; no further
        // record is tried until the next successful send.
        if (!isWithinOneDay(next) || next.retryTimes <= 0) {
            syncToFile()
            return
        }

        currentRetry = next
        // Decremented before the send, so a record with retryTimes 3 is sent as a retry at most
        // three times.
        next.retryTimes -= 1
        next.isRetry = true
        Log.log("TanxMonitorManager", "doRetryTask", "retryTimes: ${next.retryTimes}, url: ${next.hash}")

        serialThread.execute {
            sendRecord(next)
        }
    }

    private fun isWithinOneDay(record: MonitorRecord): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // 24 hours is 86,400,000 ms, counted from the first failure, because addToRetry does not
        // reset timestamp for records that are already retries.
        return currentTimeMillis - record.timestamp < 24 * 60 * 60 * 1000
    }

    /**
     * Each entry point overwrites the type on the caller's event object before dispatching it.
     */
    fun interact(model: MonitorEvent) {
        model.type = TanxMonitorType.INTERACT
        dispatch(model)
    }

    fun click(model: MonitorEvent) {
        model.type = TanxMonitorType.CLICK
        dispatch(model)
    }

    fun expose(model: MonitorEvent) {
        model.type = TanxMonitorType.EXPOSE
        dispatch(model)
    }

    /**
     * A second call returns at once, even if it passes a different config. config must be assigned
     * before loadFromFile, which reads enableOffline.
     */
    fun start(config: MonitorConfig) {
        if (initialized) {
            return
        }

        serialThread.init("AdMonitorManager", ContainerType.KSerial, 2)
        mainThread.init("AdMonitorManagerMain", ContainerType.KMain, 1)
        this.config = config
        loadFromFile()
        Monitor.register(ManagerCallback())
        initialized = true
    }

    /**
     * Runs on the serial executor and blocks on Util.send. The order is: hash, domain check,
     * duplicate check, in-flight registration, then the request.
     */
    private fun sendRecord(record: MonitorRecord) {
        val hash = Util.hash(record.url)
        if (record.url.isEmpty() || hash.isEmpty()) {
            EventLogger.logReject(record, "url_is_empty_or_hash_error")
            Log.log("TanxMonitorManager", "asyncSend", "url is empty or hash error, url: ${record.url}, hash: $hash")
            return
        }

        record.hash = hash

        val domain = UrlBuilder.domainOf(record.url)
        if (domain.isEmpty()) {
            EventLogger.logReject(record, "domain_not_right")
            Log.log("TanxMonitorManager", "asyncSend", "domain not right, url: ${record.url}")
            return
        }

        if (isDuplicate(hash, record)) {
            EventLogger.logDuplicate(record)
            Log.log("TanxMonitorManager", "asyncSend", "url duplicated, url: ${record.hash}")
            return
        }

        inFlight[hash] = record

        val fullUrl = UrlBuilder.build(record.url, record.params)
        record.fullUrl = fullUrl
        EventLogger.logSend(record, domain, hash)

        val response = Util.send(fullUrl)

        // Removing the record before handling the result frees the retry gate in retryNext for the
        // next record.
        inFlight.remove(hash)

        if (response.code == 200) {
            succeeded[hash] = record
            retryQueue.remove(record)
            if (config.retryTimes >= 0) {
                syncToFile()
            }
            // Queued retries advance only here, one for each successful send.
            retryNext()
            EventLogger.logSuccess(record, domain, hash)
            Log.log("TanxMonitorManager", "asyncSend", "success, url: ${record.hash}, isRetry: ${record.isRetry}")
            return
        } else {
            // The record is queued before responseCode and errorMessage are set, and the queue
            // holds the same object.
            addToRetry(hash, record)
            record.responseCode = response.code
            record.errorMessage = response.message
            EventLogger.logFail(record, domain, hash)
            Log.log("TanxMonitorManager", "asyncSend", "fail, url: ${record.hash}, isRetry: ${record.isRetry}")
        }
    }

    /**
     * Duplicate checks apply only when deduplicate is set; a hash counts as a duplicate if it has
     * succeeded, is queued or is in flight.
     */
    private fun isDuplicate(hash: String, record: MonitorEvent): Boolean {
        if (!record.deduplicate) return false
        if (succeeded.containsKey(hash)) return true
        if (isQueued(hash)) return true
        if (inFlight.containsKey(hash)) return true
        return false
    }

    /**
     * A linear scan over the queue, run on every duplicate check and failure.
     */
    private fun isQueued(hash: String): Boolean {
        for (record in retryQueue) {
            if (record.hash == hash) {
                return true
            }
        }
        return false
    }

    private fun addToRetry(hash: String, record: MonitorRecord) {
        if (!config.enableRetry) return
        if (isQueued(hash)) return

        // On a first failure the record gets its retry budget and start time; retries keep the
        // values they already have.
        if (!record.isRetry) {
            record.retryTimes = config.retryTimes
            record.timestamp = System.currentTimeMillis()
        }
        retryQueue.addLast(record)

        // Persist the retry queue once at least five entries were added since the last write.
        val size = retryQueue.size
        // With lastRetryCheckSize 0, the write happens when the size reaches 5, and the next write
        // only once the size reaches 10, even if the queue shrank in between.
        if (size - lastRetryCheckSize >= 5) {
            lastRetryCheckSize = size
            syncToFile()
        }
    }
}
