package blackboard.platform.blog.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogContributor;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogIndexType;
import blackboard.platform.blog.BlogIndexes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes blog and journal entries.
 */
public final class BlogEntryDAO extends SimpleDAO<BlogEntry>
  {
  private BlogEntryDAO()
    {
    super(BlogEntry.class, "BlogEntry");
    }

  public static BlogEntryDAO get()
    {
    return new BlogEntryDAO();
    }

  public List<BlogEntry> loadAllByBlogId(Id blogId)
    {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("blogId", blogId);
    query.addOrderBy("creationDate", false);
    return getDAOSupport().loadList(query);
    }

  /**
   * @return the entries the course member wrote in individual blogs and journals
   */
  public List<BlogEntry> loadIndividualEntriesByUserId(Id courseUserId) throws KeyNotFoundException
    {
    List<BlogEntry> result = new ArrayList<BlogEntry>();
    for (BlogEntry entry : loadByCreator(courseUserId))
      {
      Blog blog = BlogDAO.get().loadById(entry.getBlogId());
      if (blog.getType() == Blog.BlogType.INDIVIDUAL)
        {
        result.add(entry);
        }
      }
    return result;
    }

  private List<BlogEntry> loadByCreator(Id courseUserId)
    {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("creatorCourseUserId", courseUserId);
    return getDAOSupport().loadList(query);
    }

  /**
   * Saves the entry and marks its blog as changed now.
   */
  public void persistAndUpdateTimeStamp(BlogEntry entry)
    {
    persist(entry);
    BlogDAO.get().updateLastEntryTimeUpdate(entry.getBlogId());
    }

  /**
   * Saves an edited entry with the current update date and marks its blog as changed now.
   */
  public void persistAndUpdateTimeStamps(BlogEntry entry)
    {
    entry.setUpdateDate(Calendar.getInstance());
    persistAndUpdateTimeStamp(entry);
    }

  private BlogEntry loadEntry(Id blogEntryId)
    {
    try
      {
      return loadById(blogEntryId);
      }
    catch (KeyNotFoundException e)
      {
      throw new PersistenceRuntimeException(e);
      }
    }

  public Id getBlogIdByEntryId(Id blogEntryId)
    {
    return loadEntry(blogEntryId).getBlogId();
    }

  /**
   * @return the entry's creator (course membership) and its blog id, in that order
   */
  public List<Id> getCreatorAndBlogIdsByEntryId(Id blogEntryId)
    {
    BlogEntry entry = loadEntry(blogEntryId);
    return Arrays.asList(entry.getCreatorCourseUserId(), entry.getBlogId());
    }

  /**
   * @return for each course member who wrote the entry or commented on it, the number of those
   *         posts
   */
  public Map<Id, Integer> getAllContributersToBlogEntryWithActivityCountByEntryId(Id blogEntryId)
    {
    Map<Id, Integer> counts = new HashMap<Id, Integer>();
    counts.put(loadEntry(blogEntryId).getCreatorCourseUserId(), 1);
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select creator_user_id, count(1) from blog_comment where blog_entry_pk1 = ? group by creator_user_id");
    try
      {
      query.setId(1, blogEntryId);
      query.executeQuery();
      while (query.next())
        {
        Id userId = query.getId(1, CourseMembership.DATA_TYPE);
        Integer before = counts.get(userId);
        counts.put(userId, query.getInt(2) + (before == null ? 0 : before));
        }
      }
    finally
      {
      query.close();
      }
    return counts;
    }

  /**
   * @return when the comments of each entry of the blog last changed
   */
  public Map<Id, CommentUpdateDates> getLastEntryCommentUpdateByEntryId(Id blogId)
    {
    Map<Id, CommentUpdateDates> result = new HashMap<Id, CommentUpdateDates>();
    for (BlogEntry entry : loadAllByBlogId(blogId))
      {
      result.put(entry.getId(), new CommentUpdateDates(entry.getCommentModifiedDate()));
      }
    return result;
    }

  /**
   * @return the posted entries of the blog counted by their writers
   */
  public BlogIndexes getBlogIndexes(Id blogId, BlogIndexType type)
    {
    Map<Id, Integer> counts = new HashMap<Id, Integer>();
    for (BlogEntry entry : loadAllByBlogId(blogId))
      {
      if (entry.getStatus() == BlogEntry.BlogEntryStatus.POSTED)
        {
        Integer before = counts.get(entry.getCreatorCourseUserId());
        counts.put(entry.getCreatorCourseUserId(), before == null ? 1 : before + 1);
        }
      }
    List<BlogContributor> contributors = new ArrayList<BlogContributor>();
    for (Map.Entry<Id, Integer> count : counts.entrySet())
      {
      contributors.add(new BlogContributor(count.getKey(), count.getValue()));
      }
    Collections.sort(contributors);
    return new BlogIndexes(type, Calendar.getInstance(), contributors);
    }
  }
