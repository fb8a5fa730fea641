/*
 * Fetches the room list through the Seed Retrofit interface, and RoboSpice runs
 * loadDataFromNetwork in the background.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Seed;

public class GetRoomsRetrofitRequest extends RetrofitSpiceRequest<Seed.RoomArrayList, Seed> {

    public GetRoomsRetrofitRequest() {
        super(Seed.RoomArrayList.class, Seed.class);
    }

    @Override
    public Seed.RoomArrayList loadDataFromNetwork() throws Exception {
        return getService().getRooms();
    }

    /**
     * Returns a fixed key, so every instance shares one cache entry whenever a caller caches with
     * it.
     */
    public String getCacheKey() {
        return "cache_key_seed_rooms";
    }
}
