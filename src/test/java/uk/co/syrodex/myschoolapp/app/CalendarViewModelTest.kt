/*
 * Drives CalendarViewModel against the test server's calendar data after signing in as school 101,
 * waiting on its LiveData with idleUntil and checking both the published values and what lands in
 * the local store and config. Several tests first move every server event to day 01 of its month,
 * so a "dd/MM/yyyy" date such as 15/03/2026 becomes 01/03/2026 and falls inside the month's
 * interval. Month arguments are zero-based: 2 selects the March events 201 and 202, and 3 selects
 * the April event 203. Callback-style methods are read through result, and ids turns a list into
 * event ids, with month headers showing as their description text.
 */
package uk.co.syrodex.myschoolapp.app

import android.app.Activity
import android.view.ContextThemeWrapper
import android.widget.GridView
import com.roomorama.caldroid.CaldroidFragment
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent
import uk.co.syrodex.myschoolapp.app.calendar.caldroid.CustomCaldroidGridAdapter
import uk.co.syrodex.myschoolapp.app.models.CalendarEventExt
import uk.co.syrodex.myschoolapp.app.viewmodels.CalendarViewModel

class CalendarViewModelTest : AppTestBase() {

    /**
     * Signs in before the view model is built, so the school and user settings exist when it first
     * reads config.
     */
    private fun vm(): CalendarViewModel = signIn().let { CalendarViewModel() }

    /**
     * Blocks until the category map is non-empty, which the callers take as the sign that the load
     * has finished before they read the other LiveData.
     */
    private fun loaded(year: Int? = null, month: Int? = null) = vm().apply {
        loadCalendar(year, month)
        idleUntil { events.value!!.isNotEmpty() }
    }

    /** Moves the stand-in's events to the first day of their month (00:00, the interval's start). */
    private fun onFirstDays() = server.data().getAsJsonArray("calendar")
        .forEach { it.asJsonObject.run { addProperty("date", "01" + get("date").asString.substring(2)) } }

    /**
     * Collects a callback-style answer: the lambda records each value and returns true, and
     * idleUntil waits for the first one. That value is returned even when it is null, because the
     * wait checks the list's size and not its contents.
     */
    private fun <T> result(call: ((T) -> Boolean) -> Unit): T {
        val r = mutableListOf<T>()
        call { r += it; true }
        idleUntil { r.isNotEmpty() }
        return r[0]
    }

    /**
     * Header rows have no id, so they map to their description, such as a month label; real events
     * map to their Int id.
     */
    private fun ids(l: List<CalendarEvent>?) = l!!.map { it.id ?: it.description }

    @Test
    fun loadCalendarReplacesStoreAndGivesCategoryMapAndMonth() {
        // Event 299 exists only in the local store; its absence afterwards shows that the load
        // replaces the stored calendar instead of merging into it.
        store.insertCalendarEvent(CalendarEvent().apply { id = 299; date = "01/03/2026" })
        onFirstDays()
        val vm = loaded(2026, 2)
        assertEquals(listOf(201, 202), ids(vm.calendarEvents.value))
        // The map keeps this key order: first the two categories with negative ids, then the
        // server's categories. All holds every event of the load, and each other key holds only
        // its own members.
        assertEquals(listOf("-1 All" to listOf(201, 202, 203), "-2 Key dates" to listOf(201, 203),
            "2 Year 3" to listOf(202, 203), "1 Whole School" to listOf(201)),
            vm.events.value!!.map { "${it.key.id} ${it.key.category_name}" to ids(it.value) })
        assertNull(store.selectCalendarEventById(299))
        assertEquals("2026-03-01 08:00:00", config("LAST_UPDATE_CALENDAR"))
        // Emptying events gives idleUntil a fresh condition for the reload without arguments,
        // whose result is then read back from the store for category 1.
        vm.events.value = mapOf()
        vm.loadCalendar()
        idleUntil { vm.events.value!!.isNotEmpty() }
        assertEquals(listOf(201), ids(store.selectCalendarByCategory(1)))
    }

    @Test
    fun reloadCalendarRepublishesEventAndCallersOnFailedReply() {
        val vm = vm()
        vm.reloadCalendar(CalendarEvent().apply { id = 203 })
        idleUntil { vm.latestEvent.value != null }
        assertEquals("Museum trip", vm.latestEvent.value!!.description)
        vm.clearLatestEvent()
        idleUntil { vm.latestEvent.value == null }
        // The server does not know school 999, so the reply fails. The view model then republishes
        // the very object passed in (checked by identity) and leaves errorReply null.
        setConfig("school_id" to 999)
        val mine = CalendarEvent().apply { id = 203 }
        vm.reloadCalendar(mine)
        idleUntil { vm.latestEvent.value === mine }
        assertNull(vm.errorReply.value)
    }

    @Test
    fun loadCalendarByDateAndFilterGiveTheMonthsEvents() {
        onFirstDays()
        val vm = loaded()
        vm.loadCalendarByDate(2026, 3)
        // filterCalendarEvents takes the month before the year, the opposite order to
        // loadCalendarByDate.
        vm.filterCalendarEvents(2, 2026)
        idleUntil { vm.calendarEvents.value!!.isNotEmpty() && vm.calendarEventsFiltered.value!!.isNotEmpty() }
        assertEquals(listOf(203), ids(vm.calendarEvents.value))
        assertEquals(listOf(201, 202), ids(vm.calendarEventsFiltered.value))
    }

    @Test
    fun loadCalendarByCategoryPutsOneHeaderPerMonth() {
        val vm = loaded()
        val cats = vm.events.value!!.keys.toList()
        vm.loadCalendarByCategory(cats[1])
        idleUntil { vm.calendarEventsCategory.value!!.isNotEmpty() }
        // cats[1] is the Key dates key, so only 201 and 203 appear, each preceded by a header for
        // its month.
        assertEquals(listOf("Mar 2026", 201, "Apr 2026", 203), ids(vm.calendarEventsCategory.value))
        assertEquals(listOf("Mar 2026", 201, 202, "Apr 2026", 203), ids(result { vm.loadCalendarByCategory(cats[0], it) }))
        assertEquals(listOf("Mar 2026", 202, "Apr 2026", 203), ids(result { vm.loadCalendarByCategory(cats[2], it) }))
    }

    @Test
    fun findEventByIdMergesExtendedEventFieldByField() {
        val vm = vm()
        // Seeds an extended row so the merge can be seen field by field: the detail is kept, the
        // description is replaced by the server's, and key_date is set.
        store.insertCalendarEventExt(CalendarEventExt().apply { id = 201; description = "Old"; detail = "Bring a coat" })
        vm.findCalendarEventById(201)
        idleUntil { vm.findCalendarEvents.value != null }
        val stored = store.selectCalendarEventExtById(201)
        assertEquals(listOf("Parents' evening", "Bring a coat", true), listOf(stored.description, stored.detail, stored.key_date))
        assertEquals("Bring a coat", vm.findCalendarEvents.value!!.detail)
        vm.findCalendarEventByIdClear()
        idleUntil { vm.findCalendarEvents.value == null }
        // Event 205 comes back through the callback, not through findCalendarEvents.
        assertEquals("Summer term starts", result<CalendarEvent?> { vm.findCalendarEventByIdLocal(205, it) }!!.description)
        setConfig("school_id" to 999)
        vm.findCalendarEventById(201)
        idleUntil { vm.errorReply.value != null }
        assertEquals("Unknown school", vm.errorReply.value!!.mErrorMessage)
    }

    @Test
    fun pushNotificationEventIsLocalOrFetchedFromExtended() {
        val vm = loaded()
        // 201 is in the store after loaded(), so the lookup gives a plain CalendarEvent. 205 is
        // not, so it is fetched as a CalendarEventExt and sets LAST_UPDATE_CALENDAR_EXT. 206 gives
        // null.
        assertFalse(result<CalendarEvent?> { vm.findCalendarEventPushNotification(201, it) } is CalendarEventExt)
        val ext = result<CalendarEvent?> { vm.findCalendarEventPushNotification(205, it) }
        assertEquals("Summer term starts", (ext as CalendarEventExt).description)
        assertEquals("2026-03-01 08:00:00", config("LAST_UPDATE_CALENDAR_EXT"))
        assertNull(result<CalendarEvent?> { vm.findCalendarEventPushNotification(206, it) })
    }

    @Test
    fun selectionsStartAtTheCurrentZeroBasedMonth() {
        val vm = vm()
        // java.util.Calendar numbers months from 0, so the default matches the view model's
        // zero-based month.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), vm.calendarSelectedMonth.value)
        vm.selectYearMonth(2027, 0)
        vm.selectedCategory(Category("Year 3", true, 0))
        assertEquals(listOf(2027, 0, "Year 3"),
            listOf(vm.calendarSelectedYear.value, vm.calendarSelectedMonth.value, vm.calendarSelectedCategory.value!!.category_name))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun gridAdapterGivesNewCells30dpSquare() {
        // At xhdpi one dp is two pixels, so a 30dp cell measures 60 by 60 px. Passing that cell
        // back as convertView must return the same view.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val context = ContextThemeWrapper(activity, R.style.CaldroidDefault)
        val adapter = CustomCaldroidGridAdapter(context, 3, 2026, CaldroidFragment().caldroidData, HashMap())
        val cell = adapter.getView(0, null, GridView(context))
        assertEquals(listOf(60, 60), listOf(cell.layoutParams.width, cell.layoutParams.height))
        assertTrue(adapter.getView(1, cell, GridView(context)) === cell)
    }
}
