/*
 * Declares Retrofit calls that trade a JSON body for a Token and delete a token by id; signIn
 * takes its Content-Type header value from the caller.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;
import com.dalravex.wally.model.Token;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface SignIn {

    @POST("/v3/token")
    public Token signIn(@Header("Content-Type") String type, @Body JsonObject body);

    @DELETE("/v2/token/{id}")
    public Response signOut(@Path("id") String id);
}
