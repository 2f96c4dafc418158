package uk.co.syrodex.myschoolapp.app.messages;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Marks a message as read on this device.
 */
@Entity(tableName = "read_message")
public class ReadMessage {

  @PrimaryKey
  public long id;
  public boolean read;
}
