package blackboard.platform.blog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The index of a blog as cached: the people who posted to it with their number of entries, of
 * the given index type, as loaded at a point in time.
 */
public class BlogIndexes implements Serializable
  {
  private static final long serialVersionUID = 1L;

  private final BlogIndexType _type;
  private final Calendar _lastUpdateTime;
  private final List<BlogContributor> _contributors;

  public BlogIndexes(BlogIndexType type, Calendar lastUpdateTime, List<BlogContributor> contributors)
    {
    _type = type;
    _lastUpdateTime = lastUpdateTime;
    _contributors = contributors;
    }

  public BlogIndexType getType()
    {
    return _type;
    }

  public Calendar getLastUpdateTime()
    {
    return _lastUpdateTime;
    }

  /**
   * @param withEntriesOnly true to leave out contributors without a posted entry
   * @return the contributors in the order they sort in
   */
  public List<BlogContributor> getContributors(boolean withEntriesOnly)
    {
    List<BlogContributor> result = new ArrayList<BlogContributor>();
    for (BlogContributor contributor : _contributors)
      {
      if (!withEntriesOnly || contributor.getNumOfEntries() > 0)
        {
        result.add(contributor);
        }
      }
    return result;
    }
  }
