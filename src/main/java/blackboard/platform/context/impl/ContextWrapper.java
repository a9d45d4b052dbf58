/*
 * Implements Context by forwarding every call unchanged to one wrapped Context, so a subclass can
 * override just the methods it wants to alter and inherit the rest. Each method reaches the target
 * through getDelegate rather than the field, so overriding getDelegate redirects all of them at
 * once. The wrapper keeps no state of its own: attribute, override and temporary-file changes made
 * through it land on the delegate and are seen by anyone else holding that delegate.
 */
package blackboard.platform.context.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.AuditContainer;
import blackboard.platform.context.Context;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.session.BbSession;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualSystemException;
import blackboard.platform.workctx.WorkContextInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Wrapper to use like a decorator on top of a context
 */
public class ContextWrapper implements Context
{

  /**
   * The single forwarding target, fixed at construction; this class does not override equals or
   * hashCode, so two wrappers around the same delegate are still different objects to
   * Object.equals.
   */
  private final Context _delegate;

  /**
   * The delegate is not checked for null; a null one shows up only as a NullPointerException on
   * the first forwarded call, unless getDelegate is overridden.
   */
  public ContextWrapper(Context delegate) {
    _delegate = delegate;
  }

  /**
   * Protected hook used by every forwarding method; a subclass may return a different Context
   * here, chosen at call time, instead of the stored field.
   */
  protected Context getDelegate()
  {
    return _delegate;
  }
  
  public Object getAttribute(String name)
  {
    return getDelegate().getAttribute(name);
  }

  public Map<String, Object> getAttributes()
  {
    // Returns the delegate's own result; no copy is made here, so what changes through the
    // returned map is up to the delegate.
    return getDelegate().getAttributes();
  }

  public String getBrowserLocale()
  {
    return getDelegate().getBrowserLocale();
  }

  public Content getContent()
  {
    return getDelegate().getContent();
  }

  public Content getAvailableContent()
  {
    return getDelegate().getAvailableContent();
  }
  
  public Id getContentId()
  {
    return getDelegate().getContentId();
  }

  public OverrideType getContextOverride()
  {
    return getDelegate().getContextOverride();
  }

  public Course getCourse()
  {
    return getDelegate().getCourse();
  }

  public Id getCourseId()
  {
    return getDelegate().getCourseId();
  }

  public CourseMembership getCourseMembership()
  {
    return getDelegate().getCourseMembership();
  }

  public Entitlements getEntitlements()
  {
    return getDelegate().getEntitlements();
  }

  public Group getGroup()
  {
    return getDelegate().getGroup();
  }

  public Id getGroupId()
  {
    return getDelegate().getGroupId();
  }

  public GroupMembership getGroupMembership()
  {
    return getDelegate().getGroupMembership();
  }

  public String getGuestSessionLocale()
  {
    return getDelegate().getGuestSessionLocale();
  }

  public String getRequestParameter(String key)
  {
    return getDelegate().getRequestParameter(key);
  }

  public Object getRequestAttribute(String key)
  {
    return getDelegate().getRequestAttribute(key);
  }

  public String getHostName()
  {
    return getDelegate().getHostName();
  }

  public String getRequestUrl()
  {
    return getDelegate().getRequestUrl();
  }

  public HttpServletRequest getRequest()
  {
    return getDelegate().getRequest();
  }

  public HttpSession getHttpSession()
  {
    return getDelegate().getHttpSession();
  }

  public String getIPAddress()
  {
    return getDelegate().getIPAddress();
  }

  public List<SecurityContext> getSecurityContexts()
  {
    return getDelegate().getSecurityContexts();
  }

  public BbSession getSession()
  {
    return getDelegate().getSession();
  }

  public User getUser()
  {
    return getDelegate().getUser();
  }

  public Id getUserId()
  {
    return getDelegate().getUserId();
  }

  public VirtualHost getVirtualHost()
    throws VirtualSystemException, PersistenceException
  {
    // VirtualSystemException and PersistenceException from the delegate pass straight through;
    // nothing is caught or wrapped here.
    return getDelegate().getVirtualHost();
  }

  public VirtualInstallation getVirtualInstallation()
    throws VirtualSystemException, PersistenceException
  {
    return getDelegate().getVirtualInstallation();
  }

  public boolean hasContentContext()
  {
    return getDelegate().hasContentContext();
  }

  public boolean hasCourseContext()
  {
    return getDelegate().hasCourseContext();
  }

  public boolean hasGroupContext()
  {
    return getDelegate().hasGroupContext();
  }

  public boolean hasRequestContext()
  {
    return getDelegate().hasRequestContext();
  }

  public boolean hasSystemContext()
  {
    return getDelegate().hasSystemContext();
  }

  public boolean hasUserContext()
  {
    return getDelegate().hasUserContext();
  }

  public Object removeAttribute(String name)
  {
    // Both the removal and the returned previous value come from the delegate.
    return getDelegate().removeAttribute(name);
  }

  public void setAttribute(String name, Object value)
  {
    // Stores on the delegate, so a later getAttribute made directly on the delegate returns the
    // same value.
    getDelegate().setAttribute(name,  value);
  }

  public void setContextOverride(OverrideType override)
  {
    // The override is kept by the delegate; getContextOverride on either this wrapper or the
    // delegate reports it.
    getDelegate().setContextOverride(override);
  }

  public List<NavigationItem> getNavigationBridgeList()
  {
    return getDelegate().getNavigationBridgeList();
  }

  public WorkContextInfo getWorkContext()
  {
    return getDelegate().getWorkContext();
  }

  public Id getTabId()
  {
    return getDelegate().getTabId();
  }

  public Id getTabTabGroupId()
  {
    return getDelegate().getTabTabGroupId();
  }

  public String getLocale()
  {
    return getDelegate().getLocale();
  }

  public AuditContainer getAuditContainer()
  {
    return getDelegate().getAuditContainer();
  }

  public String getRequestId()
  {
    return getDelegate().getRequestId();
  }

  public void registerTemporaryFile(File temp)
  {
    // The file is held by the delegate, so purgeTemporaryFiles on either the wrapper or the
    // delegate covers it.
    getDelegate().registerTemporaryFile(temp);
  }

  public void purgeTemporaryFiles()
  {
    getDelegate().purgeTemporaryFiles();
  }

  public User getSessionUser()
  {
    return getDelegate().getSessionUser();
  }
}
