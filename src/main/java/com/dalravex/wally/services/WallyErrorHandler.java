/*
 * Turns Retrofit failures into events on the shared bus: a 401 response posts an
 * HttpUnauthorizedEvent, and a 500, 502 or 503 posts a ServerErrorEvent carrying that status. Each
 * event is posted on the main thread through one static main-looper Handler. The original
 * RetrofitError is always returned unchanged, so callers still receive the failure.
 */
package com.dalravex.wally.services;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WallyErrorHandler implements ErrorHandler {

    final private static Handler MAIN_LOOPER_HANDLER = new Handler(Looper.getMainLooper());

    private final Bus eventBus;

    public WallyErrorHandler(final Bus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public Throwable handleError(RetrofitError cause) {
        Response r = cause.getResponse();
        // Errors with no HTTP response post nothing and are only returned.
        if (r != null) {
            switch (r.getStatus()) {
                case 401:
                    postEvent(new HttpUnauthorizedEvent());
                    break;
                case 500:
                case 502:
                case 503:
                    postEvent(new ServerErrorEvent(r.getStatus()));
                    break;
                default:
                    break;
            }
        }

        return cause;
    }

    private void postEvent(final Object object) {
        MAIN_LOOPER_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                eventBus.post(object);
            }
        });
    }
}
