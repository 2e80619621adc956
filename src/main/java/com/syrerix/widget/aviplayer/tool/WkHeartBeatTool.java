/*
 * Runs HeartBeatTask objects on a five-thread scheduled pool, either repeating at a fixed rate or
 * once after a delay. Repeating tasks are kept in a map by task name, so each name runs once at a
 * time and can be cancelled by name. After shutDownAll the pool and map are gone and the instance
 * cannot schedule again.
 */
package com.syrerix.widget.aviplayer.tool;

import com.syrerix.widget.aviplayer.bean.HeartBeatTask;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WkHeartBeatTool {
    private ScheduledExecutorService mScheduledExecutorService;
    private HashMap<String, Future> map;

    public WkHeartBeatTool() {
        initTool();
    }

    public int getTaskNum() {
        return map == null ? 0 : map.size();
    }

    private void initTool() {
        mScheduledExecutorService = Executors.newScheduledThreadPool(5);
        map = new HashMap<>();
    }

    public void startTheBeatAction(HeartBeatTask task, int beatDuration) {
        if (map.containsKey(task.getTaskName()))
            return;
        // Fixed rate with no initial delay, so the first run is immediate and the next ones follow
        // every beatDuration ms.
        ScheduledFuture sf = mScheduledExecutorService.scheduleAtFixedRate(task, 0, beatDuration, TimeUnit.MILLISECONDS);
        map.put(task.getTaskName(), sf);
    }

    public void shutDownTheBeatAction(HeartBeatTask task) {
        if (map == null)
            return;
        Future future = map.get(task.getTaskName());
        if (future != null) {
            // Cancels with interrupt, then removes the name so the same task can be started again.
            future.cancel(true);
            map.remove(task.getTaskName());
        } else
            System.out.println("你指定的这个心跳任务已经不存在，无需关闭");
    }

    public void startDelayedAction(HeartBeatTask task, int deley_) {
        // One-shot runs are not put in the map, so shutDownTheBeatAction cannot cancel them;
        // shutdownNow in shutDownAll drops any still pending.
        mScheduledExecutorService.schedule(task, deley_, TimeUnit.MILLISECONDS);
    }

    public void shutDownAll() {
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdownNow();
            mScheduledExecutorService = null;
        }
        this.map.clear();
        this.map = null;
    }
}
