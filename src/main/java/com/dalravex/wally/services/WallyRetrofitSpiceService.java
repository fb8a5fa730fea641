/*
 * Configures the RoboSpice service that runs the app's Retrofit calls. Each request gets a JSON
 * content type, a client id header and, when a token is set, a bearer Authorization header;
 * failures go through WallyErrorHandler to the shared bus. Gson writes nulls, results are cached
 * through a Gson persister, and the base URL comes from WallyURL. The token is static, so
 * setAuthorizationToken must run before calls that need it, and WallyURL reads it for page routes.
 */
package com.dalravex.wally.services;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.GsonRetrofitObjectPersisterFactory;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.dalravex.wally.services.interfaces.Accounts;
import com.dalravex.wally.services.interfaces.Activities;
import com.dalravex.wally.services.interfaces.Clients;
import com.dalravex.wally.services.interfaces.Contacts;
import com.dalravex.wally.services.interfaces.Places;
import com.dalravex.wally.services.interfaces.Seed;
import com.dalravex.wally.services.interfaces.Sensors;
import com.dalravex.wally.services.interfaces.SignIn;
import com.dalravex.wally.services.interfaces.Validation;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.WallyUtil;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class WallyRetrofitSpiceService extends RetrofitGsonSpiceService {

    /**
     * Shared by every instance and by WallyURL; while it is null, no Authorization header is
     * added.
     */
    private static String authorizationToken = null;

    public static String getAuthorizationToken() {
        return WallyRetrofitSpiceService.authorizationToken;
    }

    public static void setAuthorizationToken(String token) {
        WallyRetrofitSpiceService.authorizationToken = token;
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        RestAdapter.Builder restAdapter = super.createRestAdapterBuilder();
        restAdapter.setErrorHandler(new WallyErrorHandler(BusProvider.getInstance()));
        restAdapter.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Read on each request rather than captured once, so setting or clearing the token
                // affects the very next call.
                String auth = WallyRetrofitSpiceService.getAuthorizationToken();
                if (auth != null) {
                    request.addHeader("Authorization", "Bearer " + auth);
                }
                request.addHeader("Content-Type", "application/json");
                request.addHeader("X-Client-Id", WallyUtil.getInstance().getClientId(getApplicationContext()));
            }
        });
        // serializeNulls keeps null fields as explicit JSON nulls instead of dropping them from
        // bodies.
        GsonBuilder gsonBuilder = new GsonBuilder().serializeNulls();
        Gson gson = gsonBuilder.create();
        restAdapter.setConverter(new GsonConverter(gson));
        return restAdapter;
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
        super.onCreate();
        // Registers the nine Retrofit interfaces after the base setup in super.onCreate().
        addRetrofitInterface(Validation.class);
        addRetrofitInterface(SignIn.class);
        addRetrofitInterface(Places.class);
        addRetrofitInterface(Seed.class);
        addRetrofitInterface(Sensors.class);
        addRetrofitInterface(Activities.class);
        addRetrofitInterface(Contacts.class);
        addRetrofitInterface(Clients.class);
        addRetrofitInterface(Accounts.class);
    }

    @Override
    protected String getServerUrl() {
        // On non-production builds this reads the environment preference, may store "staging" as
        // its default, and shows a toast naming it.
        return WallyURL.getWebServicesBaseURL(this).toString();
    }
}
