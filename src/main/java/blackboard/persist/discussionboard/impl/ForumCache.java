package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.util.StringUtil;

import java.util.List;

public class ForumCache extends AbstractObjectCache<Forum>
{
  public static final String CACHE_NAME = "forumCache";

  /** 
   * Get the singleton instance of the forum cache
   * 
   * @return the forum cache
   */
  public static final ForumCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * Flush all cached forums corresponding to the given conference id
   * 
   * @param confId the conference id
   */
  public void flushByConfId(Id confId)
  {
    // Removes every forum filed under the ConfId: key for this conference.
    flushByKey(confId.getExternalString(), CONF_ID_KEY_PREFIX);
  }

  /**
   * Flush all cached forums corresponding to the given group id
   * 
   * @param groupId the group id
   * @throws PersistenceException 
   * @throws KeyNotFoundException 
   * @deprecated {@link #flushByConfId(Id)}
   */
  @Deprecated
  public void flushByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException
  {
    // A group's forums are found through its conference.
    Conference conf = ConferenceDbLoader.Default.getInstance().loadByGroupId(groupId);
    if (conf != null)
      flushByConfId(conf.getId());
  }

  @Override
  protected List<String> getKeys(Forum t)
  {
    // Each forum is also indexed by conference id so flushByConfId can clear all forums of a
    // conference at once.
    List<String> keys = super.getKeys(t);

    if (t != null)
    {
      String s = t.getConferenceId().toExternalString();
      // Forums without a conference id get no conference key and cannot be flushed through
      // flushByConfId.
      if (StringUtil.notEmpty(s))
        keys.add(CONF_ID_KEY_PREFIX + s);
    }

    return keys;
  }

  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  /**
   * Created at class load, so getInstance always returns this one instance.
   */
  private static final ForumCache INSTANCE = new ForumCache();

  private static final String CONF_ID_KEY_PREFIX = "ConfId:";
}
