/*
 * Room row for one received push message, keyed by the message's own id rather than a generated
 * one.
 */
package uk.co.syrodex.myschoolapp.app.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A received push message.
 */
@Entity(tableName = "push_message")
public class PushMessageExt {

  @PrimaryKey
  public long id;
  public String title;
  public String body;
}
