package blackboard.platform.session.impl;

import blackboard.persist.AbstractObjectCache;

import java.util.List;

/**
 * A cache for {@link BbSessionImpl} data objects. This provides indexed lookups by
 * id/key, as well as multiple session hash codes.
 *
 */
public class BbSessionCache
  extends AbstractObjectCache<BbSessionImpl>
{
  private static final String CACHE_NAME = "blackboard.BbSessionCache";
  private static final String MD5_PREFIX = "session:md5:";
  private static final String SECURE_MD5_PREFIX = "session:secure_md5:";
  private static final String FILE_MD5_PREFIX = "session:file_md5:";

  /**
   * The single shared cache; getInstance always returns it.
   */
  private static final BbSessionCache INSTANCE = new BbSessionCache();

/*------------------------------------------------------------------------------*
 *                               CREATE / FIND SERVICES                         *
 *------------------------------------------------------------------------------*/

  /**
   * Factory method: get the global session cache
   */
  public static final BbSessionCache getInstance()
  {
    return INSTANCE;
  }

  /*------------------------------------------------------------------------------*
   *                               CUSTOM PERSISTENCE METHODS                     *
   *------------------------------------------------------------------------------*/

  /**
   * Get the session that has the given md5 hash value
   *
   * @param md5 hash value of the session
   * @return session, or null if not set
   */
  public BbSessionImpl getByMd5(String md5)
  {
    return getByKey(md5, MD5_PREFIX);
  }

  /**
   * Get the secure session that has the given md5 hash value
   *
   * @param md5 hash value of the secure session
   * @return secure session, or null if not set
   */
  public BbSessionImpl getBySecureMd5(String md5)
  {
    return getByKey(md5, SECURE_MD5_PREFIX);
  }

  /**
   * Get the fileserver session that has the given md5 hash value
   *
   * @param md5 hash value of the fileserver session
   * @return fileserver session, or null if not set
   */
  public BbSessionImpl getByFileMd5(String md5)
  {
    return getByKey(md5, FILE_MD5_PREFIX);
  }

  /**
   * Flush the session with the given md5 hash from the cache
   *
   * @param idMd5 md5 hash value of session
   */
  public void flushByMd5(String idMd5)
  {
    flushByKey(idMd5, MD5_PREFIX);
  }

  /**
   * Flush the secure session with the given md5 hash from the cache
   *
   * @param idSecureMd5 md5 hash value of secure session
   */
  public void flushBySecureMd5(String idSecureMd5)
  {
    flushByKey(idSecureMd5, SECURE_MD5_PREFIX);
  }

  /**
   * Flush the fileserver session with the given md5 hash from the cache
   *
   * @param idFileMd5 md5 hash value of fileserver session
   */
  public void flushByFileMd5(String idFileMd5)
  {
    flushByKey(idFileMd5, FILE_MD5_PREFIX);
  }


/*------------------------------------------------------------------------------*
 *                             ABSTRACT CACHE METHODS                           *
 *------------------------------------------------------------------------------*/

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<String> getKeys(BbSessionImpl t)
  {
    // Besides the keys from the superclass, a session is indexed under each hash it has, with a
    // prefix per kind so the same hash string in two kinds cannot collide.
    List<String> keys = super.getKeys(t);

    if(t != null)
    {
      String s = t.getBbSessionIdMd5();
      // A null hash adds no index key, so lookups by that kind of hash return nothing for this
      // session.
      if(s != null)
      {
        keys.add(MD5_PREFIX + s);
      }
      s = t.getBbSecureSessionIdMd5();
      if(s != null)
      {
        keys.add(SECURE_MD5_PREFIX + s);
      }
      s = t.getBbFileServerSessionIdMd5();
      if(s != null)
      {
        keys.add(FILE_MD5_PREFIX + s);
      }
    }

    return keys;
  }
}
