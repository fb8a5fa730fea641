/*
 * Declares Retrofit contact endpoints: listing contacts for one place or for all places, and
 * adding, editing and deleting single contacts with caller-built JSON bodies. Adding goes through
 * the place path, while editing and deleting address the contact id directly.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;
import com.dalravex.wally.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface Contacts {

    @GET("/v2/places/{placeId}/contacts")
    public ArrayList<Contact> getContactsByPlace(@Path("placeId") String placeId);

    @GET("/v2/contacts")
    public HashMap<String, ArrayList<Contact>> getContacts();

    @PUT("/v2/contacts/{contactId}")
    public Response editContact(@Path("contactId") String contactId, @Body JsonObject body);

    @DELETE("/v2/contacts/{contactId}")
    public Response deleteContact(@Path("contactId") String contactId);

    @POST("/v2/places/{placeId}/contacts")
    public Response addContact(@Path("placeId") String placeId, @Body JsonObject json);
}
