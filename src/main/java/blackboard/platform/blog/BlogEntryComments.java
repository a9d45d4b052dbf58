package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.platform.blog.impl.BlogEntryCommentDAO;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * The comments of a blog entry as cached: their count when loaded, and the comments themselves,
 * read on first use.
 */
public class BlogEntryComments implements Serializable
  {
  private static final long serialVersionUID = 1L;

  private final Id _blogEntryId;
  private final int _size;
  private final Calendar _loadTime;
  private transient List<BlogEntryComment> _comments;

  public BlogEntryComments(Id blogEntryId, int size, Calendar loadTime)
    {
    _blogEntryId = blogEntryId;
    _size = size;
    _loadTime = loadTime;
    }

  public int getSize()
    {
    return _size;
    }

  public Calendar getLoadTime()
    {
    return _loadTime;
    }

  public List<BlogEntryComment> getComments()
    {
    if (_comments == null)
      {
      _comments = BlogEntryCommentDAO.get().getByBlogEntryId(_blogEntryId);
      }
    return _comments;
    }
  }
