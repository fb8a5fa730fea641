/*
 * Declares the Retrofit account endpoints, each a synchronous call through the service's
 * interceptor and WallyErrorHandler, with bodies built by the caller as JSON objects. Calls
 * returning Response give the raw reply, while getAccount and the two count calls are parsed into
 * models by Gson.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Count;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;

public interface Accounts {

    @GET("/v2/accounts")
    public Account getAccount();

    @POST("/v3/accounts")
    public Response createAccount(@Body JsonObject body);

    @PUT("/v3/accounts/password/resetRequest")
    public Response resetPassword(@Body JsonObject body);

    @PUT("/v3/accounts")
    public Response saveAccount(@Body JsonObject body);

    @PUT("/v3/accounts/verify")
    public Response verifyEmail(@Body JsonObject body);

    @POST("/v3/accounts/verify/resend")
    public Response resendVerificationEmail(@Body JsonObject body);

    @PUT("/v3/accounts/acceptTerms")
    public Response saveAcceptTerms(@Body JsonObject body);

    @GET("/v2/accounts/activityCount/unresolved")
    public Count getUnresolvedActivityCount();

    @GET("/v2/accounts/activityCount/alarmed")
    public Count getAlarmedActivityCount();

    @PUT("/v2/accounts/password/change")
    public Response changePassword(@Body JsonObject body);

    /**
     * Sends no body, only the headers the interceptor adds.
     */
    @POST("/v2/accounts/nest/unlink")
    Response unlinkNestFromAccount();
}
