/*
 * Declares an empty Listener implementation that TanxMonitorManager registers with Monitor.
 */
package com.pririrex.monitor

import com.pririrex.monitor.core.Listener

class ManagerCallback : Listener {
}
