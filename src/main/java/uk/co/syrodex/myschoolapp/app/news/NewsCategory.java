package uk.co.syrodex.myschoolapp.app.news;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.syrodex.myschoolapp.app.Category;

/**
 * The news tabs: each category with the news shown under it.
 */
public class NewsCategory {

  public Map<Category, List<News>> categories;

  public NewsCategory() {
    this(new HashMap<>());
  }

  public NewsCategory(Map<Category, List<News>> categories) {
    this.categories = categories;
  }
}
