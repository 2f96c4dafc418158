/*
 * Robolectric tests that drive ApiViewModel against a local test server and read back its
 * LiveData, callbacks, config values and Room store. Each test starts a load, then polls with
 * idleUntil until the expected value appears. A few tests stop the server to check the failure
 * path, or to check that a cached result is kept.
 */
package uk.co.syrodex.myschoolapp.app

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import uk.co.syrodex.myschoolapp.app.consent.ConsentCategory
import uk.co.syrodex.myschoolapp.app.consent.ConsentCategoryBind
import uk.co.syrodex.myschoolapp.app.consent.ConsentItem
import uk.co.syrodex.myschoolapp.app.models.School
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief
import uk.co.syrodex.myschoolapp.app.viewmodels.ApiViewModel

class ApiViewModelTest : AppTestBase() {
    private val anna = "anna.jones@example.org"
    /**
     * This is a getter, so the files base is rebuilt from the API base URL at each use by swapping
     * its api/ segment for files/.
     */
    private val files get() = app.getString(R.string.api_base_url).replace("api/", "files/")

    /**
     * School 102 yields just en. After school_id switches to 101, loadTranslationExt must yield en
     * and then fr, in that order.
     */
    @Test
    fun translationsFollowTheSchoolLanguages() {
        setConfig("school_id" to 102)
        val vm = ApiViewModel()
        vm.loadTranslation()
        idleUntil { vm.translations.value!!.map { it.code } == listOf("en") }
        setConfig("school_id" to 101)
        vm.loadTranslationExt()
        idleUntil { vm.translations.value!!.map { it.code } == listOf("en", "fr") }
    }

    /**
     * With the server stopped after sign-in, the failure lands in errorReply with status false,
     * and translations becomes an empty list rather than null.
     */
    @Test
    fun unreachableServiceGivesAFailedReplyInErrorReply() {
        signIn()
        server.stop()
        val vm = ApiViewModel()
        vm.loadTranslation()
        idleUntil { vm.errorReply.value != null }
        assertFalse(vm.errorReply.value!!.status)
        assertTrue(vm.translations.value!!.isEmpty())
    }

    /**
     * Colours are stored in config as decimal strings, and loading school 101 afterwards writes
     * its own secondary_color. Once the server is stopped, a second cached load sets no error and
     * still holds the name that was loaded first.
     */
    @Test
    fun schoolInfoStoresColoursAndIsKeptOnceLoaded() {
        setConfig("school_id" to 103, "lang" to "en")
        val cached = ApiViewModel()
        cached.loadSchoolInfoWithCache()
        idleUntil { cached.schoolInfo.value?.school_id == 103 }
        assertEquals(listOf("-9823334", "-1", "-16777216"),
            listOf("primary_color", "calendar_primary_color", "calendar_primary_text_color").map { config(it) })
        val vm = ApiViewModel()
        vm.loadSchoolInfo(101)
        idleUntil { vm.schoolInfo.value?.school_id == 101 }
        assertEquals("-16121", config("secondary_color"))
        server.stop()
        cached.loadSchoolInfoWithCache()
        idleFor(300)
        assertNull(cached.errorReply.value)
        assertEquals("Oak Tree Infants", cached.schoolInfo.value!!.school_name)
    }

    /**
     * A postcode narrows schoolBriefLoad to schools 101 and 102, and no postcode gives all three.
     * loadDataFlyingStar fills its own LiveData without touching schoolBriefLoad.
     */
    @Test
    fun schoolListsByPostcodeAndInFull() {
        val vm = ApiViewModel()
        vm.loadDataGroups("ab12cd")
        idleUntil { vm.schoolBriefLoad.value!!.map { it.school_id } == listOf(101, 102) }
        vm.loadDataGroups()
        idleUntil { vm.schoolBriefLoad.value!!.size == 3 }
        vm.loadDataFlyingStar("ZX9 8YW")
        idleUntil { vm.schoolBriefLoadFS.value!!.map { it.school_id } == listOf(103) }
        assertEquals(3, vm.schoolBriefLoad.value!!.size)
    }

    @Test
    fun loadDataSyncsTheStoredSchools() {
        // A stored school 102 with order 7 keeps that order but takes the server's name. The new
        // schools then follow, as 101 at order 8 and 103 at order 10.
        store.insertSchoolBrief(SchoolBrief().apply { school_id = 102; school_name = "Old"; school_order = 7 })
        val vm = ApiViewModel()
        vm.loadData()
        idleUntil { vm.schoolBrief.value!!.size == 3 }
        assertEquals(listOf(102 to 7, 101 to 8, 103 to 10), vm.schoolBrief.value!!.map { it.school_id to it.school_order })
        assertEquals("River Lane Academy", store.selectSchoolBriefById(102).school_name)
        // loadData also records the server's last-update stamp in config.
        assertEquals("2026-03-01 08:00:00", config("LAST_UPDATE_SCHOOL"))
        // Dropping the third school from the server data and reloading removes school 103 from
        // schoolBrief.
        server.data().getAsJsonArray("schools").remove(2)
        vm.loadData()
        idleUntil { vm.schoolBrief.value!!.map { it.school_id } == listOf(102, 101) }
    }

    @Test
    fun checkVersionPublishesTheWholeReply() {
        val vm = ApiViewModel()
        vm.checkVersion()
        idleUntil { vm.checkVersionReply.value != null }
        val reply = vm.checkVersionReply.value!!
        assertEquals("2026-03-01 08:00:00", reply.lastUpdate)
        // version_code compares as 319.0 because the map parsed from JSON holds numbers as Double.
        assertEquals(319.0, (reply.mData as Map<*, *>)["version_code"])
    }

    /**
     * One postcode is served and yields true, and the other yields false, in the same LiveData.
     */
    @Test
    fun checkPostCodeTellsWhetherASchoolServesIt() {
        val vm = ApiViewModel()
        vm.checkPostCode("AB1 2CD")
        idleUntil { vm.checkPostCode.value == true }
        vm.checkPostCode("EH1 1AA")
        idleUntil { vm.checkPostCode.value == false }
    }

    /**
     * A successful login stores the user's fields, school_id and is_admin as config strings, adds
     * a SchoolEntity for each school, sends the stored token to the server and loads two
     * translations. With an empty school id, school_id becomes 101 and is_admin becomes 0.
     */
    @Test
    fun loginStoresUserAdminFlagSchoolsAndSendsToken() {
        setConfig("token" to "tok-1")
        val vm = ApiViewModel()
        vm.loginUser("101", anna, "1234")
        idleUntil { vm.user.value != null }
        assertEquals(listOf("1", "Anna", "Jones", "07700900001", "101", "1"),
            listOf("user_id", "forename", "surname", "number", "school_id", "is_admin").map { config(it) })
        assertEquals(setOf(101, 102), store.selectSchoolEntityAll().map { it.school_id }.toSet())
        assertEquals("tok-1", server.tokenOf(anna))
        idleUntil { vm.translations.value!!.size == 2 }
        val noSchool = ApiViewModel()
        noSchool.loginUser("", anna, "1234")
        idleUntil { noSchool.user.value != null }
        assertEquals(listOf("101", "0"), listOf(config("school_id"), config("is_admin")))
    }

    /**
     * A wrong PIN goes to userErrorReply with the server's message, and no user_id is stored.
     */
    @Test
    fun wrongPinReachesUserErrorReply() {
        val vm = ApiViewModel()
        vm.loginUser("101", anna, "9999")
        idleUntil { vm.userErrorReply.value != null }
        assertFalse(vm.userErrorReply.value!!.status)
        assertEquals("Wrong email or PIN", vm.userErrorReply.value!!.mErrorMessage)
        assertNull(config("user_id"))
    }

    /**
     * The extended login replaces the stored school briefs with the user's one school, resets
     * is_admin to 0, and takes the colour config from the School passed in.
     */
    @Test
    fun loginExtReplacesStoredSchoolsWithTheUsers() {
        store.insertSchoolBrief(SchoolBrief().apply { school_id = 103 })
        setConfig("is_admin" to 1)
        val vm = ApiViewModel()
        val school = School().apply { primaryColor = 5; primaryTextColor = 6 }
        vm.loginUserExt("102", null, "ben.smith@example.org", null, "4321", null, school)
        idleUntil { vm.userExt.value != null }
        assertEquals(listOf("2", "Ben Smith", "0", "5", "6"),
            listOf("user_id", "name", "is_admin", "primary_color", "primary_text_color").map { config(it) })
        assertEquals(listOf(102), store.selectAllSchoolBrief().map { it.school_id })
    }

    /**
     * An unknown email yields an error message. forgottenPinWithEmail for a known user reports
     * true, and the server marks pin_sent.
     */
    @Test
    fun forgottenPinAnswersPerEmail() {
        val vm = ApiViewModel()
        vm.forgottenPin("nobody@example.org", "101")
        idleUntil { vm.userErrorReplyForgotten.value != null }
        assertEquals("Unknown email", vm.userErrorReplyForgotten.value!!.mErrorMessage)
        vm.forgottenPinWithEmail("ben.smith@example.org", "102")
        idleUntil { vm.forgottenPinWithEmail.value == true }
        assertTrue(server.user("ben.smith@example.org")!!.get("pin_sent").asBoolean)
    }

    /**
     * The register reply has status true, yet userRegister stays null and neither user_id nor
     * email is written; the token still reaches the server.
     */
    @Test
    fun registeringAnUnconfirmedUserWritesNoConfig() {
        val vm = ApiViewModel()
        vm.registerUser(101, "Cara", "Lee", "cara@example.org", "07700900003", "5555", "parent", "tok-3")
        idleUntil { vm.userErrorReplyRegister.value != null }
        assertTrue(vm.userErrorReplyRegister.value!!.status)
        assertNull(vm.userRegister.value)
        assertNull(config("user_id") ?: config("email"))
        assertEquals("tok-3", server.tokenOf("cara@example.org"))
    }

    /**
     * Both lookups find document 501, and the callback form receives the URL built from the files
     * base and the encoded title.
     */
    @Test
    fun documentFoundByIdBothWays() {
        signIn()
        val vm = ApiViewModel()
        vm.findDocumentById(501, 101)
        idleUntil { vm.findFile.value != null }
        assertEquals("Term dates", vm.findFile.value!!.title)
        val found = AtomicReference<String>()
        vm.findDocumentByIdFile(501, 101) { found.set(it.url); true }
        idleUntil { found.get() != null }
        assertEquals(files + "Term%20dates.txt", found.get())
    }

    /**
     * The download is saved in filesDir under its title plus extension, and 41 is the byte length
     * of that same text. A name with a bare % still sets shareFileGuid.
     */
    @Test
    fun downloadLandsInFilesDir() {
        val vm = ApiViewModel()
        vm.loadAndShareFile(files + "Term%20dates.txt", "txt", "Term dates")
        idleUntil { vm.binaryFile.value != null }
        assertEquals(File(app.filesDir, "Term dates.txt"), vm.binaryFile.value)
        assertEquals("Spring term 2026: 5 January to 27 March.\n", vm.binaryFile.value!!.readText())
        val local = AtomicReference<File>()
        vm.loadAndShareFileLocal(files + "Term%20dates.txt", "txt", "Term dates") { f, _ -> local.set(f); true }
        idleUntil { local.get() != null }
        assertEquals(41L, local.get().length())
        vm.loadAndShareFile(files + "100%.txt", "txt", "Attendance")
        idleUntil { vm.shareFileGuid.value == "100%.txt" }
    }

    /**
     * ..%2F decodes to ../x, a path outside filesDir. shareFileGuid gets the decoded name, but
     * neither download form writes or reports a file, and the outside file keeps its text.
     */
    @Test
    fun nameLeadingOutsideFilesDirIsRefused() {
        server.data().getAsJsonObject("files").addProperty("../x", "evil")
        val outside = File(app.filesDir.parentFile, "x").apply { writeText("keep") }
        val vm = ApiViewModel()
        val called = AtomicReference<File>()
        vm.loadAndShareFile(files + "..%2Fx", "txt", "x")
        vm.loadAndShareFileLocal(files + "..%2Fx", "txt", "x") { f, _ -> called.set(f); true }
        idleUntil { vm.shareFileGuid.value == "../x" }
        // This gives the background work time to finish before the test checks that nothing was
        // written.
        idleFor(500)
        assertEquals("keep", outside.readText())
        assertNull(vm.binaryFile.value ?: called.get())
    }

    /**
     * Only the item bound to the category through ConsentCategoryBind comes back, both in the
     * LiveData and in the callback form.
     */
    @Test
    fun consentItemsComeFromTheStoreByCategory() {
        val category = ConsentCategory().apply { category_name = "Trips" }
        category.id = store.insertConsentCategory(category).toInt()
        store.insert(ConsentItem().apply { id = 1; title = "Zoo visit" })
        store.insert(ConsentItem().apply { id = 2; title = "Photos" })
        store.insert(ConsentCategoryBind().apply { consentId = 1; categoryId = category.id })
        val vm = ApiViewModel()
        vm.loadConsentItemByCategory(category)
        idleUntil { vm.consentItemsByCategory.value!!.map { it.title } == listOf("Zoo visit") }
        val got = AtomicReference<List<ConsentItem>>()
        vm.loadConsentItemByCategory(category) { got.set(it); true }
        idleUntil { got.get()?.map { it.id } == listOf(1) }
    }

    /**
     * The fragment type picks which link list fills usefulLinks.
     */
    @Test
    fun usefulLinksAndChildcare() {
        signIn()
        val vm = ApiViewModel()
        vm.loadUsefulLinks("fragment_type_useful_links")
        idleUntil { vm.usefulLinks.value!!.map { it.title } == listOf("Lunch menu") }
        vm.loadUsefulLinks("fragment_type_childcare")
        idleUntil { vm.usefulLinks.value!!.map { it.title } == listOf("Breakfast club") }
    }

    /**
     * Album 1 is looked up and published in galleryAlbum.
     */
    @Test
    fun galleryAlbumFoundById() {
        signIn()
        val vm = ApiViewModel()
        vm.findGalleryById(1)
        idleUntil { vm.galleryAlbum.value != null }
        assertEquals("Sports day 2025", vm.galleryAlbum.value!!.title)
    }

    /**
     * getFCMToken fails here, so the failure is logged under the MSA tag and token stays null.
     */
    @Test
    fun fcmTokenFailureIsLoggedAndNoTokenPublished() {
        val vm = ApiViewModel()
        vm.getFCMToken()
        idleUntil { ShadowLog.getLogsForTag("MSA").isNotEmpty() }
        assertNull(vm.token.value)
    }
}
