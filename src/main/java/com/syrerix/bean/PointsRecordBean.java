/*
 * Holds one points record: a title, a time kept as text, a points amount, a points type string and
 * a project type code. The values are set through either constructor or through the setters, and
 * the class is Serializable.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class PointsRecordBean implements Serializable {

    private String title;
    private String time;

    //积分
    private int points;

    //增加或者扣除积分
    private String pointsType;

    private int projectType;

    /**
     * Leaves projectType at 0; the five-argument constructor sets it at creation instead.
     */
    public PointsRecordBean(String title, String time, int points, String pointsType) {
        this.title = title;
        this.time = time;
        this.points = points;
        this.pointsType = pointsType;
    }

    public int getPoints() {
        return points;
    }

    public String getPointsType() {
        return pointsType;
    }

    public int getProjectType() {
        return projectType;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPointsType(String pointsType) {
        this.pointsType = pointsType;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Prints title, time, points and pointsType; projectType does not appear in the output.
        return "PointsRecord{" +
                "title='" + title + '\'' +
                ", time=" + time +
                ", points=" + points +
                ", pointsType='" + pointsType + '\'' +
                '}';
    }

    /**
     * Same as the four-argument constructor, but it also assigns projectType.
     */
    public PointsRecordBean(String title, String time, int points, String pointsType, int projectType) {
        this.title = title;
        this.time = time;
        this.points = points;
        this.pointsType = pointsType;
        this.projectType = projectType;
    }
}
