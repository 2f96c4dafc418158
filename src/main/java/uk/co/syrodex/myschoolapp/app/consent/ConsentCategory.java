package uk.co.syrodex.myschoolapp.app.consent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A consent category; year_group splits year groups from the others.
 */
@Entity(tableName = "consent_category")
public class ConsentCategory {

  @PrimaryKey(autoGenerate = true)
  public int id;
  public String category_name;
  public boolean year_group;
}
