package com.dalravex.wally.util;

import com.squareup.otto.Bus;

public class BusProvider {

    private static Bus bus = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return bus;
    }
}
