/*
 * Posts the given JsonObject to signIn and returns the Token parsed from the answer.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Token;
import com.dalravex.wally.services.interfaces.SignIn;

public class SignInRetrofitRequest extends RetrofitSpiceRequest<Token, SignIn> {

    JsonObject payload;

    public SignInRetrofitRequest(JsonObject userNameAndPasswordJSON) {
        super(Token.class, SignIn.class);
        payload = userNameAndPasswordJSON;
        // With no retry policy, a rejected sign-in is reported once.
        setRetryPolicy(null);
    }

    @Override
    public Token loadDataFromNetwork() throws Exception {
        // The literal "application/json" goes as the first argument of signIn, ahead of the
        // payload.
        return getService().signIn("application/json", payload);
    }
}
