/*
 * Sorts Category tabs in three steps: the name rank first, then category_order, then the name. A
 * category matches the two special titles only by an exact, case-sensitive name match.
 */
package uk.co.syrodex.myschoolapp.app;

import java.util.Comparator;

/**
 * Orders the tabs: the "all" pseudo category first, then key dates, then by category_order, then
 * by name.
 */
public class CategoryComparator implements Comparator<Category> {

  private final String mAllTitle;
  private final String mKeyDatesTitle;

  public CategoryComparator(String allTitle, String keyDatesTitle) {
    mAllTitle = allTitle;
    mKeyDatesTitle = keyDatesTitle;
  }

  private int rank(Category c) {
    // A null name never matches either title, so it ranks 2 with the ordinary categories.
    if (c.category_name != null && c.category_name.equals(mAllTitle)) return 0;
    if (c.category_name != null && c.category_name.equals(mKeyDatesTitle)) return 1;
    return 2;
  }

  @Override
  public int compare(Category a, Category b) {
    int r = Integer.compare(rank(a), rank(b));
    if (r != 0) return r;
    // A null order counts as Integer.MAX_VALUE, so unordered categories go last; for example,
    // orders 3 and null compare as 3 against MAX_VALUE.
    int orderA = a.category_order != null ? a.category_order : Integer.MAX_VALUE;
    int orderB = b.category_order != null ? b.category_order : Integer.MAX_VALUE;
    r = Integer.compare(orderA, orderB);
    if (r != 0) return r;
    // String.valueOf turns a null name into the text "null", which is then sorted as text instead
    // of throwing.
    return String.valueOf(a.category_name).compareTo(String.valueOf(b.category_name));
  }
}
