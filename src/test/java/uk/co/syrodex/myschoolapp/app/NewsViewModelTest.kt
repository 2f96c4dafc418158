/*
 * Tests NewsViewModel against the test server after setUp signs in as school 101, and each view
 * model call is followed by idleUntil on the LiveData it publishes. Between calls the tests change
 * the server's data to check how news tabs, images, school colours and the stored school list
 * follow the reply. They also read the local store to tell downloads apart from local hits.
 * Answers that come back through callbacks are caught in local variables and checked once they are
 * set.
 */
package uk.co.syrodex.myschoolapp.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import uk.co.syrodex.myschoolapp.app.models.School
import uk.co.syrodex.myschoolapp.app.news.News
import uk.co.syrodex.myschoolapp.app.viewmodels.NewsViewModel

class NewsViewModelTest : AppTestBase() {
    private val all get() = Category("All", false, -1)
    private fun ids(news: List<News>?) = news!!.map { it.id }

    @Before
    fun setUp() = signIn()

    @Test
    fun loadNewsGivesTheAllTabWithImagesThenEachCategoryWithNewsInComparatorOrderLaterOnesLast() {
        // Moves the first server news item to the end of the array before loading, so the tab
        // order asserted below does not simply match the reply's original order.
        server.data().getAsJsonArray("news").apply { add(remove(0)) }
        // A stored category with no news, which must not get a tab.
        store.insertCategory(Category("Clubs", false, 5).apply { id = 50 })
        val vm = NewsViewModel()
        vm.loadNews("All")
        idleUntil { vm.news.value != null }
        val tabs = vm.news.value!!
        assertEquals(listOf("All", "Year 3", "Whole School"), tabs.keys.map { it!!.category_name })
        val allTab = tabs.values.first()
        // The All tab lists 12 then 11, numbered 1 and 2 in news_order.
        assertEquals(listOf(12L, 11L), ids(allTab))
        assertEquals(listOf(1, 2), allTab.map { it.news_order })
        val images = allTab[1].image_array
        // The images of item 11 come back with item_order 0 and 1, each linked to item 11 by
        // fk_news.
        assertEquals(listOf(0, 1), images.map { it.item_order })
        assertEquals(listOf(11L, 11L), images.map { it.fk_news })
        assertEquals(true, images[0].url.endsWith("/files/concert.jpg"))
        assertEquals("2026-03-01 08:00:00", config("LAST_UPDATE_NEWS_EXT"))

        // Adds category 3 to the first server item, which the compose load then shows as a Sports
        // tab after the others.
        server.data().getAsJsonArray("news")[0].asJsonObject.getAsJsonArray("categories").add(3)
        val compose = NewsViewModel()
        compose.loadNewsCompose("All")
        idleUntil { compose.newsCategory.value!!.categories.isNotEmpty() }
        val composeTabs = compose.newsCategory.value!!.categories
        assertEquals(listOf("All", "Year 3", "Whole School", "Sports"), composeTabs.keys.map { it.category_name })
        assertEquals(listOf(1, 2), composeTabs.values.first().map { it.image_array.size })
        assertNotNull(compose.lastUpdateNews)
    }

    @Test
    fun clickOnNewsReloadsThenShowsTheStoredCopyOrThePassedNewsWhenUnknown() {
        val vm = NewsViewModel()
        val year3 = Category("Year 3", true, 1000)
        // The passed News holds only an id: the title and single image come from the reloaded
        // copy, while the category object passes through unchanged.
        vm.clickOnNews(News().apply { id = 12 }, year3, true)
        idleUntil { vm.selectedNews.value != null }
        assertEquals("Year 3 museum trip", vm.selectedNews.value!!.title)
        assertEquals(1, vm.selectedNews.value!!.image_array.size)
        assertSame(year3, vm.selectedCategory.value)
        // The reload stored both server items.
        assertEquals(listOf(11L, 12L), ids(store.selectNews()))
        val unknown = News().apply { id = 99; title = "Gone" }
        // For an id the server does not know, the view model publishes the passed object itself
        // and a null category.
        vm.clickOnNews(unknown, null, false)
        idleUntil { vm.selectedNews.value === unknown }
        assertNull(vm.selectedCategory.value)
    }

    @Test
    fun newsByCategoryFiltersByJoinAndTheAllTabTakesEveryItemWithImages() {
        val vm = NewsViewModel()
        vm.loadNews("All")
        idleUntil { vm.news.value != null }
        // Year 3 selects item 12 only, through the news-category join.
        vm.selectNewsByCategory(store.selectCategoryByName("Year 3"))
        idleUntil { vm.newsListByCategory.value!!.isNotEmpty() }
        assertEquals(listOf(12L), ids(vm.newsListByCategory.value))
        // Waits for progress to go false so that the next load starts from an idle state.
        idleUntil { vm.progress.value == false }
        var result: List<News>? = null
        vm.loadNewsByCategory(all) { result = it; true }
        idleUntil { result != null }
        assertEquals(listOf(11L, 12L), ids(result))
        // The All tab takes every item, 11 with two images and 12 with one, and the callback's
        // list is the same object that is published to newsListByCategory.
        assertEquals(listOf(2, 1), result!!.map { it.image_array.size })
        assertSame(result, vm.newsListByCategory.value)
        idleUntil { vm.progress.value == false }
    }

    @Test
    fun findNewsLooksLocallyFirstElseDownloadsAndLooksAgain() {
        val vm = NewsViewModel()
        // Item 99 exists only locally. Finding it must not download anything, so the store still
        // holds just 99 afterwards.
        store.insertNews(News().apply { id = 99; title = "Local" })
        vm.findNewsById(99)
        idleUntil { vm.findNews.value?.title == "Local" }
        assertEquals(listOf(99L), ids(store.selectNews()))
        var found: News? = null
        // Item 12 is missing locally, so the lookup downloads it. Afterwards the store holds 11
        // and 12 and no longer 99, so the download replaces the stored news.
        vm.findNewsByIdLocal(12) { found = it; true }
        idleUntil { found != null }
        assertEquals(1, found!!.image_array.size)
        assertEquals(listOf(11L, 12L), ids(store.selectNews()))
        // Item 11 is now local and is found with its two images.
        vm.findNewsById(11)
        idleUntil { vm.findNews.value?.id == 11L }
        assertEquals(2, vm.findNews.value!!.image_array.size)
        vm.findNewsClear()
        idleUntil { vm.findNews.value == null }
    }

    @Test
    fun pushLookupDownloadsAMissingItemAnswersNullForAnUnknownIdAndHidesProgress() {
        val vm = NewsViewModel()
        val results = mutableListOf<News?>()
        // A push lookup also sets selectedNews to the same object it returns.
        vm.findNewsByIdPushNotification(12) { results.add(it); true }
        idleUntil { results.size == 1 }
        assertEquals(12L, results[0]!!.id)
        assertSame(results[0], vm.selectedNews.value)
        assertEquals(1, results[0]!!.image_array.size)
        idleUntil { vm.progress.value == false }
        // The unknown id 77 gives a null answer, and progress is turned off in both cases.
        vm.findNewsByIdPushNotification(77) { results.add(it); true }
        idleUntil { results.size == 2 }
        assertNull(results[1])
        idleUntil { vm.progress.value == false }
    }

    @Test
    fun schoolInfoStoresColoursAndSplitsHomeFeaturesIntoNewsAndEvents() {
        val vm = NewsViewModel()
        vm.loadSchoolInfo()
        idleUntil { vm.selectedSchool.value != null && vm.latestCalendarEventsList.value!!.isNotEmpty() }
        assertEquals("Hill Park Primary", vm.selectedSchool.value!!.school_name)
        // Colours are stored in config as signed Int strings.
        assertEquals("-13730510", config("primary_color"))
        assertEquals("-16121", config("secondary_color"))
        // The home features of school 101 are split into news items 11 and 12 and calendar events
        // 201 and 203.
        assertEquals(listOf(11L, 12L), ids(vm.latestNewsList.value))
        assertEquals(listOf(201, 203), vm.latestCalendarEventsList.value!!.map { it.id })
    }

    @Test
    fun missingColoursFallBackToWhiteBackgroundsAndBlackText() {
        val vm = NewsViewModel()
        // For school 103 the primary colour is stored, while the calendar colour keys get the
        // fallback pair asserted below.
        vm.loadSchoolInfo(103)
        idleUntil { vm.selectedSchool.value != null }
        assertEquals("-9823334", config("primary_color"))
        assertEquals("-1", config("calendar_primary_color"))
        assertEquals("-16777216", config("calendar_primary_text_color"))
        // A null school changes nothing, so the earlier primary colour stays.
        vm.processSchool(null)
        assertEquals("-9823334", config("primary_color"))
        // An empty School sets each listed background key to -1 and each text key to -16777216.
        vm.processSchool(School())
        for (k in listOf("calendar_primary", "primary", "secondary")) {
            assertEquals("-1", config("${k}_color"))
            assertEquals("-16777216", config("${k}_text_color"))
        }
    }

    @Test
    fun loadTranslationsGivesTheSchoolsLanguages() {
        val vm = NewsViewModel()
        // School 102's translation list holds only the en code.
        vm.loadTranslations(102)
        idleUntil { vm.translation.value!!.isNotEmpty() }
        assertEquals(listOf("en"), vm.translation.value!!.map { it.code })
    }

    @Test
    fun loadDataGroupsListsThePostcodesSchoolsOrAllWithoutStoringThem() {
        val byPostcode = NewsViewModel()
        // A postcode search lists schools 101 and 102 and a null search lists all three; neither
        // writes to the store.
        byPostcode.loadDataGroups("ab12cd")
        idleUntil { byPostcode.schoolBriefs.value!!.isNotEmpty() }
        assertEquals(listOf(101, 102), byPostcode.schoolBriefs.value!!.map { it.school_id })
        val everyone = NewsViewModel()
        everyone.loadDataGroups(null)
        idleUntil { everyone.schoolBriefs.value!!.isNotEmpty() }
        assertEquals(listOf(101, 102, 103), everyone.schoolBriefs.value!!.map { it.school_id })
        assertEquals(0, store.selectAllSchoolBrief().size)
    }

    @Test
    fun loadDataNumbersNewSchoolsKeepsKnownOrdersAndDeletesVanishedOnes() {
        val first = NewsViewModel()
        first.loadData()
        idleUntil { first.schoolBriefs.value!!.isNotEmpty() }
        // The first load numbers the schools 1 to 3.
        assertEquals(listOf(101 to 1, 102 to 2, 103 to 3), store.selectAllSchoolBrief().map { it.school_id to it.school_order })
        val schools = server.data().getAsJsonArray("schools")
        // On the server, adds 104 as a copy of 103, removes 102 and renames 101.
        schools.add(schools[2].asJsonObject.deepCopy().apply { addProperty("school_id", 104) })
        schools.remove(1)
        schools[0].asJsonObject.addProperty("school_name", "Hill Park School")
        val second = NewsViewModel()
        second.loadData()
        idleUntil { second.schoolBriefs.value!!.isNotEmpty() }
        // The second load keeps the orders of 101 and 103, gives the new school 104 order 6,
        // deletes 102 and takes the new name of 101.
        assertEquals(listOf(101 to 1, 103 to 3, 104 to 6), store.selectAllSchoolBrief().map { it.school_id to it.school_order })
        assertEquals("Hill Park School", store.selectSchoolBriefById(101).school_name)
    }
}
