package uk.co.syrodex.myschoolapp.app.db;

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

/**
 * Only signatures are declared here. What returned ids and counts mean is left to each
 * implementation.
 */
public interface MSAStore {
    /**
     * Takes a news id, unlike the insertJoin overloads, which take bind objects.
     */
    int deleteAllCategoryJoinsByNewsId(int id);

    /**
     * The insert and update overloads are picked from the argument's static type at compile time.
     * A value declared as a supertype will not resolve to them.
     */
    long insert(Child child);

    long insert(Video video);

    long insert(ConsentCategoryBind consentCategoryBind);

    long insert(ConsentChild consentChild);

    long insert(ConsentItem consentItem);

    void update(Child child);

    void update(Video video);

    void update(ConsentCategoryBind consentCategoryBind);

    void update(ConsentChild consentChild);

    void update(ConsentItem consentItem);

    List<Child> selectAllChilds();

    List<Video> selectAllVideos();

    List<Video> selectVideosByCategory(int category);

    List<ConsentItem> selectAllConsentItem();

    ConsentItem selectConsentItemById(int consentid);

    ConsentChild selectConsentChildById(int consentid);

    ConsentChild selectConsentChildByChildAndConsent(int id, int consentid);

    ConsentCategoryBind selectConsentCategoryBindById(int id);

    Child selectChildById(int id);

    /**
     * Video ids are Strings here, matching deleteVideoById, while most other records use int ids.
     */
    Video selectVideoById(String id);

    ConsentCategory selectConsentCategoryByName(String name);

    long insertConsentCategory(ConsentCategory consentCategory);

    /**
     * Despite its name, this overload takes consent category binds, not categories.
     */
    void insertConsentCategory(List<ConsentCategoryBind> consentCategoryBinds);

    void insertConsentChild(List<ConsentChild> consentChildren);

    void updateConsentCategory(ConsentCategory consentCategory);

    /**
     * deleteCategory is overloaded for ConsentCategory and Category, so a bare null argument will
     * not compile without a cast.
     */
    void deleteCategory(ConsentCategory consentCategory);

    List<ConsentCategory> selectConsentCategory();

    List<ConsentCategory> selectConsentCategoryYearGroups();

    List<ConsentCategory> selectConsentCategoryOthers();

    List<ConsentChild> selectConsentChildByConsentId(int consentid);

    List<Child> selectChildsByConsent(int consentId);

    List<Child> selectChildsByConsentAndChildId(int consentId, int childid);

    List<ConsentItem> selectConsentItemByCategory(int category);

    List<ConsentItem> selectConsentItemByCategoryName(String name);

    /**
     * The list form of insert, told apart from insert(ConsentItem) only by its parameter type.
     */
    void insert(List<ConsentItem> consentItem);

    void deleteAllConsentChild();

    void deleteAllConsentItem();

    void deleteAllChild();

    void deleteAllVideos();

    List<ConsentChild> selectConsentChildsByConsentId(int consentid);

    void deleteConsentItemById(int consentid);

    void deleteChildById(int childid);

    void deleteVideoById(String id);

    void deleteConsentChildById(int childid);

    void deleteAllConsentCategoryBind();

    void deleteAllConsentCategory();

    void deleteConsentCategoryBindById(int consentid);

    void deleteAllJoins();

    long insertEvent(Event event);

    void insertEvents(List<Event> events);

    void deleteAllEvents();

    void deleteEventById(int id);

    List<Event> selectAllEvents();

    Event selectEventById(int id);

    void deleteAllNews();

    void deleteAllNewsImages();

    void deleteAllNewsImagesById(long newsId);

    void deleteAllCategories();

    long insertCategory(Category category);

    Category selectCategoryByName(String name);

    List<Category> selectCategoryYearGroups();

    List<Category> selectCategoryOthers();

    List<Category> selectCategories();

    void updateCategory(Category category);

    void deleteCategory(Category category);

    long insertNews(News news);

    long insertNewsImage(NewsImage image);

    void updateNewsImage(NewsImage newsImage);

    long insertJoin(NewCategoryBind newCategoryBind);

    long insertJoin(VideoCategoryBind videoCategoryBind);

    List<NewCategoryBind> selectAllNewsCategoryBind();

    List<News> selectNews();

    List<News> selectNewsByCategory(int category);

    News selectNewsbyId(int news_id);

    /**
     * Returns a boxed Integer, so callers must check for null before unboxing.
     */
    Integer selectMaxNews();

    void updateNews(News news);

    void updateEvent(Event event);

    List<NewCategoryBind> selectNewsCategoryBind(int news_id);

    /**
     * Returns a boxed Long, so callers must check for null before unboxing.
     */
    Long selectNewsByCategoryCount(int categoryId);

    void insertJoin(List<NewCategoryBind> newCategoryBinds);

    void deleteAllSchoolBrief();

    long insertSchoolBrief(SchoolBrief schoolBrief);

    void insertSchoolBriefs(List<SchoolBrief> schoolBriefs);

    void deleteSchoolBrief(SchoolBrief schoolBrief);

    SchoolBrief selectSchoolBriefById(int id);

    List<SchoolBrief> selectAllSchoolBrief();

    void updateSchoolBrief(SchoolBrief schoolBrief);

    void updateCategories(List<Category> categories);

    /**
     * Returns a boxed Integer, so callers must check for null before unboxing.
     */
    Integer selectMaxSchoolBrief();

    void deleteNews(News news);

    List<NewsImage> selectImageNewsByNewsId(long newsId);

    void insertVideos(List<Video> videos);

    void deleteAllReadMessages();

    List<ReadMessage> selectReadMessageAll();

    long insertReadMessage(ReadMessage readMessage);

    void insertReadMessages(List<ReadMessage> readMessages);

    ReadMessage selectReadMessageById(long messageId);

    void updateReadMessage(ReadMessage readMessage);

    List<PushMessageExt> selectPushMessages();

    List<Event> selectAllEventsToSend();

    List<CalendarEvent> selectCalendarEvent();

    long insertCalendarEvent(CalendarEvent value);

    CalendarEvent selectCalendarEventById(int id);

    void updateCalendarEvent(CalendarEvent calendarEvent);

    /**
     * Returns a boxed Integer, so callers must check for null before unboxing.
     */
    Integer selectMaxOrderCalendarEvent();

    void deleteAllCalendarEvents();

    void deleteCalendarEvent(CalendarEvent calendarEvent);

    int existJoinCalendar(int calendaridext, int categoryid);

    List<CalendarEvent> selectCalendarByCategory(int id);

    List<CalendarEvent> selectCalendarEventInterval(long start, long end);

    long insertJoinCalendar(EventCategoryBind eventCategoryBind);

    void deleteAllCalendarJoins();

    void insertJoinCalendar(List<EventCategoryBind> join);

    void updateSchoolEntity(SchoolEntity schoolEntity);

    long insertSchoolEntity(SchoolEntity school);

    void insertSchoolEntities(List<SchoolEntity> schools);

    void deleteAllSchoolEntities();

    List<SchoolEntity> selectSchoolEntityAll();

    /**
     * Takes a long id, unlike the int ids used by most other selects.
     */
    SchoolEntity selectSchoolEntityById(long id);

    List<CalendarEvent> selectCalendarEventKeyDate();

    long insertPushMessage(PushMessageExt push);

    long updatePushMessage(PushMessageExt push);

    void insertPushMessages(List<PushMessageExt> pushes);

    long insertCalendarEventExt(CalendarEventExt ext);

    void updateCalendarEventExt(CalendarEventExt calendarEventExt);

    CalendarEventExt selectCalendarEventExtById(int id);

    void deleteAllCalendarEventsExt();

    void deleteCalendarEventExt(CalendarEventExt calendarEventExt);

    /**
     * The eight arguments are purely positional, and the two Booleans are boxed, so null can be
     * passed for them.
     */
    int updateSchoolBriefExt(String title, String description, String link, String imageurl, Boolean callenabled, Boolean showicons, int phone, int i);

    void deleteAllPushMessages();

    void deleteAllVideoJoins();

    void insertVideoJoin(List<VideoCategoryBind> binds);

    void updateConsentCategory(List<ConsentCategory> consent_rows);
}
