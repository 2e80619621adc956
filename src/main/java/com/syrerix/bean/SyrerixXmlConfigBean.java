/*
 * Serializable pair of an integer date and a list of strings.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class SyrerixXmlConfigBean implements Serializable {
    private static final long serialVersionUID = 0X01;
    public int date;
    public List<String> list;
}
