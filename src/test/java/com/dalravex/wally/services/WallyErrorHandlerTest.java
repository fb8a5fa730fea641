/*
 * Hands WallyErrorHandler Retrofit errors, either an HTTP status or, when status is null, a
 * network failure. What the handler posts is recorded on a private Otto bus to which this test
 * subscribes itself. handle checks that the handler returns the very error it was given, then
 * idles the main looper before returning the list. Expected: HttpUnauthorizedEvent for 401,
 * ServerErrorEvent with the status for 500, 502 and 503, nothing for 404 or a network error.
 */
package com.dalravex.wally.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WallyErrorHandlerTest {

    private final List<Object> posted = new ArrayList<>();

    private List<Object> handle(Integer status) {
        // ThreadEnforcer.ANY lets registering and posting happen on the test thread without Otto's
        // main-thread check.
        Bus bus = new Bus(ThreadEnforcer.ANY);
        bus.register(this);
        String url = "https://api.backend.example/v2/places";
        RetrofitError error = status == null ? RetrofitError.networkError(url, new IOException("offline"))
                : RetrofitError.httpError(url, new Response(url, status, "", Collections.<Header>emptyList(), null), null, null);
        assertSame(error, new WallyErrorHandler(bus).handleError(error));
        // Events posted through the main looper only reach the subscribers below after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return posted;
    }

    @Subscribe
    public void onUnauthorized(HttpUnauthorizedEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void onServerError(ServerErrorEvent event) {
        posted.add(event);
    }

    @Test
    public void unauthorizedPostsTheSignOutEvent() {
        List<Object> events = handle(401);
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof HttpUnauthorizedEvent);
    }

    @Test
    public void serverFailuresPostTheirStatus() {
        for (int status : new int[]{500, 502, 503}) {
            // posted is shared by all handle calls in a test, so it is cleared before each status.
            posted.clear();
            List<Object> events = handle(status);
            assertEquals(1, events.size());
            assertEquals(status, ((ServerErrorEvent) events.get(0)).getCode());
        }
    }

    @Test
    public void otherFailuresPostNothing() {
        assertTrue(handle(404).isEmpty());
        assertTrue(handle(null).isEmpty());
    }
}
