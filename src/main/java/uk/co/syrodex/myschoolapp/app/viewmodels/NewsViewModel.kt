/*
 * Loads school details, school lists, translations and news from the remote api, caches schools
 * and news in the local database, and publishes the results as LiveData for the screens to
 * observe. Most public methods launch a coroutine on Dispatchers.IO, bracket their work with
 * showProgress() and showProgress(false), and switch to Dispatchers.Main before assigning a
 * LiveData value. The news paths all share one merge, updateNewsVerInDb, which writes the
 * downloaded news, their images and their category joins. After a merge the UI is filled from the
 * database rather than from the network response, so rows cached earlier can still be shown when
 * the call returns nothing usable. The LAST_UPDATE_NEWS_EXT and LAST_UPDATE_SCHOOL config keys
 * connect one sync to the next.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import android.text.TextUtils
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mmaso.uitoolkit2.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import uk.co.syrodex.myschoolapp.app.AppDefinition
import uk.co.syrodex.myschoolapp.app.Category
import uk.co.syrodex.myschoolapp.app.CategoryComparator
import uk.co.syrodex.myschoolapp.app.LoginActivity
import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent
import uk.co.syrodex.myschoolapp.app.db.DaoConfig
import uk.co.syrodex.myschoolapp.app.db.MSA2Database
import uk.co.syrodex.myschoolapp.app.db.MSAStore
import uk.co.syrodex.myschoolapp.app.localization.Translation
import uk.co.syrodex.myschoolapp.app.models.School
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief
import uk.co.syrodex.myschoolapp.app.news.NewCategoryBind
import uk.co.syrodex.myschoolapp.app.news.News
import uk.co.syrodex.myschoolapp.app.news.NewsCategory
import uk.co.syrodex.myschoolapp.app.news.NewsFragment
import java.util.TreeMap

/**
 * Holds the UI state for the news, home and school selection screens. appDb, api, context and the
 * config getters and setters come from BaseViewModel.
 */
class NewsViewModel : BaseViewModel() {
    /**
     * Private mutable backing for newsCategory. Only loadNewsCompose writes it, through postValue,
     * so it can be set from the IO thread without switching to Main.
     */
    private val _newsCategory = MutableLiveData<NewsCategory>(NewsCategory())
    /**
     * Read-only view of _newsCategory. It carries the category map that loadNewsCompose builds,
     * wrapped in a NewsCategory.
     */
    var newsCategory: LiveData<NewsCategory> = _newsCategory
    /**
     * Set to Clock.System.now() only after loadNewsCompose gets a successful news response. It
     * stays null until then.
     */
    var lastUpdateNews: Instant? = null


    /////////////////////////////////////////
    // Compose variables
    /////////////////////////////////////////

    var news = MutableLiveData<Map<Category?, List<News>>>(null)
    /**
     * The news opened in the detail view. clickOnNews and findNewsByIdPushNotification set it,
     * always preferring the database copy with its images attached.
     */
    var selectedNews = MutableLiveData<News?>()
    var selectedCategory = MutableLiveData<Category?>(null)
    var newsList = MutableLiveData<List<News>>(listOf())
    var latestNewsList = MutableLiveData<List<News>>(listOf())
    var latestCalendarEventsList = MutableLiveData<List<CalendarEvent>>(listOf())
    var selectedSchool = MutableLiveData<School?>(null)
    /**
     * Holds the news of the category picked last. The all tab yields every stored news.
     */
    var newsListByCategory = MutableLiveData<List<News>>(listOf())

    var translation = MutableLiveData<List<Translation>>(listOf())
    var schoolBriefs = MutableLiveData<List<SchoolBrief>>(listOf())
    /**
     * Result of findNewsById. It is null until a lookup succeeds or findNewsClear resets it.
     */
    var findNews = MutableLiveData<News?>(null)

    fun clickOnNews(news: News, category: Category?, reload: Boolean) {

        // The steps run in order inside one coroutine: an optional network merge, then the
        // database read, then publishing. The read therefore sees anything that reloadNews has
        // just written.
        viewModelScope.launch(Dispatchers.IO){

            //Give a feeling the idea that news have something happen
            showProgress()

            //local variable of news
            var localNews:News = news

            //in case the reload parameter is true we will try to reload the news from the WS
            if (reload) reloadNews()

            ////////////////////////////
            //find the news in database
            ////////////////////////////
            val dbNews = appDb.msa2Store().selectNewsbyId(news.id.toInt())

            //in case the news exists
            if(dbNews != null){
                // Images are stored in their own table and are not filled in by selectNewsbyId, so
                // they are attached here before the news is shown.
                dbNews.image_array = appDb.msa2Store().selectImageNewsByNewsId(news.id)
                // When the id is not in the database, the News object passed in is shown
                // unchanged.
                localNews = dbNews
            }

            //Now i can show the news in ui
            withContext(Dispatchers.Main){
                // Both values are set together on Main, so an observer reading selectedNews next
                // to selectedCategory sees the pair from one click.
                selectedNews.value = localNews
                selectedCategory.value = category
            }

            // Runs after the Main block has finished, so progress ends only once the UI values are
            // set.
            showProgress(false)
        }

    }

    /**
     * Fire-and-forget variant. The result arrives only through newsListByCategory, with no image
     * arrays attached, unlike the overload that takes a callback.
     */
    fun selectNewsByCategory(category: Category){
        viewModelScope.launch(Dispatchers.IO) {
            loadNewsByCategory(category)
        }
    }

    /**
     * Load Data
     */
    private suspend fun loadNewsAll(){

        var newsInBack = listOf<News>()

        showProgress()

        withContext(Dispatchers.IO){
            newsInBack = appDb.msa2Store().selectNews()
        }

        withContext(Dispatchers.Main){
            newsList.value = newsInBack
        }
    }

    private suspend fun reloadNewsAll(clickedNews: News?){

        var newsInBack = listOf<News>()

        showProgress()

        withContext(Dispatchers.IO){
            newsInBack = appDb.msa2Store().selectNews()
        }

        withContext(Dispatchers.Main){
            newsList.value = newsInBack
        }
    }

    /**
     * A category whose category_order is -1 stands for the all tab and returns every news. Any
     * other category is filtered by its id.
     */
    private suspend fun loadNewsByCategory(category: Category){

        var newsInBack = listOf<News>()

        showProgress()

        withContext(Dispatchers.IO){
            newsInBack = if (category.category_order == -1) {
                appDb.msa2Store().selectNews()
            } else {
                appDb.msa2Store().selectNewsByCategory(category.id)
            }
        }

        withContext(Dispatchers.Main){
            newsListByCategory.value = newsInBack
        }

        showProgress(false)
    }

    /**
     * Init goes to getHomeFeature
     */
    fun loadSchoolInfo(){
        viewModelScope.launch(Dispatchers.IO){
            showProgress()

            val schoolId = getConfigValI("school_id")
            val lang = getConfigValS("lang")

            var localSchool: School? = null

            // The school info call and the home features call sit in separate try blocks. A
            // failure in the first one still lets the home features load. Exceptions are
            // swallowed, and selectedSchool simply keeps its old value.
            try{
                // The school id is read from config as an Int and sent as a String, together with
                // the configured lang value.
                val response = this@NewsViewModel.api.getSchoolInfo(schoolId.toString(), lang,false)
                if(response != null){
                    if(response.status && response.mData != null){
                        localSchool = response.mData as School

                        //here i need to setup colors
                        processSchool(localSchool)

                        withContext(Dispatchers.Main){
                            selectedSchool.value = localSchool
                        }

                    }
                }

            } catch (ex: Exception){
            }
            try {
                val response = this@NewsViewModel.api.getHomeFeatures(schoolId.toString(), lang)
                if (response != null) {
                    if (response.status && response.mData != null) {
                        // The home features payload is one mixed list. Each element is routed by
                        // its runtime type, and any element that is neither a CalendarEvent nor a
                        // News is dropped.
                        val result = response.mData as List<*>

                        val localEvents = arrayListOf<CalendarEvent>()
                        val localNews = arrayListOf<News>()

                        // The order of the server list is kept within each output list. For
                        // example, a payload of [news A, event X, news B] gives latestNewsList [A,
                        // B] and latestCalendarEventsList [X].
                        result.forEach {
                            when (it) {
                                is CalendarEvent -> localEvents.add(it)
                                is News -> localNews.add(it)
                            }
                        }

                        withContext(Dispatchers.Main){
                            latestNewsList.value = localNews
                            latestCalendarEventsList.value = localEvents
                        }

                    }
                }
            }catch (ex: Exception){
            }

            showProgress(false)
        }
    }

    /**
     * Same school info step as the no-argument overload, but for an explicit school id and without
     * loading home features.
     */
    fun loadSchoolInfo(schoolId:Int){
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            val lang = getConfigValS("lang")
            var localSchool: School? = null

            try{
                val response = this@NewsViewModel.api.getSchoolInfo(schoolId.toString(), lang,false)
                if(response != null){
                    if(response.status && response.mData != null){
                        localSchool = response.mData as School

                        //here i need to setup colors
                        processSchool(localSchool)

                        withContext(Dispatchers.Main){
                            selectedSchool.value = localSchool
                        }

                    }
                }

            } catch (ex: Exception){
            }
            showProgress(false)
        }
    }

    /**
     * Returns the school's colour when one is set, or else the ARGB int of the fallback. For
     * example, a null primaryColor gives Color.White.toArgb(), which is 0xFFFFFFFF, or -1 as a
     * signed Int.
     */
    private fun processColor(color: Int?, default: Color):Int{
        if(color == null){
            return default.toArgb()
        }else{
            return color
        }
    }

    /**
     * Stores three colour pairs in config: calendar, primary and secondary, each as a background
     * and a text colour. Missing backgrounds default to white and missing text colours to black. A
     * null school writes nothing and leaves the earlier values in place.
     */
    fun processSchool(school: School?) {

        if (school != null) {
            // The nested apply blocks only bind the two resolved ints to names, so that both keys
            // of a pair are written together.
            processColor(school.calendarBackgroundColor, Color.White).apply {
                val backgroundColor = this
                processColor(school.calendarTextColor, Color.Black).apply {
                    val textColor = this

                    this@NewsViewModel.putConfigValI("calendar_primary_color", backgroundColor)
                    this@NewsViewModel.putConfigValI("calendar_primary_text_color", textColor)
                }
            }

            processColor(school.primaryColor, Color.White).apply {
                val backgroundColor = this
                processColor(school.primaryTextColor, Color.Black).apply {
                    val textColor = this

                    this@NewsViewModel.putConfigValI("primary_color", backgroundColor)
                    this@NewsViewModel.putConfigValI("primary_text_color", textColor)
                }
            }

            processColor(school.secondaryColor, Color.White).apply {
                val backgroundColor = this
                processColor(school.secondaryTextColor, Color.Black).apply {
                    val textColor = this

                    this@NewsViewModel.putConfigValI("secondary_color", backgroundColor)
                    this@NewsViewModel.putConfigValI("secondary_text_color", textColor)
                }
            }
        }
    }

    /**
     * Unlike the school loaders, this call has no try block, and a null or failed response leaves
     * translation unchanged.
     */
    fun loadTranslations(schoolId:Int){
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            val result = api.loadTranslations(schoolId)
            if(result != null){
                if(result.status && result.mData != null){
                    withContext(Dispatchers.Main){
                        translation.value = result.mData as List<Translation>
                    }
                }
            }

            showProgress(false)
        }
    }

    fun loadDataGroups(postCode:String?){
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            // TextUtils.isEmpty is true for both null and "", so only a non-empty post code
            // triggers the post-code search.
            if(!TextUtils.isEmpty(postCode)){
                //Post code is valid then we need to use this one
                val result = this@NewsViewModel.api.getPostCodeSchoolsList(postCode)
                if(result != null){
                    if(result.status && result.mData != null){
                        val remoteSchools:List<SchoolBrief> = result.mData as List<SchoolBrief>

                        withContext(Dispatchers.Main){
                            schoolBriefs.value = remoteSchools
                        }
                    }
                }
            }else{
                //no valid post code then do all list
                val lastUpdate = getConfigValS("LAST_UPDATE_SCHOOL")
                // The full-list branch sends the stored LAST_UPDATE_SCHOOL value. Unlike loadData,
                // it only publishes the list and writes nothing to the database.
                val result = this@NewsViewModel.api.getSchoolList(lastUpdate,false)
                if(result != null){
                    //OK
                    if(result.status && result.mData != null){
                        val remoteSchools = result.mData as List<SchoolBrief>

                        withContext(Dispatchers.Main){
                            schoolBriefs.value = remoteSchools
                        }
                    }
                }
            }

            showProgress(false)
        }

    }

    /**
     * Syncs the school list into the local table. It upserts every school received, deletes local
     * schools missing from the response, and then publishes the list.
     */
    fun loadData(){
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            val lastUpdate = getConfigValS("LAST_UPDATE_SCHOOL")
            val result = api.getSchoolList(lastUpdate,false)
            if(result != null){
                //OK
                if(result.status){
                    // A successful status with a null or empty list skips the whole sync, so
                    // nothing is deleted in that case.
                    val remoteSchools = result.mData as List<SchoolBrief>?

                    if(!remoteSchools.isNullOrEmpty()){
                        //here we should get the school order
                        val maxorder = try{
                            // A failing query and a null result both fall back to an order base of
                            // 0.
                            appDb.msa2Store().selectMaxSchoolBrief()
                        }catch (ex:Exception){
                            0
                        }

                        LoginActivity.AddSchoolBrief(remoteSchools,maxorder?:0)

                        //Insert in database
                        remoteSchools.forEach {remoteSchool ->
                            val dbSchool =appDb.msa2Store().selectSchoolBriefById(remoteSchool.school_id!!)
                            // For an existing school the stored school_order is copied into the
                            // remote object before the update. The school keeps its position, and
                            // the published list carries that order too.
                            if(dbSchool != null){
                                //only update the item
                                remoteSchool.school_order = dbSchool.school_order
                                appDb.msa2Store().updateSchoolBriefExt(remoteSchool.school_name,
                                    remoteSchool.facebook_link,
                                    remoteSchool.website,
                                    remoteSchool.twitter_link,
                                    remoteSchool.translation_flag,
                                    remoteSchool.has_entry_password,
                                    remoteSchool.school_order,
                                    remoteSchool.school_id!!)

                            }else{
                                // New schools are inserted with whatever school_order they already
                                // carry, including any set by LoginActivity.AddSchoolBrief.
                                appDb.msa2Store().insertSchoolBrief(remoteSchool)
                            }
                        }

                        //now i need to check if the current order if there is anything to be deleted
                        deleteUnused(appDb.msa2Store(),remoteSchools)

                        // deleteUnused runs after the upserts. Newly inserted rows are therefore
                        // already in the database and match a remote id, so they survive the
                        // cleanup.
                        withContext(Dispatchers.Main){
                            schoolBriefs.value = remoteSchools
                        }
                    }
                }
            }

            showProgress(false)
        }
    }

    /**
     * Deletes every stored school whose id is missing from remoteSchools. For example, with stored
     * ids 1, 2, 3, 4 and remote ids 2, 3, 4, only school 1 is deleted.
     */
    private suspend fun deleteUnused(db: MSAStore, remoteSchools: List<SchoolBrief>) {

        // An empty remote list clears the whole table first. loadData never passes an empty list
        // here.
        if(remoteSchools.size == 0){
            db.deleteAllSchoolBrief()
        }

        // The working list starts as every stored row, and each row that matches a remote id is
        // taken out. Whatever remains has to be deleted.
        val dbSchools:MutableList<SchoolBrief>? = db.selectAllSchoolBrief()
        if(dbSchools != null && dbSchools.size > 0){

            //iterate over remote list
            remoteSchools.forEach {remoteSchool->
                //find in db
                val schoolIn = findSchoolInList(dbSchools,remoteSchool.school_id!!)
                if(schoolIn != null){
                    // Removal uses the element that findSchoolInList returned, so the right row is
                    // dropped even if SchoolBrief does not override equals.
                    dbSchools.remove(schoolIn)
                }
            }
        }

        dbSchools!!.forEach {
            db.deleteSchoolBrief(it)
        }
    }

    /**
     * Linear search by school_id. The first match wins, and rows with a null id never match.
     */
    private suspend fun findSchoolInList(dbSchools: List<SchoolBrief>, schoolId:Int): SchoolBrief?{
        if(dbSchools.size == 0) return null

        dbSchools.forEach {
            // return@forEach only skips this element and the loop goes on. The return inside the
            // next check leaves findSchoolInList itself, because forEach is inline.
            if(it.school_id == null) return@forEach

            if(it.school_id == schoolId){
                return it
            }
        }

        return null
    }

    /**
     * Fetches news, merges them into the database, and then always rebuilds the category map from
     * the database. Cached news are shown even when the api returns nothing usable.
     */
    fun loadNews(allTabTitle:String) {

        viewModelScope.launch(Dispatchers.IO) {

            showProgress()

            // The school id comes from config, and the language comes from AppDefinition's current
            // language code.
            val schoolId = getConfigValI("school_id")

            Logger.logInfo("-- Call api ${null}")

            val response = this@NewsViewModel.api.getSchoolNews(
                schoolId.toString(),
                AppDefinition.getInstance().language.getCode(),
                null,
                false
            )
            if (response != null) {
                if (response.status && response.mData != null) {

                        val result= response.mData as List<News>

                        // TextUtils.isEmpty(null) is true, so reset is always true here. Each
                        // merge first wipes all news, images and category joins.
                        val reset = TextUtils.isEmpty(null)
                        val con = MSA2Database.get(context)
                        //here we start to merge the content
                        if(updateNewsVerInDb(con,result,reset)){
                            // The server's lastUpdate is stored only when the merge returns true.
                            // After a failed merge the previous marker stays in place.
                            putConfigValS("LAST_UPDATE_NEWS_EXT",response.lastUpdate)
                        }
                }
            }

            // The read runs whether or not the network step succeeded.
            val db = MSA2Database.get(context).msa2Store()
            val categoriesAsMap = loadNewsAsMap(db, allTabTitle)

            withContext(Dispatchers.Main) {
                news.value = categoriesAsMap
            }

            showProgress(false)
        }
    }

    /**
     * Suspending version of the fetch and merge with no progress handling and no UI update.
     * clickOnNews calls it inside its own coroutine before reading the database.
     */
    suspend fun reloadNews() {
        val schoolId = getConfigValI("school_id")
        Logger.logInfo("-- reload news")

        val response = this@NewsViewModel.api.getSchoolNews(
            schoolId.toString(),
            AppDefinition.getInstance().language.getCode(),
            null,
            false
        )
        if (response != null) {
            if (response.status && response.mData != null) {

                    val result= response.mData as List<News>

                    // As in loadNews, this evaluates to true, so the merge replaces the stored
                    // news wholesale.
                    val reset = TextUtils.isEmpty(null)
                    val con = MSA2Database.get(context)
                    //here we start to merge the content
                    if(updateNewsVerInDb(con,result,reset)){
                        putConfigValS("LAST_UPDATE_NEWS_EXT",response.lastUpdate)
                    }
            }
        }
    }


    /**
     * Compose variant of loadNews. It publishes through newsCategory instead of news, and it
     * records lastUpdateNews after a successful response.
     */
    fun loadNewsCompose(allTabTitle:String) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()
            val schoolId = getConfigValI("school_id")
            // newsNeedUpdate returns true, so the api call runs on every load.
            if (newsNeedUpdate()) {
                //we need to perform the call to the api service
                Logger.logInfo("-- Call api getSchoolNews")
                val response = this@NewsViewModel.api.getSchoolNews(
                    schoolId.toString(),
                    AppDefinition.getInstance().language.getCode(),
                    null,
                    false
                )
                if (response != null) {
                    val result = response.mData
                    if (response.status && result != null) {
                        val reset = TextUtils.isEmpty(null)
                        val con = MSA2Database.get(context)
                        //here we start to merge the content
                        if (updateNewsVerInDb(con, result as List<News>, reset)) {
                            putConfigValS("LAST_UPDATE_NEWS_EXT", response.lastUpdate)
                        }
                        // The timestamp is set whenever the response is usable, even if the merge
                        // itself returned false.
                        this@NewsViewModel.lastUpdateNews = Clock.System.now()
                    }
                }
            }

            val db = MSA2Database.get(context).msa2Store()

            val categoriesAsMap = loadNewsAsMap(db,allTabTitle)

            // loadNewsAsMap returns a non-null map, so this block runs on every call and wraps the
            // map in a NewsCategory.
            categoriesAsMap?.apply {
                val filterUI = NewsCategory(this)
                // postValue hands the value over to the main thread from the IO dispatcher, so no
                // withContext switch is needed here.
                this@NewsViewModel._newsCategory.postValue(filterUI)
            }

            showProgress(false)
        }
    }

    /**
     * Same merge as reloadNews, but writes LAST_UPDATE_NEWS_EXT through DaoConfig on db instead of
     * the config helpers.
     */
    private suspend fun updateNewsinDb(){
        val schoolId = getConfigValI("school_id")
        // A new DaoConfig is used to write the update marker through db. The other news paths
        // write it through putConfigValS instead.
        val conf = DaoConfig()
        Logger.logInfo("-- Call api${null}")
        val response = this@NewsViewModel.api.getSchoolNews(
            schoolId.toString(),
            AppDefinition.getInstance().language.getCode(),
            null,
            false
        )
        if (response != null) {
            if (response.status && response.mData != null) {

                    val result= response.mData as List<News>

                    val reset = TextUtils.isEmpty(null)
                    val con = MSA2Database.get(context)
                    //here we start to merge the content
                    if(updateNewsVerInDb(con,result,reset)){
                        conf.putValS("LAST_UPDATE_NEWS_EXT",response.lastUpdate,db)
                    }
            }
        }
    }

    /**
     * Unlike the private overload, this one attaches each news' images. It also calls onResult on
     * Main right after setting newsListByCategory. The Boolean that onResult returns is ignored.
     */
    fun loadNewsByCategory(category: Category, onResult: (List<News>) -> Boolean){
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            val db = appDb.msa2Store()


            // A category_order of -1 marks the all tab and returns every news. Any other category
            // is queried by its id.
            val categoryNews : List<News> = if(category.category_order == -1){
                db.selectNews()
            }else{
                db.selectNewsByCategory(category.id)
            }

            // One image query runs per news, so a category with n news makes n extra database
            // calls on the IO thread.
            categoryNews.forEach {
                it.image_array = db.selectImageNewsByNewsId(it.id)
            }

            withContext(Dispatchers.Main){
                newsListByCategory.value = categoryNews
                onResult(categoryNews)
            }
            showProgress(false)
        }
    }

    /**
     * Merges downloaded news into the database and returns true on success. Any exception is
     * logged and turned into false, which the callers use to decide whether to advance
     * LAST_UPDATE_NEWS_EXT. Tables cleared by a reset before the failure stay cleared.
     */
    private fun updateNewsVerInDb(con: MSA2Database, list: List<News>, reset: Boolean): Boolean {

        try {
            val db: MSAStore = con.msa2Store()

            // All callers pass true. The three tables are cleared before the loop, so each news is
            // inserted fresh.
            if (reset) {
                db.deleteAllJoins()
                db.deleteAllNews()
                db.deleteAllNewsImages()
            }

            //here i hav to process the list of news
            var cOrder: Int = 0
            //Lets check if we have something on database with higher count

            try{
                // The current highest stored order is used as the base for NewsFragment.addOrder.
                // A failing query or an empty table gives a base of 0.
                cOrder = db.selectMaxNews() ?: 0
            }catch (ex:Exception){
                //means something went wrong
                cOrder = 0
            }
            //add order
            NewsFragment.addOrder(list, cOrder)

            //here we process each news
            list.forEach { currentNews ->
                val currentNewsId = currentNews.id.toInt()


                // After a reset the table is empty, so the update branch is only reached when the
                // same id appears twice in the list, and the later copy then overwrites the
                // earlier one.
                if (db.selectNewsbyId(currentNewsId) != null) {
                    //exist update the current with the news we have downloaded
                    db.updateNews(currentNews)
                } else {
                    //does not exists yet add it
                    db.insertNews(currentNews)
                }

                //delete the images from that news
                db.deleteAllNewsImagesById(currentNewsId.toLong())

                //add the images and sort it
                currentNews.image_array?.apply {
                    //here i need to insert if i have the news images
                    if (this.size > 0) {
                        // Images are numbered in the order received. Three images get item_order
                        // 0, 1 and 2, and fk_news ties each image to its news id.
                        var sOrder = 0
                        this.forEach {
                            it.item_order = sOrder++
                            it.fk_news = currentNews.id
                            db.insertNewsImage(it)
                        }
                    }
                }

                //Lets process the join
                db.deleteAllCategoryJoinsByNewsId(currentNewsId)

                //lets read join
                currentNews.categories?.apply {
                    // The old joins of this news were removed just above, so the joins built here
                    // fully replace its category links.
                    if (this.size > 0) {
                        //lets star joining
                        val new_join_list = arrayListOf<NewCategoryBind>()
                        this.forEach { category ->
                            //find the category by id
                            val selected_category = db.selectCategoryByName(category.category_name)
                            // The category is looked up by category_name, not by id. A category
                            // name seen in several news maps to one row, and the server-sent id is
                            // replaced by the local row id.
                            if (selected_category == null) {
                                //i need to insert it
                                //here i might need to check what is the last order
                                if (category.category_order == null) {
                                    // Only categories without an order receive one from
                                    // NewsFragment.getCategoryOrder. An order sent by the server
                                    // is kept.
                                    category.category_order =
                                        NewsFragment.getCategoryOrder(db,category.category_name)
                                }
                                category.id = db.insertCategory(category).toInt()

                            } else {
                                category.id = selected_category.id
                            }

                            // The 0 is passed as the first argument of NewCategoryBind, followed
                            // by the category id and the news id.
                            val njb = NewCategoryBind(0, category.id, currentNewsId)
                            new_join_list.add(njb)
                        }
                        if (new_join_list.size > 0) {
                            //lets insert it
                            db.insertJoin(new_join_list)
                            new_join_list.clear()
                        }
                    }
                }
            }


            // Categories are re-sorted and written back only when the download actually contained
            // news. An empty list leaves the stored category order alone.
            if (list.size > 0) {
                //update the ordinal of the categories
                var categories = db.selectCategories()
                var sorted = NewsFragment.orderCategory(categories)
                db.updateCategories(sorted)
            }

            return true
        } catch (e: Exception) {
            Logger.logError("updateNewsVer2", e)
            return false
        }
    }

    /**
     * Database first. A news that is not stored locally triggers a full news download and merge,
     * and then a second database lookup. If the id is still missing, findNews is not changed.
     */
    fun findNewsById(newsId:Int) {

        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            val schoolID = getConfigValI("school_id")

            val db = appDb.msa2Store()

            // TextUtils.isEmpty(null) is true, so a merge triggered from here also replaces the
            // whole news table.
            val reset = TextUtils.isEmpty(null)

            val dbNews = db.selectNewsbyId(newsId)

            //check if the news does exits
            if (dbNews == null) {
                // The api has no single-news request here, so the full school news list is
                // downloaded and the id is looked up after the merge.
                val response = this@NewsViewModel.api.getSchoolNews(
                    schoolID.toString(),
                    AppDefinition.getInstance().language.getCode(),
                    null,
                    false)

                if (response.status) {
                    if (response.mData != null) {
                        val con = MSA2Database.get(context)
                        //here we start to merge the content
                        val returnValue = updateNewsVerInDb(con, response.mData as List<News>, reset)
                        if(returnValue){
                            putConfigValS("LAST_UPDATE_NEWS_EXT", response.lastUpdate)
                        }
                    }
                }
                putConfigValS("LAST_UPDATE_NEWS_EXT",response.mLastUpdate)
                // The second lookup reads the rows that the merge has just written.
                val mergedNews = db.selectNewsbyId(newsId)
                if(mergedNews != null){
                    mergedNews.image_array = db.selectImageNewsByNewsId(mergedNews.id)
                    withContext(Dispatchers.Main) {
                        findNews.value = mergedNews
                    }
                }
            } else {
                dbNews.image_array = db.selectImageNewsByNewsId(dbNews.id)
                withContext(Dispatchers.Main) {
                    findNews.value = dbNews
                }
            }

            showProgress(false)

        }
    }

    /**
     * Same lookup and fallback download as findNewsById, but the result goes to listener on Main
     * instead of findNews. The listener is not called when the id cannot be found even after the
     * merge.
     */
    fun findNewsByIdLocal(newsId:Int, listener: (News) -> Boolean){
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            val schoolID = getConfigValI("school_id")

            val db = appDb.msa2Store()

            val reset = TextUtils.isEmpty(null)

            val dbNews = db.selectNewsbyId(newsId)

            //check if the news does exits
            if (dbNews == null) {
                val response = this@NewsViewModel.api.getSchoolNews(
                    schoolID.toString(),
                    AppDefinition.getInstance().language.getCode(),
                    null,
                    false)

                if (response.status) {
                    if (response.mData != null) {
                        val con = MSA2Database.get(context)
                        //here we start to merge the content
                        val returnValue = updateNewsVerInDb(con, response.mData as List<News>, reset)
                        if(returnValue){
                            putConfigValS("LAST_UPDATE_NEWS_EXT", response.lastUpdate)
                        }
                    }
                }
                putConfigValS("LAST_UPDATE_NEWS_EXT",response.mLastUpdate)
                val mergedNews = db.selectNewsbyId(newsId)
                if(mergedNews != null){
                    mergedNews.image_array = db.selectImageNewsByNewsId(mergedNews.id)
                    withContext(Dispatchers.Main) {
                        listener(mergedNews)
                    }
                }
            } else {
                dbNews.image_array = db.selectImageNewsByNewsId(dbNews.id)
                withContext(Dispatchers.Main) {
                    listener(dbNews)
                }
            }

            showProgress(false)
        }
    }

    /**
     * Resets findNews to null on Main, so a later lookup of the same id is seen by observers as a
     * new value.
     */
    fun findNewsClear(){
        viewModelScope.launch{withContext(Dispatchers.Main){findNews.value = null} }
    }

    /**
     * Builds the tab map. An all entry carries every news with images attached, and each stored
     * category that has at least one news gets an empty list that loadNewsByCategory fills later.
     */
    private fun loadNewsAsMap(db: MSAStore, allTabTitle:String): MutableMap<Category?, List<News>> {
            val categories = db.selectCategories()
            val allNews = db.selectNews()

            //lets do a workanround
            allNews.forEach { news ->
                news.image_array = db.selectImageNewsByNewsId(news.id)
            }

            // The TreeMap orders its keys with CategoryComparator, built from allTabTitle and
            // null, so the tab order comes from that comparator and not from insertion order.
            var categoriesAsMap = TreeMap<Category?, List<News>>(CategoryComparator(allTabTitle,null))

            // loadNewsByCategory treats a category whose category_order is -1 as the all tab and
            // loads every news for it.
            var allCategory = Category(allTabTitle,false, -1)
            categoriesAsMap.put(allCategory, allNews)

            categories?.apply {
                if (this.size > 0) {
                    this.forEach { category ->
                        //filter all db count == 0
                        val countCat =  db.selectNewsByCategoryCount(category.id)
                        if (countCat > 0L) {
                            categoriesAsMap.put(category, arrayListOf())
                        }
                    }
                }
            }
        return categoriesAsMap
    }


    /**
     * Opens a news from a push notification. If the id is not stored, it downloads and merges all
     * news through updateNewsinDb and looks the id up again. onResult is called with null only
     * when the news is still missing after that merge.
     */
    fun findNewsByIdPushNotification(newsId:Int, onResult: (News?) -> Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            showProgress()

            val dao = appDb.msa2Store()

            val dbNews = dao.selectNewsbyId(newsId)

            if (dbNews != null) {
                dbNews.image_array = dao.selectImageNewsByNewsId(dbNews.id)
                //we just load it also here we need to return the news
                withContext(Dispatchers.Main){
                    selectedNews.value = dbNews
                    onResult(dbNews)
                }
            } else {
                // Must finish before the second selectNewsbyId, because the lookup relies on the
                // rows that this merge has just written.
                updateNewsinDb()

                //we need to select again from the database the news
                val mergedNews = dao.selectNewsbyId(newsId)

                if (mergedNews != null) {
                    mergedNews.image_array = dao.selectImageNewsByNewsId(mergedNews.id)
                    //we just load it also here
                    withContext(Dispatchers.Main){
                        selectedNews.value = mergedNews
                        onResult(mergedNews)
                    }

                } else {
                    // When the news is still missing, selectedNews is left unchanged and only the
                    // callback learns of the miss.
                    withContext(Dispatchers.Main){
                        onResult(null)
                    }
                }
            }
            showProgress(false)
        }
    }

    fun newsNeedUpdate() : Boolean {
        return true
    }

}
