/*
 * Config reads and writes each create a fresh DaoConfig over the shared SQLite handle, while the
 * Room database is fetched separately. Subclasses call showProgress and the error helpers from
 * coroutines running on background dispatchers.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mmaso.uitoolkit2.models.Reply
import uk.co.syrodex.myschoolapp.app.AppDefinition
import uk.co.syrodex.myschoolapp.app.MSAApi
import uk.co.syrodex.myschoolapp.app.db.DaoConfig
import uk.co.syrodex.myschoolapp.app.db.MSA2Database

/**
 * Handles and config helpers the view models share, and the progress and error reply a screen
 * observes. Both are posted, so they may be set from any thread.
 */
open class BaseViewModel : ViewModel() {
    /**
     * All four handles are taken when the view model is built, so AppDefinition must already hold
     * them at that point.
     */
    val context: Context = AppDefinition.getInstance().applicationContext
    val api: MSAApi = AppDefinition.getInstance().api
    val appDb: MSA2Database = MSA2Database.get(context)
    val db: SQLiteDatabase = AppDefinition.getInstance().db

    private val _progress = MutableLiveData(false)
    val progress: LiveData<Boolean> get() = _progress
    private val _errorReply = MutableLiveData<Reply?>(null)
    val errorReply: LiveData<Reply?> get() = _errorReply

    fun showProgress(show: Boolean = true) {
        // postValue hands the value to the main thread later, and of several posts made before it
        // runs, only the last is delivered.
        _progress.postValue(show)
    }

    fun clearErrorReply() {
        _errorReply.postValue(null)
    }

    fun setErrorReply(reply: Reply?) {
        _errorReply.postValue(reply)
    }

    fun getConfigValI(key: String): Int? = DaoConfig().getValInt(key, db)

    fun getConfigValS(key: String): String? = DaoConfig().getValS(key, db)

    fun putConfigValI(key: String, value: Int?) {
        // Integers are stored as strings: 5 is written as "5", and null stays null.
        DaoConfig().putValS(key, value?.toString(), db)
    }

    fun putConfigValS(key: String, value: String?) {
        DaoConfig().putValS(key, value, db)
    }
}
