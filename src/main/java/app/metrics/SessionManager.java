/*
 * A process-wide singleton that uploads each finished SessionInfo on its own new thread. For every
 * upload it builds a fresh SessionTracker2 and UploadClient and sets the tracker as the client's
 * listener. It then uploads and saves the tracker; any failure is only logged.
 */
package app.metrics;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Hands each finished session to the collector through UploadClient.
 */
public class SessionManager {
    private static final String tag = SessionManager.class.getName();
    /**
     * Set once by getInstance while holding the class lock; tests clear it by reflection so it is
     * built again.
     */
    private static SessionManager instance = null;

    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Singleton pattern
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to an Activity.
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Uploads the session as JSON on a background thread, since the caller is the main thread,
     * where Android refuses network calls. A SessionTracker2 counts the attempts and is saved once
     * the upload returns. With null there is nothing to send.
     */
    public void processSession(final SessionInfo session) {
        if (session == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The payload is the session's JSON as UTF-8 bytes; a JSONException thrown
                    // here ends up in the catch below.
                    byte[] payload = session.toJson().toString().getBytes(StandardCharsets.UTF_8);
                    SessionTracker2 tracker = new SessionTracker2(context);
                    UploadClient client = new UploadClient(context);
                    client.setListener(tracker);
                    client.upload(payload);
                    // Runs only after upload returns, so the counts it saves include this attempt.
                    // An exception thrown from upload skips the save.
                    tracker.save();
                } catch (Exception e) {
                    DebugLog.error(tag, "session upload failed", e);
                }
            }
        }).start();
    }
}
