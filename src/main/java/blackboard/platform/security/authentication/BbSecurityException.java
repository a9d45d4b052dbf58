package blackboard.platform.security.authentication;

import blackboard.platform.api.PublicAPI;

import javax.servlet.http.HttpServletRequest;

/**
 * Generic security-related exception
 */
@PublicAPI
public class BbSecurityException extends Exception
{
  /**
   * Null unless a constructor taking a request or a recall URL set it.
   */
  String _recallUrl = null;
/**
 * Creates a bare-bones BbSecurityException.
 */
public BbSecurityException()
{
}
/**
 * Creates a new BbSecurityException with the specified detail message.
 */
public BbSecurityException(String strMsg)
{
  super(strMsg);
}
/**
 * Creates a new BbSecurityException with the specified detail message and cause.
 */
public BbSecurityException(String strMsg, Exception exc)
{
  super(strMsg, exc);
}
/**
 * Used to package info within the exception about how to "recall" the request
 */
public BbSecurityException(HttpServletRequest req)
{
  // Collect the request information
  initRecallUrl(req);
}

/**
 * Records the failing request's URI and query so the request can be repeated after login.
 */
public BbSecurityException(String strMsg, HttpServletRequest req)
{
  super(strMsg);
  // Collect the request information
  initRecallUrl(req);
}
public BbSecurityException(String strMsg, String recallUrl)
{
  super(strMsg);
  
  _recallUrl = recallUrl;
}
/**
 * Adds "?" only when there is a query; a request to /a with x=1 gives "/a?x=1", and without a
 * query just "/a".
 */
private void initRecallUrl(HttpServletRequest req)
{
    String queryString = req.getQueryString();
    _recallUrl = queryString == null ? req.getRequestURI() : req.getRequestURI() + "?" + queryString;
}
/**
 * Retrieves the url of the request that failed the security check, for later recall
 * 
 * @return String The request url to recall
 */
public String getRecallUrl()
{
  return _recallUrl;
}
}
