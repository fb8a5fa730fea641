/*
 * Fetches the appliance seed list from the Seed service as a Seed.ApplianceArrayList.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Seed;

/**
 * A named list type is used, so its class literal can be passed directly without an unchecked
 * cast.
 */
public class GetAppliancesRetrofitRequest extends RetrofitSpiceRequest<Seed.ApplianceArrayList, Seed> {

    public GetAppliancesRetrofitRequest() {
        super(Seed.ApplianceArrayList.class, Seed.class);
    }

    @Override
    public Seed.ApplianceArrayList loadDataFromNetwork() throws Exception {
        return getService().getAppliances();
    }

    /**
     * Returns a fixed key that is identical for every instance.
     */
    public String getCacheKey() {
        return "cache_key_seed_appliances";
    }
}
