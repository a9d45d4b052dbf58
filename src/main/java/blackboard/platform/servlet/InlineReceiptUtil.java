package blackboard.platform.servlet;

import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.UrlParameterLock;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.session.BbSession;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Utility class for delivering feedback messages to the inline receipt system.
 */
@PublicAPI
public class InlineReceiptUtil
{
  /**
   * The base of the key used for storing inline receipt message attributes in a
   * request. There may be multiple inline_receipt attributes with this base.
   */
  public static final String INLINE_RECEIPT_BASE = "inline_receipt";

  /**
   * The key used to obtain the core warning receipt object from the context.
   */
  private static final String CORE_WARNING_RECEIPT_KEY = INLINE_RECEIPT_BASE
      + "_core_warnings";

  /** The key used to obtain the receipt object that is in a request attribute */
  public static final String RECEIPT_KEY = INLINE_RECEIPT_BASE + "_options";

  /**
   * The key used to obtain a simple string message. This "message" form is a
   * little less powerful but much easier and less error prone to use.
   */
  public static final String SIMPLE_STRING_KEY = INLINE_RECEIPT_BASE + "_message";

  /**
   * The key used to obtain a simple error string message. This "message" form
   * is a little less powerful but much easier and less error prone to use.
   */
  public static final String SIMPLE_ERROR_KEY = INLINE_RECEIPT_BASE + "_error_msg";

  /** The name of a resource bundle to use to internationalize a simple message */
  public static final String SIMPLE_BUNDLE_NAME = INLINE_RECEIPT_BASE + "_bundle";

  /** The resource key within the SIMPLE_BUNDLE_NAME to use to obtain the string */
  public static final String SIMPLE_RESOURCE_KEY = INLINE_RECEIPT_BASE + "_key";

  /** When we have multiple success/error messages, set this to "true" */
  public static final String MULTIPLE_RECEIPT_PARAMS = INLINE_RECEIPT_BASE
      + "_multiparam_msg";

  /**
   * If complex receipt messages, tells the JSP how many error messages there
   * are. Error messages have form of SIMPLE_ERROR_KEY + index
   */
  public static final String MULTIPLE_ERROR_RECEIPT_PARAMCT = INLINE_RECEIPT_BASE
      + "_multiparam_err_msg_ct";

  /**
   * If complex receipt messages, tells the JSP how many success messages there
   * are. Success messages have form of SIMPLE_STRING_KEY + index
   */
  public static final String MULTIPLE_SUCCESS_RECEIPT_PARAMCT = INLINE_RECEIPT_BASE
      + "_multiparam_success_msg_ct";

  /**
   * @deprecated This method is deprecated and should no longer used.
   *    {@link #getUrlParamsFromReceiptOptions(ReceiptOptions, boolean)} should be called instead.
   *    
   * @param ro The primarly receipt option instance we are evaluating
   * @return - the list of parameters populated by the ReceiptObject
   */
  @Deprecated
  public static List<NameValuePair> getUrlParamsFromReceiptOptions(ReceiptOptions ro)
  {
    return getUrlParamsFromReceiptOptions(ro, true);
  }

  /**
   * @deprecated This method is deprecated and should no longer used.
   *    
   * @param ro The primarly receipt option instance we are evaluating
   * @param secureReceipt Indicates whether to return a secure receipt parameter that can be properly added 
   *    to a URL.
   * @return - the list of parameters populated by the ReceiptObject
   */
  @Deprecated
  public static List<NameValuePair> getUrlParamsFromReceiptOptions(ReceiptOptions ro, boolean secureReceipt)
  {
    // log any exceptions attached to the messages
    logReceiptErrors(ro);
    
    // Parameters are built in a fixed order: the multi-message marker and both counts first, then
    // one entry per message. When secured, each entry is followed by its lock parameter, so a list
    // of n pairs grows to 2n.
    List<NameValuePair> nvPairList = new ArrayList<NameValuePair>();
    List<ReceiptMessage> messages = ro.getMessages();
    
    String paramKey = "";
    // Only more than one message switches to the indexed form. Exactly one message uses the plain
    // keys, and an empty list yields no parameters at all; the markers and counts are left out
    // too.
    if (messages.size() > 1)
    {
      int numErrors = ro.getErrorCount();
      int numSuccess = ro.getSuccessCount();
      
      // Success and error messages are numbered separately, each from zero. For example, success,
      // error, success becomes inline_receipt_message0, inline_receipt_error_msg0 and
      // inline_receipt_message1, with counts 1 and 2. The reader on the other side loops up to
      // these counts, so the counts must match the indexes written here.
      int errorIndex = 0;
      int successIndex = 0;
      nvPairList.add(new NameValuePair(MULTIPLE_RECEIPT_PARAMS, "true"));
      nvPairList.add(new NameValuePair(MULTIPLE_ERROR_RECEIPT_PARAMCT, Integer
          .toString(numErrors)));
      nvPairList.add(new NameValuePair(MULTIPLE_SUCCESS_RECEIPT_PARAMCT, Integer
          .toString(numSuccess)));
      // write the parameter key names (i.e inline_receipt_message0, inline_receipt_error_msg0)
      // with the actual result string
      for (ReceiptMessage msg : messages)
      {
        // A message that is not a success is written under the error key. Warnings therefore
        // travel as errors in this form.
        if (msg.isSuccess())
        {
          paramKey = SIMPLE_STRING_KEY + successIndex;
          successIndex++;
        }
        else
        {
          paramKey = SIMPLE_ERROR_KEY + errorIndex;
          errorIndex++;
        }
        nvPairList.add(new NameValuePair(paramKey, msg.getMessage()));
      }
    }
    else
    {
      // Any failure while reading the single message is rethrown unchecked, with the original
      // exception kept as the cause.
      try
      {
        if (!messages.isEmpty())
        {
          ReceiptMessage message = ro.getMessages().get(0);
          if (message.isSuccess())
          {
            nvPairList.add(new NameValuePair(SIMPLE_STRING_KEY, message
                .getMessage()));
          }
          else
          {
            nvPairList.add(new NameValuePair(SIMPLE_ERROR_KEY, message
                .getMessage()));
          }
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    
    // The original pair stays in the list, and its lock pair is added right after it. Both must
    // reach the URL for the parameter to verify later.
    if(secureReceipt)
    {
      // "secure" all the receipts for use in URLs.
      List<NameValuePair> paramList = new ArrayList<NameValuePair>();
      for(NameValuePair nvPair : nvPairList)
      {
        paramList.add(nvPair);
        paramList.add(UrlParameterLock.getInstance().getSecureUrlParameter(nvPair));
      }
      nvPairList = paramList;
    }
    
    return nvPairList;
  }

  /**
   * Log errors on receipt messages because we're now passing this stuff via
   * BbSession.
   */
  private static void logReceiptErrors(ReceiptOptions ro)
  {
    // A null receipt is allowed here and logs nothing, because addCoreReceipts may be handed null.
    if(ro != null)
    {
      for (ReceiptMessage message: ro.getMessages())
      {
        if (message.hasException())
        {
          LogServiceFactory.getInstance().logError(message.getMessage(), message.getException());
        }
      }
    }
  }

  /**
   * Use addReceiptToRequest(ro);
   */
  @Deprecated
  public static void addReceiptToRequest(HttpServletRequest request, ReceiptOptions ro)
  {
    addReceiptToRequest(ro);
  }

  /**
   * Adds a ReceiptOption object to the session.
   * 
   * @param ro The Receipt Options object to add to the request
   */
  public static void addReceiptToRequest(ReceiptOptions ro)
  {
    // Core receipts are merged and cleared before storing. Whatever is pending in the context is
    // therefore handed off exactly once, with the core messages added after the caller's messages.
    ro = addCoreReceipts(ro);
    Context context = ContextManagerFactory.getInstance().getContext();
    
    BbSession session = context.getSession();
    // This replaces any receipt already stored under RECEIPT_KEY; it does not append. Two calls in
    // one request keep only the second receipt, apart from pending core messages.
    session.setGlobalObject(RECEIPT_KEY, ro);
  }

  /**
   * Add a core receipt.  These will be displayed last so that we can ensure that fatal core errors are not
   * swallowed up by good messages from less important portal operations.
   *
   * @param ro The Receipt Options object to add.
   */
  public static void addCoreReceiptToContext(ReceiptOptions ro)
  {
    logReceiptErrors(ro);

    Context context = ContextManagerFactory.getInstance().getContext();

    //just in case we're appending messages
    ReceiptOptions coreRo = (ReceiptOptions) context.getAttribute(CORE_WARNING_RECEIPT_KEY);
    // Repeated core receipts within one context pile up in the first stored object. This mutates
    // that object and does not replace it, so no earlier core message is lost.
    if(coreRo != null)
    {
      // This needs a non-null ro; if ro is null and nothing is pending, the null is stored as it
      // is.
      coreRo.addMessages(ro.getMessages());
      ro = coreRo;
    }

    context.setAttribute(CORE_WARNING_RECEIPT_KEY, ro);
  }

  /**
   * Adds a complex message to the HttpServletRequest that is a success receipt
   * if you only have one receipt to report, you MUST use this convenience
   * method.
   * 
   * @param request Not used.
   * @param message The success message to add
   * @deprecated Use {@link #addSuccessReceiptToRequest(String)}
   */
  @Deprecated
  public static void addSuccessReceiptToRequest(HttpServletRequest request, String message)
  {
    addSuccessReceiptToRequest(message);
  }

  /**
   * Adds a complex message in the {@link BbSession} that is a success receipt
   * if you only have one receipt to report, you MUST use this convenience
   * method.
   * 
   * @param message The success message to add
   */
  public static void addSuccessReceiptToRequest(String message)
  {
    addReceiptToRequest(new ReceiptOptions(message));
  }

  /**
   * Add a warning receipt to the request.
   * 
   * @param request Not used.
   * @param message The message to add.
   * @deprecated Use {@link #addWarningReceiptToRequest(String)}
   */
  @Deprecated
  public static void addWarningReceiptToRequest(HttpServletRequest request, String message)
  {
    addWarningReceiptToRequest(message);
  }

  /**
   * Stores a message in the BbSession under the first free indexed receipt key.
   * 
   * @param message The message to add
   */
  public static void addWarningReceiptToBbSession(String message)
  {

    Context context = ContextManagerFactory.getInstance().getContext();
    try
    {
      BbSession session = context.getSession();

      int i = 0;

      // This finds the first unused index. Keys read by getMessagesFromBbSession must stay
      // contiguous from 0, because that reader stops at the first gap.
      while (session.getGlobalKey(SIMPLE_STRING_KEY + i) != null)
      {
        i++;
      }
      // Any failure is logged and the message is dropped, so a failed receipt never breaks the
      // caller's request. ThreadDeath is still rethrown.
      context.getSession().setGlobalKey(SIMPLE_STRING_KEY + i, message);
    }
    catch (Throwable th)
    {
      ExceptionUtil.checkForThreadDeath(th);
      LogServiceFactory.getInstance().logError("Losing a receipt", th);
    }
  }

  /**
   * Gets a ReceiptOptions object from the given request and returns it if
   * available or null otherwise.
   * 
   * @param request The request to retrieve receipt options
   * 
   * @return Pulls the ReceiptObject from the given servlet request.
   */
  public static ReceiptOptions getReceiptFromRequest(HttpServletRequest request)
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    
    BbSession session = context.getSession();
    Object roObject = session.getGlobalObject(RECEIPT_KEY);
    
    // The session copy wins over the request attribute. This only reads; it does not clear either
    // one.
    if (null == roObject)
      roObject = request.getAttribute(RECEIPT_KEY);

    return (ReceiptOptions) roObject;
  }

  /**
   * Adds a new success message to the target URL along with some number of URL
   * parameters.
   * 
   * @param url The url to add the parameters to.
   * @param bundleName The resource bundle name where the message resides.
   * @param messageKey The message key within the bundle to get the message.
   * @return The url with the message added to it.
   * @deprecated Use
   *    {@link #addSuccessReceiptToRequest(String)}
   *    {@link LocalizationUtil#getBundleString(String, String)} instead.
   */
  @Deprecated
  public static String addSuccessReceiptToUrl(String url, String bundleName, String messageKey)
  {
    String message = LocalizationUtil.getBundleString(bundleName, messageKey);
    // The url is returned unchanged. The message goes to the session, not into the URL.
    addSuccessReceiptToRequest(null, message);
    return url;
  }
  
  /**
   * Adds a new success message to the target URL along with some number of URL
   * parameters.
   * 
   * @param url The url to add the parameters to.
   * @param message The message to add
   * @return The url with the message added to it.
   * @deprecated Use
   *   {@link #addSuccessReceiptToRequest(String)} instead.
   */
  @Deprecated
  public static String addSuccessReceiptToUrl(String url, String message)
  {
    return addReceiptToUrl(url, new ReceiptOptions(message));
  }
  
  /**
   * Adds a new warning message to the target URL along with some number of URL
   * parameters.
   * 
   * @param url The url to add the parameters to.
   * @param message The message to add
   * @return The url with the message added to it.
   * @deprecated Use
   *   {@link #addWarningReceiptToRequest(String)} instead.
   */
  @Deprecated
  public static String addWarningReceiptToUrl(String url, String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addWarningMessage(message);
    return addReceiptToUrl(url, ro);
  }

  /**
   * Add a warning receipt to the request.
   * 
   * @param message The message to add.
   */
  public static void addWarningReceiptToRequest(String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addWarningMessage(message);
    addReceiptToRequest(ro);
  }
  
  /**
   * Adds a new error message to the target URL along with some number of URL
   * parameters.
   * 
   * @param url The url to add the parameters to.
   * @param message The message to add
   * @return The url with the message added to it.
   * @deprecated Use
   *   {@link #addErrorReceiptToRequest(String)} instead.
   */
  @Deprecated
  public static String addErrorReceiptToUrl(String url, String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addErrorMessage(message, null);
    return addReceiptToUrl(url, ro);
  }

  /**
   * Add an error receipt to the request.
   * 
   * @param message The message to add
   */
  public static void addErrorReceiptToRequest(String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addErrorMessage(message, null);
    addReceiptToRequest(ro);
  }
  
  /**
   * Adds a list of messages to the URL.  If a message should be secured,
   * use {@link #addReceiptToUrl(String, ReceiptOptions, boolean)}, setting the secure
   * parameter to true.
   * 
   * @param url The url to add the parameters to
   * @param ro The ReceiptOptions object
   * @return the url with the message added to it
   * @deprecated Use
   *   {@link #addReceiptToRequest(ReceiptOptions)} instead.
   */
  @Deprecated
  public static String addReceiptToUrl(String url, ReceiptOptions ro)
  {
    return addReceiptToUrl(url, ro, true);
  }

  /**
   * Adds a list of messages to the URL
   * 
   * @param url The url to add the parameters to
   * @param ro The ReceiptOptions object
   * @param secureReceipt Indicates whether to add a secure receipt or not.
   * @return the url with the message added to it
   * @deprecated Use
   *   {@link #addReceiptToRequest(ReceiptOptions)} instead.
   */
  @Deprecated
  public static String addReceiptToUrl(String url, ReceiptOptions ro, boolean secureReceipt)
  {
    // Core receipts are merged here, and addReceiptToRequest merges again. The second merge finds
    // the context already cleared, so nothing is added twice. url and secureReceipt do not affect
    // the result.
    ro = addCoreReceipts(ro);
    if (null != ro && null != ro.getMessages())
    {
      addReceiptToRequest(ro);
    }
    return url;
  }


  /**
   * Adds the core receipts to the supplied ReceiptOptions.  It is important that this be added last so that
   * if a portal hook has an error, it doesn't clobber a potentially important message from a core feature.
   *
   * @param ro the portal receipt options.
   * @return the receiptOptions supplied, along with any core receipts that were supplied.
   */
  public static ReceiptOptions addCoreReceipts(ReceiptOptions ro)
  {
    logReceiptErrors(ro);
    Context context = ContextManagerFactory.getInstance().getContext();

    // try to grab the core warnings, if it exists.
    ReceiptOptions coreRo = (ReceiptOptions) context.getAttribute(CORE_WARNING_RECEIPT_KEY);
    // The pending core receipt is consumed only when present, and is cleared so a later call
    // cannot show it again.
    if(coreRo != null)
    {
      if(ro == null)
      {
        ro = coreRo;
      }
      else
      {
        // Core messages go after the caller's messages so they display last.
        ro.addMessages(coreRo.getMessages());
      }
      //clear it after using it.
      context.setAttribute(CORE_WARNING_RECEIPT_KEY, null);
    }
    
    return ro;
  }
  
  /**
   * Retains the simple inline receipt inside a URL.
   * @param request Servlet request to get inline receipt from
   * @param url The Url to add the inline receipt to
   * @return The new Url with a secure parameter maintained for the message
   * @deprecated The inline receipt is now stored in the session and no longer rides on the URL.
   */
  @Deprecated
  public static String retainReceiptInUrl(HttpServletRequest request, String url)
  {
    // Only the simple single-message key is carried over. The indexed multi-message parameters are
    // not kept.
    String ssk = request.getParameter(SIMPLE_STRING_KEY);
    if (StringUtil.notEmpty(ssk) && verifyReceiptParam(request))
    {
      url = UrlUtil.addParameterToUrl(url, SIMPLE_STRING_KEY, ssk, false);
      url=UrlParameterLock.getInstance().secureUrlParameter(url, SIMPLE_STRING_KEY);
    }
    return url;
  }
  
  /**
   * Extracts the receipt messages from a request.  Verifies the inline receipt parameter before using it.
   * 
   * @param srequest The request to pull the messages from.
   * @return The configured ReceiptOptions.
   * @deprecated 
   *    The inline receipt no longer rides on the URL.
   *    See {@link #getMessagesFromRequestAttributes(ServletRequest)} for more information.
   */
  @Deprecated
  public static ReceiptOptions getMessagesFromRequestParameters(ServletRequest srequest)
  {
    ReceiptOptions ro = new ReceiptOptions();
    
    if(srequest instanceof HttpServletRequest){
      HttpServletRequest request = (HttpServletRequest)srequest;

      // If any lock parameter on the request fails, every message is dropped together. An empty
      // receipt is returned instead of partly trusted content.
      if (!verifyReceiptParam(request))
      {
        return ro;
      }

      // check to see if we have multiple console replies from the pages
      String multiparamCheck = request.getParameter(MULTIPLE_RECEIPT_PARAMS);
      if (multiparamCheck != null && multiparamCheck.equals("true"))
      {
        String paramToCheck = "";

        // extract and add all of the multiple error messages
        int errCount = Integer.valueOf(request
            .getParameter(MULTIPLE_ERROR_RECEIPT_PARAMCT));

        // extract and add all of the multiple success messages
        int successCount = Integer.valueOf(request
            .getParameter(MULTIPLE_SUCCESS_RECEIPT_PARAMCT));

        // A gap in the indexes is skipped and reading continues up to the count. Each message is
        // read unfiltered and then filtered once here, so it is never filtered twice.
        for (int i = 0; i < errCount; i++)
        {
          paramToCheck = SIMPLE_ERROR_KEY + i;
          String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, paramToCheck), true);
          if (msg != null)
          {
            // Remove XSS filtering while in transit and now apply it
            ro.addErrorMessage(msg, null);
          }
        }

        for (int i = 0; i < successCount; i++)
        {
          paramToCheck = SIMPLE_STRING_KEY + i;
          String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, paramToCheck), true);
          if (msg != null)
          {
            // Remove XSS filtering while in transit and now apply it
            ro.addSuccessMessage(msg);
          }
        }

      }
      // else use the simple method
      else
      {
        // Remove XSS filtering while in transit and now apply it
        String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, SIMPLE_STRING_KEY), true);
        // The simple success message is skipped if empty, but a null or empty error message below
        // is still added whenever it is non-null.
        if(StringUtil.notEmpty(msg))
        {
          ro.addSuccessMessage(msg);
        }
        
        // try to pull a message resource key from the params
        String bundleName = request.getParameter(SIMPLE_BUNDLE_NAME);
        String bundleKey = request.getParameter(SIMPLE_RESOURCE_KEY);
        if (StringUtil.notEmpty(bundleName) && StringUtil.notEmpty(bundleKey))
        {
          // pull a localized step, try and pull a message with no
          // arguments
          BundleManager bundleMgr = BundleManagerFactory.getInstance();
          BbResourceBundle bundle = bundleMgr.getBundle(bundleName);
          // A bundle message is added only when both the bundle name and the key are present.
          String bndlmsg = bundle.getString(bundleKey, true);
          if (bndlmsg != null) 
          {
            ro.addSuccessMessage(bndlmsg);
          }
        }
        
        // Remove XSS filtering while in transit and now apply it
        String errMsg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, SIMPLE_ERROR_KEY), true);
        if (errMsg != null)
        {
          ro.addErrorMessage(errMsg, null);
        }
      }
      return ro;
    }else{
      return ro;
    }
  }
  
  /**
   * Removes all simple individual request attribute receipts from the request.  Most of the code is aware of the
   * ReceiptOptions attribute, but this funcitons ensures that all inline receipt attributes are removed (removing
   * legacy receipts from request).
   */
  public static void removeAllReceiptsFromRequest(HttpServletRequest request)
  {
    request.removeAttribute(SIMPLE_STRING_KEY);
    request.removeAttribute(SIMPLE_ERROR_KEY);
    
    Context context = ContextManagerFactory.getInstance().getContext();

    BbSession session = context.getSession();
    // The session receipt is reset to an empty object rather than removed, which is the same way
    // the readers clear it.
    session.setGlobalObject(RECEIPT_KEY, new ReceiptOptions());

    // Just to be safe-like
    ContextManagerFactory.getInstance().getContext().setAttribute(CORE_WARNING_RECEIPT_KEY, null);
  }

  /**
   * Extracts the receipt messages from a request.
   * 
   * @param request The request to pull the messages from.
   * @return The configured ReceiptOptions.
   */
  public static ReceiptOptions getMessagesFromRequestAttributes(ServletRequest request)
  {
    ReceiptOptions ro = new ReceiptOptions();
    
    // RECEIPT_KEY may hold a whole ReceiptOptions or a single ReceiptMessage. Anything else is
    // rejected with ClassCastException, and absence gives an empty receipt.
    Object roObject = request.getAttribute(RECEIPT_KEY);
    if(roObject instanceof ReceiptOptions)
    {
      // When the attribute is a ReceiptOptions, the simple messages below are appended to that
      // same request object.
      ro = (ReceiptOptions) roObject;
    }
    else if(roObject instanceof ReceiptMessage)
    {
      ro.addMessage((ReceiptMessage) roObject);
    }
    else if(null != roObject)
    {
      throw new ClassCastException("The " + RECEIPT_KEY + " must either be a ReceiptOptions or ReceiptMessage object");
    }
    
    // Remove XSS filtering while in transit
    String msg = XSSUtil.filter((String)request.getAttribute(SIMPLE_STRING_KEY), true);
    if(msg != null)
    {
      ro.addSuccessMessage(msg);
    }
    
    // Remove XSS filtering while in transit
    String errmsg = XSSUtil.filter((String)request.getAttribute(SIMPLE_ERROR_KEY), true);
    if (StringUtil.notEmpty(errmsg))
    {
      ro.addErrorMessage(errmsg, null);
    }
    return ro;
  }

  /** 
   * @deprecated  This method should no longer be called; use {@link #getMessagesFromSession()} instead.
   */
  @Deprecated
  public static ReceiptOptions getMessagesFromSession(HttpSession sessionObsolete)
  {
    return getMessagesFromSession();
  }
  
  /**
   * Extracts receipt messages from the session. 
   * 
   * @return The current ReceiptOptions.
   */
  public static ReceiptOptions getMessagesFromSession()
  {
    ReceiptOptions ro = new ReceiptOptions();
    
    Context context = ContextManagerFactory.getInstance().getContext();
    
    BbSession session = context.getSession();
    Object roObject = session.getGlobalObject(RECEIPT_KEY);
    // The session entry is cleared before the type check. A bad object therefore still gets
    // removed before the exception is thrown, so the same bad object is not thrown again on the
    // next read.
    if (roObject != null)
    {
      session.setGlobalObject(RECEIPT_KEY, new ReceiptOptions());
    }
    
    // Remove XSS filtering while in transit
    String msg = XSSUtil.filter((String)session.getGlobalObject(SIMPLE_STRING_KEY), true);
    if(msg != null)
    {
      // Set to "" and not to null. The stored "" filters back to non-null, so an empty success
      // message can still be added on a later read.
      session.setGlobalObject(SIMPLE_STRING_KEY, "");
    }
    
    if(roObject instanceof ReceiptOptions)
    {
      ro = (ReceiptOptions) roObject;
    }
    else if(roObject instanceof ReceiptMessage)
    {
      ro.addMessage((ReceiptMessage) roObject);
    }
    else if(null != roObject)
    {
      throw new ClassCastException("The " + RECEIPT_KEY + " must either be a ReceiptOptions or ReceiptMessage object");
    }
    
    if(msg != null)
    {
      ro.addSuccessMessage(msg);
    }
    return ro;
  }

  /**
   * Extracts all the receipt messages from a BbSession
   * 
   * @return The configured ReceiptOptions.
   */
  public static ReceiptOptions getMessagesFromBbSession()
  {
    ReceiptOptions ro = new ReceiptOptions();
    
    Context context = ContextManagerFactory.getInstance().getContext();
    BbSession session = context.getSession();
    if(null != session){
      try {
        int i = 0;
        String msg;
        
        // This reads indexes 0, 1, 2 … until the first missing key, the same sequence written by
        // addWarningReceiptToBbSession. Each non-empty message is cleared as it is read. A failure
        // keeps the messages gathered up to that point.
        while ((msg = session.getGlobalKey(SIMPLE_STRING_KEY + i)) != null)
        {
          if (StringUtil.notEmpty(msg))
          {
            session.setGlobalKey(SIMPLE_STRING_KEY + i, null);
            msg = XSSUtil.filter(msg);
          }
          // An empty string is kept as a warning unfiltered, because only non-empty values are
          // cleared and filtered.
          if(msg != null)
          {
            ro.addWarningMessage(msg);
          }
          i++;
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Error pulling receipts from bbsession", th);
      }       
    }
    return ro;
  }

  /**
   * Verifies the secure inline receipt and logs an error if it's invalid.
   * 
   * @param req The request to get the params from.
   * @return True if there the inline receipt is good.
   * @deprecated No longer supported since the inline receipt no longer rides on the URL.
   */
  @Deprecated
  public static boolean verifyReceiptParam(HttpServletRequest req)
  {
    try 
    {
      // Verify all parameters; throws exception if not all verified.
      UrlParameterLock.getInstance().verifyUrlParameters(req, false);
      return true;
    }
    catch(SecurityException e)
    {
      logInvalidInlineReceipt(e);
      return false;
    }
  }
  
  /**
   * Verifies the secure inline receipt on a URL and logs an error if it's invalid.
   * 
   * @param url The url to get the params from.
   * @return True if there the inline receipt is good.
   * @deprecated No longer supported since the inline receipt no longer rides on the URL.
   */
  @Deprecated
  public static boolean verifyReceiptParam(String url)
  {
    try 
    {
      UrlParameterLock.getInstance().verifyUrlParameters(url, false);
      return true;
    }
    catch (SecurityException e)
    {
      logInvalidInlineReceipt(e);
      return false;
    }
  }

  /**
   * Logs an invalid inline receipt and fires a security event.
   */
  private static void logInvalidInlineReceipt(SecurityException e)
  {
    // The security event is fired before the log entry on every verification failure. The event
    // detail is a fixed placeholder.
    SecurityEventManager
        .Factory
        .getInstance()
        .fireEvent(SecurityEventCode.InvalidInlineReceipt, "ignored");
    
    LogServiceFactory.getInstance().logError("Stripping unverified inline receipt", e);
  }
  
  /**
   * Does a string contain a receipt param?
   * 
   * @param url the url to check
   * @return true if a string has inline receipt parameter
   * @deprecated No longer supported since the inline receipt no longer rides on the URL.
   */
  @Deprecated
  public static boolean hasReceiptParam(String url)
  {
    // The cheap substring test runs first, so the URL is parsed only when it could hold a receipt
    // key.
    if (url.contains(INLINE_RECEIPT_BASE))
    {
      return  hasReceiptParam(UrlUtil.getParameterMapping(url));
    }
    return false;
  }

  /**
   * Does a map contain an inline receipt parameter?
   * 
   * @param map the parameter map to check
   * @return true if any key is an inline receipt parameter
   * @deprecated No longer supported since the inline receipt no longer rides on the URL.
   */
  @Deprecated
  public static boolean hasReceiptParam(Map<String, List<String>> map)
  {
    for (String key : map.keySet())
    {
      if(isReceiptParam(key))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Is a parameter an inline receipt parameter?
   * 
   * @param name the parameter name
   * @return - true if the name starts with inline_receipt
   * @deprecated No longer supported since the inline receipt no longer rides on the URL.
   */
  @Deprecated
  public static boolean isReceiptParam(String name) 
  {
    // This is a prefix match, so every key built from INLINE_RECEIPT_BASE counts, including the
    // indexed and count keys.
    return name.startsWith(INLINE_RECEIPT_BASE);
  }
}
