/*
 * Checks what StartupActivity does when it is launched. The build is expected to have no preset
 * school and not to be standalone. A first start clears old config, loads translations, records
 * the database and app versions and hands on to login. A push target is passed straight to the
 * push screen with all its extras. A server that returns no translations keeps startup open.
 */
package uk.co.syrodex.myschoolapp.app

import android.content.Intent
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uk.co.syrodex.myschoolapp.app.push.PushNotificationActivity

class StartupActivityTest : AppTestBase() {

    @Test
    fun appStartsWithItsDatabasesAndTheMultiSchoolBuild() {
        // -1 means no school is preset.
        assertEquals(-1, MSAApplication.getPresetSchoolId())
        assertFalse(MSAApplication.isStandaloneApp())
        assertEquals(true, app.db.isOpen)
    }

    @Test
    fun firstStartOpensLoginWithTranslationsAndStoresVersion() {
        setConfig("stale" to "x")
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        // The unknown config key is cleared during a first start.
        assertNull(config("stale"))
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Both translations in the server data are loaded.
        assertEquals(2, app.translations.size)
        assertEquals("1", config("DB_VER"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("2.3.27", prefs.getString(MSAApplication.SP_CURRENT_APP_VERSION, null))
        assertEquals(319, prefs.getInt(MSAApplication.SP_CURRENT_APP_VERSION_CODE, -1))
    }

    @Test
    fun targetExtraOpensPushScreenWithItsExtras() {
        val intent = Intent(app, StartupActivity::class.java).putExtra("target", "news")
            .putExtra("news_item_id", "11").putExtra("calendar_event_id", "201")
        val activity = Robolectric.buildActivity(StartupActivity::class.java, intent).setup().get()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PushNotificationActivity::class.java.name, started.component!!.className)
        assertEquals("news", started.getStringExtra("target"))
        assertEquals("11", started.getStringExtra("news_item_id"))
        assertEquals("201", started.getStringExtra("calendar_event_id"))
    }

    @Test
    fun noTranslationsKeepsTheStartupScreen() {
        // Empties the server's translations array in place by removing the head until none are
        // left.
        server.data().getAsJsonArray("translations").apply { while (size() > 0) remove(0) }
        val controller = Robolectric.buildActivity(StartupActivity::class.java).setup()
        idleFor(1_000)
        // After a second of idling, no next screen has been started.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertFalse(controller.get().isFinishing)
    }
}
