/*
 * Room DAO over the app's local SQLite store of news, videos, calendar events, consent forms,
 * children, categories, schools and messages. Content rows link to categories through bind tables,
 * and the join queries here read content by category id through those tables. Every method returns
 * plain values, so each call runs on the calling thread and blocks it until the database is done.
 * Most inserts use REPLACE, so writing a row whose key already exists replaces it instead of
 * failing.
 */
package uk.co.syrodex.myschoolapp.app.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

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

@Dao
public interface MSAStore {
    /**
     * Returns how many bind rows were removed, which is 0 when the news item had none.
     */
    @Query("DELETE FROM news_category_bind WHERE newsId = :id")
    int deleteAllCategoryJoinsByNewsId(int id);

    /**
     * The insert overloads are chosen by parameter type. With REPLACE, a row whose primary key
     * exists is deleted and written again, and the returned long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Child child);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Video video);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ConsentCategoryBind consentCategoryBind);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ConsentChild consentChild);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ConsentItem consentItem);

    @Update
    void update(Child child);

    @Update
    void update(Video video);

    @Update
    void update(ConsentCategoryBind consentCategoryBind);

    @Update
    void update(ConsentChild consentChild);

    @Update
    void update(ConsentItem consentItem);

    @Query("SELECT * FROM child")
    List<Child> selectAllChilds();

    @Query("SELECT * FROM video")
    List<Video> selectAllVideos();

    /**
     * This is an inner join, so only videos with a bind row for this category come back, and a
     * video bound to it twice appears twice.
     */
    @Query("SELECT video.* FROM video INNER JOIN video_category_bind b ON b.videoId = video.id WHERE b.categoryId = :category")
    List<Video> selectVideosByCategory(int category);

    @Query("SELECT * FROM consent_item")
    List<ConsentItem> selectAllConsentItem();

    /**
     * Single-row selects like this return null when no row matches.
     */
    @Query("SELECT * FROM consent_item WHERE id = :consentid")
    ConsentItem selectConsentItemById(int consentid);

    @Query("SELECT * FROM consent_child WHERE id = :consentid")
    ConsentChild selectConsentChildById(int consentid);

    /**
     * Finds the one link between a given child and a given consent item by both keys.
     */
    @Query("SELECT * FROM consent_child WHERE childId = :id AND consentId = :consentid")
    ConsentChild selectConsentChildByChildAndConsent(int id, int consentid);

    @Query("SELECT * FROM consent_category_bind WHERE id = :id")
    ConsentCategoryBind selectConsentCategoryBindById(int id);

    @Query("SELECT * FROM child WHERE id = :id")
    Child selectChildById(int id);

    @Query("SELECT * FROM video WHERE id = :id")
    Video selectVideoById(String id);

    @Query("SELECT * FROM consent_category WHERE category_name = :name")
    ConsentCategory selectConsentCategoryByName(String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertConsentCategory(ConsentCategory consentCategory);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertConsentCategory(List<ConsentCategoryBind> consentCategoryBinds);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertConsentChild(List<ConsentChild> consentChildren);

    @Update
    void updateConsentCategory(ConsentCategory consentCategory);

    @Delete
    void deleteCategory(ConsentCategory consentCategory);

    @Query("SELECT * FROM consent_category")
    List<ConsentCategory> selectConsentCategory();

    /**
     * year_group is stored as 1 or 0, and these two queries split categories into year groups and
     * others, each in id order.
     */
    @Query("SELECT * FROM consent_category WHERE year_group = 1 ORDER BY id")
    List<ConsentCategory> selectConsentCategoryYearGroups();

    @Query("SELECT * FROM consent_category WHERE year_group = 0 ORDER BY id")
    List<ConsentCategory> selectConsentCategoryOthers();

    @Query("SELECT * FROM consent_child WHERE consentId = :consentid")
    List<ConsentChild> selectConsentChildByConsentId(int consentid);

    /**
     * Returns the children linked to a consent item through consent_child. The next query narrows
     * this to one child and gives an empty list when that child is not linked.
     */
    @Query("SELECT child.* FROM child INNER JOIN consent_child c ON c.childId = child.id WHERE c.consentId = :consentId")
    List<Child> selectChildsByConsent(int consentId);

    @Query("SELECT child.* FROM child INNER JOIN consent_child c ON c.childId = child.id WHERE c.consentId = :consentId AND child.id = :childid")
    List<Child> selectChildsByConsentAndChildId(int consentId, int childid);

    @Query("SELECT consent_item.* FROM consent_item INNER JOIN consent_category_bind b ON b.consentId = consent_item.id WHERE b.categoryId = :category")
    List<ConsentItem> selectConsentItemByCategory(int category);

    /**
     * Chains two joins so that items are found by category name instead of id. If several
     * categories share a name, items bound to more than one of them repeat.
     */
    @Query("SELECT consent_item.* FROM consent_item INNER JOIN consent_category_bind b ON b.consentId = consent_item.id INNER JOIN consent_category c ON c.id = b.categoryId WHERE c.category_name = :name")
    List<ConsentItem> selectConsentItemByCategoryName(String name);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<ConsentItem> consentItem);

    @Query("DELETE FROM consent_child")
    void deleteAllConsentChild();

    @Query("DELETE FROM consent_item")
    void deleteAllConsentItem();

    @Query("DELETE FROM child")
    void deleteAllChild();

    @Query("DELETE FROM video")
    void deleteAllVideos();

    @Query("SELECT * FROM consent_child WHERE consentId = :consentid")
    List<ConsentChild> selectConsentChildsByConsentId(int consentid);

    @Query("DELETE FROM consent_item WHERE id = :consentid")
    void deleteConsentItemById(int consentid);

    @Query("DELETE FROM child WHERE id = :childid")
    void deleteChildById(int childid);

    @Query("DELETE FROM video WHERE id = :id")
    void deleteVideoById(String id);

    /**
     * Filters on childId, so it removes every consent_child row of that child.
     */
    @Query("DELETE FROM consent_child WHERE childId = :childid")
    void deleteConsentChildById(int childid);

    @Query("DELETE FROM consent_category_bind")
    void deleteAllConsentCategoryBind();

    @Query("DELETE FROM consent_category")
    void deleteAllConsentCategory();

    /**
     * Filters on consentId, so it removes all category links of one consent item.
     */
    @Query("DELETE FROM consent_category_bind WHERE consentId = :consentid")
    void deleteConsentCategoryBindById(int consentid);

    @Query("DELETE FROM news_category_bind")
    void deleteAllJoins();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertEvent(Event event);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertEvents(List<Event> events);

    @Query("DELETE FROM event")
    void deleteAllEvents();

    @Query("DELETE FROM event WHERE id = :id")
    void deleteEventById(int id);

    @Query("SELECT * FROM event")
    List<Event> selectAllEvents();

    @Query("SELECT * FROM event WHERE id = :id")
    Event selectEventById(int id);

    @Query("DELETE FROM news")
    void deleteAllNews();

    @Query("DELETE FROM news_image")
    void deleteAllNewsImages();

    /**
     * Removes every image whose fk_news points at the given news item.
     */
    @Query("DELETE FROM news_image WHERE fk_news = :newsId")
    void deleteAllNewsImagesById(long newsId);

    @Query("DELETE FROM category")
    void deleteAllCategories();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertCategory(Category category);

    @Query("SELECT * FROM category WHERE category_name = :name")
    Category selectCategoryByName(String name);

    @Query("SELECT * FROM category WHERE year_group = 1 ORDER BY id")
    List<Category> selectCategoryYearGroups();

    @Query("SELECT * FROM category WHERE year_group = 0 ORDER BY id")
    List<Category> selectCategoryOthers();

    /**
     * Sorts by category_order first, and category_name breaks ties between equal orders.
     */
    @Query("SELECT * FROM category ORDER BY category_order, category_name")
    List<Category> selectCategories();

    @Update
    void updateCategory(Category category);

    @Delete
    void deleteCategory(Category category);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertNews(News news);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertNewsImage(NewsImage image);

    @Update
    void updateNewsImage(NewsImage newsImage);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertJoin(NewCategoryBind newCategoryBind);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertJoin(VideoCategoryBind videoCategoryBind);

    @Query("SELECT * FROM news_category_bind")
    List<NewCategoryBind> selectAllNewsCategoryBind();

    @Query("SELECT * FROM news ORDER BY news_order")
    List<News> selectNews();

    @Query("SELECT news.* FROM news INNER JOIN news_category_bind b ON b.newsId = news.id WHERE b.categoryId = :category ORDER BY news.news_order")
    List<News> selectNewsByCategory(int category);

    @Query("SELECT * FROM news WHERE id = :news_id")
    News selectNewsbyId(int news_id);

    /**
     * MAX over an empty table is SQL NULL, which arrives as a null Integer. A caller adding 1 to
     * get the next order must check for that, and the same holds for the other MAX queries.
     */
    @Query("SELECT MAX(news_order) FROM news")
    Integer selectMaxNews();

    @Update
    void updateNews(News news);

    @Update
    void updateEvent(Event event);

    @Query("SELECT * FROM news_category_bind WHERE newsId = :news_id")
    List<NewCategoryBind> selectNewsCategoryBind(int news_id);

    /**
     * COUNT never yields NULL, so a category with no news gives 0.
     */
    @Query("SELECT COUNT(*) FROM news_category_bind WHERE categoryId = :categoryId")
    Long selectNewsByCategoryCount(int categoryId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertJoin(List<NewCategoryBind> newCategoryBinds);

    @Query("DELETE FROM school_brief")
    void deleteAllSchoolBrief();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertSchoolBrief(SchoolBrief schoolBrief);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSchoolBriefs(List<SchoolBrief> schoolBriefs);

    @Delete
    void deleteSchoolBrief(SchoolBrief schoolBrief);

    @Query("SELECT * FROM school_brief WHERE school_id = :id")
    SchoolBrief selectSchoolBriefById(int id);

    @Query("SELECT * FROM school_brief ORDER BY school_order")
    List<SchoolBrief> selectAllSchoolBrief();

    @Update
    void updateSchoolBrief(SchoolBrief schoolBrief);

    @Update
    void updateCategories(List<Category> categories);

    @Query("SELECT MAX(school_order) FROM school_brief")
    Integer selectMaxSchoolBrief();

    @Delete
    void deleteNews(News news);

    /**
     * Returns one news item's images, sorted by item_order.
     */
    @Query("SELECT * FROM news_image WHERE fk_news = :newsId ORDER BY item_order")
    List<NewsImage> selectImageNewsByNewsId(long newsId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertVideos(List<Video> videos);

    @Query("DELETE FROM read_message")
    void deleteAllReadMessages();

    @Query("SELECT * FROM read_message")
    List<ReadMessage> selectReadMessageAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertReadMessage(ReadMessage readMessage);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertReadMessages(List<ReadMessage> readMessages);

    @Query("SELECT * FROM read_message WHERE id = :messageId")
    ReadMessage selectReadMessageById(long messageId);

    @Update
    void updateReadMessage(ReadMessage readMessage);

    /**
     * Returns push messages with the highest id first.
     */
    @Query("SELECT * FROM push_message ORDER BY id DESC")
    List<PushMessageExt> selectPushMessages();

    /**
     * Returns events whose sent flag is still 0.
     */
    @Query("SELECT * FROM event WHERE sent = 0")
    List<Event> selectAllEventsToSend();

    @Query("SELECT * FROM calendar_event ORDER BY event_order")
    List<CalendarEvent> selectCalendarEvent();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertCalendarEvent(CalendarEvent value);

    @Query("SELECT * FROM calendar_event WHERE id = :id")
    CalendarEvent selectCalendarEventById(int id);

    @Update
    void updateCalendarEvent(CalendarEvent calendarEvent);

    @Query("SELECT MAX(event_order) FROM calendar_event")
    Integer selectMaxOrderCalendarEvent();

    @Query("DELETE FROM calendar_event")
    void deleteAllCalendarEvents();

    @Delete
    void deleteCalendarEvent(CalendarEvent calendarEvent);

    /**
     * Returns the bind id for the event and category pair. The return type is a primitive int, so
     * a missing pair cannot come back as null.
     */
    @Query("SELECT id FROM event_category_bind WHERE eventId = :calendaridext AND categoryId = :categoryid")
    int existJoinCalendar(int calendaridext, int categoryid);

    /**
     * CalendarEvent.categories is not stored, so filtering events by category goes through
     * event_category_bind here, sorted by event_order.
     */
    @Query("SELECT calendar_event.* FROM calendar_event INNER JOIN event_category_bind b ON b.eventId = calendar_event.id WHERE b.categoryId = :id ORDER BY calendar_event.event_order")
    List<CalendarEvent> selectCalendarByCategory(int id);

    /**
     * BETWEEN includes both bounds, so an event exactly at start or end is returned.
     */
    @Query("SELECT * FROM calendar_event WHERE eventDate BETWEEN :start AND :end ORDER BY event_order")
    List<CalendarEvent> selectCalendarEventInterval(long start, long end);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertJoinCalendar(EventCategoryBind eventCategoryBind);

    @Query("DELETE FROM event_category_bind")
    void deleteAllCalendarJoins();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertJoinCalendar(List<EventCategoryBind> join);

    @Update
    void updateSchoolEntity(SchoolEntity schoolEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertSchoolEntity(SchoolEntity school);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSchoolEntities(List<SchoolEntity> schools);

    @Query("DELETE FROM school_entity")
    void deleteAllSchoolEntities();

    @Query("SELECT * FROM school_entity")
    List<SchoolEntity> selectSchoolEntityAll();

    @Query("SELECT * FROM school_entity WHERE school_id = :id")
    SchoolEntity selectSchoolEntityById(long id);

    /**
     * key_date is a boolean stored as 1 or 0, and only flagged events are returned, in
     * event_order.
     */
    @Query("SELECT * FROM calendar_event WHERE key_date = 1 ORDER BY event_order")
    List<CalendarEvent> selectCalendarEventKeyDate();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertPushMessage(PushMessageExt push);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long updatePushMessage(PushMessageExt push);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPushMessages(List<PushMessageExt> pushes);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertCalendarEventExt(CalendarEventExt ext);

    @Update
    void updateCalendarEventExt(CalendarEventExt calendarEventExt);

    @Query("SELECT * FROM calendar_event_ext WHERE id = :id")
    CalendarEventExt selectCalendarEventExtById(int id);

    @Query("DELETE FROM calendar_event_ext")
    void deleteAllCalendarEventsExt();

    @Delete
    void deleteCalendarEventExt(CalendarEventExt calendarEventExt);

    /**
     * Sets only the listed columns of one school_brief row and leaves the rest as stored, while
     * updateSchoolBrief rewrites every column. It returns the number of rows changed, which is 0
     * when no row has that school_id.
     */
    @Query("UPDATE school_brief SET school_name = :schoolName, facebook_link = :facebookLink, website = :website, twitter_link = :twitterLink, translation_flag = :translationFlag, has_entry_password = :hasEntryPassword, school_order = :schoolOrder WHERE school_id = :schoolId")
    int updateSchoolBriefExt(String schoolName, String facebookLink, String website, String twitterLink, Boolean translationFlag, Boolean hasEntryPassword, int schoolOrder, int schoolId);

    @Query("DELETE FROM push_message")
    void deleteAllPushMessages();

    @Query("DELETE FROM video_category_bind")
    void deleteAllVideoJoins();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertVideoJoin(List<VideoCategoryBind> binds);

    /**
     * Updates every given row in one batch, matching each by primary key.
     */
    @Update
    void updateConsentCategory(List<ConsentCategory> consent_rows);
}
