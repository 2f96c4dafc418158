/*
 * Room database stored in "msa2.db" with one table per listed entity. get builds it lazily from
 * the application context, and msa2Store gives the data access object whose implementation Room
 * generates. The class is also its own type converter, so Date fields are stored as Long columns.
 */
package uk.co.syrodex.myschoolapp.app.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.Date;

import uk.co.syrodex.myschoolapp.app.Category;
import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent;
import uk.co.syrodex.myschoolapp.app.calendar.EventCategoryBind;
import uk.co.syrodex.myschoolapp.app.consent.Child;
import uk.co.syrodex.myschoolapp.app.consent.ConsentCategory;
import uk.co.syrodex.myschoolapp.app.consent.ConsentCategoryBind;
import uk.co.syrodex.myschoolapp.app.consent.ConsentChild;
import uk.co.syrodex.myschoolapp.app.consent.ConsentItem;
import uk.co.syrodex.myschoolapp.app.messages.ReadMessage;
import uk.co.syrodex.myschoolapp.app.models.CalendarEventExt;
import uk.co.syrodex.myschoolapp.app.models.Event;
import uk.co.syrodex.myschoolapp.app.models.PushMessageExt;
import uk.co.syrodex.myschoolapp.app.models.SchoolBrief;
import uk.co.syrodex.myschoolapp.app.models.SchoolEntity;
import uk.co.syrodex.myschoolapp.app.models.Video;
import uk.co.syrodex.myschoolapp.app.news.NewCategoryBind;
import uk.co.syrodex.myschoolapp.app.news.News;
import uk.co.syrodex.myschoolapp.app.news.NewsImage;
import uk.co.syrodex.myschoolapp.app.video.VideoCategoryBind;

/**
 * The local store of the school content; one instance per process. Dates are kept as milliseconds.
 */
@Database(entities = {Category.class, News.class, NewsImage.class, NewCategoryBind.class, CalendarEvent.class,
    CalendarEventExt.class, EventCategoryBind.class, SchoolBrief.class, SchoolEntity.class, Child.class,
    ConsentCategory.class, ConsentCategoryBind.class, ConsentChild.class, ConsentItem.class, Video.class,
    VideoCategoryBind.class, Event.class, ReadMessage.class, PushMessageExt.class}, version = 1, exportSchema = false)
@TypeConverters(MSA2Database.class)
public abstract class MSA2Database extends RoomDatabase {

  private static MSA2Database instance;

  public abstract MSAStore msa2Store();

  public static synchronized MSA2Database get(Context context) {
    // synchronized on get means at most one instance is ever built. The application context keeps
    // the activity or fragment passed in from being held by the instance. Without
    // allowMainThreadQueries, Room would throw an IllegalStateException on main-thread queries.
    if (instance == null) {
      // the screens read the store on the main thread too
      instance = Room.databaseBuilder(context.getApplicationContext(), MSA2Database.class, "msa2.db")
          .allowMainThreadQueries()
          .build();
    }
    return instance;
  }

  @TypeConverter
  public static Long fromDate(Date date) {
    // Stores milliseconds since the epoch; for example, a Date 1000 ms after the epoch becomes
    // 1000L, and null stays null.
    return date == null ? null : date.getTime();
  }

  @TypeConverter
  public static Date toDate(Long millis) {
    // Reverses fromDate, so 1000L becomes that same Date and a null column gives a null Date.
    return millis == null ? null : new Date(millis);
  }
}
