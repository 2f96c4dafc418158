package uk.co.syrodex.myschoolapp.app.usefullinks;

/**
 * A useful link or childcare link of the school.
 */
public class Link {

  public int id;
  public String title;
  public String url;
}
