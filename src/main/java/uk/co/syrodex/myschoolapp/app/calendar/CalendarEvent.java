/*
 * Holds one school calendar event as a Room row in calendar_event and as a Parcelable that can be
 * passed between Android components. Dates arrive as text in date, dateStart and dateEnd. The
 * getters parse that text on first use and cache it in the matching Date field, which is also what
 * goes into the parcel. The parcel constructor and writeToParcel must handle fields in exactly the
 * same order, and equality rests only on the database id.
 */
package uk.co.syrodex.myschoolapp.app.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.syrodex.myschoolapp.app.Category;

@Entity(tableName = "calendar_event")
public class CalendarEvent implements Parcelable{

    /**
     * When this is null, Room generates the key on insert; the boxed type lets equals and hashCode
     * treat unsaved events as distinct.
     */
    @PrimaryKey(autoGenerate = true)
    public Integer id = null;

    public String type;

    /**
     * Day-first text in the dd/MM/yyyy pattern, which getEventDate turns into eventDate; eventDate
     * is also the column that selectCalendarEventInterval filters on.
     */
    public String date;
    public Date eventDate;
    public String time;
    /**
     * The start and end text use yyyy-MM-dd HH:mm:ss and are parsed by getStartDate and
     * getEndDate.
     */
    public String dateStart;
    public Date eventStartDate;
    public String dateEnd;
    public Date eventEndDate;
    public String web_link;
    @Ignore
    public List<Category> categories = new ArrayList<>();
    public String dateStartReal;
    public String dateEndReal;
    public boolean isAllDay;
    public String description;
    public String detail;
    public Boolean maplink;
    public Double location_lat;
    public Double location_long;
    public boolean key_date;
    public boolean archived;
    @Expose
    public int event_order;

    private static final String TAG = CalendarEvent.class.getSimpleName();

    public CalendarEvent() {
    }

    @Ignore
    protected CalendarEvent(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        type = in.readString();
        date = in.readString();
        time = in.readString();
        dateStart = in.readString();
        dateEnd = in.readString();
        web_link = in.readString();
        categories = in.createTypedArrayList(Category.CREATOR);
        dateStartReal = in.readString();
        dateEndReal = in.readString();
        isAllDay = in.readByte() != 0;
        description = in.readString();
        detail = in.readString();
        maplink = (Boolean) in.readValue(Boolean.class.getClassLoader());
        location_lat = (Double) in.readValue(Double.class.getClassLoader());
        location_long = (Double) in.readValue(Double.class.getClassLoader());
        key_date = in.readByte() != 0;
        archived = in.readByte() != 0;
        // -1 is the marker that writeToParcel writes for a null date.
        long tmpEventDate = in.readLong();
        eventDate = tmpEventDate == -1 ? null : new Date(tmpEventDate);
        long tmpEventStartDate = in.readLong();
        eventStartDate = tmpEventStartDate == -1 ? null : new Date(tmpEventStartDate);
        long tmpEventEndDate = in.readLong();
        eventEndDate = tmpEventEndDate == -1 ? null : new Date(tmpEventEndDate);
        event_order = in.readInt();
    }

    /**
     * Parses once and caches the result. On failure it logs, returns null and leaves eventDate
     * null, so the next call tries again. SimpleDateFormat is lenient by default, so a day of 32
     * rolls into the next month instead of failing.
     */
    public Date getEventDate() {
        if (eventDate == null && date != null) {
            // lazy loading
            SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
            try {
                eventDate = dt.parse(date);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse event date: " + date);
            }
        }
        return eventDate;
    }

    /**
     * Uses the same lazy parse with the date-time pattern, so text with a date but no time fails,
     * is logged and gives null.
     */
    public Date getStartDate() {
        if (eventStartDate == null && dateStart != null) {
            // lazy loading
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                eventStartDate = dt.parse(dateStart);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse start event date: " + dateStart);
            }
        }
        return eventStartDate;
    }

    public Date getEndDate() {
        if (eventEndDate == null && dateEnd != null) {
            // lazy loading
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                eventEndDate = dt.parse(dateEnd);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot parse end event date: " + dateEnd);
            }
        }
        return eventEndDate;
    }

    /**
     * Two events are equal only when both have the same non-null id.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof CalendarEvent && id != null)
            return id.equals(((CalendarEvent) o).id);
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(type);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(dateStart);
        dest.writeString(dateEnd);
        dest.writeString(web_link);
        dest.writeTypedList(categories);
        dest.writeString(dateStartReal);
        dest.writeString(dateEndReal);
        dest.writeByte((byte) (isAllDay ? 1 : 0));
        dest.writeString(description);
        dest.writeString(detail);
        dest.writeValue(maplink);
        dest.writeValue(location_lat);
        dest.writeValue(location_long);
        dest.writeByte((byte) (key_date ? 1 : 0));
        dest.writeByte((byte) (archived ? 1 : 0));
        // Only the cached Dates are written, so a date that was never parsed goes out as -1 and is
        // parsed again from its text after unparcelling.
        dest.writeLong(eventDate != null ? eventDate.getTime() : -1);
        dest.writeLong(eventStartDate != null ? eventStartDate.getTime() : -1);
        dest.writeLong(eventEndDate != null ? eventEndDate.getTime() : -1);
        dest.writeInt(event_order);
    }

    @SuppressWarnings("unused")
    public static final Creator<CalendarEvent> CREATOR = new Creator<CalendarEvent>() {
        @Override
        public CalendarEvent createFromParcel(Parcel in) {
            return new CalendarEvent(in);
        }

        @Override
        public CalendarEvent[] newArray(int size) {
            return new CalendarEvent[size];
        }
    };

    /**
     * Compares only month and year, so two events on different days of the same month match. Both
     * events need a parseable date, because Calendar.setTime needs a non-null Date.
     */
    public boolean isSameDateAsCalendarEvent(final CalendarEvent ev) {
        final Calendar evCal = Calendar.getInstance();
        evCal.setTime(ev.getEventDate());
        final Calendar myCal = Calendar.getInstance();
        myCal.setTime(getEventDate());
        return (myCal.get(Calendar.MONTH) == evCal.get(Calendar.MONTH) && myCal.get(Calendar.YEAR) == evCal.get(Calendar.YEAR));
    }

    /**
     * Has the same non-null precondition, and the Calendar uses the default time zone and locale.
     */
    public Calendar getEventDateCalendar() {
        final Calendar myCal = Calendar.getInstance();
        myCal.setTime(getEventDate());
        return myCal;
    }
}
