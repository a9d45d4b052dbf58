package blackboard.platform.blog.impl;

import java.io.Serializable;
import java.util.Calendar;

/**
 * When the comments of one blog entry last changed.
 */
public class CommentUpdateDates implements Serializable
  {
  private static final long serialVersionUID = 1L;

  private final Calendar _lastChangeUpdateDate;

  public CommentUpdateDates(Calendar lastChangeUpdateDate)
    {
    _lastChangeUpdateDate = lastChangeUpdateDate;
    }

  public Calendar getLastChangeUpdateDate()
    {
    return _lastChangeUpdateDate;
    }
  }
