/*
 * Drives the push path from an incoming message to the screen a tap opens. The messaging service
 * is built under Robolectric and fed data-only messages. The single notification it posts is read
 * back for its channel, title, text and the intent a tap sends. tap() launches that intent and
 * follows each screen that finishes into the one it starts, until a screen stays. The token test
 * reads the school server's user record to see whether a new token reached it.
 */
package uk.co.syrodex.myschoolapp.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uk.co.syrodex.myschoolapp.app.push.MSAFirebaseMessagingService
import uk.co.syrodex.myschoolapp.app.push.PushNotificationActivity

class PushTest : AppTestBase() {
    private val anna = "anna.jones@example.org"
    /**
     * Each call builds a new service instance, so a test that needs one instance across several
     * messages keeps the result.
     */
    private fun service() = Robolectric.setupService(MSAFirebaseMessagingService::class.java)
    /**
     * The builder's destination argument is required but no check reads it; only the data pairs
     * matter.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("123456789012@fcm.googleapis.com")
        .apply { data.forEach { addData(it.first, it.second) } }.build()
    /**
     * single() fails when none or more than one notification is showing, so tests that post two
     * messages expect only one to remain.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    /**
     * savedIntent is the intent the PendingIntent was built from, so its extras can be read
     * without sending it.
     */
    private fun opened() = shadowOf(posted().contentIntent).savedIntent
    /**
     * If the text extra is missing, Kotlin's nullable toString gives the string "null" rather than
     * throwing.
     */
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * Starts the push screen directly with string extras, skipping the notification, and setup()
     * runs it through to resumed before any check.
     */
    private fun screen(vararg extras: Pair<String, String>) = Robolectric.buildActivity(PushNotificationActivity::class.java,
        Intent(app, PushNotificationActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()
    private fun Activity.shown(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the posted notification as a tap does and follows the screens it starts to the one that stays. */
    private fun tap(): Activity {
        // A screen that finishes at once has handed on to another, so the loop keeps going until
        // it reaches one that is not finishing.
        var activity = launch(opened())
        while (activity.isFinishing) {
            // The hand-off can come after background work, so this waits with a peek, which leaves
            // the queued intent in place for the next line to take.
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            activity = launch(shadowOf(activity).nextStartedActivity)
        }
        return activity
    }

    @Test
    fun messagePostsNotificationThatOpensPushScreenWithItsData() {
        service().onMessageReceived(message("target" to "news", "news_item_id" to "11", "body_data" to "Concert news"))
        assertEquals("msa", posted().channelId)
        assertEquals("Concert news", text(posted()))
        // With no title_data the title falls back to the app name.
        assertEquals(app.getString(R.string.app_name), title(posted()))
        val intent = opened()
        assertEquals(PushNotificationActivity::class.java.name, intent.component!!.className)
        // Exactly three extras means the tap intent carries the message data and nothing more.
        assertEquals(3, intent.extras!!.size())
        assertEquals("news", intent.getStringExtra("target"))
        assertEquals("11", intent.getStringExtra("news_item_id"))
        assertEquals("Concert news", intent.getStringExtra("body_data"))
        // A news target leaves the group-update flag unset, unlike the notification-prefs target
        // in the next test.
        assertNull(config("should_update_notification_groups"))
    }

    @Test
    fun eachMessageStandsAloneAndPrefsTargetAsksForGroupUpdate() {
        val service = service()
        service.onMessageReceived(message("target" to "notification-prefs", "body_data" to "Groups changed"))
        // A notification-prefs target stores the flag as "1".
        assertEquals("1", config("should_update_notification_groups"))
        // The flag is reset to 0 so the next check can show that the second message sets nothing.
        setConfig("should_update_notification_groups" to 0)
        service.onMessageReceived(message("calendar_event_id" to "205"))
        assertEquals("0", config("should_update_notification_groups"))
        // A message with no body_data is expected to give a single space as its text.
        assertEquals(" ", text(posted()))
        // The first message's target is not carried into the second message's tap intent.
        assertNull(opened().getStringExtra("target"))
        assertEquals("205", opened().getStringExtra("calendar_event_id"))
    }

    @Test
    fun tapInAFreshProcessGoesThroughStartupToTheNewsItemOrExtendedCalendarEvent() {
        signIn()
        // Stores 319, the version code a first start records (see StartupActivityTest), so startup
        // meets the state left by an earlier run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MSAApplication.SP_CURRENT_APP_VERSION_CODE, 319).commit()
        // Emptying the translations makes the tap meet the app as a new process would, so it has
        // to pass through startup before reaching the push screen.
        app.translations = emptyList()
        service().onMessageReceived(message("target" to "news", "news_item_id" to "11", "title_data" to "Tonight"))
        assertEquals("Tonight", title(posted()))
        val news = tap()
        assertEquals(PushNotificationActivity::class.java, news.javaClass)
        // The title shown is "Spring concert" rather than the message's "Tonight", so the screen
        // must fetch news item 11 from the server.
        idleUntil { news.shown(R.id.push_title) == "Spring concert" }
        assertEquals("Our spring concert is on 20 March.", news.shown(R.id.push_text))
        // Cleared again so the second tap also goes through startup.
        app.translations = emptyList()
        service().onMessageReceived(message("target" to "calendar", "calendar_event_id" to "205"))
        val event = tap()
        idleUntil { event.shown(R.id.push_title) == "Summer term starts" }
        // For a calendar target the text line shows the event's date.
        assertEquals("20/04/2026", event.shown(R.id.push_text))
    }

    @Test
    fun otherTargetOpensLogin() {
        loadTranslations()
        // A target the push screen does not handle, such as video, is expected to send the user to
        // login and finish the screen.
        val activity = screen("target" to "video", "video_id" to "7")
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newTokenIsStoredAndSentByLoginOnlyWithStoredSignIn() {
        val service = service()
        // With nobody signed in, the token is still stored locally.
        service.onNewToken("token-1")
        assertEquals("token-1", config("token"))
        // Idling for 300 ms gives any send a chance to run before the test asserts that none
        // happened.
        idleFor(300)
        assertNull(server.tokenOf(anna))
        signIn()
        service.onNewToken("token-2")
        assertEquals("token-2", config("token"))
        // After sign-in a new token goes out through login, and the server records it on the user.
        idleUntil { server.tokenOf(anna) == "token-2" }
    }
}
