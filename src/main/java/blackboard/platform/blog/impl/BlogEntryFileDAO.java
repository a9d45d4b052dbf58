package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.blog.BlogEntryFile;

import java.util.List;

/**
 * Reads and writes the files attached to blog entries.
 */
public final class BlogEntryFileDAO extends SimpleDAO<BlogEntryFile>
  {
  private BlogEntryFileDAO()
    {
    super(BlogEntryFile.class, "BlogEntryFile");
    }

  public static BlogEntryFileDAO get()
    {
    return new BlogEntryFileDAO();
    }

  public List<BlogEntryFile> loadByBlogEntryId(Id blogEntryId)
    {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("blogEntryId", blogEntryId);
    return getDAOSupport().loadList(query);
    }
  }
