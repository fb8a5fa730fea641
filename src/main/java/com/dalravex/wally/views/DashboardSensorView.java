/*
 * Lets dashboard code fill any sensor card the same way and then toggle its arm icon.
 */
package com.dalravex.wally.views;

import com.dalravex.wally.model.Sensor;

public interface DashboardSensorView {

    void setData(Sensor s, boolean hasSuspendedAlertsInPlace);

    void setArmStatus(boolean isPlaceArmed);
}
