/*
 * Carries a school's id, name, translation flag and colour values, and passes them between Android
 * components as a Parcelable. writeToParcel writes each field in declaration order. The Parcel
 * constructor, which CREATOR calls when unparcelling, reads them back in that same order.
 */
package uk.co.syrodex.myschoolapp.app.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A school's details and colours as the server sends them.
 */
public class School implements Parcelable {

  public Integer school_id;
  public String school_name;
  public Boolean translation_flag;
  /**
   * The colours are boxed Integers, so an unset colour stays null rather than 0, and
   * writeValue/readValue carry that null across the parcel.
   */
  public Integer primaryColor;
  public Integer primaryTextColor;
  public Integer secondaryColor;
  public Integer secondaryTextColor;
  public Integer calendarBackgroundColor;
  public Integer calendarTextColor;

  public School() {
  }

  /**
   * The reads must follow writeToParcel's order field for field. Moving or adding a field on only
   * one side shifts every later value.
   */
  protected School(Parcel in) {
    school_id = (Integer) in.readValue(Integer.class.getClassLoader());
    school_name = in.readString();
    translation_flag = (Boolean) in.readValue(Boolean.class.getClassLoader());
    primaryColor = (Integer) in.readValue(Integer.class.getClassLoader());
    primaryTextColor = (Integer) in.readValue(Integer.class.getClassLoader());
    secondaryColor = (Integer) in.readValue(Integer.class.getClassLoader());
    secondaryTextColor = (Integer) in.readValue(Integer.class.getClassLoader());
    calendarBackgroundColor = (Integer) in.readValue(Integer.class.getClassLoader());
    calendarTextColor = (Integer) in.readValue(Integer.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(school_id);
    dest.writeString(school_name);
    dest.writeValue(translation_flag);
    dest.writeValue(primaryColor);
    dest.writeValue(primaryTextColor);
    dest.writeValue(secondaryColor);
    dest.writeValue(secondaryTextColor);
    dest.writeValue(calendarBackgroundColor);
    dest.writeValue(calendarTextColor);
  }

  /**
   * 0 means that no file descriptors are among the contents.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<School> CREATOR = new Creator<School>() {
    @Override
    public School createFromParcel(Parcel in) {
      return new School(in);
    }

    @Override
    public School[] newArray(int size) {
      return new School[size];
    }
  };
}
