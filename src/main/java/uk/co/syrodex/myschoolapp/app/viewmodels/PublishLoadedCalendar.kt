/*
 * Publishes loaded events grouped by Category and, when given, a filtered event list.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import uk.co.syrodex.myschoolapp.app.Category
import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent

suspend fun CalendarViewModel.publishLoadedCalendar(
    ev: Map<Category, List<CalendarEvent>>,
    eventFiltered: List<CalendarEvent>?) {
    events.value = ev
    // When eventFiltered is null, calendarEventsFiltered keeps its previous value rather than
    // being cleared.
    eventFiltered?.let { calendarEventsFiltered.value = it }
}
