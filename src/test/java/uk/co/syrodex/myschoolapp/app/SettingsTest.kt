/*
 * Checks the settings screen in MainActivity against the school server's user data. open() signs
 * in, adds a school row, starts the activity and waits for the version field to exist. Each flow
 * clicks views and dialog buttons and reads the latest AlertDialog's message. It then reads the
 * server's user record through anna to see what changed. press() idles the main looper after a
 * button click so that the dialog's follow-up work runs before the next check.
 */
package uk.co.syrodex.myschoolapp.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager
import uk.co.syrodex.myschoolapp.app.models.SchoolEntity

class SettingsTest : AppTestBase() {
    /**
     * Set by open(), which every test calls first.
     */
    private lateinit var main: MainActivity
    private val t get() = app.currentTranslation
    /**
     * Looked up again on each read, so it becomes null once the server has removed the user.
     */
    private val anna get() = server.user("anna.jones@example.org")
    /**
     * Because the property is declared non-null, reading it before any dialog has been shown
     * throws instead of returning null.
     */
    private val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()

    private fun open() {
        signIn()
        // Row 101 gives the current-school line its name.
        store.insertSchoolEntity(SchoolEntity(101, "Hill Park Primary"))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The settings view appears only after setup, so nothing is touched until its version
        // field exists.
        idleUntil { main.findViewById<View>(R.id.ver) != null }
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun edit(id: Int, s: String) = main.findViewById<EditText>(id).setText(s)
    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    /**
     * Unlike dialog, this returns null when no dialog or no message has been shown.
     */
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    private fun press() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enterPin(pin: String) {
        click(R.id.settings_update_details)
        assertEquals(t.enterYourPin, message())
        (shadowOf(dialog).view as EditText).setText(pin)
        press()
    }

    private fun assertLoggedOut() {
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // All four stored user keys are expected to be gone after logout or removal.
        assertEquals(listOf(null, null, null, null), listOf("email", "pin", "forename", "user_id").map(::config))
        assertEquals(0, store.selectSchoolEntityAll().size)
    }

    @Test
    fun showsStoredUserAndUpdatesDetailsThroughPin() {
        open()
        val ids = listOf(R.id.settings_current_school, R.id.settings_user_name, R.id.settings_user_surname,
            R.id.settings_user_email, R.id.settings_user_tel, R.id.ver)
        // "Version 2.3.27" matches the version name that first start stores.
        assertEquals(listOf("${t.viewing} Hill Park Primary", "Anna", "Jones", "anna.jones@example.org",
            "07700900001", "Version 2.3.27"), ids.map(::text))
        edit(R.id.settings_user_surname, "Jones-Smith")
        enterPin("1234")
        idleUntil { message() == t.detailsUpdated }
        assertEquals("Jones-Smith", anna!!.get("surname").asString)
        // A successful update changes both the server record and the locally stored value.
        assertEquals("Jones-Smith", config("surname"))
    }

    @Test
    fun emptyFieldAndWrongPinSendNothing() {
        open()
        edit(R.id.settings_user_tel, "")
        click(R.id.settings_update_details)
        // An empty field stops the update before any PIN prompt appears.
        assertEquals(t.fillAllFields, message())
        edit(R.id.settings_user_tel, "07700900009")
        enterPin("4321")
        // The stored PIN is 1234 (see the first test), so 4321 is refused locally.
        assertEquals(t.noMatchPin, message())
        idleFor(300)
        // After a wait, the server still holds the old number, so nothing was sent.
        assertEquals("07700900001", anna!!.get("contact_number").asString)
    }

    @Test
    fun fingerprintTakesThePlaceOfThePin() {
        open()
        setConfig("fingerprint_enabled" to "1")
        val fm = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fm.setIsHardwareDetected(true)
        // Hardware present plus one enrolled fingerprint is what lets the fingerprint prompt
        // replace the PIN.
        fm.setDefaultFingerprints(1)
        edit(R.id.settings_user_name, "Ann")
        click(R.id.settings_update_details)
        // A reference is kept because a successful scan closes this prompt.
        val prompt = dialog
        fm.authenticationSucceeds()
        assertFalse(prompt.isShowing)
        idleUntil { message() == t.detailsUpdated }
        assertEquals("Ann", anna!!.get("forename").asString)
    }

    @Test
    fun chooseGroupsStoresTheTickedOnesShowsThemAgainAndShowsARefusal() {
        open()
        fun chooser(): AlertDialog {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            click(R.id.settings_change_notification_groups)
            // Identity comparison waits for a new dialog instance, since the previous chooser may
            // still be the latest.
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== before }
            assertEquals(t.chooseGroups, shadowOf(dialog).title)
            return dialog
        }
        // Year groups are listed before the other groups.
        assertEquals(listOf("Year 3", "Whole School", "Sports"), shadowOf(chooser()).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(0)
        shadowOf(dialog).clickOnItem(2)
        press()
        idleUntil { anna!!.has("notification_groups") }
        // Ticking rows 0 and 2 (Year 3 and Sports) stores their ids as [2,3] on the server.
        assertEquals("[2,3]", anna!!.get("notification_groups").toString())
        // Reopening the chooser shows the stored choice ticked.
        assertEquals(listOf(true, false, true), (0..2).map { chooser().listView.isItemChecked(it) })
        // A wrong stored PIN makes the server refuse the update, and the server's error text is
        // shown as it is.
        setConfig("pin" to "0000")
        shadowOf(dialog).clickOnItem(1)
        press()
        idleUntil { message() == "Wrong user or PIN" }
        assertEquals("[2,3]", anna!!.get("notification_groups").toString())
    }

    @Test
    fun forgottenPinShowsTheServiceAnswer() {
        open()
        click(R.id.settings_forgotten_pin)
        idleUntil { message() == t.pinEmailMessage }
        assertEquals(true, anna!!.get("pin_sent").asBoolean)
        // With an email the server does not know, the generic error message is shown.
        setConfig("email" to "nobody@example.org")
        click(R.id.settings_forgotten_pin)
        idleUntil { message() == t.errorAlertMessage }
    }

    @Test
    fun removeAccountAfterConfirmDropsTheUser() {
        open()
        click(R.id.settings_remove_account)
        assertEquals(app.getString(R.string.settings_remove_account_dialog_text), message())
        // The user is present before confirming, so the later null shows the removal reached the
        // server.
        assertNotNull(anna)
        press()
        assertLoggedOut()
        assertNull(anna)
    }

    @Test
    fun logoutForgetsTheStoredUser() {
        open()
        click(R.id.settings_logout)
        assertLoggedOut()
        // Logout forgets the user locally but leaves the server account in place.
        assertNotNull(anna)
    }
}
