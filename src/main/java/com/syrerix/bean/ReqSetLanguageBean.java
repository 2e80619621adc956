/*
 * Serializable request body carrying one language value, set through setLangage.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class ReqSetLanguageBean implements Serializable {
    private String langage;

    public void setLangage(String langage) {
        this.langage = langage;
    }
}
