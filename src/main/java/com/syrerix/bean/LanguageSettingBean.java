package com.syrerix.bean;

import java.io.Serializable;

/**
 * A language choice with a language string, an id and a selected flag; the constructor sets all
 * three and only the flag can change later.
 */
public class LanguageSettingBean implements Serializable {
    private String language;
    private boolean select;
    private String languageId;

    public LanguageSettingBean(String language, boolean select, String languageId) {
        this.language = language;
        this.select = select;
        this.languageId = languageId;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getLanguageId() {
        return languageId;
    }
}
