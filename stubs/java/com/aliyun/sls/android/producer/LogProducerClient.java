// Stand-in for the Aliyun log service producer SDK (not served). There is no log service here: each
// added log is appended as one JSON line to the persistent file (when the config turns persistence on)
// and the callback is told the result.
package com.aliyun.sls.android.producer;

import org.json.JSONObject;

import java.io.FileWriter;
import java.util.Map;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final LogProducerCallback callback;
    private boolean destroyed;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        this.config = config;
        this.callback = callback;
    }

    public synchronized void addLog(Log log) {
        if (destroyed) {
            return;
        }
        JSONObject line = new JSONObject();
        int code = 0;
        String error = null;
        try {
            line.put("__topic__", config.topic);
            for (Map.Entry<String, String> e : log.getContent().entrySet()) {
                line.put(e.getKey(), e.getValue());
            }
            if (config.persistent == 1 && config.persistentFilePath != null) {
                try (FileWriter writer = new FileWriter(config.persistentFilePath, true)) {
                    writer.write(line.toString());
                    writer.write('\n');
                }
            }
        } catch (Exception e) {
            code = 1;
            error = e.getMessage();
        }
        if (callback != null) {
            int size = line.toString().length();
            callback.onCall(code, null, error, size, size);
        }
    }

    public synchronized void destroyLogProducer() {
        destroyed = true;
    }
}
