package uk.co.syrodex.myschoolapp.app.news;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

import uk.co.syrodex.myschoolapp.app.Category;

/**
 * A news item as the server sends it; images and categories are stored in their own tables.
 */
@Entity(tableName = "news")
public class News {

  @PrimaryKey
  public long id;
  public String title;
  public String text;
  public String date;
  public int news_order;
  @Ignore
  public List<NewsImage> image_array;
  @Ignore
  public List<Category> categories;
}
