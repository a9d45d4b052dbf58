/*
 * Caches User objects under extra keys, so the same user can be found by user name, batch UID or
 * UUID as well as by the keys the base cache supplies. getKeys builds these keys by prefixing each
 * non-empty value. The lookup and flush methods pass the same prefix, so the key they ask for
 * matches the stored one. All callers share one instance.
 */
package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.persist.AbstractObjectCache;
import blackboard.util.StringUtil;

import java.util.List;

public class UserCache extends AbstractObjectCache<User>
{
  public static final String CACHE_NAME = "blackboard.data.user.User";

  public static final UserCache getInstance()
  {
    return INSTANCE;
  }

  public User getByUserName(String userName)
  {
    return getByKey(userName, USERNAME_KEY_PREFIX);
  }

  public User getByBatchUid(String batchUid)
  {
    return getByKey(batchUid, BATCHUID_KEY_PREFIX);
  }

  public User getByUuid(String uuid)
  {
    return getByKey(uuid, UUID_KEY_PREFIX);
  }

  public void flushByUserName(String userName)
  {
    flushByKey(userName, USERNAME_KEY_PREFIX);
  }

  public void flushByBatchId(String batchUid)
  {
    flushByKey(batchUid, BATCHUID_KEY_PREFIX);
  }

  private static final UserCache  INSTANCE              = new UserCache();

  private static final String     BATCHUID_KEY_PREFIX   = "batchUid:";

  private static final String     USERNAME_KEY_PREFIX   = "userName:";

  private static final String     UUID_KEY_PREFIX       = "uuid:";

  /**
   * Adds one prefixed key per non-empty value: a user named student1 with no batch UID gets
   * userName:student1 and no batchUid: key. The prefixes keep a user name from colliding with an
   * identical UUID string.
   */
  protected List<String> getKeys(User t)
  {
    List<String> keys = super.getKeys(t);

    if (t != null)
    {
      String s = t.getUserName();
      if (StringUtil.notEmpty(s))
        keys.add((new StringBuilder()).append(USERNAME_KEY_PREFIX).append(s).toString());

      s = t.getBatchUid();
      if (StringUtil.notEmpty(s))
        keys.add((new StringBuilder()).append(BATCHUID_KEY_PREFIX).append(s).toString());

      s = t.getRawUuid();
      if (StringUtil.notEmpty(s))
        keys.add((new StringBuilder()).append(UUID_KEY_PREFIX).append(s).toString());
    }
    return keys;
  }

  protected String getCacheName()
  {
    return CACHE_NAME;
  }

}
