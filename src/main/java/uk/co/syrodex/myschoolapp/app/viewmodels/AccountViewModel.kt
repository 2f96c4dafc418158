/*
 * Each action launches on the IO dispatcher and reads user_id, pin and school_id from config
 * through BaseViewModel. It then calls the API and publishes the result, switching to the main
 * thread for this class's own LiveData, while progress and errors are posted. forgottenPin and
 * detailsUpdate publish every reply to their own LiveData. removeAccount and the notification
 * group calls send failures to the shared error reply. forgetUser clears the stored identity for
 * both logout and account removal.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mmaso.uitoolkit2.models.Reply
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.syrodex.myschoolapp.app.Category
import uk.co.syrodex.myschoolapp.app.db.DaoConfig

/**
 * Account actions of the settings screen. Logout and a removed account both report true through
 * getAccountDeleted after the stored user is forgotten.
 */
class AccountViewModel : BaseViewModel() {
    /**
     * All three start as null, so an observer sees null until an action completes.
     */
    private val _accountDeleted = MutableLiveData<Boolean>(null)
    private val _forgottenPinReply = MutableLiveData<Reply>(null)
    private val _updateInfoReply = MutableLiveData<Reply>(null)

    fun getAccountDeleted(): LiveData<Boolean> = _accountDeleted

    fun getForgottenPinReply(): LiveData<Reply> = _forgottenPinReply

    /**
     * This sets null on the calling thread through value, so it must be called on the main thread.
     */
    fun clearForgottenPinReply() {
        _forgottenPinReply.value = null
    }

    fun getUpdateInfoReply(): LiveData<Reply> = _updateInfoReply

    fun clearDetailUpdateReply() {
        _updateInfoReply.value = null
    }

    fun forgottenPin() {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            // If getConfigValI yields null, toString() gives the text "null", and that text is
            // what the API receives.
            val reply = api.doForgottenPinWithEmail(getConfigValS("email"), getConfigValI("school_id").toString())
            withContext(Dispatchers.Main) {
                _forgottenPinReply.value = reply
            }
            showProgress(false)
        }
    }

    fun detailsUpdate(name: String, surname: String, email: String, tel: String) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val reply = api.updateDetails(getConfigValI("user_id").toString(), getConfigValS("pin"), name, surname, email, tel)
            // Details are saved locally only when the reply exists and reports success. A null
            // reply leaves config unchanged and is still published.
            if (reply != null && reply.status) {
                putConfigValS("forename", name)
                putConfigValS("surname", surname)
                putConfigValS("email", email)
                putConfigValS("number", tel)
            }
            withContext(Dispatchers.Main) {
                _updateInfoReply.value = reply
            }
            showProgress(false)
        }
    }

    fun logout() {
        viewModelScope.launch(Dispatchers.IO) {
            // There is no server call here: logout only clears local state, then signals through
            // the same LiveData that account removal uses.
            forgetUser()
            withContext(Dispatchers.Main) {
                _accountDeleted.value = true
            }
        }
    }

    fun removeAccount() {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val reply = api.removeAccount(getConfigValI("user_id").toString(), getConfigValS("pin"))
            if (reply != null && reply.status) {
                forgetUser()
                withContext(Dispatchers.Main) {
                    _accountDeleted.value = true
                }
            } else {
                // On failure, the stored user is kept and getAccountDeleted is not touched.
                setErrorReply(reply)
            }
            showProgress(false)
        }
    }

    /**
     * The school's notification groups and the ids the user has chosen go to the listener on the
     * main thread; a refusal goes to the error reply.
     */
    fun loadNotificationGroups(listener: (List<Category>, List<Int>) -> Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            val userId = getConfigValI("user_id").toString()
            val pin = getConfigValS("pin")
            val schoolId = getConfigValI("school_id").toString()
            val groups = api.getNotificationGroups(userId, pin, schoolId)
            val chosen = api.getChosenNotificationGroups(userId, pin, schoolId)
            // Both requests always run, one after the other. If the groups request failed, its
            // reply is reported; otherwise the chosen-groups reply is.
            if (groups.status && chosen.status) {
                withContext(Dispatchers.Main) {
                    // mData is cast unchecked to the list types, and the listener's Boolean result
                    // is ignored.
                    listener(groups.mData as List<Category>, chosen.mData as List<Int>)
                }
            } else {
                setErrorReply(if (groups.status) chosen else groups)
            }
            showProgress(false)
        }
    }

    fun updateNotificationGroups(groupIds: List<Int>) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            clearErrorReply()
            // The ids are joined with commas; for example, [3, 7] becomes "3,7".
            val reply = api.updateNotificationGroups(getConfigValI("user_id").toString(), getConfigValS("pin"),
                getConfigValI("school_id").toString(), groupIds.joinToString(","))
            // Success publishes nothing beyond hiding the progress.
            if (!reply.status) {
                setErrorReply(reply)
            }
            showProgress(false)
        }
    }

    private fun forgetUser() {
        // school_id and the other config keys survive, so the chosen school stays set after
        // logout.
        for (key in listOf("email", "pin", "forename", "surname", "number", "user_id")) {
            DaoConfig().deleteVal(key, db)
        }
        appDb.msa2Store().deleteAllSchoolEntities()
    }
}
