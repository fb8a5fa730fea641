/*
 * Validates a phone number, and the server's answer is parsed into a FormattedValue rather than
 * returned as a raw Response.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.FormattedValue;
import com.dalravex.wally.services.interfaces.Validation;

public class ValidatePhoneNumberRetrofitRequest extends RetrofitSpiceRequest<FormattedValue, Validation> {

    private String phoneNumber;

    public ValidatePhoneNumberRetrofitRequest(String phoneNumber) {
        super(FormattedValue.class, Validation.class);
        this.phoneNumber = phoneNumber;
        setRetryPolicy(null);
    }

    @Override
    public FormattedValue loadDataFromNetwork() throws Exception {
        // The body is built at run time as a JsonObject with a single "number" property holding
        // the stored string.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("number", phoneNumber);
        return getService().phoneNumber(jsonObject);
    }
}
