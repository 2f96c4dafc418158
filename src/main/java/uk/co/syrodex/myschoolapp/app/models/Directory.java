package uk.co.syrodex.myschoolapp.app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of school documents.
 */
public class Directory {

  public int id;
  public String name;
  public List<File> files = new ArrayList<>();
}
