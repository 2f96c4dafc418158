package uk.co.syrodex.myschoolapp.app.models;

/**
 * A downloadable school document.
 */
public class File {

  public long id;
  public String title;
  public String url;
  public String ext;
}
