/*
 * Runs LoginActivity and MainActivity end to end against the test server. start loads translations
 * and waits for the three school names. fill picks a school by name and submits an email and PIN.
 * pick clicks a row in the list fragment that Main shows for language and school choices.
 * Robolectric records started activities and results instead of moving between screens, so the
 * tests pass intents and results along by hand and read dialogs through ShadowAlertDialog.
 */
package uk.co.syrodex.myschoolapp.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.co.syrodex.myschoolapp.app.models.School

class LoginAndMainTest : AppTestBase() {
    /**
     * Read again on each access, so it follows language changes.
     */
    private val t get() = app.currentTranslation

    /**
     * Null when no dialog has been shown or the dialog has no message.
     */
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Empty until the spinner has an adapter, which lets idleUntil poll before the school list
     * arrives.
     */
    private fun names(a: LoginActivity) = a.findViewById<Spinner>(R.id.login_school).adapter
        ?.let { ad -> (0 until ad.count).map { ad.getItem(it) as String } } ?: emptyList()

    private fun start(intent: Intent? = null): LoginActivity {
        loadTranslations()
        val a = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        idleUntil { names(a).size == 3 }
        return a
    }

    private fun fill(a: LoginActivity, school: String, email: String, pin: String) {
        // indexOf gives -1 for a name that is not listed, so callers must pass a name the spinner
        // shows.
        a.findViewById<Spinner>(R.id.login_school).setSelection(names(a).indexOf(school))
        a.findViewById<EditText>(R.id.login_email).setText(email)
        a.findViewById<EditText>(R.id.login_pin).setText(pin)
        a.findViewById<View>(R.id.login_button).performClick()
    }

    private fun pick(main: MainActivity, name: String) {
        // Idles first so that the fragment put in place by the preceding click is attached before
        // its view is read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.requireView() as ListView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
        list.performItemClick(null, i, i.toLong())
    }

    @Test
    fun loginOpensMainOnSettingsWhereSchoolAndLanguageSwitch() {
        // Sign-in does not keep this stored French choice: the settings screen shows English
        // afterwards.
        setConfig("lang" to "fr", "lang_name" to "Français")
        val login = start()
        fill(login, "Hill Park Primary", "anna.jones@example.org", "1234")
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Login does not finish itself after starting Main.
        assertFalse(login.isFinishing)
        assertEquals("1", config("user_id"))
        // With user_id now stored, a fresh login screen goes straight to Main when it is created.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = main.findViewById<TextView>(id)?.text?.toString()
        val en = t
        idleUntil { text(R.id.settings_current_school) == "${en.viewing} Hill Park Primary" }
        assertEquals("${en.currentLanguage}: English", text(R.id.settings_current_language))

        main.findViewById<View>(R.id.settings_change_language).performClick()
        pick(main, "Français")
        val fr = app.translations.first { it.code == "fr" }
        idleUntil { text(R.id.settings_current_language) == "${fr.currentLanguage}: Français" }
        assertEquals("${fr.viewing} Hill Park Primary", text(R.id.settings_current_school))

        main.findViewById<View>(R.id.settings_change_school).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The title switches to the change-school text of the French translation picked just
        // before.
        assertEquals(fr.changeSchool, main.title)
        pick(main, "River Lane Academy")
        idleUntil { text(R.id.settings_current_school) == "${fr.viewing} River Lane Academy" }
        // Switching to school 102 stores its id, and the language button is hidden afterwards.
        assertEquals("102", config("school_id"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.settings_change_language).visibility)
    }

    @Test
    fun emptyFieldAndWrongPinStayOnLoginWithADialog() {
        val login = start()
        // The empty-field dialog is checked without idling, whereas the wrong-PIN message needs
        // idleUntil for the server's reply.
        fill(login, "Hill Park Primary", "anna.jones@example.org", "")
        assertEquals(t.fillAllFields, message())
        fill(login, "Hill Park Primary", "anna.jones@example.org", "9999")
        idleUntil { message() == "Wrong email or PIN" }
        // A failed login starts no activity and stores no user_id.
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(config("user_id"))
    }

    @Test
    fun addSchoolLoginReturnsThePickedSchoolToSettings() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.findViewById<View>(R.id.settings_add_school) != null }
        main.findViewById<View>(R.id.settings_add_school).performClick()
        // The add-school request intent is reused to start the login screen, so Login finishes
        // with a result rather than starting Main, as the assertions below check.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val login = start(request)
        // The postcode search narrows the spinner to two schools.
        login.findViewById<EditText>(R.id.login_postcode).setText("ab12cd")
        login.findViewById<View>(R.id.login_search).performClick()
        idleUntil { names(login).size == 2 }
        fill(login, "River Lane Academy", "anna.jones@example.org", "1234")
        idleUntil { login.isFinishing }
        val result = shadowOf(login).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(102, result.getParcelableExtra<School>("school")!!.school_id)
        // The result is delivered to Main by hand, and Main then shows the school-added dialog.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        idleUntil { message() == t.schoolAddedMessage }
    }
}
