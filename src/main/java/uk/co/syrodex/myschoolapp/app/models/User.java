package uk.co.syrodex.myschoolapp.app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the server sends it, with the schools the user belongs to.
 */
public class User {

  public Integer user_id;
  public String forename;
  public String surname;
  public String name;
  public String contact_number;
  public Boolean should_update_notification_groups;
  public boolean has_confirmed_terms;
  public boolean has_verified_email;
  public List<UserSchool> schools = new ArrayList<>();

  public List<School> getAllSchools() {
    List<School> result = new ArrayList<>();
    for (UserSchool userSchool : schools) {
      result.add(userSchool.school);
    }
    return result;
  }

  public List<SchoolBrief> getAllSchoolsList() {
    List<SchoolBrief> result = new ArrayList<>();
    for (School school : getAllSchools()) {
      SchoolBrief brief = new SchoolBrief();
      brief.school_id = school.school_id;
      brief.school_name = school.school_name;
      brief.translation_flag = school.translation_flag;
      result.add(brief);
    }
    return result;
  }

  /**
   * One school of the user, and whether the user is its admin.
   */
  public static class UserSchool {
    public School school;
    public boolean is_admin;

    public boolean is_admin() {
      return is_admin;
    }
  }
}
