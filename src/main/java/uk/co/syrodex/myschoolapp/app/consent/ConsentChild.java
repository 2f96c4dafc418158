package uk.co.syrodex.myschoolapp.app.consent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A child's answer to a consent item.
 */
@Entity(tableName = "consent_child")
public class ConsentChild {

  @PrimaryKey(autoGenerate = true)
  public int id;
  public int consentId;
  public int childId;
  public boolean given;
}
