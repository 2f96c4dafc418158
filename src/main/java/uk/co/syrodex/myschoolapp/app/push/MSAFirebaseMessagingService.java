/*
 * Receives Firebase Cloud Messaging callbacks for the app. When the token is refreshed, it saves
 * the token to config through DaoConfig. It then logs in again on a background thread with the
 * stored school id, email, pin and admin flag, passing the new token along. Each data message
 * clears the per-message fields, copies the known keys into them and flags a notification-group
 * refresh when the target asks for one. It then fills in a default title and body, makes sure the
 * "msa" channel exists and posts a notification that opens PushNotificationActivity. The m-fields
 * are shared only within one onMessageReceived call, which resets them at its start.
 */
package uk.co.syrodex.myschoolapp.app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mmaso.uitoolkit2.Logger;

import java.util.Map;

import uk.co.syrodex.myschoolapp.app.AppDefinition;
import uk.co.syrodex.myschoolapp.app.R;
import uk.co.syrodex.myschoolapp.app.db.DaoConfig;

/**
 * Handles FCM token refreshes and data messages. Each message is parsed on its own: a key it lacks
 * leaves that value empty.
 */
public class MSAFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Log tag for the Log.d lines that trace each intent extra while a notification is built.
     */
    private final static String TAG = MSAFirebaseMessagingService.class.getSimpleName();

    /**
     * Per-message values from the data payload. They are set to null at the start of every
     * onMessageReceived, so a key missing from this message can't inherit a value from an earlier
     * one.
     */
    private String mDocumentId;
    private String mVideoId;
    private String mMessage;
    private String mUrl;
    private String mTitle;
    private String mTarget;

    /**
     * Null or empty tokens are ignored. Otherwise the token is saved under config key "token"
     * before any network work, so it stays stored even if the re-login below is skipped or fails.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            if (!TextUtils.isEmpty(token)) {
                SQLiteDatabase db = ((AppDefinition) getApplication()).getDb();
                new DaoConfig().putValS("token", token, db);
                // re-login in the background so the server gets the new token
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The background thread does the lookups and the API call off the
                            // messaging callback. Login runs only when a school id, email and pin
                            // are all stored, and it sends the new token as its last argument.
                            Integer schoolId = getConfigValI("school_id", db);
                            String email = getConfigValS("email", db);
                            String pin = getConfigValS("pin", db);
                            // The stored admin value becomes the boolean argument by comparing it
                            // with 1, so any other value logs in as non-admin.
                            Integer isAdmin = getConfigValI("is_admin", db);
                            if (schoolId != null && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(pin)) {
                                ((AppDefinition) getApplication()).getApi().
                                        login(String.valueOf(schoolId), null, email, null, pin, isAdmin == 1, token);
                            }
                        } catch (Exception e) {
                            // Failures on the background thread are logged and not rethrown.
                            Logger.logError("onNewToken", e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // Only failures raised while the token is being stored end up here, and they are
            // logged at info level.
            Log.i("FCM", "Token: " + e.getMessage());
        }
    }

    /**
     * Returns whatever DaoConfig holds for the key.
     */
    public String getConfigValS(String key, SQLiteDatabase db) {
        // Each lookup builds a new DaoConfig, so the service keeps no DAO state between calls.
        return new DaoConfig().getValS(key, db);
    }

    public Integer getConfigValI(String key, SQLiteDatabase db) {
        // Integer counterpart of getConfigValS. onNewToken treats a null school_id as not logged
        // in.
        return new DaoConfig().getValInt(key, db);
    }


    /**
     * Order matters here. Parsing fills the m-fields, defaults cover an empty title or body, the
     * channel is created, and only then is the notification posted.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = "";
        String debugMsg = "";
        mDocumentId = mVideoId = mMessage = mUrl = mTitle = mTarget = null;

        try {
            Logger.logInfo(" ");
            Logger.logInfo("**** FCM Message ****");
            if (remoteMessage != null && remoteMessage.getData() != null) {
                // message and debugMsg both hold the data map's toString. debugMsg is handed on to
                // sendNotificationExt.
                message = remoteMessage.getData().toString();
                Logger.logInfo("=== FCM message: " + message);
                debugMsg = remoteMessage.getData().toString();
            } else {
                Logger.logInfo("=== FCM message: none");
                debugMsg = "== parameters: none";
            }

            Logger.logInfo("**********************");
            Logger.logInfo(" ");

            // Known keys are copied only when present.
            if (remoteMessage.getData() != null) {
                // parameters
                if (remoteMessage.getData().containsKey("target")) {
                    // Payload keys map to fields as follows: target to mTarget, document_id to
                    // mDocumentId, title_data to mTitle, body_data to mMessage, video_id to
                    // mVideoId and hyperlink to mUrl.
                    mTarget = remoteMessage.getData().get("target");
                }
                if (remoteMessage.getData().containsKey("document_id")) {
                    mDocumentId = remoteMessage.getData().get("document_id");
                }
                if (remoteMessage.getData().containsKey("title_data")) {
                    mTitle = remoteMessage.getData().get("title_data");
                }
                if (remoteMessage.getData().containsKey("body_data")) {
                    mMessage = remoteMessage.getData().get("body_data");
                }
                if (remoteMessage.getData().containsKey("video_id")) {
                    mVideoId = remoteMessage.getData().get("video_id");
                }
                if (remoteMessage.getData().containsKey("hyperlink")) {
                    mUrl = remoteMessage.getData().get("hyperlink");
                }

                // Notification Preferences
                if (!TextUtils.isEmpty(mTarget) && mTarget.equalsIgnoreCase("notification-prefs")) {
                    // For target "notification-prefs", compared ignoring case, config flag
                    // should_update_notification_groups is set to true. This method only ever sets
                    // the flag; it never clears it.
                    DaoConfig dao = new DaoConfig();
                    dao.putValB("should_update_notification_groups", true, ((AppDefinition) getApplication()).getDb());
                }
            }
        } catch (Exception e) {
            // A failure while parsing is logged and the method carries on, so a notification is
            // still built from whatever fields were copied before the error.
            Logger.logError("FCM receiver", e);
        }

        if (TextUtils.isEmpty(mTitle)) {
            // With no title_data, or an empty one, the app name from resources becomes the title.
            mTitle = getApplication().getResources().getString(R.string.app_name);
        }
        if (TextUtils.isEmpty(mMessage)) {
            mMessage = " "; // blank message so the notification wont be ignored
        }

        if (!TextUtils.isEmpty(mMessage)) {
            // The channel must exist before posting, because on API 26+ the builder refers to
            // channel id "msa".
            createNotificationChannel();
            sendNotificationExt(mMessage, mTitle, remoteMessage.getData(), debugMsg);
        }
    }

    /**
     * Creates the channel on every message. Android treats a repeat call with an existing id as a
     * no-op for importance, so calling it again does no harm.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "mSA";
            String description = "mSA channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Channel id "msa" must match the id passed to every NotificationCompat.Builder in
            // this class.
            NotificationChannel channel = new NotificationChannel("msa", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, Map<String, String> data, String debugMsg) {
        // Builds the same tap intent as sendNotificationExt but sets no title, and after posting
        // it also plays the bundled sound/ring.mp3 through a MediaPlayer.
        Intent intent = new Intent(this, PushNotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null && data.size() > 0) {
            for (String key : data.keySet()) {
                intent.putExtra(key, data.get(key));
                Log.d(TAG, "*** Intent:Val = " + key + ", " + data.get(key));
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "msa")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 0 is fixed, so each new notification replaces the previous one instead
        // of stacking.
        notificationManager.notify(0, notificationBuilder.build());

        // Play the bundled ring sound
        try {

            // Any failure while opening or playing the asset is ignored, and the notification
            // already posted is left as it is.
            AssetFileDescriptor afd = getAssets().openFd("sound/ring.mp3");

            MediaPlayer player = new MediaPlayer();

            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());

            afd.close();

            player.prepare();

            player.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Path used by onMessageReceived. Tapping the notification opens PushNotificationActivity, and
     * title and body come from the parsed fields.
     */
    private void sendNotificationExt(String messageBody, String messageTitle, Map<String, String> data, String debugmsg) {
        PendingIntent pendingIntent = null;


        Intent it = new Intent(this, PushNotificationActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (data != null && data.size() > 0) {
            // Every data entry, including target, document_id and hyperlink, is copied as a string
            // extra under its own payload key.
            for (String key : data.keySet()) {
                it.putExtra(key, data.get(key));
                Log.d(TAG, "*** FCM Intent key = " + key + ", value: " + data.get(key));
            }
        }

        // Both branches use request code 0 with FLAG_CANCEL_CURRENT, so the previous pending
        // intent is replaced and the tap carries this message's extras. FLAG_ONE_SHOT is added
        // only below API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, it, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, it, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "msa")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Same fixed id 0 as the other senders, so this notification replaces whatever the service
        // showed before.
        notificationManager.notify(0, notificationBuilder.build());


    }

    private void sendNotificationWeb(String messageBody, String messageTitle, String url) {

        // Tapping opens the url through ACTION_VIEW, handled by whatever app claims it, instead of
        // opening an app activity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "msa")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());

    }

}
