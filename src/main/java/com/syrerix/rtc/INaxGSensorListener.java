/*
 * Callback for G-sensor samples: three integer axis values and a double force.
 */
package com.syrerix.rtc;

public interface INaxGSensorListener {

    public void onDataCallback(int gX, int gY, int gZ, double force);

}
