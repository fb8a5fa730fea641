/*
 * Declares Retrofit calls to add a client from a JSON body and to delete one by id; the delete
 * path sits under accounts.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.Path;

public interface Clients {

    @POST("/v2/clients")
    public Response addClient(@Body JsonObject body);

    @DELETE("/v2/accounts/clients/{id}")
    public Response deleteClient(@Path("id") String id);

}
