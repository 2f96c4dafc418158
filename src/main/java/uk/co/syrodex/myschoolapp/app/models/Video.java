package uk.co.syrodex.myschoolapp.app.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A school video; its id is the video service's id.
 */
@Entity(tableName = "video")
public class Video {

  @PrimaryKey
  @NonNull
  public String id = "";
  public String title;
}
