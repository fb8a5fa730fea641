package com.dalravex.wally.util;

import com.dalravex.wally.model.Sensor;

public class IconUtil {

    public static void getSensorPlacementIconForDashboard(Sensor sensor){
    }
}
