/*
 * Clock-in submission whose only change to the common flow is retrying network failures. HTTP
 * error codes are not IOExceptions, so they reach onFailure without a retry.
 */
package app.attendance;

import android.content.Context;

import java.io.IOException;

import app.callback.ClockInListener;
import app.model.ApiConfig;

/**
 * Envía fichajes. Si el servidor no responde, reintenta (tras ~1 s) mientras
 * ApiConfig.retryCount, que los llamantes ponen a 0, sea menor que MAX_RETRIES.
 */
public class ClockInTask extends ServerTask {

    static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 1000L;

    private final ClockInListener listener;

    public ClockInTask(Context context, ClockInListener listener) {
        super(context, "fichajes");
        this.listener = listener;
    }

    @Override
    protected Reply exchange() throws Exception {
        // Each pass calls post(body()) again, so the body is read from ApiConfig anew. Starting
        // from 0, failures raise the counter to 1 and 2 with a pause each, and the third reaches 3
        // and is rethrown, for three attempts in all. A counter left at 3 rethrows on the first
        // failure.
        while (true) {
            try {
                return super.exchange();
            } catch (IOException e) {
                ApiConfig.retryCount++;
                if (ApiConfig.retryCount >= MAX_RETRIES) {
                    throw e;
                }
                Thread.sleep(RETRY_DELAY_MS);
            }
        }
    }

    @Override
    protected void onSuccess(String body) {
        listener.onClockInResponse(body);
    }

    @Override
    protected void onFailure(String message) {
        listener.onClockInError(message);
    }
}
