package uk.co.syrodex.myschoolapp.app.models;

import androidx.room.Entity;

import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent;

/**
 * A calendar event fetched by id (for example from a push message), stored in its own table.
 */
@Entity(tableName = "calendar_event_ext")
public class CalendarEventExt extends CalendarEvent {
}
