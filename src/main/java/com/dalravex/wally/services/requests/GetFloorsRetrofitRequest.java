/*
 * Fetches the floor seed list from the Seed service as a Seed.FloorArrayList.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Seed;

public class GetFloorsRetrofitRequest extends RetrofitSpiceRequest<Seed.FloorArrayList, Seed> {

    public GetFloorsRetrofitRequest() {
        super(Seed.FloorArrayList.class, Seed.class);
    }

    @Override
    public Seed.FloorArrayList loadDataFromNetwork() throws Exception {
        return getService().getFloors();
    }

    /**
     * Returns a constant key that is the same for every instance.
     */
    public String getCacheKey() {
        return "cache_key_seed_floors";
    }

}
