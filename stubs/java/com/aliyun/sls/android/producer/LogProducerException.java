// Stand-in for the Aliyun log service producer SDK (not served): a refused producer config.
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
