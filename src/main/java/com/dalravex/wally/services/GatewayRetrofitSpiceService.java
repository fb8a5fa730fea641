/*
 * Runs a RoboSpice service that executes Gateway Retrofit requests against the gateway base URL
 * and caches their results through a Gson-based persister. The constructor cuts RoboSpice's Ln
 * logging down to errors only, createCacheManager supplies the cache, onCreate registers the
 * Gateway interface and getServerUrl gives the endpoint.
 */
package com.dalravex.wally.services;

import android.app.Application;
import android.util.Log;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.GsonRetrofitObjectPersisterFactory;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.dalravex.wally.services.interfaces.Gateway;

import roboguice.util.temp.Ln;

public class GatewayRetrofitSpiceService extends RetrofitGsonSpiceService {

    public GatewayRetrofitSpiceService() {
        Ln.getConfig().setLoggingLevel(Log.ERROR);
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        GsonRetrofitObjectPersisterFactory gsonObjectPersisterFactory = new GsonRetrofitObjectPersisterFactory(application);
        cacheManager.addPersister(gsonObjectPersisterFactory);
        return cacheManager;
    }

    @Override
    public void onCreate() {
        // The base setup runs first and Gateway is registered only after it, so requests run
        // through this service can get a Gateway implementation.
        super.onCreate();
        addRetrofitInterface(Gateway.class);
    }

    @Override
    protected String getServerUrl() {
        return WallyURL.getGatewayBaseURL().toString();
    }
}
