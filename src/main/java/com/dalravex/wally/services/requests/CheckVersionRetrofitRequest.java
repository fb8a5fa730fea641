/*
 * Asks the Validation service about an app id and a version string, and returns the server's
 * answer converted into a Version model.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Version;
import com.dalravex.wally.services.interfaces.Validation;

public class CheckVersionRetrofitRequest extends RetrofitSpiceRequest<Version, Validation> {
    private String appId;
    private String version;

    public CheckVersionRetrofitRequest(String appId, String version) {
        super(Version.class, Validation.class);
        this.appId = appId;
        this.version = version;
        // Retries are turned off, so a failed check is reported after a single attempt.
        setRetryPolicy(null);
    }

    @Override
    public Version loadDataFromNetwork() throws Exception {
        return getService().checkVersion(appId, version);
    }

}
