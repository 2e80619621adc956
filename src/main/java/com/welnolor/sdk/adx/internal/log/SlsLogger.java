/*
 * Sends ad events to an SLS logstore through one process-wide LogProducerClient. The constructor
 * calls createClient only in the main process. createClient keeps the shared client in static
 * volatile fields keyed by the connection settings, and destroys and replaces it when those
 * settings change. log filters each event, stamps app, channel, SDK and OS data onto the caller's
 * object, and keeps it in a bounded list. It then skips repeated keys and queues a flat
 * short-keyed log on whatever shared client is current.
 */
package com.welnolor.sdk.adx.internal.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.welnolor.sdk.adx.internal.util.ProcessUtils;
import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SlsLogger implements LogSink {

    /**
     * Shared by all instances and replaced only under the SlsLogger.class lock. Being volatile
     * lets log and the unlocked check in createClient read it without locking.
     */
    public static volatile LogProducerClient sharedClient;
    public static volatile String sharedConfigKey;

    public final boolean enabled;
    public final LogProducerClient client;
    public final String sdkVersion = "1.0.0";
    public final String appId;
    public final String channelId;
    /**
     * Holds the last 100 stamped events, oldest first, and is filled even when sending is
     * disabled.
     */
    public final List<LogEvent> recentLogs = Collections.synchronizedList( new ArrayList<>() );
    /**
     * Holds dedupe keys of events that passed the filter while sending was enabled. Entries are
     * only added here.
     */
    public final Set<String> sentKeys = Collections.synchronizedSet( new HashSet<>() );

    public SlsLogger( Context context, String endpoint, String projectName, String logStore,
                      String accessKeyId, String accessKeySecret, String securityToken, String appId,
                      String channelId ) {
        this.appId = appId;
        this.channelId = channelId;
        // Outside the main process no client is built, and log only records events locally.
        this.enabled = ProcessUtils.isMainProcess( context );
        this.client = enabled ? createClient( context, endpoint, projectName, logStore,
                accessKeyId, accessKeySecret, securityToken ) : null;
    }

    public final void log( LogEvent logEvent ) {
        if ( shouldDrop( logEvent ) ) {
            return;
        }

        // The caller's event object is modified in place, and any osName or osVersion it already
        // had is overwritten.
        logEvent.appId = appId;
        logEvent.channelId = channelId;
        logEvent.sdkVersion = sdkVersion;
        logEvent.countryCode = orEmptyValue( logEvent.countryCode );
        logEvent.osName = osName( );
        logEvent.osVersion = osVersion( );
        saveRecentLog( logEvent );

        if ( !enabled || client == null ) {
            return;
        }
        String dedupeKey = dedupeKey( logEvent );
        // Set.add returns false for a key seen before, so that event is not queued again.
        if ( !sentKeys.add( dedupeKey ) ) {
            return;
        }

        // A later config may have replaced and destroyed this logger's client, so the current
        // shared client is used.
        LogProducerClient currentClient = sharedClient;
        if ( currentClient == null ) {
            return;
        }
        Log log = new Log( );
        log.putContent( "ri", orEmpty( logEvent.requestId ) );
        log.putContent( "ai", orEmpty( logEvent.appId ) );
        log.putContent( "ci", orEmpty( logEvent.channelId ) );
        log.putContent( "pi", orEmpty( logEvent.placementId ) );
        log.putContent( "pt", orEmpty( logEvent.placementType ) );
        log.putContent( "u", orEmpty( logEvent.advertiserId ) );
        log.putContent( "ca", orEmpty( logEvent.campaignId ) );
        log.putContent( "cr", orEmpty( logEvent.creativeId ) );
        log.putContent( "mi", orEmpty( logEvent.materialId ) );
        log.putContent( "co", orEmpty( logEvent.countryCode ) );
        log.putContent( "os", orEmpty( logEvent.osName ) );
        log.putContent( "ov", orEmpty( logEvent.osVersion ) );
        // Counters and the timestamp go in as numbers, while string fields pass through orEmpty so
        // null becomes an empty value.
        log.putContent( "rq", logEvent.requestCount );
        log.putContent( "fl", logEvent.fillCount );
        log.putContent( "im", logEvent.impressionCount );
        log.putContent( "ck", logEvent.clickCount );
        log.putContent( "sv", orEmpty( logEvent.sdkVersion ) );
        log.putContent( "et", orEmpty( logEvent.eventType ) );
        log.putContent( "ts", logEvent.timestamp );
        // Error code and message are attached only to events of type "2".
        if ( "2".equals( logEvent.eventType ) ) {
            log.putContent( "ec", logEvent.errorCode );
            log.putContent( "em", orEmpty( logEvent.errorMessage ) );
        }
        currentClient.addLog( log );
    }

    /**
     * Only type "1" events are filtered. One invalid advertiser, campaign, creative or material id
     * is enough to drop the event before it is stamped or stored.
     */
    private boolean shouldDrop( LogEvent logEvent ) {
        if ( "1".equals( logEvent.eventType )
                && ( isInvalid( logEvent.advertiserId ) || isInvalid( logEvent.campaignId )
                || isInvalid( logEvent.creativeId ) || isInvalid( logEvent.materialId ) ) ) {
            return true;
        }
        return false;
    }

    public static boolean isInvalid( String value ) {
        // Null, empty, or a value that trims to "0" counts as invalid; for example " 0 " is
        // invalid and "10" is valid.
        return TextUtils.isEmpty( value ) || "0".equals( value.trim( ) );
    }

    private void saveRecentLog( LogEvent logEvent ) {
        // Holding the list's own lock makes add, size and the trimming removes one step against
        // other threads using the synchronized list.
        synchronized ( recentLogs ) {
            recentLogs.add( logEvent );
            while ( recentLogs.size( ) > 100 ) {
                recentLogs.remove( 0 );
            }
        }
    }

    private String osName( ) {
        return "Android";
    }

    private String osVersion( ) {
        return Build.VERSION.RELEASE;
    }

    private String dedupeKey( LogEvent logEvent ) {
        // The key leaves out the timestamp and the text fields, so request "abc" of type "1" with
        // all counters and errorCode at 0 gives "abc:1:0:0:0:0:0".
        return orEmpty( logEvent.requestId ) + ':'
                + orEmpty( logEvent.eventType ) + ':'
                + logEvent.requestCount + ':'
                + logEvent.fillCount + ':'
                + logEvent.impressionCount + ':'
                + logEvent.clickCount + ':'
                + logEvent.errorCode;
    }

    public static LogProducerClient createClient( Context context, String endpoint, String project,
                                                  String logStore, String accessKeyId,
                                                  String accessKeySecret, String securityToken ) {
        // If the endpoint, project, logstore or either key part is missing, null is returned
        // without touching the shared client; the security token is optional.
        if ( TextUtils.isEmpty( endpoint ) || TextUtils.isEmpty( project ) || TextUtils.isEmpty( logStore )
                || TextUtils.isEmpty( accessKeyId ) || TextUtils.isEmpty( accessKeySecret ) ) {
            return null;
        }

        // Null parts become empty, so a null token and an empty token produce the same key.
        String configKey = orEmptyValue( endpoint ) + '|' + orEmptyValue( project ) + '|'
                + orEmptyValue( logStore ) + '|' + orEmptyValue( accessKeyId ) + '|'
                + orEmptyValue( accessKeySecret ) + '|' + orEmptyValue( securityToken );
        // This is an unlocked fast path, and the check is repeated under the lock because another
        // thread may have rebuilt the client in between.
        if ( sharedClient != null && configKey.equals( sharedConfigKey ) ) {
            return sharedClient;
        }

        synchronized ( SlsLogger.class ) {
            if ( sharedClient != null && configKey.equals( sharedConfigKey ) ) {
                return sharedClient;
            }
            // A client built for different settings is destroyed first. A RuntimeException from
            // destroying it is ignored, and both fields are cleared either way.
            if ( sharedClient != null ) {
                try {
                    sharedClient.destroyLogProducer( );
                } catch ( RuntimeException ignored ) {
                } finally {
                    sharedClient = null;
                    sharedConfigKey = null;
                }
            }
            sharedConfigKey = null;
            try {
                LogProducerConfig config = new LogProducerConfig( endpoint, project, logStore, accessKeyId,
                        accessKeySecret );
                if ( !TextUtils.isEmpty( securityToken ) ) {
                    config.resetSecurityToken( accessKeyId, accessKeySecret, securityToken );
                }
                config.setConnectTimeoutSec( 20 );
                config.setSendTimeoutSec( 20 );
                // Sets one log per packet, a packet timeout of 1000 and a single send thread.
                config.setPacketLogCount( 1 );
                config.setPacketTimeout( 1000 );
                config.setSendThreadCount( 1 );
                config.setTopic( "adx_android_sdk" );
                // Persistence is on, with a cache path under the app's files directory and limits
                // of 10 files of 5 MiB and 65536 logs.
                config.setPersistent( 1 );
                config.setPersistentFilePath( context.getApplicationContext( ).getFilesDir( ).getAbsolutePath( )
                        + "/adp_adx_sls_cache_main" );
                config.setPersistentForceFlush( 1 );
                config.setPersistentMaxLogCount( 65536 );
                config.setPersistentMaxFileCount( 10 );
                config.setPersistentMaxFileSize( 5 * 1024 * 1024 );
                config.setDropDelayLog( 0 );
                config.setDropUnauthorizedLog( 0 );
                sharedClient = new LogProducerClient( config, new SlsCallback( ) );
                sharedConfigKey = configKey;
            } catch ( LogProducerException ignored ) {
                sharedClient = null;
                sharedConfigKey = null;
            }
            return sharedClient;
        }
    }

    /**
     * Gives the same mapping as orEmpty; it is used for the config key and for countryCode.
     */
    public static String orEmptyValue( String value ) {
        return value == null ? "" : value;
    }

    public static String orEmpty( String value ) {
        return value == null ? "" : value;
    }
}
