package blackboard.platform.blog.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.navigation.CourseContentHandler;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryComment;
import blackboard.platform.blog.BlogRawStreamElement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.util.CalendarUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * DAO for handling raw stream events for the blog
 */
public class BlogRawStreamElementDAO extends SimpleDAO<BlogRawStreamElement>
{
  public BlogRawStreamElementDAO()
  {
    super(BlogRawStreamElement.class);
  }
 
  /**
   * A single shared instance is built when the class loads; callers go through Factory rather than
   * the public constructor.
   */
  public static final IFactory<BlogRawStreamElementDAO> Factory = SingletonFactory.getFactory(new BlogRawStreamElementDAO());

  /**
   * Returns a list of blog stream elements
   * @param blogId
   * @return a list of BlogRawStreamElement objects
   */
  public List<BlogRawStreamElement> loadByBlogId(Id blogId)
  {
    // "blogId" is a mapped property name, not a column name; it has to match the persistence
    // mapping for BlogRawStreamElement.
    return _loadByColumnId("blogId", blogId);
  }
  
  /**
   * Returns a list of blog stream elements
   * @param userId
   * @return a list of BlogRawStreamElement objects
   */
  public List<BlogRawStreamElement> loadByUserId(Id userId)
  {
    // The user is matched against actorId, so events that were stored without an actor (anonymous
    // posts) are never returned here.
    return _loadByColumnId("actorId", userId);
  }
  
  /**
   * Returns all blog stream elements for a specified user after a specified time
   * @param userId
   * @param timeStamp time in milliseconds
   * @param unavailableBlogIds blog events with these IDs are skipped; may be null
   * @return a list of BlogRawStreamElement objects
   */
  public List<BlogRawStreamElement> getElementsAfterTime(Id userId, long timeStamp, List<Id> unavailableBlogIds)
  {
    // The SQL comes from a named external query; the column names read in BlogStreamResultHandler
    // must match the columns that query selects.
    ExternalSelectQuery query =
      ExternalQueryFactory.getInstance().loadSelect("blog/blog/load_blog_stream_events");
    
    // The epoch-millisecond cutoff is wrapped in a Calendar because the query binds eventDate as a
    // date value, not a number.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timeStamp);
    query.setValue("userId", userId);
    query.setValue("eventDate", cal);
    query.setResultHandler(new BlogStreamResultHandler(unavailableBlogIds));

    try
    {
      // A failed query is logged and not rethrown, so the caller gets whatever results the query
      // holds after the failure instead of an exception.
      query.run();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("could not get blog stream events for user:" + userId.toString(), e);
    }

    List<BlogRawStreamElement> results = query.getResults();
    return results;
  }
  
  /**
   * Returns the user_id associated with the course user id
   * @param courseUserId
   * @return Id of the user
   */
  public Id getUserIdFromCourseUserId(Id courseUserId)
  {
    // This maps a course membership primary key to its user key; it yields no user when the
    // membership row does not exist.
    JdbcQueryHelper query = new JdbcQueryHelper("select users_pk1 from course_users where pk1 = ? ");
    query.setId(1, courseUserId);
    return query.getFirstId(User.DATA_TYPE);
  }
  
  /**
   * This handler turns rows from the stream query into BlogRawStreamElement objects, dropping rows
   * whose blog is in the excluded list and leaving the actor empty for anonymous events.
   */
  static class BlogStreamResultHandler implements ResultHandler
  {
    private Collection<Id> unavailableBlogIds;

    public BlogStreamResultHandler(List<Id> unavailableBlogIds)
    {
      this.unavailableBlogIds = unavailableBlogIds;
    }

    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException,
        PersistenceException
    {
      // Column positions are looked up once before the loop, so a column missing from the query
      // fails before any row is read.
      int actorIdIndex = rst.findColumn("actor_pk1"); 
      int acteeIdIndex = rst.findColumn("actee_pk1");
      int courseIdIndex = rst.findColumn("crsmain_pk1");
      int groupIdIndex= rst.findColumn("group_pk1");
      int eventDateIndex = rst.findColumn("event_date");
      int courseContentIdIndex = rst.findColumn("course_contents_pk1");
      int eventTypeIndex = rst.findColumn("event_type");
      int eventTextIndex = rst.findColumn("event_text");
      int journalIndicatorIndex = rst.findColumn("journal_ind");
      int blogIdIndex = rst.findColumn("blog_pk1");
      int blogEntryIdIndex = rst.findColumn("blog_entry_pk1");
      int creatorCourseUsersIdIndex = rst.findColumn("creator_course_users_pk1"); 
      int blogCommentIdIndex = rst.findColumn("blog_comment_pk1");
      int blogTitleIndex = rst.findColumn("blog_title");
      int blogEntryTitleIndex = rst.findColumn("blog_entry_title");
      int startDateIndex = rst.findColumn("start_date");
      int endDateIndex = rst.findColumn("end_date");
      int availableIndIndex = rst.findColumn("available_ind");
      int viewableByAllIndex = rst.findColumn("viewable_by_all");
      
      //actor will not be populated if there is an anonymous blog or blog entry
           
      List<Object> results = new ArrayList<Object>();
      
        
      JdbcQueryHelper resultSetHelper = new JdbcQueryHelper(rst); 
      while(rst.next())
      {
        BlogRawStreamElement element = new BlogRawStreamElement();
        
        Id blogId = resultSetHelper.getId(blogIdIndex, Blog.DATA_TYPE);
        // The blog id is read before anything else so that excluded blogs are skipped without
        // building the rest of the element. A null list excludes nothing.
        if (unavailableBlogIds != null && unavailableBlogIds.contains(blogId))
        {
          continue;
        }
        
        Calendar startDate = resultSetHelper.getCalendar(startDateIndex);
        Calendar endDate = resultSetHelper.getCalendar(endDateIndex);
        Boolean available = resultSetHelper.getYesNo(availableIndIndex);
        // Only set the blogId in the element if the blog is available
        if (CalendarUtil.isCurrentInDateRange(startDate, endDate) && available != null && available)
        {
          // If the blog is outside its date window or is not marked available, blogId stays unset
          // while the rest of the event is still returned.
          element.setBlogId(blogId);
        }

        element.setActeeId(resultSetHelper.getId(acteeIdIndex, User.DATA_TYPE));
        element.setCourseId(resultSetHelper.getId(courseIdIndex, Course.DATA_TYPE));
        element.setGroupId(resultSetHelper.getId(groupIdIndex, Group.DATA_TYPE));
        element.setEventDate(resultSetHelper.getCalendar(eventDateIndex));
        element.setContentId(resultSetHelper.getId(courseContentIdIndex, CourseContentHandler.DATA_TYPE));
        BlogRawStreamElement.EventType eventType =
          BlogRawStreamElement.EventType.fromToString(resultSetHelper.getString(eventTypeIndex));
        element.setEventType(eventType);
        element.setEventText(resultSetHelper.getString(eventTextIndex));
        String blogEntryTitle = resultSetHelper.getString(blogEntryTitleIndex);
        String blogTitle = resultSetHelper.getString(blogTitleIndex);
        element.setBlogEntryTitle(blogEntryTitle);
        element.setBlogTitle(blogTitle);
        element.setJournal(resultSetHelper.getYesNo(journalIndicatorIndex));
        
        element.setBlogCommentId(resultSetHelper.getId(blogCommentIdIndex, BlogEntryComment.DATA_TYPE));
        element.setBlogEntryId(resultSetHelper.getId(blogEntryIdIndex, BlogEntry.DATA_TYPE));
        element.setCreatorCourseUsersId(resultSetHelper.getId(creatorCourseUsersIdIndex, CourseMembership.DATA_TYPE));
        Boolean viewableByAll = resultSetHelper.getYesNo(viewableByAllIndex);
        // A null viewable_by_all value counts as false.
        element.setViewableByAll(viewableByAll == null ? false : viewableByAll);
        
        
        //The actor is the entry creator, 
        //if you know who created the entry, it is not anonymous.
        Id actorMembershipId = null;
        // The event type comes from the stored string. Only entry posted and entry edited events
        // take their actor from the entry creator; every other type is treated as a comment.
        if(eventType.equals(BlogRawStreamElement.EventType.BlogEntryEdited) || eventType.equals(BlogRawStreamElement.EventType.EntryPosted))
        {
          actorMembershipId = element.getCreatorCourseUsersId();
        }       
        //The actor is the creator of the comment. If you know who commented, it is not anonymous.
        else
        {
          // This column is looked up only for comment rows, so the query has to return it even
          // though it is not among the columns resolved up front.
          int commentCreatorIdIndex = rst.findColumn("comment_creator_id");
          actorMembershipId = resultSetHelper.getId(commentCreatorIdIndex, CourseMembership.DATA_TYPE);          
        }
       
        
        // If there is an actor membership id in the query result, 
        // then the event was not anonymous and we should set the actor's user id 
        if(!Id.isValid(actorMembershipId))
        {                 
          element.setActorId(null);          
        } 
        else
        {
          // actor_pk1 is used only when a creator membership id was found. An anonymous entry or
          // comment keeps a null actor even if actor_pk1 is filled in.
          element.setActorId(resultSetHelper.getId(actorIdIndex, User.DATA_TYPE));           
        } 
          
        
        results.add(element);
      }
      return results;
    }
  }

  /**
   * Loads all elements whose given column matches the id.
   * @param columnName
   * @param id
   * @return a list of BlogRawStreamElement objects
   */
  private List<BlogRawStreamElement> _loadByColumnId(String columnName, Id id)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere(columnName, id);
    return getDAOSupport().loadList(q);
  }

  /**
   * Deletes all BlogRawStreamElement objects older than the given date.
   * @param before
   */
  public void cleanupData(Calendar before)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    // The comparison is strict, so events dated exactly at the cutoff are kept.
    crit.add(crit.lessThan("eventDate", before));
    getDAOSupport().delete(query);
  }
}
