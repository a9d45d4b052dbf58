/*
 * An inert session with no user, identity or storage. Identifiers come back as -1 or empty
 * strings, and the user id is Id.UNSET_ID. Lookups and most URL encoders return null, and every
 * setter or remover discards its input. One shared INSTANCE serves all callers, since the class
 * holds no per-session fields.
 */
package blackboard.platform.session.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class NullSession implements BbSession, Serializable
{
  private static final long serialVersionUID = 629715736894023585L;

  /**
   * Shared instance; the class keeps no mutable fields, so one object is enough and callers may
   * compare against it.
   */
  public static final NullSession INSTANCE = new NullSession();

  @Override
  public int getBbSessionId()
  {
    return -1;
  }

  @Override
  public long getBbSessionKey()
  {
    // Derived from the id, so the key is -1 widened to a long.
    return getBbSessionId();
  }

  @Override
  public String getBbSessionIdMd5()
  {
    return "";
  }

  @Override
  public String getBbSecureSessionIdMd5()
  {
    return "";
  }

  @Override
  public String getBbFileServerSessionIdMd5()
  {
    return "";
  }

  @Override
  public String getBbFileOneTimeSessionIdMd5()
  {
    return "";
  }

  @Override
  public File getSessionDirectory()
  {
    return null;
  }

  @Override
  public String getWebSessionDirectory()
  {
    return null;
  }

  @Override
  public ResourceFolder getSessionFolder()
  {
    return null;
  }

  @Override
  public String encodeSessionContext(String url)
  {
    // Returns the URL unchanged because there is no session context to append, unlike the template
    // and navigation encoders below, which return null.
    return url;
  }

  @Override
  public String encodeTemplateUrl(HttpServletRequest request, String url)
  {
    return null;
  }

  @Override
  public String encodeNavigationItemURL(HttpServletRequest request, String url)
  {
    return null;
  }

  @Override
  public Id getUserId()
  {
    return Id.UNSET_ID;
  }

  @Override
  public String getUserName()
  {
    return null;
  }

  @Override
  public boolean isAuthenticated()
  {
    return false;
  }

  @Override
  public UserContext lookupUserContext(HttpServletRequest request)
  {
    return null;
  }

  @Override
  public CourseContext lookupCourseContext(HttpServletRequest request)
  {
    return null;
  }

  @Override
  public String getGlobalKey(String key)
  {
    return null;
  }

  @Override
  public void setGlobalKey(String key, String value)
  {
  }

  /**
   * Declared to throw PersistenceException to match the interface, but with nothing stored there
   * is nothing to remove.
   */
  @Override
  public void removeGlobalKey(String key) throws PersistenceException
  {
  }

  @Override
  public long getLastAccessTimeMillis()
  {
    return 0;
  }
  
  @Override
  public Object getGlobalObject(String key)
  {
    return null; 
  }

  @Override
  public void setGlobalObject(String key, Object value)
  {
  }

  @Override
  public void removeGlobalObject(String key)
  {
  }

}
