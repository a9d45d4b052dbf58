/*
 * Runs the checks and logging around each web service operation, in a fixed order. saveContext
 * first stores the service, operation, addresses and transport on the current thread.
 * logAndValidateMethodCallBefore then reads them back, validates the call and the session, and for
 * @AuthenticatedMethod methods also checks client program, source IP and login type. It then puts
 * user, course and group ids into the ContextImpl, sets tool or ticket entitlement flags, checks
 * declared entitlements and rejects non-classic courses. logAfterMethodCall clears those thread
 * flags and logs the outcome. Each rejection goes through throwWSException, which always throws.
 */
package blackboard.platform.ws;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextImpl;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.ProxyToolUtil;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.ws.anns.AuthenticatedMethod;
import blackboard.platform.ws.anns.ParameterSignifiesCourse;
import blackboard.platform.ws.anns.ParameterSignifiesGroup;
import blackboard.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Processes and aggregates the before method and after method and logging process
 *
 */
public class AxisHelpers
{
  private static final WebserviceLogger LOG = WebserviceLogger.getInstance();

  /**
   * Always returns true; its only effect is the thread state that the before-method check depends
   * on.
   */
  public static boolean saveContext(String webservice, String operation, String fromAddress, String transport, String toAddress)
  {
    WebserviceContext.saveOnThread(webservice, operation, fromAddress, transport, toAddress);

    return true;
  }

  public static void logAndValidateMethodCallBefore(Method m, Object[] args, boolean isPluginCaller)
  {
    try
    {
      String externalUserId = null;
      String externalCourseId = null;
      String externalGroupId = null;
      String loginType = null;

      WebserviceContext wsContext = WebserviceContext.getFromThread();
      // This service-level check runs for every call, including methods that have no
      // @AuthenticatedMethod annotation.
      ValidationRules.validateServiceCall(wsContext.getWebservice(), wsContext.getOperation(), wsContext.getFromAddress(), wsContext.getTransport(), isPluginCaller);

      // Get annotations
      AuthenticatedMethod authenticatedMethod = m.getAnnotation(AuthenticatedMethod.class);

      // Find course and group ids from annotated parameters
      Annotation[][] parameterAnnotations = m.getParameterAnnotations();
      // argIndex follows the parameter position, so an annotation on parameter i reads args[i]. If
      // several parameters carry the same annotation, the last one wins.
      int argIndex = 0;
      for(Annotation[] annotations : parameterAnnotations)
      {
        for(Annotation annotation : annotations)
        {
          if(annotation instanceof ParameterSignifiesCourse && (args != null))
          {
            externalCourseId = (String)args[argIndex];
          }
          if(annotation instanceof ParameterSignifiesGroup && (args != null))
          {
            externalGroupId = (String)args[argIndex];
          }
        }
        argIndex++;
      }

      // if still no courseId, check to see if we're using CourseIdVO
      if(StringUtil.isEmpty(externalCourseId))
      {
        // This fallback runs only when no annotated course id was found. If several CourseIdVO
        // arguments are present, the last one's external id is used.
        for(int i = 0; ((args != null) && (i < args.length)); i++)
        {
          if(args[i] instanceof CourseIdVO)
          {
            CourseIdVO cid = (CourseIdVO)args[i];
            if(cid != null)
              externalCourseId = cid.getExternalId();
          }
        }
      }

      // A session that fails validate() is rejected even on unauthenticated methods. A null
      // session passes here and is rejected below only for authenticated methods.
      SessionVO session = WebserviceContext.getFromThread().getSession();
      // validate the session in every SOAP call
      if(session != null)
      {
        boolean valid = session.validate();
        if(!valid)
        {
          throwWSException("WSFW001", "Invalid session:" + session.getUniqueId());
        }
      }
      if(authenticatedMethod != null)
      {
        // enforce authentication (validate session against client program and user)
        if(session == null)
        {
          throwWSException("WSFW001", "Invalid session - none specified");
        }
        else if(session.getClientVendorId() == null && session.getUserName() != null && session.getUserName().startsWith("LTIRAW:"))
        {
          // Example: the user name "LTIRAW:abc" yields the guid "abc". The tool then logs in with
          // its web service client id and the session password. Only the return codes WSFW011 and
          // WSFW014 are turned into exceptions.
          String guid = session.getUserName().substring("LTIRAW:".length());
          ProxyTool pt = ProxyToolManagerFactory.getInstance().loadToolByGuid(guid);
          if(pt == null)
          {
            throwWSException("WSFW013", "Invalid proxy tool: " + guid);
          }
          else
          {
            String rc = ProxyToolUtil.getInstance().loginTool(pt.getWsClientId(), session.getPassword(), session);
            if(StringUtil.isEqual(rc, "WSFW011"))
              throwWSException("WSFW011", "Proxy Tool is not currently available");
            else if(StringUtil.isEqual(rc, "WSFW014"))
              throwWSException("WSFW014", "Invalid password for proxy tool " + pt.getOurGuid());
          }
        }
        // Past this point the session is non-null, because the null case above throws.
        String vendor = session.getClientVendorId();
        String program = session.getClientProgramId();
        boolean valid = ValidationRules.isVendorProgramEnabled(vendor, program);
        if(!valid)
        {
          throwWSException("WSFW002", "Client program " + vendor + "." + program + " is not available.");
        }
        // Validate the incoming source IP
        valid = ValidationRules.isValidVendorSourceIP(vendor, program);
        if(!valid)
        {
          throwWSException("WSFW002", "Invalid sourceIP for client program " + vendor + "." + program);
        }
        // check to see if we allow unknown clients
        if(!WebserviceConfiguration.getAllowUnknownClients())
        {
          // can't allow unknown client programs (still allow nulls if somehow they got through)
          if(vendor != null && program != null && WebserviceConfiguration.getClientByName(vendor, program) == null)
            throwWSException("WSFW010", "Unknown client programs are not allowed");
        }
        // The user id and login type are set only for authenticated methods. Otherwise both stay
        // null, so no user context or tool flag is set below.
        externalUserId = session.getUserId();
        loginType = session.getLoginType();
        // Can use tool credentials to call user-only methods but not vice-versa.
        if(loginType != null && loginType.equals("U"))
        {
          // Only user logins ("U") are limited to user-valid operations; tool logins may call both
          // kinds.
          String webservice = wsContext.getWebservice();
          String operation = wsContext.getOperation();
          valid = ValidationRules.isServiceCallValidForUser(webservice, operation);
          if(!valid)
          {
            throwWSException("WSFW005", "Attempt to use a tool-only method (" + webservice + "." + operation + ") when authenticated as a user");
          }
        }
      }

      // Outside a ContextImpl, the context setup, entitlement check and course-type check are all
      // skipped; only an error is logged.
      Context ctx = ContextManagerFactory.getInstance().getContext();
      if(ctx instanceof ContextImpl)
      {
        ContextImpl context = (ContextImpl)ctx;
        // Failures while filling the context are logged and swallowed, so the call continues with
        // whatever context was set.
        try
        {
          // Set context and entitlement flag
          if(externalUserId != null)
          {
            context.hasUserContext();
            context.setUserId(Id.generateId(User.DATA_TYPE, externalUserId));
          }

          if(StringUtil.notEmpty(externalCourseId))
          {
            context.setCourseId(Id.generateId(Course.DATA_TYPE, externalCourseId));
          }

          if(StringUtil.notEmpty(externalGroupId))
          {
            context.setGroupId(Id.generateId(Group.DATA_TYPE, externalGroupId));
          }
          
          // The tool entitlement flag is set only for tool logins ("T") that have no user context.
          if(!context.hasUserContext() && loginType != null && loginType.equals("T"))
          {
            WebserviceContext.saveUseToolEntitlements(true);
          }
          if(session != null && session.isCreatedFromTicket())
          {
            WebserviceContext.saveUseTicketEntitlements(true);
          }
        }
        catch(Exception e)
        {
          LOG.logError("Failed to setup context for operation", e);
        }

        // check entitlement
        if(authenticatedMethod != null && authenticatedMethod.checkEntitlement())
        {
          // Entitlements are checked one by one, and only when the annotation asks for it. A null
          // list checks nothing.
          String[] ents = authenticatedMethod.entitlements();
          if(ents != null)
          {
            for(String ent : ents)
            {
              SecurityUtil.checkEntitlement(ent);
            }
          }
        }

        // prevent web service calls to non-classic course types
        Course course = context.getCourse();
        // The course may come from the id set above. Any course whose ultra status is not classic
        // is refused with WSFW005.
        if((null != course) && (!course.getUltraStatus().isClassic()))
        {
          throwWSException("WSFW005", "This course type with course id '" + course.getId().toExternalString() + "' does not support SOAP web services.");
        }
      }
      else
      {
        LOG.logError("Context isn't a ContextImpl... cannot continue");
      }
    }
    finally
    {
      // Logged whether validation passed or threw.
      LOG.logDebug("before method");
    }

  }

  public static void logAfterMethodCall(Method m, Object[] args, Object result, Throwable e)
  {
    // clear any context entitlement flags
    WebserviceContext.saveUseToolEntitlements(false);
    // Both flags are reset on every call, success or failure, so they do not carry into later work
    // on this thread.
    WebserviceContext.saveUseTicketEntitlements(false);
    if(e == null)
    {
      LOG.logInfo("Succeeded");
    }
    else
    {
      // A failure is logged with its exception class and message; the exception itself is not
      // rethrown here.
      LOG.logInfo("Failed (" + e.getClass().getName() + ":" + e.getMessage() + ")");
    }
  }

  /**
   * Throw the web service exception specified
   *
   * @param code
   * @param message
   */
  public static void throwWSException(String code, String message)
  {
    throwWSException(code, message, null);
  }

  /**
   * Throw the web service exception specified
   *
   * @param code
   * @param message
   * @param t
   */
  public static void throwWSException(String code, String message, Throwable t)
  {
    // Both overloads always throw and never return. WebserviceException is unchecked, since
    // neither method declares it.
    if(t != null)
      throw new WebserviceException(code, message, t);
    throw new WebserviceException(code, message);
  }


}
