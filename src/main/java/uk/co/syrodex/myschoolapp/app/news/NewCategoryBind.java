package uk.co.syrodex.myschoolapp.app.news;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Join row between a news item and a category.
 */
@Entity(tableName = "news_category_bind")
public class NewCategoryBind {

  @PrimaryKey(autoGenerate = true)
  public int id;
  public int categoryId;
  public int newsId;

  public NewCategoryBind(int id, int categoryId, int newsId) {
    this.id = id;
    this.categoryId = categoryId;
    this.newsId = newsId;
  }
}
