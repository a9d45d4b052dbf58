/*
 * Session data object whose fields live in the inherited _bbAttributes store under BbSessionDef
 * names. The constructor seeds each field, so getters see defined values before any setter runs.
 * Global keys and objects are delegated to the session manager service with this session passed
 * along. File directories come from the SessionFileManager keyed by this session's Id. Equality
 * and hash code depend only on the Id, and the request context set through setContext is returned
 * for both user and course lookups.
 */
package blackboard.platform.session.impl;

import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;
import blackboard.util.FileUtilEx;
import blackboard.util.resolver.Resolver;

import java.io.File;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BbSessionImpl
    extends BbObject
    implements BbSession
{
  /**
   * Selects the session file manager here; BbSessionAttributeCache uses it to build session Ids.
   */
  public static final DataType DATA_TYPE = new DataType(BbSessionImpl.class);

  private static final long serialVersionUID = 6561438277498282859L;

  /**
   * Null until setContext runs, so both lookup methods return null before then.
   */
  private RequestContextImpl _context;

  public BbSessionImpl()
  {
    super();

    // Initial attributes

    setBbSessionIdMd5(null);
    setBbSecureSessionIdMd5(null);
    setBbFileServerSessionIdMd5(null);
    setBbFileOneTimeSessionIdMd5(null);

    // Leaves USER_ID at Id.UNSET_ID, so isAuthenticated starts out false.
    setUser(null);

    setFingerprint(null);
    // With no timestamp, getLastAccessTimeMillis returns -1 until setLastAccessTimeMillis is
    // called.
    _bbAttributes.setCalendar(BbSessionDef.TIMESTAMP, null);
    _bbAttributes.setString(BbSessionDef.ONE_TIME_TOKEN, null);
    _bbAttributes.setBbObject(BbSessionDef.USER, null);
    _bbAttributes.setInteger(BbSessionDef.USER_ID_SOS_PK2, 1);
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public int getBbSessionId()
  {
    // A narrowing cast, so a key above Integer.MAX_VALUE wraps; for example, 2147483648 becomes
    // -2147483648.
    return (int) getBbSessionKey();
  }

  public long getBbSessionKey()
  {
    Id id = _bbAttributes.getId("id");
    // Requires the "id" attribute to hold a PkId; any other Id type fails the cast.
    return ((PkId) id).getKey();
  }

  public String getBbSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.ID_HASH);
  }

  public void setBbSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.ID_HASH, idHash);
  }

  public String getBbSecureSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.ID_SECUREHASH);
  }

  public void setBbSecureSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.ID_SECUREHASH, idHash);
  }

  public String getBbFileServerSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.FILE_SERVER_HASH);
  }

  public void setBbFileServerSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.FILE_SERVER_HASH, idHash);
  }

  public String getBbFileOneTimeSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.FILE_ONE_TIME_HASH);
  }

  public void setBbFileOneTimeSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.FILE_ONE_TIME_HASH, idHash);
  }

  public String getFingerprint()
  {
    return _bbAttributes.getString(BbSessionDef.FINGERPRINT);
  }

  public void setFingerprint(String fingerPrint)
  {
    _bbAttributes.setString(BbSessionDef.FINGERPRINT, fingerPrint);
  }

  public String encodeSessionContext(String url)
  {
    return Resolver.getDefaultResolver().resolve(url, false, true);
  }

  /**
   * Encode context into a template url.
   *
   * @param request
   * @param url
   * @return endoded URL.
   */
  public String encodeTemplateUrl(HttpServletRequest request, String url)
  {
    // The request is ignored; the result equals encodeSessionContext(url), and
    // encodeNavigationItemURL does the same.
    return encodeSessionContext(url);
  }

  public String encodeNavigationItemURL(HttpServletRequest request, String url)
  {
    return encodeSessionContext(url);
  }

  @Override
  public File getSessionDirectory()
              throws FileSystemException
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    SessionFileManager mgr = (SessionFileManager)fss.getFileManager(DATA_TYPE);
    File sessionDirectory = mgr.getRootDirectory(this.getId());
    // Creates the directory on every call before returning it, unlike getWebSessionDirectory,
    // which only returns a path.
    FileUtilEx.mkdirs(sessionDirectory);
    return sessionDirectory;
  }

  @Override
  public String getWebSessionDirectory()
              throws FileSystemException
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    SessionFileManager mgr = (SessionFileManager)fss.getFileManager(DATA_TYPE);
    return mgr.getWebRootDirectory(this.getId());
  }

  public ResourceFolder getSessionFolder()
                        throws PersistenceException
  {
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().getSessionFolder(this);
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId(BbSessionDef.USER_ID);
  }

  public String getUserName()
  {
    return _bbAttributes.getSafeString(BbSessionDef.USER_NAME);
  }

  /**
   * Attaches a user object in this session
   * 
   * @param user user to be attached to this session
   */
  public void setUser(User user)
  {
    // All four user attributes are written together so that name, batch uid, id and object stay in
    // step. A null user clears them and sets the id to Id.UNSET_ID.
    _bbAttributes.setString(BbSessionDef.BATCH_UID, null == user ? null : user.getBatchUid());
    _bbAttributes.setString(BbSessionDef.USER_NAME, null == user ? null : user.getUserName());
    _bbAttributes.setId(BbSessionDef.USER_ID, null == user ? Id.UNSET_ID : user.getId());
    _bbAttributes.setBbObject(BbSessionDef.USER, user);
  }

  /**
   * This is different from the BbFactory that provides a user object
   * from the UserDAO. Attaching a user object from here does not guarantee
   * any sort of paritiy with the DB.
   * 
   * @return cached user object (if present)
   */
  public User getCachedUser()
  {
    // Returns whatever the last setUser stored, with no database lookup.
    return (User) _bbAttributes.getBbObject(BbSessionDef.USER);
  }

  public boolean isAuthenticated()
  {
    // True only after setUser has stored a user whose Id is set.
    return getUserId().isSet();
  }
  
  public UserContext lookupUserContext(HttpServletRequest request)
  {
    return _context;
  }

  public CourseContext lookupCourseContext(HttpServletRequest request)
  {
    return _context;
  }
  
  public String getGlobalKey(String name)
  {
    return BbSessionManagerServiceExFactory.getInstance().loadKey(this, name);
  }

  public void setGlobalKey(String name, String value)
  {
    BbSessionManagerServiceExFactory.getInstance().storeKey(name, value, this);
  }

  public void removeGlobalKey(String name)
  {
    BbSessionManagerServiceExFactory.getInstance().removeKey(this, name);
  }

  public Object getGlobalObject(String name)
  {
    return BbSessionManagerServiceExFactory.getInstance().loadObject(this, name);
  }

  public void setGlobalObject(String name, Object value)
  {
    BbSessionManagerServiceExFactory.getInstance().storeObject(this, name, value);
  }

  public void removeGlobalObject(String name)
  {
    BbSessionManagerServiceExFactory.getInstance().removeObject(this, name);
  }

  public long getLastAccessTimeMillis()
  {
    Calendar cal = _bbAttributes.getCalendar(BbSessionDef.TIMESTAMP);
    if(null != cal)
    {
      return cal.getTimeInMillis();
    }
    else
    {
      // -1 marks a session whose timestamp was never set.
      return -1;
    }
  }

  /**
   * Sets the last access time; not part of the BbSession interface.
   */
  public void setLastAccessTimeMillis(long milliSeconds)
  {
    // The Calendar only carries the instant, so the value round-trips exactly: setting 1000 makes
    // the getter return 1000.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(milliSeconds);
    _bbAttributes.setCalendar(BbSessionDef.TIMESTAMP, cal);
  }

/*------------------------------------------------------------------------------*
 *                            INTERNAL STATE METHODS                            *
 *------------------------------------------------------------------------------*/

  void setContext(RequestContextImpl ctx)
  {
    _context = ctx;
    // Links the context back to this session, so ctx must not be null.
    _context.setBbSession(this);
  }
  
  

  /*------------------------------------------------------------------------------*
 *                               STANDARD METHODS                               *
 *------------------------------------------------------------------------------*/

  /**
   * See {@link java.lang.Object#equals(java.lang.Object) Object.equals()}.
   */
  @Override
  public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    // The exact class check means a subclass instance never equals a BbSessionImpl.
    if(null == o || getClass() != o.getClass())
    {
      return false;
    }

    BbSessionImpl that = (BbSessionImpl) o;

    // Only the Id is compared; sessions with the same Id but different hashes or users are equal.
    return new EqualsBuilder().append(this.getId(), that.getId()).isEquals();
  }

  /**
   * See {@link java.lang.Object#hashCode() Object.hashCode()}.
   */
  @Override
  public int hashCode()
  {
    // Built from the same Id as equals, so equal sessions share a hash code.
    return new HashCodeBuilder().append(getId()).toHashCode();
  }
  
}
