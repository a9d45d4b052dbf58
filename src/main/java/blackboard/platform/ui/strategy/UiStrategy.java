package blackboard.platform.ui.strategy;

import blackboard.platform.context.Context;
import blackboard.platform.security.authentication.BbSecurityException;

import javax.servlet.http.HttpServletRequest;

/**
 * Base interface for all UI Strategies that handle UI customization.
 *
 */
public interface UiStrategy
{

  /**
   * All strategies will be passed two things at initialization: 1) The HTTPServletRequest that
   * initiated the page request 2) The operation this will be used for (view, create, edit, delete)
   *
   * @param request
   * @param operation
   */
  void init(HttpServletRequest request, Operation operation);

  /**
   * Is this UI entitled to be viewed by the current user? Handle all "can view" logic here.
   *
   * @return Y/N to viewing this UI.
   */
  boolean isEntitled();

  /**
   * Whereas "isEntitled" is a check prior to run the page, this does the rendering required. If the
   * user is not allowed to use this UI, it should throw a Bb exception that can be handled
   * normally with our exception handling code.
   *
   * @throws BbSecurityException
   */
  void checkEntitled() throws BbSecurityException;

  /**
   * With the exception of the superclass implementation, no classes implementing this interface
   * should have rendering code in the first part of <body> tag. Do this in the other functions.
   */
  void startPage();

  /**
   * With the exception of the superclass implementation, no classes implementing this interface
   * should have rendering code the last part of <body> tag. Do this in other functions.
   */
  void endPage();

  /*
   * The following all refer to a unique token for a parent tag in the sidebar area associated with this
   * course type.  These names must match the naming convention found in the features.xml file. They are:
   *
   * - Teaching (course or organization view)
   * - Office Hours (course or organization view)
   * - Learning (course only view)
   */
  String getBaseNavigationItem();
  /**
   * Uses the same token convention as getBaseNavigationItem. DefaultAssignmentUiStrategy returns
   * null for both.
   */
  String getParentNavigationItem();

  /* Simple getters and their derivatives */

  HttpServletRequest getRequest();
  /**
   * Returns the value passed to init, or null before init.
   */
  Operation getOperation();
  /**
   * Unlike getRequest, this does not depend on init having run.
   */
  Context getContext();

  /**
   * Reordering these constants changes their ordinal values, which would affect any code that
   * stores or compares ordinals.
   */
  public static enum Operation { View, Create, Edit, Delete };
}
