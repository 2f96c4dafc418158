/*
 * Publishes an already filtered event list by replacing calendarEventsFiltered's value.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent

suspend fun CalendarViewModel.publishFilteredEvents(eventFiltered: List<CalendarEvent>) {
    calendarEventsFiltered.value = eventFiltered
}
