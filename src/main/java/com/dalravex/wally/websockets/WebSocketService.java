/*
 * A bound service that keeps one OkHttp WebSocket open and republishes incoming "ACTIVITY"
 * messages as local broadcasts. onBind starts a connection when no socket is open. Connecting,
 * closing and every ping run as tasks on one single-thread executor, so they execute in the order
 * they were submitted. The listener stores the socket in onOpen and starts a ping timer every 9
 * seconds; onClose and onFailure clear the socket and stop the timer. onDestroy queues a normal
 * close, and clients reach the instance through WebSocketServiceBinder.getService.
 */
package com.dalravex.wally.websockets;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.dalravex.wally.model.Message;
import com.dalravex.wally.services.WallyURL;
import com.dalravex.wally.util.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

import org.apache.commons.lang.StringUtils;

public class WebSocketService extends Service {

    public static final String EXTRA_BYTES = "com.snupi.websocketpoc.websocketpoc_droid.Services.EXTRA_BYTES";
    public static final String ACTION_BYTES_RECEIVED = "com.snupi.websocketpoc.websocketpoc_droid.Services.BYTES_RECEIVED";
    public static final String ACTION_PONG_RECEIVED = "com.snupi.websocketpoc.websocketpoc_droid.Services.PONG_RECEIVED";
    /**
     * Receivers registered with LocalBroadcastManager for ACTION_MESSAGE_RECEIVED get the parsed
     * Message as a Serializable stored under EXTRA_MESSAGE.
     */
    public static final String EXTRA_MESSAGE = "com.dalravex.wally.websockets.WebSocketService.EXTRA_MESSAGE";
    public static final String ACTION_MESSAGE_RECEIVED = "com.dalravex.wally.websockets.WebSocketService.MESSAGE_RECEIVED";


    private static String TAG = WebSocketService.class.getSimpleName();
    /**
     * One background thread runs each connect, close and ping task to completion before the next,
     * so a close submitted after a connect runs after it.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Returned from every onBind; clients cast it to reach this service instance.
     */
    private final WebSocketServiceBinder mBinder = new WebSocketServiceBinder();

    //region members
    private WebSocket okWebSocket;
    //endregion

    private boolean isWssConnected() {
        // okWebSocket is set only in onOpen and cleared in onClose and onFailure, so this stays
        // false while a connection is still opening and after it has ended.
        return (okWebSocket != null);
    }

    /**
     * The first timer and task are never scheduled. onOpen cancels this timer and creates new
     * ones, and disconnectWss may cancel it before any connection opens.
     */
    private Timer pingTimer = new Timer();
    private TimerTask pingTask = new TimerTask() {
        @Override
        public void run() {
            ping();
        }
    };


    /**
     * Returns at once and does its work on the executor; with no open socket it does nothing. 1000
     * is the WebSocket normal-closure code, and cancelling the timer first means no more pings are
     * scheduled.
     */
    private void disconnectWss() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (isWssConnected()) {
                    // try to Disconnect
                    try {
                        pingTimer.cancel();
                        okWebSocket.close(1000, "close");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //when service binds
    @Override
    public IBinder onBind(Intent intent) {
        // The connection completes asynchronously, so the binder is returned before onOpen runs
        // and the socket may still be null when the client first uses the service.
        if (!isWssConnected()) {
            setUpOkHttpWsClient();
        }
        return mBinder;
    }


    private String getWssUrlString() {
        // The token saved under "token" in preferences, or "" if none is saved, is substituted
        // into WallyURL's template with String.format.
        String token = PreferenceUtil.getInstance().getString(this, "token", "");
        return String.format(WallyURL.getWssURL(getBaseContext()), token);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only queues the close; it runs later on the executor thread.
        disconnectWss();
    }

    public final class WebSocketServiceBinder extends Binder {
        /**
         * Gives bound clients direct access to the running service object.
         */
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    private void setUpOkHttpWsClient() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    // Both the connect and the read timeout are 10 seconds.
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(10000, TimeUnit.MILLISECONDS)
                            .readTimeout(10000, TimeUnit.MILLISECONDS)
                            .build();

                    Request request = new Request.Builder()
                            .url(getWssUrlString())
                            .build();

                    // enqueue starts the handshake asynchronously, and the listener methods below
                    // are then called by OkHttp rather than on the executor thread.
                    WebSocketCall webSocketCall = WebSocketCall.create(okHttpClient, request);
                    webSocketCall.enqueue(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            okWebSocket = webSocket;

                            //Setup Heartbeat / Ping / Keep-alive
                            try {
                                // Stops a timer left from an earlier connection. A cancelled Timer
                                // cannot take new tasks, nor a task be scheduled twice, so a fresh
                                // timer and task are created.
                                pingTimer.cancel();
                            } catch (Exception ex) {
                            }
                            pingTimer = new Timer();
                            pingTask = new TimerTask() {
                                @Override
                                public void run() {
                                    ping();
                                }
                            };
                            // The first ping goes out 9 seconds after opening and then every 9
                            // seconds at a fixed rate.
                            int pingRate = 9 * 1000; //every 9 sec
                            pingTimer.scheduleAtFixedRate(pingTask, pingRate, pingRate);

                            Log.d(TAG, "OkWS onOpen");
                        }

                        @Override
                        public void onFailure(IOException e, Response response) {
                            Log.d(TAG, "OkWS onFailure");
                            // A failed socket is gone as after onClose, and so is its ping timer.
                            okWebSocket = null;
                            pingTimer.cancel();
                        }

                        @Override
                        public void onMessage(ResponseBody message) throws IOException {
                            Log.d(TAG, "OkWS onMessage");

                            // The body is read 32 bytes at a time, and each chunk is decoded with
                            // the platform default charset and appended.
                            InputStream ins = message.byteStream();

                            StringBuilder buf = new StringBuilder();
                            byte[] buffer = new byte[32];
                            int len;
                            while ((len = ins.read(buffer)) != -1) {
                                buf.append(new String(buffer, 0, len));
                            }

                            ins.close();

                            String wsMessage = buf.toString();
                            Log.d(TAG, wsMessage);
                            // Empty bodies are dropped. A body Gson cannot parse is logged to
                            // Crashlytics and dropped. Only a Message whose msgType is "ACTIVITY"
                            // in any case, e.g. "activity", is broadcast.
                            if (StringUtils.isNotEmpty(wsMessage)) {

                                Message wsMessageObject = null;
                                try {
                                    wsMessageObject = new Gson().fromJson(wsMessage, Message.class);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }

                                if (wsMessageObject != null && StringUtils.isNotEmpty(wsMessageObject.getMsgType()) && wsMessageObject.getMsgType().equalsIgnoreCase("ACTIVITY")) {
                                    Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
                                    Bundle b = new Bundle();
                                    b.putSerializable(EXTRA_MESSAGE, wsMessageObject);
                                    intent.putExtras(b);
                                    // A local broadcast reaches only receivers registered in this
                                    // app's process.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }

                            }

                        }

                        @Override
                        public void onPong(Buffer payload) {
                            // Pongs are only logged; a missing pong closes nothing here.
                            Log.d(TAG, "OkWS onPong");
                        }

                        @Override
                        public void onClose(int code, String reason) {
                            Log.d(TAG, "OkWS onClose");
                            // Clearing the socket lets the next onBind reconnect. The ping timer
                            // stops here, as disconnectWss only cancels it while a socket is set.
                            okWebSocket = null;
                            pingTimer.cancel();
                        }
                    });


                } catch (Exception ex) {
                    // Errors while building the client or request, e.g. a malformed URL, are
                    // logged and no connection starts; okWebSocket stays null, so a later onBind
                    // tries again.
                    Crashlytics.logException(ex);
                }
            }
        });
    }

    /**
     * Called on the timer's thread. It only queues the send, so pings go out on the executor
     * thread in order with close tasks.
     */
    private void ping() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (isWssConnected()) {
                    // The ping payload is the bytes of "keepalive" in the default charset.
                    Buffer pingBuffer = new Buffer();
                    String pingBody = "keepalive";
                    pingBuffer.write(pingBody.getBytes());

                    try {
                        // A failed ping is only printed; the socket stays set until onClose or
                        // onFailure clears it.
                        okWebSocket.sendPing(pingBuffer);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


}
