package uk.co.syrodex.myschoolapp.app.news;

import java.util.ArrayList;
import java.util.List;

import uk.co.syrodex.myschoolapp.app.Category;
import uk.co.syrodex.myschoolapp.app.db.MSAStore;

/**
 * The news screen's ordering rules, shared with NewsViewModel.
 */
public class NewsFragment {

  /**
   * Numbers the news in list order from startFrom + 1.
   */
  public static void addOrder(List<News> list, int startFrom) {
    if (list != null) {
      int order = startFrom + 1;
      for (News news : list) {
        news.news_order = order++;
      }
    }
  }

  /**
   * The order after the last stored category (1000 when none is stored), so a category met in a
   * later download comes after the ones already stored.
   */
  public static Integer getCategoryOrder(MSAStore db, String name) {
    int order = 1000;
    for (Category category : db.selectCategories()) {
      if (category.category_order != null && category.category_order >= order) {
        order = category.category_order + 1;
      }
    }
    return order;
  }

  /**
   * Year groups get orders 1000, 1001, … and the other categories 2000, 2001, …, in list order.
   */
  public static List<Category> orderCategory(List<Category> categories) {
    List<Category> sorted = new ArrayList<>();
    int yearOrder = 1000;
    int otherOrder = 2000;
    for (Category category : categories) {
      if (category.year_group) {
        category.category_order = yearOrder++;
        sorted.add(category);
      }
    }
    for (Category category : categories) {
      if (!category.year_group) {
        category.category_order = otherOrder++;
        sorted.add(category);
      }
    }
    return sorted;
  }
}
