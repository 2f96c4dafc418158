package uk.co.syrodex.myschoolapp.app.news;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An image of a news item, in item_order, tied to its news through fk_news.
 */
@Entity(tableName = "news_image")
public class NewsImage {

  @PrimaryKey(autoGenerate = true)
  public long id;
  public String url;
  public int item_order;
  public long fk_news;
}
