package uk.co.syrodex.myschoolapp.app.gallery;

/**
 * A school photo album.
 */
public class GalleryAlbum {

  public int id;
  public String title;
}
