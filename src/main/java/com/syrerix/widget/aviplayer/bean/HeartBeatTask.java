/*
 * Runnable base whose name, built from System.nanoTime at construction, keys the task in
 * WkHeartBeatTool.
 */
package com.syrerix.widget.aviplayer.bean;

public abstract class HeartBeatTask implements Runnable {
    private String taskName;

    public HeartBeatTask() {
        taskName = "beatTask_" + System.nanoTime();
    }

    public String getTaskName() {
        return taskName;
    }
}
