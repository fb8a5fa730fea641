/*
 * Declares Retrofit validation calls: checking an email address given as a query parameter,
 * checking an app id and version for a Version result with a fixed JSON content-type header, and
 * posting a phone number to get back a FormattedValue.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;
import com.dalravex.wally.model.FormattedValue;
import com.dalravex.wally.model.Version;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

public interface Validation {

    @GET("/v2/validate/email")
    public Response validateEmail(@Query("address") String address);

    @Headers({"Content-type: application/json"})
    @GET("/info/checkVersion")
    public Version checkVersion(@Query("appId") String appId, @Query("version") String version);

    @POST("/v3/validate/phone")
    public FormattedValue phoneNumber(@Body JsonObject body);
}
