/*
 * Room stores this class as rows of the "category" table, and it can also be passed between
 * Android components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR uses that constructor to rebuild each object.
 */
package uk.co.syrodex.myschoolapp.app;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A news or calendar category; year_group splits year groups from the other categories.
 */
@Entity(tableName = "category")
public class Category implements Parcelable {

  /**
   * With autoGenerate, Room treats an id of 0 as unset and assigns a new key on insert.
   */
  @PrimaryKey(autoGenerate = true)
  public int id;
  public String category_name;
  /**
   * This is an Integer so it can be null; CategoryComparator sorts a null order after every
   * number.
   */
  public Integer category_order;
  public boolean year_group;

  public Category() {
  }

  /**
   * Room ignores this constructor and builds rows through the no-arg one. Objects made here keep
   * id 0, so Room gives them a key on insert.
   */
  @Ignore
  public Category(String category_name, boolean year_group, int category_order) {
    this.category_name = category_name;
    this.year_group = year_group;
    this.category_order = category_order;
  }

  @Ignore
  protected Category(Parcel in) {
    id = in.readInt();
    category_name = in.readString();
    // readValue and writeValue keep a null order as null, which readInt and writeInt could not.
    category_order = (Integer) in.readValue(Integer.class.getClassLoader());
    // The boolean travels as one byte: 1 for true, 0 for false.
    year_group = in.readByte() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(category_name);
    dest.writeValue(category_order);
    dest.writeByte((byte) (year_group ? 1 : 0));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<Category> CREATOR = new Creator<Category>() {
    @Override
    public Category createFromParcel(Parcel in) {
      return new Category(in);
    }

    @Override
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };
}
