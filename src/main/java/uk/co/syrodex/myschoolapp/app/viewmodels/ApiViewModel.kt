/*
 * Runs the school app's server requests and local database work on IO coroutines and hands the
 * results to screens through LiveData fields or listener callbacks. Most loaders follow one path:
 * show progress, clear the error, call api, and when the reply has status true and mData set, cast
 * mData and set the matching field on the main thread; otherwise the reply goes to setErrorReply,
 * and then progress is hidden. Config keys are the shared state: login and registration write
 * school_id, user_id, email, pin and is_admin, and later loaders read school_id, user_id and lang
 * from config, so those calls come after a login. The school list is synced into the local store,
 * and downloaded files are saved under filesDir.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import android.text.TextUtils
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.mmaso.uitoolkit2.Logger
import com.mmaso.uitoolkit2.models.Reply
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import uk.co.syrodex.myschoolapp.app.AppDefinition
import uk.co.syrodex.myschoolapp.app.consent.ConsentCategory
import uk.co.syrodex.myschoolapp.app.consent.ConsentItem
import uk.co.syrodex.myschoolapp.app.db.DaoConfig
import uk.co.syrodex.myschoolapp.app.db.MSA2Database
import uk.co.syrodex.myschoolapp.app.gallery.GalleryAlbum
import uk.co.syrodex.myschoolapp.app.localization.Translation
import uk.co.syrodex.myschoolapp.app.models.Directory
import uk.co.syrodex.myschoolapp.app.models.School
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief
import uk.co.syrodex.myschoolapp.app.models.SchoolEntity
import uk.co.syrodex.myschoolapp.app.models.User
import uk.co.syrodex.myschoolapp.app.usefullinks.Link

/**
 * Results are delivered only through these fields or through listener callbacks, never returned.
 * Code that uses setValue switches to Dispatchers.Main first, because LiveData.setValue must run
 * on the main thread. The few places that use postValue can call it from the IO dispatcher
 * directly.
 */
class ApiViewModel : BaseViewModel() {
    /**
     * A custom getter rather than a stored value, so it is fine that _usefulLinks is declared
     * further down.
     */
    val usefulLinks: LiveData<List<Link>>
        get() = _usefulLinks
    /**
     * These lateinit fields are all assigned in the init block, so reading one after construction
     * cannot throw UninitializedPropertyAccessException. The login, external login, register and
     * forgotten-pin flows each post failures to their own reply field, so a screen that observes
     * one flow does not see another flow's errors.
     */
    lateinit var translations: MutableLiveData<List<Translation>>
    lateinit var checkVersionReply: MutableLiveData<Reply>
    lateinit var schoolInfo: MutableLiveData<School>
    lateinit var schoolBrief: MutableLiveData<List<SchoolBrief>>
    lateinit var schoolBriefLoad: MutableLiveData<List<SchoolBrief>>
    lateinit var schoolBriefLoadFS: MutableLiveData<List<SchoolBrief>>
    lateinit var checkPostCode: MutableLiveData<Boolean>
    lateinit var user: MutableLiveData<User>
    lateinit var userExt: MutableLiveData<User>
    lateinit var userRegister: MutableLiveData<User>
    lateinit var userErrorReply: MutableLiveData<Reply>
    lateinit var userErrorReplyExt: MutableLiveData<Reply>
    lateinit var userErrorReplyRegister: MutableLiveData<Reply>
    lateinit var userErrorReplyForgotten: MutableLiveData<Reply>
    lateinit var findFile: MutableLiveData<uk.co.syrodex.myschoolapp.app.models.File>
    lateinit var binaryFile: MutableLiveData<java.io.File>
    lateinit var extFileName: MutableLiveData<String>
    lateinit var shareFileTitle: MutableLiveData<String>
    lateinit var shareFileGuid: MutableLiveData<String>
    /**
     * These three have no initializer and are not lateinit. Kotlin's definite-assignment rule
     * therefore requires the init block to assign them, and removing one of those assignments is a
     * compile error.
     */
    var consentItemsByCategory: MutableLiveData<List<ConsentItem>>
    var forgottenPinWithEmail: MutableLiveData<Boolean>
    var galleryAlbum: MutableLiveData<GalleryAlbum>
    private val _usefulLinks = MutableLiveData<List<Link>>(emptyList())
    private val _token = MutableLiveData<String>(null)
    /**
     * Property initializers run in textual order, so this line must stay below _token; moved above
     * it, it would read a null field.
     */
    var token: LiveData<String> = _token

    /**
     * List fields start as empty lists and single values start as null. An observer attached right
     * away receives that empty list or null before any load finishes.
     */
    init {
        translations = MutableLiveData(emptyList())
        checkVersionReply = MutableLiveData(null)
        schoolInfo = MutableLiveData(null)
        schoolBrief = MutableLiveData(emptyList())
        schoolBriefLoad = MutableLiveData(emptyList())
        schoolBriefLoadFS = MutableLiveData(emptyList())
        checkPostCode = MutableLiveData(null)
        user = MutableLiveData(null)
        userExt = MutableLiveData(null)
        userRegister = MutableLiveData(null)
        userErrorReply = MutableLiveData(null)
        userErrorReplyExt = MutableLiveData(null)
        userErrorReplyRegister = MutableLiveData(null)
        userErrorReplyForgotten = MutableLiveData(null)
        findFile = MutableLiveData(null)
        binaryFile = MutableLiveData(null)
        extFileName = MutableLiveData(null)
        shareFileTitle = MutableLiveData(null)
        shareFileGuid = MutableLiveData(null)
        consentItemsByCategory = MutableLiveData(emptyList())
        forgottenPinWithEmail = MutableLiveData(null)
        galleryAlbum = MutableLiveData(null)
    }

    //region Translations
    fun loadTranslation() {
        // school_id is read from config, so the translations belong to whichever school a login or
        // registration stored last. A failed or null reply leaves translations holding their
        // previous value.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val schoolId = getConfigValI("school_id")
            val reply = api.loadTranslations(schoolId)
            if (reply != null && reply.status && reply.mData != null) {
                withContext(Dispatchers.Main) {
                    translations.value = reply.mData as List<Translation>
                }
            } else {
                setErrorReply(reply)
            }
            showProgress(false)
        }
    }

    /**
     * Same steps as loadTranslation. loginUser calls this one from inside its own coroutine after
     * writing school_id, so it starts a second coroutine that the login does not wait for.
     */
    fun loadTranslationExt() {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val schoolId = getConfigValI("school_id")
            val reply = api.loadTranslations(schoolId)
            if (reply != null && reply.status && reply.mData != null) {
                withContext(Dispatchers.Main) {
                    translations.value = reply.mData as List<Translation>
                }
            } else {
                setErrorReply(reply)
            }
            showProgress(false)
        }
    }
    //endregion

    //region School Info
    fun loadSchoolInfo(schoolId: Int) {
        // The school id comes from the argument, not from config; lang is read from config.
        // processSchool runs before schoolInfo is set, so the colour keys are written before
        // observers of schoolInfo are notified. An exception skips both the colours and the error
        // reply.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val lang = getConfigValS("lang")
            try {
                val reply = api.getSchoolInfo(schoolId.toString(), lang, false)
                if (reply != null && reply.status && reply.mData != null) {
                    val data = (reply.mData as School)
                    processSchool(data)
                    withContext(Dispatchers.Main) {
                        schoolInfo.value = data
                    }
                } else {
                    setErrorReply(reply)
                }
            } catch (e: Exception) {
                // errors are ignored, the progress is hidden below
            }
            showProgress(false)
        }
    }

    /**
     * Returns the server colour unchanged when present, otherwise the ARGB int of the default. For
     * example, a null primaryColor with Color.White gives 0xFFFFFFFF, which as an Int is -1.
     */
    private fun processColor(color : Int?, default: Color) : Int
    {
        return if(color == null)
            default.toArgb()
        else
            color
    }


    /**
     * Stores three pairs of background and text colours under config keys. Each missing background
     * falls back to white and each missing text colour to black. A null school writes nothing, so
     * the colours stored earlier stay in place.
     */
    fun processSchool(data: School?) {
        if (data != null) {

            var calendarPrimaryColor = processColor(data.calendarBackgroundColor, Color.White)
            var calendarPrimaryTextColor = processColor(data.calendarTextColor, Color.Black)

            this.putConfigValI("calendar_primary_color", calendarPrimaryColor)
            this.putConfigValI("calendar_primary_text_color", calendarPrimaryTextColor)

            var primaryColor = processColor(data.primaryColor, Color.White)
            var primaryTextColor = processColor(data.primaryTextColor, Color.Black)
            this.putConfigValI("primary_color", primaryColor)
            this.putConfigValI("primary_text_color", primaryTextColor)

            var secondaryColor = processColor(data.secondaryColor, Color.White)
            var secondaryTextColor = processColor(data.secondaryTextColor, Color.Black)
            this.putConfigValI("secondary_color", secondaryColor)
            this.putConfigValI("secondary_text_color", secondaryTextColor)
        }
    }

    /**
     * Once schoolInfo holds a school, later calls return before any progress or request, so the
     * school stays the same for the life of this ViewModel. A null school_id skips the request but
     * still shows and hides progress.
     */
    fun loadSchoolInfoWithCache() {
        viewModelScope.launch(Dispatchers.IO) {
            if (schoolInfo.value != null) {
                return@launch
            }
            showProgress()
            clearErrorReply()
            val lang = getConfigValS("lang")
            val schoolId = getConfigValI("school_id")
            if (schoolId != null) {
                try {
                    val reply = api.getSchoolInfo(schoolId.toString(), lang, false)
                    if (reply != null && reply.status && reply.mData != null) {
                        val data = (reply.mData as School)
                        processSchool(data)
                        withContext(Dispatchers.Main) {
                            schoolInfo.value = data
                        }
                    } else {
                        setErrorReply(reply)
                    }
                } catch (e: Exception) {
                    // errors are ignored, the progress is hidden below
                }
            }
            showProgress(false)
        }
    }
    //endregion

    fun loadDataGroups(postCode: String? = null) {
        // schoolBriefLoad is emptied first, so observers see an empty list while the request runs,
        // and it stays empty if the request fails. A null or empty postCode lists all schools,
        // with null as the update value; any other postCode lists only the schools for that
        // postcode.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                schoolBriefLoad.value = emptyList()
            }
            try {
                if (!TextUtils.isEmpty(postCode)) {
                    val reply = api.getPostCodeSchoolsList(postCode)
                    if (reply != null && reply.status && reply.mData != null) {
                        withContext(Dispatchers.Main) {
                            schoolBriefLoad.value = reply.mData as List<SchoolBrief>
                        }
                    } else {
                        setErrorReply(reply)
                    }
                } else {
                    val reply = api.getSchoolList(null, false)
                    if (reply != null && reply.status && reply.mData != null) {
                        withContext(Dispatchers.Main) {
                            schoolBriefLoad.value = reply.mData as List<SchoolBrief>
                        }
                    } else {
                        setErrorReply(reply)
                    }
                }
            } catch (e: Exception) {
                // errors are ignored, the progress is hidden below
            }

            showProgress(false)
        }
    }

    /**
     * Works like the postcode branch of loadDataGroups but fills schoolBriefLoadFS, so the two
     * result lists can be observed separately.
     */
    fun loadDataFlyingStar(postCode: String) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                schoolBriefLoadFS.value = emptyList()
            }
            try {
                val reply = api.getPostCodeSchoolsList(postCode)
                if (reply != null && reply.status && reply.mData != null) {
                    withContext(Dispatchers.Main) {
                        schoolBriefLoadFS.value = reply.mData as List<SchoolBrief>
                    }
                } else {
                    setErrorReply(reply)
                }
            } catch (e: Exception) {
                // errors are ignored, the progress is hidden below
            }

            showProgress(false)
        }
    }

    //region Schools
    fun loadData() {
        // Syncs the remote school list into the local store and then publishes the whole stored
        // table, not the reply itself.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                schoolBrief.value = emptyList()
            }
            try {
                val store = appDb.msa2Store()
                // This is the value saved from reply.lastUpdate on the last sync that returned
                // schools. It is null before any such sync.
                val lastUpdate = getConfigValS("LAST_UPDATE_SCHOOL")
                val reply = api.getSchoolList(lastUpdate, false)
                // Unlike the other loaders, this treats a reply with status true and null mData as
                // success. Nothing is stored, and the existing table is still published below.
                if (reply != null && reply.status) {
                    val remoteSchools = reply.mData as List<SchoolBrief>?
                    // An empty or missing list leaves the stored schools and LAST_UPDATE_SCHOOL
                    // unchanged.
                    if (!remoteSchools.isNullOrEmpty()) {
                        // If the max query fails, the maximum counts as 0, so fresh orders start
                        // at 1.
                        val maxOrder = try {
                            store.selectMaxSchoolBrief() ?: 0
                        } catch (e: Exception) {
                            0
                        }
                        // Every remote school first gets a fresh order after the stored maximum.
                        // The loop below then restores the stored order on schools already in the
                        // table, so only new schools keep their fresh order. For example, with a
                        // stored maximum of 5 and remote [A stored with order 2, B new], A gets 6
                        // and then 2 again, while B keeps 7.
                        AddSchoolBrief(remoteSchools, maxOrder)
                        for (school in remoteSchools) {
                            val dbSchool =
                                store.selectSchoolBriefById(school.school_id)
                            if (dbSchool != null) {
                                school.school_order = dbSchool.school_order
                                store.updateSchoolBriefExt(
                                    school.school_name,
                                    school.facebook_link,
                                    school.website,
                                    school.twitter_link,
                                    school.translation_flag,
                                    school.has_entry_password,
                                    school.school_order,
                                    school.school_id
                                )
                            } else {
                                // add school
                                store.insertSchoolBrief(school)
                            }
                        }
                        // clear unused records here
                        deleteUnused(remoteSchools)
                        // Saved only after the upsert and the cleanup have run. An exception
                        // before this point leaves the old value, so the next call sends the same
                        // value again.
                        putConfigValS(
                            "LAST_UPDATE_SCHOOL",
                            reply.lastUpdate
                        )
                    }
                } else {
                    setErrorReply(reply)
                }
                // Runs whether or not the request succeeded, so a failed reply still shows the
                // schools stored earlier. An exception before this line skips publishing and
                // leaves the list that was emptied at the start.
                val storeData = store.selectAllSchoolBrief()
                withContext(Dispatchers.Main) {
                    schoolBrief.value = storeData
                }
            } catch (e: Exception) {
                // errors are ignored, the progress is hidden below
            }
            showProgress(false)
        }
    }

    /**
     * Deletes every stored school whose school_id is not in remoteSchools. loadData calls it only
     * with a non-empty list, so the deleteAllSchoolBrief branch is not reached from there. For
     * example, stored ids 1, 2, 3 and remote ids 2, 3, 4 leave only 1 in toClear, and only that
     * row is deleted; id 4 was already inserted before this runs.
     */
    private suspend fun deleteUnused(remoteSchools: List<SchoolBrief>?) {
        val store = appDb.msa2Store()
        if (remoteSchools == null) return
        if (remoteSchools.count() == 0) {
            store.deleteAllSchoolBrief()
        }
        // Matched entries are removed from this list in place, so what is left afterwards is
        // exactly the set of rows to delete.
        val toClear = store.selectAllSchoolBrief()
        if (toClear != null && toClear.count() > 0) {
            for (school in remoteSchools) {
                val inList =
                    findSchoolInList(toClear, school.school_id)
                if (inList != null) {
                    toClear.remove(inList)
                }
            }
        }
        for (school in toClear) {
            store.deleteSchoolBrief(school)
        }
    }

    /**
     * Linear search that returns the first entry with the given id. A null or empty list returns
     * null, and entries with a null school_id are skipped, so they never match.
     */
    private fun findSchoolInList(
        toClear: List<SchoolBrief>?,
        schoolId: Int
    ): SchoolBrief? {
        if (toClear == null) return null
        if (toClear.count() == 0) return null
        for (school in toClear) {
            if (school.school_id == null) {
                continue
            }
            if (school.school_id == schoolId) {
                return school
            }
        }
        return null
    }

    /**
     * Numbers the schools in list order starting at maxOrder + 1, changing the objects in place.
     * For example, with maxOrder 0 and three schools the orders become 1, 2, 3.
     */
    private fun AddSchoolBrief(remoteSchools: List<SchoolBrief>?, maxOrder: Int): Unit {
        if (remoteSchools == null) return
        if (remoteSchools.isNotEmpty()) {
            var order = maxOrder + 1
            if (remoteSchools.size > 0) {
                for (school in remoteSchools) {
                    school.school_order = order
                    order++
                }
            }
        }
    }
    //endregion

    //region Checks
    fun checkVersion() {
        // Posts the whole Reply rather than just mData, so observers read the version details from
        // it. A failure leaves checkVersionReply unchanged.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val reply = api.checkVersion()
            if (reply != null && reply.status && reply.mData != null) {
                withContext(Dispatchers.Main) {
                    checkVersionReply.value = reply
                }
            } else {
                setErrorReply(reply)
            }
            showProgress(false)
        }
    }

    fun checkPostCode(postCode: String) {
        // Sets true when the postcode has at least one school and false when the list is empty. A
        // failed reply sets neither, so the field stays null or keeps its last answer.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val reply = api.getPostCodeSchoolsList(postCode)
            if (reply != null && reply.status && reply.mData != null) {
                val data = (reply.mData as List<SchoolBrief>)
                if (data.count() > 0) {
                    withContext(Dispatchers.Main) {
                        checkPostCode.value = true
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        checkPostCode.value = false
                    }
                }
            } else {
                setErrorReply(reply)
            }
            showProgress(false)
        }
    }
    //endregion

    //region Login and Signin
    fun loginUser(schoolId: String, email: String, pin: String) {
        // Email and pin are stored before the request, so they remain in config even when the
        // login fails.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            putConfigValS("email", email)
            putConfigValS("pin", pin)
            // The push token stored by getFCMToken is sent with the login; it may be null if none
            // has been stored.
            val token = getConfigValS("token")
            val reply = api.login(schoolId, null, email, null, pin, false, token)
            if (reply != null && reply.status && reply.mData != null) {
                // login success
                val data = (reply.mData as User)
                putConfigValI("user_id", data.user_id)
                putConfigValS("forename", data.forename)
                putConfigValS("surname", data.surname)
                putConfigValS("number", data.contact_number)
                // An empty schoolId keeps the previous school_id. A non-empty one must be numeric
                // for toInt to succeed.
                if (schoolId.isNotEmpty()) {
                    putConfigValI("school_id", schoolId.toInt())
                }
                // is_admin is reset to 0 first, so a user with no matching school ends up as
                // non-admin. If several entries match, the last one decides.
                putConfigValI("is_admin", 0)
                for (school in data.schools) {
                    val schoolIdInt = schoolId.toIntOrNull()
                    if (school.school.school_id != null && school.school.school_id == schoolIdInt) {
                        putConfigValI(
                            "is_admin",
                            if (school.is_admin()) 1 else 0
                        )
                    }
                }
                // a stored language is replaced with the device language
                if (!TextUtils.isEmpty(
                        getConfigValS("lang")
                    )
                ) {
                    val localLang = Locale.getDefault().getLanguage()
                    putConfigValS(
                        "lang",
                        localLang
                    )
                }
                // All the inserts run in one database transaction, so either all of the user's
                // schools are written or none are.
                val db = MSA2Database.get(context)
                db.runInTransaction {
                    val schoolIndividual = data.getAllSchools()
                    for (school in schoolIndividual) {
                        db.msa2Store()
                            .insertSchoolEntity(
                                SchoolEntity(
                                    school.school_id,
                                    school.school_name
                                )
                            )
                    }
                }
                // Started after school_id is written, as a separate coroutine. The user is posted
                // below without waiting for the translations.
                loadTranslationExt()
                withContext(Dispatchers.Main) {
                    user.value = data
                }
            } else {
                // Any failure, including a null reply, goes to userErrorReply instead of
                // setErrorReply.
                withContext(Dispatchers.Main) {
                    userErrorReply.value = reply
                }
            }
            showProgress(false)
        }
    }

    fun loginUserExt(
        schoolId: String,
        name: String?,
        email: String?,
        number: String?,
        pin: String?,
        token: String?,
        school: School?
    ) {
        // userErrorReplyExt is cleared on Main first, so an error from an earlier attempt is not
        // delivered again while this attempt runs.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                userErrorReplyExt.value = null
            }
            putConfigValS("email", email)
            putConfigValS("pin", pin)
            val storedToken = getConfigValS("token")
            // The token sent is the one stored in config by getFCMToken.
            val reply = api.login(schoolId, null, email, null, pin, false, storedToken)
            if (reply != null && reply.status && reply.mData != null) {
                // login success
                val data = (reply.mData as User)
                putConfigValI("user_id", data.user_id)
                putConfigValS("forename", data.forename)
                putConfigValS("surname", data.surname)
                putConfigValS("name", data.name)
                putConfigValS("number", data.contact_number)
                putConfigValS("email", email)
                putConfigValS("pin", pin)
                val dao = DaoConfig()
                if (school != null) {
                    // These school colours are stored as given, with no white or black fallback of
                    // the kind processSchool applies.
                    putConfigValI(
                        "primary_color",
                        school.primaryColor
                    )
                    putConfigValI(
                        "primary_text_color",
                        school.primaryTextColor
                    )
                }
                // Only an explicit true stores true; null and false both store false.
                if (data.should_update_notification_groups != null && data.should_update_notification_groups == true) {
                    dao.putValB(
                        "should_update_notification_groups",
                        true,
                        db
                    )
                } else {
                    dao.putValB(
                        "should_update_notification_groups",
                        false,
                        db
                    )
                }
                // replace the stored schools with all schools of the user
                val store = MSA2Database.get(context).msa2Store()
                // Deleting and then inserting leaves the table holding only the user's schools
                // until loadData syncs again.
                store.deleteAllSchoolBrief()
                store.insertSchoolBriefs(data.getAllSchoolsList())
                putConfigValI("is_admin", 0)
                val schoolIdInt = schoolId.toIntOrNull()
                // A failure while checking admin rights is only logged. The user is still posted
                // as logged in, with is_admin left at 0 or at the last value set.
                try {
                    for (userSchool in data.schools) {
                        if (userSchool.school.school_id != null && userSchool.school.school_id == schoolIdInt) {
                            putConfigValI(
                                "is_admin",
                                if (userSchool.is_admin()) 1 else 0
                            )
                        }
                    }
                } catch (ex: Exception) {
                    Logger.logError("is_admin", ex)
                }
                withContext(Dispatchers.Main) {
                    userExt.value = data
                }
            } else {
                withContext(Dispatchers.Main) {
                    userErrorReplyExt.value = reply
                }
            }
            showProgress(false)
        }
    }

    /**
     * Posts the reply whatever its status, including null, so the observer must check the status
     * itself.
     */
    fun forgottenPin(email: String, schoolId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                userErrorReplyForgotten.value = null
            }
            val reply = api.doForgottenPinWithEmail(email, schoolId)
            withContext(Dispatchers.Main) {
                userErrorReplyForgotten.value = reply
            }
            showProgress(false)
        }
    }

    /**
     * Success requires both has_confirmed_terms and has_verified_email. A reply with status true
     * but either flag false is posted to userErrorReplyRegister like a failure, so observers tell
     * the two cases apart by the reply's status.
     */
    fun registerUser(
        school_id: Int,
        name: String,
        surname: String?,
        email: String,
        number: String?,
        pin: String,
        userType: String?,
        token: String
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                userErrorReplyRegister.value = null
            }
            val reply =
                api.register(name, surname, email, number, school_id.toString(), pin, userType, token)
            if (reply != null && reply.status && reply.mData != null) {
                val data = (reply.mData as User)
                val confirm = data.has_confirmed_terms
                val verify = data.has_verified_email
                if (confirm && verify) {
                    // The profile values come from the arguments, not the reply; only user_id is
                    // taken from the server.
                    putConfigValI("school_id", school_id)
                    putConfigValI("user_id", data.user_id)
                    putConfigValS("forename", name)
                    putConfigValS("surname", surname)
                    putConfigValS("email", email)
                    putConfigValS("number", number)
                    putConfigValS("pin", pin)
                    // A null or empty userType keeps any user_type already stored.
                    if (!TextUtils.isEmpty(userType)) {
                        putConfigValS("user_type", userType)
                    }
                    putConfigValI("is_admin", 0)
                    for (userSchool in data.schools) {
                        if (userSchool.school.school_id != null && userSchool.school.school_id == school_id) {
                            putConfigValI(
                                "is_admin",
                                if (userSchool.is_admin()) 1 else 0
                            )
                        }
                    }
                    withContext(Dispatchers.Main) {
                        userRegister.value = data
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        userErrorReplyRegister.value = reply
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    userErrorReplyRegister.value = reply
                }
            }
            showProgress(false)
        }
    }
    //endregion

    //region Documents and File Load/Share
    //region Find File
    fun findDocumentById(documentId: Int, schoolId: Int) {
        // Fetches every directory of files for the school and user and scans them for the id.
        // findFile is cleared first, so it stays null when nothing matches. If several files share
        // the id, the last one found is the value left in findFile.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) { findFile.value = null }
            val userId = getConfigValI("user_id")
            val reply = api.getFiles(
                schoolId.toString(), userId.toString(),
                AppDefinition.instance.language.code
            )
            if (!reply.status || reply.mData == null) {
                setErrorReply(reply)
            } else {
                val data = (reply.mData as List<Directory>)
                for (dir in data) {
                    for (file in dir.files) {
                        if (file.id == documentId.toLong()) {
                            withContext(Dispatchers.Main) {
                                findFile.value = file
                            }
                        }
                    }
                }
            }
            showProgress(false)
        }
    }

    /**
     * The listener runs on the IO dispatcher, once for each matching file, and its Boolean result
     * is ignored. No LiveData is touched, so this search never changes findFile.
     */
    fun findDocumentByIdFile(
        documentId: Int,
        schoolId: Int,
        listener: (uk.co.syrodex.myschoolapp.app.models.File) -> Boolean
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val userId = getConfigValI("user_id")
            val reply = api.getFiles(
                schoolId.toString(), userId.toString(),
                AppDefinition.instance.language.code
            )
            if (!reply.status || reply.mData == null) {
                setErrorReply(reply)
            } else {
                val data = (reply.mData as List<Directory>)
                for (dir in data) {
                    for (file in dir.files) {
                        if (file.id == documentId.toLong()) {
                            listener(file)
                        }
                    }
                }
            }
            showProgress(false)
        }
    }

    /**
     * Clears findFile so that an observer attached later does not receive the old file.
     */
    fun findFileClear() {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { findFile.value = null }
        }
    }
    //endregion

    //region Share Files
    fun loadAndShareFile(url: String?, ext: String?, title: String?) {
        // binaryFile is cleared at the start and set only after a download of more than zero
        // bytes, so observers receive a file only when one was downloaded.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                binaryFile.value = null
            }
            if (url != null) {
                // The local name is the URL's last path segment. Spaces become underscores before
                // percent escapes are decoded, so escaped spaces stay spaces. For example,
                // .../Term Letter%281%29.pdf becomes Term_Letter(1).pdf.
                var fileName = url.substring(url.lastIndexOf('/') + 1)
                fileName = fileName.replace(" ".toRegex(), "_")
                try {
                    // If UTF-8 were unsupported, or the name held a "%" that starts no valid
                    // escape, the undecoded name would be kept.
                    fileName = URLDecoder.decode(fileName, "UTF-8")
                } catch (ex: UnsupportedEncodingException) {
                } catch (ex: IllegalArgumentException) {
                }

                // The extension, title and name are published before the download, so they are set
                // even when the download fails and binaryFile stays null.
                withContext(Dispatchers.Main) {
                    extFileName.value = ext
                    shareFileTitle.value = title
                    shareFileGuid.value = fileName
                }

                // an existing copy is removed before downloading again
                val localFile = java.io.File(context.filesDir, fileName)
                // Stops here, hiding progress, for names that resolve outside filesDir, such as
                // ../other/file. It also stops for an empty name from a URL ending in /, because
                // filesDir's own path lacks the trailing separator.
                if (!isInsideDir(context.filesDir, localFile)) {
                    showProgress(false)
                    return@launch
                }
                if (localFile.exists()) {
                    localFile.delete()
                }
                val fileSize = api.get_binary(
                    url,
                    fileName
                ) // the download is saved under fileName
                // The returned size is the only success check here; a size of zero or less leaves
                // binaryFile null.
                if (fileSize > 0) {
                    withContext(Dispatchers.Main) {
                        binaryFile.value = localFile
                    }
                }
            }
            showProgress(false)
        }
    }
    /**
     * Uses the same name handling and download as loadAndShareFile, but hands the file and its
     * name to the listener on Main. binaryFile is cleared here but never set.
     */
    fun loadAndShareFileLocal(url: String?, ext: String?, title: String?, listener: (java.io.File, String) -> Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                binaryFile.value = null
            }
            if (url != null) {
                var fileName = url.substring(url.lastIndexOf('/') + 1)
                fileName = fileName.replace(" ".toRegex(), "_")
                try {
                    fileName = URLDecoder.decode(fileName, "UTF-8")
                } catch (ex: UnsupportedEncodingException) {
                } catch (ex: IllegalArgumentException) {
                }

                withContext(Dispatchers.Main) {
                    extFileName.value = ext
                    shareFileTitle.value = title
                    shareFileGuid.value = fileName
                }

                // an existing copy is removed before downloading again
                val localFile = java.io.File(context.filesDir, fileName)
                if (!isInsideDir(context.filesDir, localFile)) {
                    showProgress(false)
                    return@launch
                }
                if (localFile.exists()) {
                    localFile.delete()
                }
                val fileSize = api.get_binary(
                    url,
                    fileName
                ) // the download is saved under fileName
                if (fileSize > 0) {
                    withContext(Dispatchers.Main) {
                        listener(localFile, fileName)
                    }
                }
            }
            showProgress(false)
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended so that a sibling folder such as files2 does not count as inside files. An
     * IOException while resolving counts as outside.
     */
    private fun isInsideDir(dir: java.io.File, file: java.io.File): Boolean {
        return try {
            val basePath = dir.canonicalPath + java.io.File.separator
            file.canonicalPath.startsWith(basePath)
        } catch (ex: java.io.IOException) {
            false
        }
    }

    /**
     * Clears binaryFile so the same file is not delivered again to an observer attached later.
     */
    fun loadAndShareFileClear() {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { binaryFile.value = null }
        }
    }
    //endregion
    //endregion

    //region Consents
    fun loadConsentItemByCategory(category: ConsentCategory?) {
        // Reads from the local store only, with no network request. A null category publishes an
        // empty list.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) { consentItemsByCategory.value = emptyList() }

            var consentItems: List<ConsentItem>
            if (category != null) {
                consentItems =
                    appDb.msa2Store()
                        .selectConsentItemByCategoryName((category.category_name))
            } else {
                consentItems = emptyList()
            }
            withContext(Dispatchers.Main) { consentItemsByCategory.value = consentItems }
            showProgress(false)
        }
    }

    /**
     * This overload has no progress or error handling; the listener runs on Main and its result is
     * ignored.
     */
    fun loadConsentItemByCategory(
        category: ConsentCategory,
        listener: (List<ConsentItem>) -> Boolean
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val consentItems: List<ConsentItem> =
                appDb.msa2Store()
                    .selectConsentItemByCategoryName(category.category_name)
            withContext(Dispatchers.Main) { listener(consentItems) }
        }
    }
    //endregion

    fun forgottenPinWithEmail(email: String, school_id: String) {
        // Sets true only on a successful reply. A failure leaves the field null, so observers
        // never see false.
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            withContext(Dispatchers.Main) {
                forgottenPinWithEmail.value = null
            }
            val reply = api.doForgottenPinWithEmail(email, school_id)
            if (reply != null && reply.status) {
                withContext(Dispatchers.Main) {
                    forgottenPinWithEmail.value = true
                }
            }
            showProgress(false)
        }
    }

    /**
     * One LiveData serves both screens, and fragmentType chooses the request. Any other type
     * leaves reply null, which is passed to setErrorReply. Because postValue is used, the empty
     * list and the data can reach observers as just the data when both are posted before the main
     * thread runs.
     */
    fun loadUsefulLinks(fragmentType: String) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            _usefulLinks.postValue(emptyList())
            val schoolId = getConfigValI("school_id")
            val userId = getConfigValI("user_id")
            var reply: Reply? = null
            try {
                if (fragmentType == "fragment_type_useful_links") {
                    reply = api.getUsefulLinks(
                        schoolId.toString(), userId.toString(),
                        AppDefinition.instance.language.code
                    )
                } else if (fragmentType == "fragment_type_childcare") {
                    reply = api.getChildcare(
                        schoolId.toString(), userId.toString(),
                        AppDefinition.instance.language.code
                    )
                }
                if (reply != null && reply.status && reply.mData != null) {
                    val data = (reply.mData as List<Link>)
                    _usefulLinks.postValue(data)
                } else {
                    setErrorReply(reply)
                }
            } catch (e: Exception) {
                Log.e("UsefulLinksChildcareFragment", "Cannot load data", e)
            }
            showProgress(false)
        }
    }

    //region Gallery
    fun findGalleryById(galleryId: Int) {
        // Shows no progress and sets no error reply. galleryAlbum is posted null and then each
        // album with the matching id. postValue keeps only the latest value until the main thread
        // runs, so observers may see only the final album.
        viewModelScope.launch(Dispatchers.IO) {
            val schoolId = getConfigValI("school_id")
            val userId = getConfigValI("user_id")
            galleryAlbum.postValue(null)
            val reply = api.getSchoolGallery(
                schoolId.toString(), userId.toString(),
                AppDefinition.instance.language.code
            )
            if (reply != null && reply.status && reply.mData != null) {
                val data = (reply.mData as List<GalleryAlbum>)
                for (g in data) {
                    if (g.id == galleryId) {
                        galleryAlbum.postValue(g)
                    }
                }
            }
        }
    }
    //endregion

    //region FCM

    fun getFCMToken() {
        // Fetches the Firebase messaging token and awaits the Task. An exception, for example from
        // a failed fetch, is logged and nothing is published.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val task = FirebaseMessaging.getInstance().token
                val token = task.await()
                // any() on a String is true when it has at least one character, so an empty token
                // is ignored.
                if (token != null && token.any()) {
                    val storeToken =
                        getConfigValS("token")
                    // The stored token is overwritten only when a non-empty one is already stored
                    // and differs; with nothing stored, nothing is written. The token is published
                    // to observers either way.
                    if (storeToken != null && storeToken.any()) {
                        if (storeToken != token) {
                            // token set but don`t match
                            putConfigValS("token", token)
                        }
                    }
                    // notify view
                    withContext(Dispatchers.Main) {
                        _token.value = token
                    }
                }
            } catch (ex: Exception) {
                Logger.logError(ex)
            }
        }
    }
    //endregion
}
