package blackboard.platform.ui.strategy;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import javax.servlet.http.HttpServletRequest;

/**
 * Default behaviour is to deny entitlement and render nothing. A subclass only needs to override
 * isEntitled to open its pages.
 */
public abstract class BaseUiStrategy
implements UiStrategy, CourseUiStrategy
{
  private HttpServletRequest _request = null;
  private Operation _operation = null;

  /* UI Strategy Methods */

  @Override
  public void init(HttpServletRequest request, Operation operation) {
    _request = request;
    _operation = operation;
  }

  // By default, do not entitle anyone.
  @Override
  public boolean isEntitled() { return false; }

  // By default, do not even run the page.
  @Override
  public void checkEntitled() throws BbSecurityException {
    // Any override of isEntitled is honoured here. The exception carries the request saved by
    // init, which is null if init never ran.
    if (!isEntitled()) {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
      String accessError = bundle.getString("error.msg.access_denied");
      // The request info will be used to log the error and properly render the screen.
      throw new BbSecurityException(accessError, _request);
    }
  }

  // No implementations since the startPage() exists mostly to set up a user interface.
  @Override
  public void startPage() { }

  // No implementations since the endPage() exists mostly to implement a user interface.
  @Override
  public void endPage() { }

  @Override
  public HttpServletRequest getRequest() { return _request; }

  @Override
  public Operation getOperation() { return _operation; }

  @Override
  public Context getContext() {
    // The context is read from the context manager on every call, not from the stored request.
    return ContextManagerFactory.getInstance().getContext();
  }
}
