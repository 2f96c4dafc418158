/*
 * Room row linking one calendar event id to one category id in event_category_bind. Rows made with
 * id 0 get a key from Room on insert.
 */
package uk.co.syrodex.myschoolapp.app.calendar;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Join row between a calendar event and a category.
 */
@Entity(tableName = "event_category_bind")
public class EventCategoryBind {

  @PrimaryKey(autoGenerate = true)
  public int id;
  public int categoryId;
  /**
   * eventId is an Integer, so this column may hold null.
   */
  public Integer eventId;

  public EventCategoryBind(int id, int categoryId, Integer eventId) {
    this.id = id;
    this.categoryId = categoryId;
    this.eventId = eventId;
  }
}
