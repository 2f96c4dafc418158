package uk.co.syrodex.myschoolapp.app.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A school the user has joined on this device.
 */
@Entity(tableName = "school_entity")
public class SchoolEntity {

  @PrimaryKey
  @NonNull
  public Integer school_id;
  public String school_name;

  public SchoolEntity(@NonNull Integer school_id, String school_name) {
    this.school_id = school_id;
    this.school_name = school_name;
  }
}
