package uk.co.syrodex.myschoolapp.app.consent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A consent request of the school.
 */
@Entity(tableName = "consent_item")
public class ConsentItem {

  @PrimaryKey
  public int id;
  public String title;
}
