package uk.co.syrodex.myschoolapp.app.video;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Join row between a video and a category.
 */
@Entity(tableName = "video_category_bind")
public class VideoCategoryBind {

  @PrimaryKey(autoGenerate = true)
  public int id;
  public int categoryId;
  public String videoId;
}
