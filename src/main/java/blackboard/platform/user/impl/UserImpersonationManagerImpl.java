/*
 * Starts, stops and looks up per-course user impersonation, storing the impersonated user's id as
 * a global key on the current session under a course-specific name. Starting checks the ids, a
 * runtime permission and the course impersonation entitlement, then posts a tracking event and
 * writes the session key only after that post succeeds. Stopping removes the key, and
 * getUserIdForCourse reads it back as a user Id. buildCourseKeyName produces the key name for
 * every write, read and removal, so all three agree.
 */
package blackboard.platform.user.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.user.UserImpersonationManager;
import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

public class UserImpersonationManagerImpl implements UserImpersonationManager
{
  

  

  
  public void startImpersonationInCourseAsUser(Id courseId, Id userId) 
  {
    Preconditions.checkArgument(Id.isValid(courseId), "CourseId must be a valid Id.");    
    Preconditions.checkArgument(Id.isValid(userId), "UserId must be a valid Id.");
    SecurityUtil.checkPermission(new RuntimePermission("blackboard.course.ImpersonationPermission"));
    
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // When the current context is already in the requested course, the entitlement is checked
    // against that context; otherwise it is checked for the caller's user id in the requested
    // course.
    if(ctx.hasCourseContext() && courseId.equals(ctx.getCourseId()))
    {
      CourseEntitlement.IMPERSONATE_USER.checkEntitlement();
    } 
    else 
    {
      SecurityUtil.checkEntitlement(ctx.getUserId(), courseId, CourseEntitlement.IMPERSONATE_USER.getEntitlement());
    }
    try
    {
      // Note: the ordering here is very intentional.  Post the tracking event first, and if that is successful,
      // only then is the impersonation stored in the session. 
      TrackingEvent event = new TrackingEvent();
      event.setType(TrackingEvent.Type.START_IMPERSONATION);
      event.setUserId(ctx.getUserId());
      event.setCourseId(courseId);
      // The event data holds the impersonated user's primary-key number, while the session stores
      // the external string form.
      event.setData(String.valueOf(((PkId) userId).getKey()));

      boolean success = TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
      if (!success)
      {
        // Thrown inside the try, so it is logged by the catch below rather than reaching the
        // caller, and the session key is never written.
        throw new Exception("Could not start user impersonation due to the failure to log the action.");
      }

      BbSession session = getCheckedSession();
      session.setGlobalKey(buildCourseKeyName(courseId), userId.toExternalString());
    }
    catch (Exception e)
    {
      // Failures after the permission and entitlement checks, including a missing session, are
      // logged and not rethrown.
      LogServiceFactory.getInstance().logError("User impersonation start failed.", e);
    }
  }    

  public void stopImpersonationInCourse(Id courseId) 
  {
    Preconditions.checkArgument(Id.isValid(courseId), "CourseId must be a valid Id.");
    SecurityUtil.checkPermission(new RuntimePermission("blackboard.course.ImpersonationPermission"));
    
    try
    {
      
      BbSession session = getCheckedSession();     
      // Reading first lets the method return quietly when no impersonation is stored for the
      // course. A missing session raises a RuntimeException here that the PersistenceException
      // catch does not handle.
      String userIdStr = session.getGlobalKey(buildCourseKeyName(courseId));
      
      if(StringUtil.isEmpty(userIdStr))
        return;
            
      //Remove the key
      session.removeGlobalKey(buildCourseKeyName(courseId));            
    }
    catch (PersistenceException pe)
    {      
      LogServiceFactory.getInstance().logError("User impersonation stop failed.", pe);
    }
  }

  public boolean isActivelyImpersonating() 
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    BbSession session = ctx.getSession();
    // Impersonation shows up as the session's own user differing from the context's current user;
    // with no session the result is false.
    return session != null && !session.getUserId().equals(ctx.getUserId());
  }

  public Id getUserIdForCourse(Id courseId) 
  {
    Preconditions.checkArgument(Id.isValid(courseId), "CourseId must be a valid Id.");
    
    BbSession session = getSession();
    
    if(session == null)
      return null;
    
    try
    { 
      String key = buildCourseKeyName(courseId);
      String userIdStr = session.getGlobalKey(key);
      
      // Null is returned when there is no session, no stored value, or a stored string that does
      // not yield a valid user Id.
      if(!StringUtil.notEmpty(userIdStr))
        return null;      
      
      Id userId = Id.generateId(User.DATA_TYPE, userIdStr);
       
      if(!Id.isValid(userId)) 
        return null;
            
      return userId;
    }
    catch (PersistenceException pe)
    {      
      LogServiceFactory.getInstance().logError("Failed to look up impersonation user.", pe);
      return null;
    }    
  }

  /**
   * One key per course, so a session can impersonate different users in different courses at once.
   */
  private String buildCourseKeyName(Id courseId)
  {    
    return COURSE_KEY_PREFIX + courseId.toExternalString();
  }
  
  private BbSession getCheckedSession() throws RuntimeException
  {
    BbSession session = getSession();
    if (session == null)
      throw new RuntimeException("Unable to retrieve a valid session object.  User impersonation will not function.");
    return session;
  }
  
  /**
   * Null when there is no current context: getUserIdForCourse treats that as not impersonating,
   * while getCheckedSession turns it into an exception.
   */
  private BbSession getSession() throws RuntimeException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
      return ctx.getSession();
    else {
      return null;
    }
  }
 /**
  * A prefix added to all session keys set and retrieved by this class 
  */
  private static final String COURSE_KEY_PREFIX = "impersonate.user.in.course:";
}
