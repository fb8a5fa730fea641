/*
 * Declares one Retrofit endpoint that acknowledges an activity by id and returns the raw response.
 */
package com.dalravex.wally.services.interfaces;

import retrofit.client.Response;
import retrofit.http.POST;
import retrofit.http.Path;

public interface Activities {

    @POST("/v2/activities/{id}/acknowledge")
    public Response acknowledgeActivity(@Path("id") String id);
}
