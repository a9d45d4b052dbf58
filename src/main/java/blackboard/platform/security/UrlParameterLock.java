package blackboard.platform.security;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Adds and verifies url parameter lock
 */
public class UrlParameterLock
{
  /**
   * Key of the parameter holding the hash that locks the whole query string.
   */
  protected static final String SECURITY_PARAMETER = "cR2XilcGYOo";
  
  /**
   * Postfix appended to the name of an individually secured parameter; the resulting key holds the hash
   * that secures that parameter.
   */
  protected static final String SECURITY_PARAMETER_SINGLE_POSTFIX = "j61e2KiA00M";
  
  /**
   * Format to build a regular expression to strip out a parameter (we really only want to remove single 
   * parameters).
   */
  private static final String PATTERN_REMOVE_PARAM_STR = "&([^=&]*)%s(=[^&]*)?(?=&|$)|^([^=&]*)%s(=[^&]*)?(&|$)";
  
  /**
   * Remove parameter without the postfix _SINGLE, this removes the fully locked hash.
   */
  private static final String REGEX_REMOVE_PARAM_STR = String.format("&%s(=[^&]*)?(?=&|$)|^%s(=[^&]*)?(&|$)", SECURITY_PARAMETER, SECURITY_PARAMETER);
  
  /**
   * Remove parameter with the POSTFIX _SINGLE
   */
  private static final String REGEX_REMOVE_PARAM_SINGEL_STR = String.format(PATTERN_REMOVE_PARAM_STR, SECURITY_PARAMETER_SINGLE_POSTFIX, SECURITY_PARAMETER_SINGLE_POSTFIX);
  
  /**
   * Matches the whole-lock parameter only when it is a complete key, either after an ampersand or
   * at the start of the query, so a key that merely contains the name is left alone.
   */
  private static final Pattern REGEX_REMOVE_PARAM = Pattern.compile(REGEX_REMOVE_PARAM_STR);
  /**
   * Matches any key that ends with the single-parameter postfix, so the hashes of every
   * individually secured parameter are removed in one pass.
   */
  private static final Pattern REGEX_REMOVE_PARAM_SINGLE = Pattern.compile(REGEX_REMOVE_PARAM_SINGEL_STR);
  
  /**
   * Stateless singleton; the class holds no fields, so one shared instance serves every caller.
   */
  private static final UrlParameterLock INSTANCE = new UrlParameterLock();
  
  private UrlParameterLock()
  {
  }
  
  public static UrlParameterLock getInstance()
  {
    return INSTANCE;
  }
  
  public NameValuePair getSecureUrlParameter(NameValuePair nvp)
  {
    if(nvp == null) 
    {
      return null;
    }
    else
    {
      // Returns null for null input; otherwise the returned pair is the hash parameter to add next
      // to the original one, and the original pair itself is not included.
      return new NameValuePair(nvp.getName() + SECURITY_PARAMETER_SINGLE_POSTFIX, calculateSingleHash(nvp.getName(), nvp.getValue()));
    }
      
  }
  
  /**
   * Secure a url parameter using a hash and the individual parameter name.  
   * 
   * @return <code>url</code> with <code>parameter</code> locked to the domain
   */
  public String secureUrlParameter(String fullUrl, String parameter)
  {
    // Null means the URL has no query string or does not carry the parameter, and the URL is then
    // returned unchanged.
    Map<String, List<String>> paramMap = getParamMapForParam(fullUrl, parameter);
    if(paramMap == null)
    {
      return fullUrl;
    }

    // locked in single
    fullUrl = stripParameterOfSecurity(fullUrl, parameter);
    // Any earlier hash for this parameter was stripped first, so the URL never holds two hashes
    // for it. Only the first value of a repeated parameter is hashed, and it is hashed undecoded.
    return UrlUtil.addParameterToUrl(
        fullUrl,
        parameter + SECURITY_PARAMETER_SINGLE_POSTFIX, 
        calculateSingleHash(parameter, paramMap.get(parameter), false),
        true);
  }
  
  /**
   * Secure a url parameters using a hash. 
   * 
   * @return <code>url</code> with <code>parameter</code> locked to the domain
   * 
   */
  public String secureUrlParameters(String fullUrl)
  {
    
    String queryStringOnly = UrlUtil.getQueryString(fullUrl);
  
    if(StringUtil.isEmpty(queryStringOnly))
    {
      return fullUrl;
    }

    // The query string is read before stripping, but calculateHash strips it again, so old lock
    // parameters never feed into the new hash.
    fullUrl = stripUrlOfSecurity(fullUrl);

    return UrlUtil.addParameterToUrl(fullUrl, SECURITY_PARAMETER, calculateHash(queryStringOnly), true);
  }
  
  /**
   * Verify that the parameters on the given url or request are secured appropriately.
   * 
   * @param req
   * @param secureRequired If an overall lock is required
   */
  public void verifyUrlParameters(HttpServletRequest req, boolean secureRequired) throws SecurityException
  {
    String query = req.getQueryString();
    StringBuffer fullUrl = req.getRequestURL();
    // getRequestURL returns a new buffer on each call, so appending the query to it does not
    // change the request.
    fullUrl = StringUtil.isEmpty(query) ? fullUrl : fullUrl.append("?").append(query);
    UrlParameterLock.getInstance().verifyUrlParameters(fullUrl.toString(), secureRequired);
  }
  
  public void verifyUrlParameters(String fullUrl, boolean secureRequired) throws SecurityException
  {
    Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(fullUrl);
    // When a lock is required, a missing whole-query hash is rejected here, before any hash is
    // computed.
    if(secureRequired && !paramMap.containsKey(SECURITY_PARAMETER))
    {
      throw new SecurityException("Secure token required but missing from the URL");
    }
    verifyUrlParametersTotalLock(fullUrl);
    
    // Every key is checked, including the security keys themselves; verifyUrlParameter skips
    // those.
    for(String p : paramMap.keySet())
    {
      verifyUrlParameter(p, paramMap);
    }
  }
  
  /**
   * Verifies a single parameter and throws exception if invalid
   * 
   * @param parameter
   * @param paramMap
   * @throws SecurityException
   */
  private void verifyUrlParameter(String parameter, Map<String, List<String>> paramMap) throws SecurityException
  {
    // security params are not themselves individually locked
    if(isSecurityParameter(parameter))
    {
      return;
    }
    else if(!paramMap.containsKey(parameter))
    {
      // This cannot occur when the name comes from the same map's key set.
      throw new IllegalArgumentException(String.format("Url does not contain parameter [%s]", parameter));
    }
    
    String secureParam = parameter + SECURITY_PARAMETER_SINGLE_POSTFIX;
    if(!paramMap.containsKey(secureParam))
    {
      // if it's not there these are not required
      return;
    }

    List<String> sValue = paramMap.get(secureParam);
    // An empty stored hash is rejected up front. A failed signature makes calculateHash return "",
    // and that must never count as a match.
    if(sValue.isEmpty() || StringUtil.isEmpty(sValue.get(0)))
      throw new SecurityException(String.format("Unverifiable secure url detected for parameter [%s]", parameter));

    // we first check for the hash without decoding, if that fails, we decode the parameter values
    String storedHash = sValue.get(0);
    String calculatedHash = calculateSingleHash(parameter, paramMap.get(parameter), false);
    if(!storedHash.equals(calculatedHash))
    {
      // The second try decodes the value. This accepts a value that arrives percent-encoded when
      // its hash was made from the plain text.
      calculatedHash = calculateSingleHash(parameter, paramMap.get(parameter), true);
      if(!storedHash.equals(calculatedHash))
      {
        throw new SecurityException(String.format("Secure url verification failure for parameter [%s]", parameter));
      }
    }
  }
    
  /**
   * Verifies the hash over the whole query string, if present.
   * @param fullUrl
   * @throws SecurityException
   */
  private void verifyUrlParametersTotalLock(String fullUrl) throws SecurityException
  {

    Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(fullUrl);
    if(!paramMap.containsKey(SECURITY_PARAMETER))
    {
      // if it's not there these are not required
      return;
    }
    
    List<String> sValue = paramMap.get(SECURITY_PARAMETER);
    if(sValue.isEmpty() || StringUtil.isEmpty(sValue.get(0)))
      throw new SecurityException("Unverifiable secure url detected");

    String storedHash = sValue.get(0);
    // The stored hash stays in the query passed here; calculateHash strips it along with the
    // single hashes before signing.
    String calculatedHash = calculateHash(UrlUtil.getQueryString(fullUrl));
    if(!storedHash.equals(calculatedHash))
    {
      throw new SecurityException("Secure url verification failure");
    }
  }

  protected String stripParameterOfSecurity(String queryString, String parameter)
  {
    String target = parameter + SECURITY_PARAMETER_SINGLE_POSTFIX;
    // The parameter name is put into the regex without quoting, so regex metacharacters in the
    // name change what gets matched.
    String patternString = String.format(PATTERN_REMOVE_PARAM_STR, target, target);
    Pattern removeRegex = Pattern.compile(patternString);  
    return removeRegex.matcher(queryString).replaceAll("");
  }
  
  protected String stripUrlOfSecurity(String queryString)
  {
    // Removes the whole-lock hash first, then every single-parameter hash. The argument may be a
    // full URL and not only a query string.
    return REGEX_REMOVE_PARAM_SINGLE.matcher(
        REGEX_REMOVE_PARAM.matcher(queryString).replaceAll("")
      ).replaceAll("");
  }
  
  private String calculateSingleHash(String key, List<String> values, boolean decode)
  {
    // A missing value is hashed as the bare key, the same as an empty value.
    if(values == null || values.size() < 1)
    {
      return calculateHash(key);
    }
    String val = values.get(0);
    val = decode ? urlDecode(val) : val;
    return calculateSingleHash(key, val);
  }
  
  private String calculateSingleHash(String key, String value)
  {
    if(StringUtil.isEmpty(value))
    {
      return calculateHash(key);
    }
    else
    {
      // Example: key "a" with value "1" is signed as "a=1"; with value "" it is signed as "a".
      return calculateHash(key + "=" + value);
    }
  }
 
  /**
   * All hashes go through here, so security parameters are always stripped before signing.
   */
  private String calculateHash(String queryString)
  {
    try
    {
      return DigitalSignatureSecretUtil.getSignature(stripUrlOfSecurity(queryString));
    }
    catch (BbSecurityException e)
    {
      LogServiceFactory.getInstance().logError("Unable to secure url parameters due to error", e);
      // on failure an empty hash is returned
      return "";
    }
  }
  
  private boolean isSecurityParameter(String parameter)
  {
    // Any key that ends with the postfix counts as a security parameter, even one the caller chose
    // for its own use.
    return parameter.equals(SECURITY_PARAMETER) || parameter.endsWith(UrlParameterLock.SECURITY_PARAMETER_SINGLE_POSTFIX);
  }
  
  private Map<String, List<String>> getParamMapForParam(String fullUrl, String parameter)
  {
    String queryStringOnly = UrlUtil.getQueryString(fullUrl);
    if(StringUtil.isEmpty(queryStringOnly))
    {
      return null;
    }

    // lets see if we should even care
    Map<String, List<String>> paramMap = UrlUtil.getParameterMapping(queryStringOnly);
    if(!paramMap.containsKey(parameter))
    {
      return null;
    }
    return paramMap;
  }
  
  protected static String urlDecode(String url)
  {
    return UrlUtil.decodeUrl(url);
  }
}
