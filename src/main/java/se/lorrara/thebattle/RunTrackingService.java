/*
 * Foreground service that records a GPS run. Command strings in start intents move a status field
 * through idle, recording, paused and finished. Accepted location fixes are appended to points and
 * add to distanceMeters. Every state change is written as one JSON snapshot to private
 * SharedPreferences and sent as a broadcast limited to this package. onCreate restores that
 * snapshot, so a recreated process resumes recording, and the static loaders read the last
 * finished run from the same preference key.
 */
package se.lorrara.thebattle;

import app.battle.data.GeoPoint;
import app.battle.data.RunSession;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import compat.PermissionChecker;

import notification.NotificationBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RunTrackingService extends Service implements LocationListener {

    /**
     * Used for both state updates and errors: EXTRA_STATE always carries the JSON from toJson
     * without its points, and EXTRA_ERROR is added only for errors.
     */
    static final String ACTION_RUN_STATE = "se.lorrara.thebattle.RUN_STATE";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_STATE = "state";
    static final String EXTRA_ERROR = "error";
    static final String COMMAND_START = "start";
    static final String COMMAND_PAUSE = "pause";
    static final String COMMAND_RESUME = "resume";
    static final String COMMAND_STOP = "stop";
    static final String COMMAND_RESET = "reset";

    private static final String CHANNEL_ID = "battle_run";
    private static final int NOTIFICATION_ID = 4217;
    private static final String PREFS_NAME = "thebattle.run";
    private static final String SNAPSHOT_KEY = "snapshot";

    /**
     * Recorded fixes in arrival order; cleared on start and reset and rebuilt from the snapshot in
     * onCreate.
     */
    public final ArrayList<GeoPoint> points = new ArrayList<>();

    public SharedPreferences prefs;
    public LocationManager locationManager;
    /**
     * One of idle, recording, paused or finished; each command method checks it first and ignores
     * commands that do not fit the current state.
     */
    public String status = "idle";
    public String runId;
    /**
     * Wall-clock epoch milliseconds where 0 means unset; pausedAtMs is nonzero only while paused,
     * and pausedTotalMs sums closed pauses so elapsedMillis can subtract them.
     */
    public long startedAtMs;
    public long stoppedAtMs;
    public long pausedAtMs;
    public long pausedTotalMs;
    public double distanceMeters;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Pågående Battle-runda",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Visar GPS-inspelningen medan en Battle-runda pågår.");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        // Runs last because restoring may start location updates and the foreground notification,
        // which need prefs, locationManager and the channel set up above.
        restoreSnapshot();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system recreates a sticky service, and a missing extra both
        // reach the final branch, which only rebroadcasts the current state.
        String command = intent == null ? "" : intent.getStringExtra(EXTRA_COMMAND);

        if (COMMAND_START.equals(command)) {
            startRun();
        } else if (COMMAND_PAUSE.equals(command)) {
            pauseRun();
        } else if (COMMAND_RESUME.equals(command)) {
            resumeRun();
        } else if (COMMAND_STOP.equals(command)) {
            stopRun();
        } else if (COMMAND_RESET.equals(command)) {
            resetRun();
        } else {
            broadcastState();
        }
        // Asks the system to recreate the service after it is killed; onCreate then restores the
        // snapshot.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive while paused or finished are dropped even if an update was still
        // pending.
        if (!"recording".equals(status)) {
            return;
        }
        // Rejects negative accuracy or a radius above 50 m, then fixes older than 15 s measured on
        // the elapsed-realtime clock, which wall-clock changes do not affect.
        if (location.getAccuracy() < 0 || location.getAccuracy() > 50) {
            return;
        }
        if (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
                > 15_000_000_000L) {
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Seconds since epoch as a double, the same unit as last.timestamp used for the speed
        // check below.
        double timestamp = location.getTime() / 1000.0;
        GeoPoint next = new GeoPoint(
                latitude,
                longitude,
                location.getAccuracy(),
                location.hasAltitude() ? location.getAltitude() : 0,
                location.hasBearing() ? location.getBearing() : Double.NaN,
                location.hasSpeed() ? location.getSpeed() : Double.NaN,
                timestamp
        );
        if (!points.isEmpty()) {
            GeoPoint last = points.get(points.size() - 1);
            float[] delta = new float[1];
            Location.distanceBetween(
                    last.latitude,
                    last.longitude,
                    latitude,
                    longitude,
                    delta
            );
            // The 0.1 s floor avoids dividing by zero or a negative gap when fixes share or
            // reverse timestamps. Example: 30 m in 2 s is 15 m/s, above 12, so no distance is
            // added, yet the point is still stored and the next segment is measured from it.
            double elapsed = Math.max(0.1, timestamp - last.timestamp);
            // Skip jitter, large jumps and implausible speeds.
            if (delta[0] > 0.8 && delta[0] < 100 && delta[0] / elapsed < 12) {
                distanceMeters += delta[0];
            }
        }

        points.add(next);
        // Saves on every fifth point (sizes 5, 10, ...), so a killed process loses at most the
        // last four fixes; state changes save immediately instead.
        if (points.size() % 5 == 0) {
            saveSnapshot();
        }
        // This also broadcasts state, so listeners hear about every fix that passed the filters
        // above.
        updateNotification();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only reports the error; status and points are left unchanged.
        broadcastError("GPS är avstängd.");
    }

    private void startRun() {
        // A second start while recording or paused is ignored, keeping the current run.
        if (!("idle".equals(status) || "finished".equals(status))) return;
        if (PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            broadcastError("Platsbehörighet saknas.");
            // Without fine-location permission the service stops itself before any run state is
            // touched.
            stopSelf();
            return;
        }

        points.clear();
        runId = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        startedAtMs = System.currentTimeMillis();
        pausedAtMs = 0;
        pausedTotalMs = 0;
        stoppedAtMs = 0;
        distanceMeters = 0;
        status = "recording";

        // The service enters the foreground before requesting updates, and the first snapshot
        // stores the new runId and start time.
        startForeground(NOTIFICATION_ID, buildNotification());
        startLocationUpdates();
        saveSnapshot();
        broadcastState();
    }

    private void pauseRun() {
        if (!"recording".equals(status)) return;
        locationManager.removeUpdates(this);
        pausedAtMs = System.currentTimeMillis();
        status = "paused";
        saveSnapshot();
        updateNotification();
    }

    private void resumeRun() {
        if (!"paused".equals(status)) return;
        if (PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) return;

        // Adds the pause just ended, e.g. paused at 100_000 and resumed at 160_000 adds 60_000 ms.
        // Without permission the method has already returned and the run stays paused.
        pausedTotalMs += System.currentTimeMillis() - pausedAtMs;
        pausedAtMs = 0;
        status = "recording";
        // A process recreated while paused left the foreground, so it is entered again before GPS.
        startForeground(NOTIFICATION_ID, buildNotification());
        startLocationUpdates();
        saveSnapshot();
        updateNotification();
    }

    private void stopRun() {
        if (!("recording".equals(status) || "paused".equals(status))) return;
        locationManager.removeUpdates(this);
        // Stopping while paused closes that open pause so elapsedMillis excludes it.
        if (pausedAtMs > 0) {
            pausedTotalMs += System.currentTimeMillis() - pausedAtMs;
        }
        pausedAtMs = 0;
        stoppedAtMs = System.currentTimeMillis();
        status = "finished";
        saveSnapshot();
        updateNotification();
        // updateNotification above already rebuilt the notification as not ongoing; DETACH leaves
        // it on screen after the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    /**
     * Works from any status; removing the snapshot makes loadFinishedRun return null afterwards.
     */
    private void resetRun() {
        locationManager.removeUpdates(this);
        points.clear();
        runId = null;
        status = "idle";
        startedAtMs = 0;
        stoppedAtMs = 0;
        pausedAtMs = 0;
        pausedTotalMs = 0;
        distanceMeters = 0;
        prefs.edit().remove(SNAPSHOT_KEY).apply();
        broadcastState();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public final void startLocationUpdates() {
        if (PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // GPS provider only, with at most one update per 1000 ms and 5 m of movement; a
            // SecurityException is reported as an error and the status is kept.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000,
                    5,
                    this
            );
        } catch (SecurityException error) {
            broadcastError("GPS kunde inte startas.");
        }
    }

    private void restoreSnapshot() {
        try {
            String raw = prefs.getString(SNAPSHOT_KEY, null);
            if (raw == null) return;
            JSONObject snapshot = new JSONObject(raw);
            status = snapshot.optString("status", "idle");
            // toJson writes an empty id when runId is null, so a restored idle run gets an empty
            // runId rather than null.
            runId = snapshot.optString("id");
            startedAtMs = snapshot.optLong("startedAtMs");
            stoppedAtMs = snapshot.optLong("stoppedAtMs");
            pausedAtMs = snapshot.optLong("pausedAtMs");
            pausedTotalMs = snapshot.optLong("pausedTotalMs");
            distanceMeters = snapshot.optDouble("distanceMeters");
            JSONArray rawPoints = snapshot.optJSONArray("points");
            if (rawPoints != null) {
                for (int index = 0; index < rawPoints.length(); index += 1) {
                    points.add(GeoPoint.fromJson(rawPoints.getJSONObject(index)));
                }
            }

            // Only a recording run restarts GPS and the foreground; a paused run is restored
            // without location updates until it is resumed.
            if ("recording".equals(status) && PermissionChecker.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
                startForeground(NOTIFICATION_ID, buildNotification());
                startLocationUpdates();
            }
        } catch (Exception error) {
            // Malformed JSON or an unreadable point drops the whole stored snapshot.
            prefs.edit().remove(SNAPSHOT_KEY).apply();
        }
    }

    public final void saveSnapshot() {
        prefs.edit().putString(SNAPSHOT_KEY, toJson().toString()).apply();
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    public final void broadcastState() {
        sendBroadcast(new Intent(ACTION_RUN_STATE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STATE, broadcastJson()));
    }

    public final void broadcastError(String message) {
        sendBroadcast(new Intent(ACTION_RUN_STATE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_ERROR, message)
                .putExtra(EXTRA_STATE, broadcastJson()));
    }

    /**
     * The points would make a long run's broadcast outgrow the binder's limit, so they are left
     * out; receivers in this process read them from the snapshot.
     */
    private String broadcastJson() {
        JSONObject state = toJson();
        state.remove("points");
        return state.toString();
    }

    public final void updateNotification() {
        getSystemService(NotificationManager.class)
                .notify(NOTIFICATION_ID, buildNotification());
        broadcastState();
    }

    public final Notification buildNotification() {
        PendingIntent openApp = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Distance in km and elapsed time as hours:minutes, e.g. 540_000 ms gives hours 0 and
        // minutes 9, shown as 00:09.
        String text = String.format(
                Locale.getDefault(),
                "%.2f km · %02d:%02d",
                distanceMeters / 1000.0,
                elapsedMillis() / 3_600_000,
                (elapsedMillis() / 60_000) % 60
        );
        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_battlescout_top;
        builder.contentTitle = NotificationBuilder.limitLength("paused".equals(status)
                ? "Battle-rundan är pausad"
                : "Battle-runda pågår");
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.contentIntent = openApp;
        // Ongoing for every status but finished; alert-once keeps the per-fix updates silent after
        // the first.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, !"finished".equals(status));
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.category = Notification.CATEGORY_WORKOUT;
        return builder.build();
    }

    /**
     * Measures from start to stop, to the open pause's start, or to now, minus closed pauses.
     * Example: started at 0, pausedTotalMs 60_000, now 600_000 gives 540_000; the result is
     * clamped to 0.
     */
    public final long elapsedMillis() {
        if (startedAtMs == 0) return 0;
        long endedAt = stoppedAtMs > 0
                ? stoppedAtMs
                : (pausedAtMs > 0 ? pausedAtMs : System.currentTimeMillis());
        return Math.max(0, endedAt - startedAtMs - pausedTotalMs);
    }

    /**
     * The same shape is persisted and, without points, broadcast; elapsedSeconds is derived here
     * and read back only by loadFinishedRun, not by restoreSnapshot. Any failure yields an empty
     * object.
     */
    public final JSONObject toJson() {
        try {
            JSONArray jsonPoints = new JSONArray();
            for (GeoPoint point : points) {
                jsonPoints.put(point.toJson());
            }
            return new JSONObject()
                    .put("status", status)
                    .put("id", runId == null ? "" : runId)
                    .put("startedAtMs", startedAtMs)
                    .put("stoppedAtMs", stoppedAtMs)
                    .put("pausedAtMs", pausedAtMs)
                    .put("pausedTotalMs", pausedTotalMs)
                    .put("distanceMeters", distanceMeters)
                    .put("elapsedSeconds", elapsedMillis() / 1000)
                    .put("points", jsonPoints);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Returns null unless the stored snapshot is finished with at least 3 points; missing points,
     * id or time keys throw JSONException. Times become ISO-8601 strings via Instant.
     */
    public static RunSession loadFinishedRun(Context context) throws JSONException {
        JSONObject snapshot = loadSnapshot(context);
        if (!"finished".equals(snapshot.optString("status"))) return null;
        JSONArray jsonPoints = snapshot.getJSONArray("points");
        ArrayList<GeoPoint> points = new ArrayList<>();
        for (int index = 0; index < jsonPoints.length(); index += 1) {
            points.add(GeoPoint.fromJson(jsonPoints.getJSONObject(index)));
        }
        if (points.size() < 3) return null;
        return new RunSession(
                snapshot.getString("id"),
                Instant.ofEpochMilli(snapshot.getLong("startedAtMs")).toString(),
                Instant.ofEpochMilli(snapshot.getLong("stoppedAtMs")).toString(),
                points,
                snapshot.optDouble("distanceMeters"),
                snapshot.optInt("elapsedSeconds")
        );
    }

    /**
     * A missing key parses as {} and unreadable JSON also yields an empty object, so callers never
     * get null.
     */
    public static JSONObject loadSnapshot(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    PREFS_NAME,
                    MODE_PRIVATE
            );
            return new JSONObject(prefs.getString(SNAPSHOT_KEY, "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }
}
