/*
 * Answers user, course, group and request context questions by reading a Context fetched lazily
 * from the ContextManagerFactory singleton, and hands URL encoding to the owning BbSession.
 * setBbSession must be called before any encode method for the encoding to take effect; otherwise
 * the URL comes back as given. Request id and return URL are always empty strings.
 */
package blackboard.platform.session.impl;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.GroupContext;
import blackboard.platform.session.RequestContext;
import blackboard.platform.session.UserContext;

import java.io.Serializable;

/**
 * Implements BbSession's "context" interfaces. These methods all delegate to the underlying
 * Context manager.
 * 
 * This is a package-private class.
 */
class RequestContextImpl implements CourseContext, GroupContext, RequestContext,
  UserContext, Serializable
{
  private static final long serialVersionUID = 822382594813358908L;
  private BbSession _bbSession;
  /**
   * Transient, so after deserialization it is null and initContext fetches it again on first use.
   */
  private transient Context _context;
  
  public RequestContextImpl()
  {
    
  }
  
  /**
   * Links this context to its session; encodeContext reads it on every call.
   */
  void setBbSession(BbSession bbSession)
  {
    _bbSession = bbSession;
  }

  @Override
  public Id getUserId()
  {
    initContext();
    return _context.getUserId();
  }
  
  @Override
  public User getUser()
  {
    initContext();
    return _context.getUser();
  }

  @Override
  public String encodeUserContext(String url)
  {
    return encodeContext(url);
  }

  @Override
  public Id getCourseId()
  {
    initContext();
    return _context.getCourseId();
  }
  
  @Override
  public Course getCourse()
  {
    initContext();
    return _context.getCourse();
  }

  @Override
  public String encodeCourseContext(String url)
  {
    return encodeContext(url);
  }

  @Override
  public String getRequestId()
  {
    return "";
  }

  @Override 
  public String getReturnUrl()
  {
    return "";
  }
  
  @Override
  public String encodeRequestContext(String url)
  {
    return encodeContext(url);
  }

  @Override
  public Id getGroupId()
  {
    initContext();
    return _context.getGroupId();
  }
  
  @Override
  public Group getGroup()
  {
    initContext();
    return _context.getGroup();  
  }

  @Override
  public String encodeGroupContext(String url)
  {
    return encodeContext(url);
  }
  
  
  /**
   * Any failure, including an unset session, is swallowed and the original URL is returned.
   */
  public String encodeContext(String url)
  {
    String rv = url;
    try {
      rv = _bbSession.encodeSessionContext(url);
    } catch(Exception e) {
       //do not care if this fails....
    }
    return rv;
  }
  
  private void initContext()
  {
    // The lookup runs only once per instance while it succeeds; if the factory throws, _context
    // stays null and the next getter tries again.
    if(_context == null)
    {
      try {
        _context = ContextManagerFactory.getInstance().getContext();
      } catch (Exception e) {
    	//There was an exception getting the context so nothing is set.  
      }
    }
  }
}
