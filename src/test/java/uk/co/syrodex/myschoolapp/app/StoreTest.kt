/*
 * Exercises the app's database access through store and the activity's config helpers on fresh
 * tables. Rows are inserted with chosen ids and order fields, then each select is checked for
 * which rows come back and in what order. Categories are inserted first, because the news and
 * calendar join rows take their generated ids.
 */
package uk.co.syrodex.myschoolapp.app

import android.graphics.Color
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent
import uk.co.syrodex.myschoolapp.app.calendar.EventCategoryBind
import uk.co.syrodex.myschoolapp.app.db.DaoConfig
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief
import uk.co.syrodex.myschoolapp.app.news.NewCategoryBind
import uk.co.syrodex.myschoolapp.app.news.News
import uk.co.syrodex.myschoolapp.app.news.NewsImage

class StoreTest : AppTestBase() {

    /**
     * Returns the generated ids of Whole School (not a year group) and Year 3 (a year group), in
     * that order.
     */
    private fun categories(): Pair<Int, Int> =
        store.insertCategory(Category("Whole School", false, 0)).toInt() to store.insertCategory(Category("Year 3", true, 0)).toInt()

    @Test
    fun activityConfigHelpersKeepOneTextValuePerKey() {
        // create() alone is enough for the config helpers, so the activity is not resumed.
        val a = Robolectric.buildActivity(StartupActivity::class.java).create().get()
        // With nothing stored, the colours default to white and black.
        assertEquals(Color.WHITE, a.primaryColor)
        assertEquals(Color.BLACK, a.primaryTextColor)
        a.setConfigValI("primary_color", Color.RED)
        assertEquals(Color.RED, a.primaryColor)
        a.setConfigValS("email", "anna.jones@example.org")
        assertEquals("anna.jones@example.org", a.getConfigValS("email"))
        a.setConfigValI("school_id", 101)
        assertEquals(101, a.getConfigValI("school_id"))
        // An int value reads back as text, and text "102" later reads back as int 102, so each key
        // holds one text value.
        assertEquals("101", a.getConfigValS("school_id"))
        a.setConfigValS("school_id", "102")
        assertEquals(102, a.getConfigValI("school_id"))
        // Text that is not a number reads back as null through the int getter.
        assertNull(a.getConfigValI("email"))
        // 1 shl 40 is beyond the Int range, so this proves the value is kept as a long.
        a.setConfigValL("stamp", 1L shl 40)
        assertEquals(1L shl 40, a.getConfigValL("stamp"))
        a.setConfigValB("fingerprint_enabled", true)
        assertTrue(DaoConfig().getValB("fingerprint_enabled", a.db))
        a.setConfigValB("fingerprint_enabled", false)
        assertFalse(DaoConfig().getValB("fingerprint_enabled", a.db))
        assertTrue(a.deleteVal("email"))
        assertNull(a.getConfigValS("email"))
        // Deleting a key that is already gone returns false.
        assertFalse(a.deleteVal("email"))
        // The test's config() reads the same table the activity writes.
        assertEquals("102", config("school_id"))
    }

    @Test
    fun newsWithImagesAndCategoriesAndSchoolBriefs() {
        // Both max queries give null on empty tables.
        assertNull(store.selectMaxNews())
        assertNull(store.selectMaxSchoolBrief())
        val (whole, year3) = categories()
        assertEquals(listOf("Year 3"), store.selectCategoryYearGroups().map { it.category_name })
        assertEquals(listOf("Whole School"), store.selectCategoryOthers().map { it.category_name })
        // News 12 has order 1 and news 11 has order 2.
        for ((id, order) in listOf(12L to 1, 11L to 2)) store.insertNews(News().apply { this.id = id; title = "N$id"; news_order = order })
        // The images are inserted out of order: b with order 1, then a with order 0.
        for ((url, order) in listOf("b" to 1, "a" to 0)) store.insertNewsImage(NewsImage().apply { this.url = url; item_order = order; fk_news = 11 })
        store.insertNewsImage(NewsImage().apply { url = "c"; fk_news = 12 })
        store.insertJoin(listOf(NewCategoryBind(0, whole, 11), NewCategoryBind(0, whole, 12), NewCategoryBind(0, year3, 12)))
        // Results come back in news_order order, so 12 comes before 11, whatever the ids.
        assertEquals(listOf(12L, 11L), store.selectNews().map { it.id })
        assertEquals("N11", store.selectNewsbyId(11).title)
        // Images are sorted by item_order, giving a before b.
        assertEquals(listOf("a", "b"), store.selectImageNewsByNewsId(11).map { it.url })
        assertEquals(listOf(12L, 11L), store.selectNewsByCategory(whole).map { it.id })
        assertEquals(listOf(12L), store.selectNewsByCategory(year3).map { it.id })
        assertEquals(2L, store.selectNewsByCategoryCount(whole))
        // The max is the highest news_order (2), not the highest id.
        assertEquals(2, store.selectMaxNews())
        for ((id, name) in listOf(101 to "Hill Park Primary", 102 to "River Lane Academy"))
            store.insertSchoolBrief(SchoolBrief().apply { school_id = id; school_name = name; school_order = id - 100 })
        // Updates the one row with school id 101 and returns 1; the test then reads back the name,
        // website, order and translation flag it set.
        assertEquals(1, store.updateSchoolBriefExt("Hill Park", null, "w", null, true, false, 5, 101))
        val hill = store.selectSchoolBriefById(101)
        assertEquals(listOf("Hill Park", "w", 5), listOf(hill.school_name, hill.website, hill.school_order))
        assertEquals(true, hill.translation_flag)
        assertEquals("River Lane Academy", store.selectSchoolBriefById(102).school_name)
        // The update raised school 101's order to 5, which is now the max.
        assertEquals(5, store.selectMaxSchoolBrief())
    }

    @Test
    fun calendarEventsByMonthKeyDateAndCategory() {
        assertNull(store.selectMaxOrderCalendarEvent())
        val (whole, year3) = categories()
        val joins = HashMap<Int, Long>()
        for ((id, date, key, cat) in listOf(Ev(201, "10/03/2026", true, whole), Ev(202, "24/03/2026", false, year3),
                Ev(203, "15/04/2026", true, year3), Ev(206, "01/03/2026", false, whole))) {
            // (id - 200) % 6 gives orders 201→1, 202→2, 203→3 and 206→0.
            val e = CalendarEvent().apply { this.id = id; this.date = date; key_date = key; event_order = (id - 200) % 6 }
            e.getEventDate()
            store.insertCalendarEvent(e)
            joins[id] = store.insertJoinCalendar(EventCategoryBind(0, cat, id))
        }
        // Returns the join row's id when the pair exists, and 0 otherwise.
        assertEquals(joins[202]!!.toInt(), store.existJoinCalendar(202, year3))
        assertEquals(0, store.existJoinCalendar(202, whole))
        // Calendar months count from zero, so 2 is March, and the range runs to 23:59:59 on 31
        // March.
        val start = Calendar.getInstance().apply { clear(); set(2026, 2, 1) }
        val end = Calendar.getInstance().apply { clear(); set(2026, 2, 31, 23, 59, 59) }
        // April's 203 is left out, and order 0, 1, 2 puts 206 first (its 1 March date also comes
        // first).
        assertEquals(listOf(206, 201, 202), store.selectCalendarEventInterval(start.timeInMillis, end.timeInMillis).map { it.id })
        assertEquals("24/03/2026", store.selectCalendarEventById(202).date)
        // Only the two key dates, 201 and 203.
        assertEquals(listOf(201, 203), store.selectCalendarEventKeyDate().map { it.id })
        assertEquals(listOf(202, 203), store.selectCalendarByCategory(year3).map { it.id })
        assertEquals(listOf(206, 201, 202, 203), store.selectCalendarEvent().map { it.id })
        // The max order is 3, from event 203.
        assertEquals(3, store.selectMaxOrderCalendarEvent())
    }

    /**
     * A data class so that the event list can be destructured in the for loop.
     */
    private data class Ev(val id: Int, val date: String, val key: Boolean, val cat: Int)
}
