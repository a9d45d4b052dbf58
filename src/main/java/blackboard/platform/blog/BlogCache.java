package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.blog.impl.BlogEntryCommentDAO;
import blackboard.platform.blog.impl.BlogEntryDAO;
import blackboard.platform.blog.impl.CommentUpdateDates;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Blog implementation of a simple cache. This cache holds the {@link BlogIndexes} for the blog,
 * the {@link BlogEntry} objects, the comments associated with a blog entry ({@link BlogEntryComments}),
 * the comment update dates per blog entry and the entries commented on by each commentor.
 *
 */
public final class BlogCache extends SimpleCache
  {

  /**
   * Region names of the underlying cache; each must be listed in the constructor to exist.
   */
  private static final String COMMENTS_CACHE = "blogEntryComments";
  private static final String COMMENT_DATES_CACHE = "blogEntryCommentDates";
  private static final String ENTRIES_CACHE = "blogEntries";
  private static final String INDEXES_CACHE = "blogIndexes";
  private static final String COMMENTOR_ENTRIES_CACHE = "blogCommentorEntries";

  /**
   * Enum holder for the application scoped singleton cache returned by {@link #get()}.
   */
  enum Singleton
    {
        /**
         * The enum makes the single shared cache created once, lazily, and safely across threads.
         */
        INSTANCE;

      private final BlogCache blogCache = new BlogCache();

      Singleton getInstance()
        {
        return INSTANCE;
        }

      /**
       * Used by the singleton to retrieve the shared cache.
       *
       * @return BlogCache the instance of BlogCache
       */
      private BlogCache getBlogCache()
        {
        return blogCache;
        }
    }

  /**
   * Used to retrieve the memory cache.
   *
   * @return BlogCache the instance of BlogCache
   */
  public static BlogCache get()
    {
    return Singleton.INSTANCE.getBlogCache();
    }

  /**
   * Constructs the BlogCache for internal use only
   */
  private BlogCache()
    {
    // Registers every region used by this class; a region missing here cannot be read or written.
    super(INDEXES_CACHE, ENTRIES_CACHE, COMMENTS_CACHE, COMMENT_DATES_CACHE, COMMENTOR_ENTRIES_CACHE);
    }


  /**
   * Returns the indexes for a given blog. The index type passed in is used to determine
   * the kind of indexes returned.
   *
   * @param blogId The blog ({@link Id})to get the indexes for
   * @param type The {@link BlogIndexType} to use for the returned indexes for this call
   * @param lastUpdateTime Date of last blog entry for this blog. If it is newer than the date stored in the cache, it invalidates it.
   * @return The index details ({@link BlogIndexes})
   */
  public BlogIndexes getBlogIndexes(Id blogId, BlogIndexType type, Calendar lastUpdateTime)
    {
    assert blogId != null;
    assert type != null;

    // Keys are the external string of the blog id, as in every region of this cache.
    BlogIndexes blogIndexes = (BlogIndexes)getCache().get(INDEXES_CACHE, blogId.toExternalString());

    // Reload when nothing is cached, when an entry is newer than the cached indexes, or when a
    // different index type is requested. The index type is not part of the key, so alternating
    // types keep replacing each other.
    if (blogIndexes == null || blogIndexes.getLastUpdateTime().compareTo(lastUpdateTime) < 0 || blogIndexes.getType() != type)
      {
      blogIndexes = BlogEntryDAO.get().getBlogIndexes(blogId, type);
      // A null result is returned but not cached, so the next call queries again.
      if (blogIndexes != null)
        getCache().put(INDEXES_CACHE, blogId.toExternalString(), blogIndexes);
      }

    return blogIndexes;
    }

  /**
   * Returns the blog entry for a given blog entry Id.
   *
   * @param blogEntryId The blog entry ({@link Id})to get the entry for
   * @return BlogEntry the entry for this call, or null if it does not exist
   * @param lastUpdateTime Only return this cached value if its update time is newer than or equal to the passed in update time
   */
  public BlogEntry getBlogEntry(Id blogEntryId, Calendar lastUpdateTime)
    {
    assert blogEntryId != null;

    BlogEntry blogEntry = (BlogEntry)getCache().get(ENTRIES_CACHE, blogEntryId.toExternalString());


    // A null update time accepts any cached entry; otherwise a cached copy older than the given
    // time is reloaded.
    if (blogEntry == null || (lastUpdateTime != null && blogEntry.getUpdateDate().compareTo(lastUpdateTime) < 0))
      {
      try
        {
        blogEntry = BlogEntryDAO.get().loadById(blogEntryId);
        getCache().put(ENTRIES_CACHE, blogEntryId.toExternalString(), blogEntry);
        }
      catch (KeyNotFoundException e)
        {
        // A missing entry yields null and leaves any stale cached copy in place.
        blogEntry = null;
        }
      }

    return blogEntry;
    }

  /**
   * Returns the comments for a given blog entry.
   *
   * @param blogId Id
   * @param blogEntryId Blog entry whose comments will be returned.
   * @param lastBlogCommentUpdateTime the timestamp of the latest blog entry comment change
   * @return The comments of the blog entry.
   */
  public BlogEntryComments getBlogEntryComments(Id blogId, Id blogEntryId, Calendar lastBlogCommentUpdateTime)
    {
    assert blogEntryId != null;

    // Per-entry change dates come from the per-blog map, which is itself refreshed when the blog's
    // comment time moves.
    CommentUpdateDates updateDates = getCommentUpdateDates(blogId, lastBlogCommentUpdateTime).get(blogEntryId);

    BlogEntryComments comments = null;
    Calendar lastEntryCommentUpdateTime = updateDates == null ? null : updateDates.getLastChangeUpdateDate();

    comments = (BlogEntryComments)getCache().get(COMMENTS_CACHE, blogEntryId.toExternalString());

    // Comments are reloaded when a comment change is newer than the cached load time. With no
    // known change date the cached copy is kept.
    if (comments == null || (lastEntryCommentUpdateTime != null && lastEntryCommentUpdateTime.compareTo(comments.getLoadTime()) > 0))
      {
      comments = BlogEntryCommentDAO.get().getBlogEntryComments(blogEntryId);
      getCache().put(COMMENTS_CACHE, blogEntryId.toExternalString(), comments);
      }

    return comments;
    }

  public Map<Id, CommentUpdateDates> getCommentUpdateDates(Id blogId, Calendar lastCommentUpdateDate)
    {
    try
      {
      Object obj = getCache().get(COMMENT_DATES_CACHE, blogId.toExternalString());
      // The creation time of the cached value is what needsReload compares against the latest
      // change.
      long creationTime = getCache().getCreationTime(COMMENT_DATES_CACHE, blogId.toExternalString());
      Map<Id, CommentUpdateDates> result;
      if (obj == null || needsReload(creationTime, lastCommentUpdateDate))
        {
        result = BlogEntryDAO.get().getLastEntryCommentUpdateByEntryId(blogId);
        getCache().put(COMMENT_DATES_CACHE, blogId.toExternalString(), result);
        }
      else
        {
        result = (Map<Id, CommentUpdateDates>)obj;
        }
      return result;
      }
    catch(Exception ex)
      {
      LogServiceFactory.getInstance().logError("cannot load update dates from cache for blogId " + blogId.toExternalString(), ex);
      // Any failure is logged and treated as no dates, so callers keep using cached comments
      // rather than fail.
      return Collections.emptyMap();
      }
    }

  /**
   * A null time always forces a reload. Otherwise reload if the cache was created less than one
   * second after the change: created at 10,000 ms with a change at 9,500 ms gives 9,000 < 9,500,
   * so reload; created at 11,000 ms gives 10,000, so keep. The margin covers a change written
   * within the same second the cache was filled.
   */
  private boolean needsReload(long creationTime, Calendar lastUpdateTime)
    {
    if (lastUpdateTime == null)
      {
      return true;
      }
    final int ONE_SECOND = 1000;
    return creationTime - ONE_SECOND < lastUpdateTime.getTimeInMillis();
    }

  public List<Id> getEntriesByCommentor(Id blogId, Id commentorId, Calendar lastBlogCommentUpdateTime)
    {
    try
      {
      Object obj = getCache().get(COMMENTOR_ENTRIES_CACHE, blogId.toExternalString());
      long creationTime = getCache().getCreationTime(COMMENTOR_ENTRIES_CACHE, blogId.toExternalString());
      Map<Id, List<Id>> result;
      if (obj == null || needsReload(creationTime, lastBlogCommentUpdateTime))
        {
        result = BlogEntryCommentDAO.get().getCommentorEntries(blogId);
        getCache().put(COMMENTOR_ENTRIES_CACHE, blogId.toExternalString(), result);
        }
      else
        {
        result = (Map<Id, List<Id>>) obj;
        }
      // Returns null when the commentor has commented on no entry of this blog, unlike the empty
      // list returned on error.
      return result.get(commentorId);
      }
    catch (Exception ex)
      {
      LogServiceFactory.getInstance().logError("cannot load commentor entries from cache for blogId " + blogId.toExternalString(), ex);
      return Collections.emptyList();
      }
    }

  /**
   * Flush the <code>BlogEntryComments</code> cached for a blog entry indicated by the blog entry id.
   *
   * @param blogEntryId the blog entry id
   */
  public void flushBlogEntryCommentsCache(Id blogEntryId)
  {
    // Only the comment list is dropped; the per-blog date and commentor maps stay cached.
    getCache().flush(COMMENTS_CACHE, blogEntryId.getExternalString());
  }
  }
