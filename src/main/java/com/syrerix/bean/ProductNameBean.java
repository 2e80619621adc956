/*
 * Plain holder for a product's name, title text, day count and description. The strings start
 * empty and days starts at 0. Unlike most neighbouring beans, it does not implement Serializable.
 */
package com.syrerix.bean;

public class ProductNameBean {


    private String name = "";

    private String titleText = "";

    private int days = 0;

    private String desc = "";

    public int getDays() {
        return days;
    }

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }
}
