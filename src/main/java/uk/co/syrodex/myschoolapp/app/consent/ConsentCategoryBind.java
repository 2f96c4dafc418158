package uk.co.syrodex.myschoolapp.app.consent;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Join row between a consent item and a consent category.
 */
@Entity(tableName = "consent_category_bind")
public class ConsentCategoryBind {

  @PrimaryKey(autoGenerate = true)
  public int id;
  public int consentId;
  public int categoryId;
}
