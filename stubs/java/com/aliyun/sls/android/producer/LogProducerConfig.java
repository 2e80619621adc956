// Stand-in for the Aliyun log service producer SDK (not served): the producer's settings. Only the
// topic and the persistent file path are used by the stand-in client; the others are kept as given.
package com.aliyun.sls.android.producer;

/**
 * Keeps only the topic and persistence settings; the access keys, resetSecurityToken and the
 * timeout, packet, thread, limit and drop setters do nothing here, unlike the SDK, which applies
 * them.
 */
public class LogProducerConfig {
    final String endpoint;
    final String project;
    final String logStore;
    String topic = "";
    String persistentFilePath;
    int persistent;

    public LogProducerConfig(String endpoint, String project, String logStore, String accessKeyId,
                             String accessKeySecret) throws LogProducerException {
        if (endpoint == null || project == null || logStore == null) {
            throw new LogProducerException("endpoint, project and logstore are required");
        }
        this.endpoint = endpoint;
        this.project = project;
        this.logStore = logStore;
    }

    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setPersistent(int persistent) {
        this.persistent = persistent;
    }

    public void setPersistentFilePath(String path) {
        this.persistentFilePath = path;
    }

    public void setConnectTimeoutSec(int seconds) {
    }

    public void setSendTimeoutSec(int seconds) {
    }

    public void setPacketLogCount(int count) {
    }

    public void setPacketTimeout(int millis) {
    }

    public void setSendThreadCount(int count) {
    }

    public void setPersistentForceFlush(int flush) {
    }

    public void setPersistentMaxLogCount(int count) {
    }

    public void setPersistentMaxFileCount(int count) {
    }

    public void setPersistentMaxFileSize(int size) {
    }

    public void setDropDelayLog(int drop) {
    }

    public void setDropUnauthorizedLog(int drop) {
    }
}
