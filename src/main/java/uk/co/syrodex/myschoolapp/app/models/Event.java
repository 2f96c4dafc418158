package uk.co.syrodex.myschoolapp.app.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An event recorded on the device, kept until it is sent.
 */
@Entity(tableName = "event")
public class Event {

  @PrimaryKey(autoGenerate = true)
  public int id;
  public String name;
  public boolean sent;
}
