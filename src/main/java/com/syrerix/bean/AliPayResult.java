/*
 * Copies three named entries out of a string map into fields that can be read or overwritten
 * later; any other keys are dropped.
 */
package com.syrerix.bean;

import android.text.TextUtils;

import java.util.Map;

public class AliPayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * A null map returns early and leaves resultStatus, result and memo all null. A key that is
     * absent from the map likewise leaves its field null.
     */
    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }

        // TextUtils.equals compares by content and tolerates a null key. For example, a map
        // {"memo" -> "x", "other" -> "y"} sets memo to "x" and ignores "other".
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }
        }
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    @Override
    public String toString() {
        return "AliPayResult{" +
                "resultStatus='" + resultStatus + '\'' +
                ", result='" + result + '\'' +
                ", memo='" + memo + '\'' +
                '}';
    }
}
