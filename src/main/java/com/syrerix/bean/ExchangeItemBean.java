/*
 * Describes one item that can be exchanged for points: an id, a name, a duration, a remark, the
 * points needed, an int type and a tip. The constructor sets all seven and there are no setters,
 * so an item never changes after it is built.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class ExchangeItemBean implements Serializable {
    private String id;
    private String projectName;
    private String projectDuration;
    private String projectRemark;
    private int requiredPoints;
    private int projectType;
    private String projectTip;

    /**
     * Argument order matches the field order; requiredPoints and projectType are the two int
     * arguments, so swapping them by mistake still compiles.
     */
    public ExchangeItemBean(String id, String projectName, String projectDuration, String projectRemark, int requiredPoints, int projectType, String projectTip) {
        this.id = id;
        this.projectName = projectName;
        this.projectDuration = projectDuration;
        this.projectRemark = projectRemark;
        this.requiredPoints = requiredPoints;
        this.projectType = projectType;
        this.projectTip = projectTip;
    }

    public String getId() {
        return id;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectDuration() {
        return projectDuration;
    }

    public String getProjectRemark() {
        return projectRemark;
    }

    public int getRequiredPoints() {
        return requiredPoints;
    }

    public int getProjectType() {
        return projectType;
    }
}
