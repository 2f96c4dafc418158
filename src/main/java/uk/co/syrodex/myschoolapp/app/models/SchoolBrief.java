package uk.co.syrodex.myschoolapp.app.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A school in the school list, with the order it is shown in.
 */
@Entity(tableName = "school_brief")
public class SchoolBrief {

  @PrimaryKey
  @NonNull
  public Integer school_id;
  public String school_name;
  public String facebook_link;
  public String website;
  public String twitter_link;
  public Boolean translation_flag;
  public Boolean has_entry_password;
  public int school_order;
}
