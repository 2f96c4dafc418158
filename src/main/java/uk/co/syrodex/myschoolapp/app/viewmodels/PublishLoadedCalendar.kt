package uk.co.syrodex.myschoolapp.app.viewmodels

import kotlin.jvm.internal.Ref
import uk.co.syrodex.myschoolapp.app.Category
import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent

suspend fun CalendarViewModel.publishLoadedCalendar(
    ev: Ref.ObjectRef<Map<Category, List<CalendarEvent>>>,
    eventFiltered: Ref.ObjectRef<List<CalendarEvent>>) {
    // The event map is always replaced.
    events.value = ev.element
    // A null filtered list leaves the previous filtered value unchanged.
    eventFiltered.element?.let { calendarEventsFiltered.value = it }
}
