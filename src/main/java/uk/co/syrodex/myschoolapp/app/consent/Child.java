package uk.co.syrodex.myschoolapp.app.consent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A child of the user, for consents.
 */
@Entity(tableName = "child")
public class Child {

  @PrimaryKey
  public int id;
  public String name;
}
