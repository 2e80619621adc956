/*
 * Collects four strings through setters only: package name, purchase token, subscription and
 * subscription id. Nothing in the class reads them back, so they are read only through
 * serialization or reflection.
 */
package com.syrerix.bean;

import java.io.Serializable;

/**
 * Purchase details sent to the server for verification.
 */
public class GooglePlayBean implements Serializable {
    private String packageName;
    private String purchaseToken;
    private String subscription;
    private String subscriptionId;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
