package com.syrerix.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Remembers the devices already offered to the user, so discovery does not offer them again until
 * the list is cleared, every given number of seconds.
 */
public class DeviceShowUtil {
    private final Set<String> shown = new HashSet<>();
    private ScheduledExecutorService scheduler;

    public void DeviceShow(long periodSeconds) {
        shutdown();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            synchronized (shown) {
                shown.clear();
            }
        }, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public boolean isDuplicate(String name) {
        synchronized (shown) {
            return shown.contains(name);
        }
    }

    public void addDuplicate(String name) {
        synchronized (shown) {
            shown.add(name);
        }
    }

    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
