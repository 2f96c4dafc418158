package uk.co.syrodex.myschoolapp.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.syrodex.myschoolapp.app.db.DaoConfig
import uk.co.syrodex.myschoolapp.app.db.MSA2Database
import uk.co.syrodex.myschoolapp.app.localization.Translation
import uk.co.syrodex.myschoolapp.stub.StubSchoolServer

/** Starts the school service stand-in on the port of the app's setting; resets process-wide state after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubSchoolServer
    val app: MSAApplication get() = MSAApplication.getInstance()
    val store get() = MSA2Database.get(app).msa2Store()

    @Before
    fun startServer() {
        server = StubSchoolServer.start(Uri.parse(app.getString(R.string.api_base_url)).port)
    }

    @After
    fun resetState() {
        server.stop()
        FirebaseApp.clearInstancesForTest()
        MSA2Database::class.java.getDeclaredField("instance").apply { isAccessible = true }.also {
            (it.get(null) as MSA2Database?)?.close()
            it.set(null, null)
        }
    }

    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in time", condition())
    }

    /** Lets background work run for a while when there is nothing to wait for. */
    fun idleFor(millis: Long) {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Starts the activity that a started intent names, with that intent. */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    fun config(key: String): String? = DaoConfig().getValS(key, app.db)

    fun setConfig(vararg pairs: Pair<String, Any>) = pairs.forEach { DaoConfig().putValS(it.first, it.second.toString(), app.db) }

    /** The translations as StartupActivity hands them to the app. */
    @Suppress("UNCHECKED_CAST")
    fun loadTranslations() = app.setTranslations(app.api.loadTranslations(null).mData as List<Translation>)

    /** A signed-in user of school 101 (the stand-in's admin user). */
    fun signIn() {
        setConfig("school_id" to 101, "user_id" to 1, "email" to "anna.jones@example.org", "pin" to "1234",
            "forename" to "Anna", "surname" to "Jones", "number" to "07700900001", "is_admin" to 1)
        loadTranslations()
    }
}
