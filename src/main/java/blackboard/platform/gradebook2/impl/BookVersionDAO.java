package blackboard.platform.gradebook2.impl;

import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Reads the grade book version: the highest row version of any grade. Grades changed later carry
 * a higher version, which lets a caller keep only the grades changed since it read the book.
 */
public class BookVersionDAO
{
  private static final BookVersionDAO INSTANCE = new BookVersionDAO();

  public static BookVersionDAO get()
  {
    return INSTANCE;
  }

  public long getBookVersion()
  {
    // With no grade rows, coalesce yields 0, so an empty grade book has version 0.
    return JdbcQueryHelper.get("select coalesce(max(version), 0) from gradebook_grade").getFirstLong(0L);
  }
}
