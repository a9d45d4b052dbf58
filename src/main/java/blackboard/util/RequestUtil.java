package blackboard.util;

import blackboard.data.BbFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.filesystem.UploadUtil;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.CookieUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;

/**
 * Various utilities for translating data found in Requests and Sessions
 */
public class RequestUtil
{
  /**
   * Static and shared by every call; each encode call here passes only its string argument.
   */
  private static final URLCodec URL_CODEC = new URLCodec();
  private static final String STR_LAST_MOD_DATE = "1972.10.11 AD at 20:00:00:00";
  private static final String HEADER_PRAGMA = "Pragma";
  private static final String HEADER_CACHE_CONTROL = "Cache-Control";
  private static final String HEADER_EXPIRES = "Expires";
  private static final String HEADER_ETAG = "ETag";
  private static final String HEADER_LAST_MODIFIED = "Last-Modified";
  private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
  private static final String USER_AGENT_HEADER = "User-Agent";
  private static final String XY_DRIVE = "Xythos Drive";
  private static final String XY_DRIVE_NG = "Xythos Drive NG";
  private static Calendar LAST_MOD_DATE;

  static {
    // The pattern must match STR_LAST_MOD_DATE exactly: "SS" reads the trailing "00" and "G" reads
    // the era "AD".
    SimpleDateFormat fmt = new SimpleDateFormat( "yyyy.MM.dd G 'at' HH:mm:ss:SS" );
    try {
      // The parse result is discarded and the formatter's calendar, which holds the parsed fields,
      // is kept instead. If parsing fails, LAST_MOD_DATE stays null and setCache sends no
      // Last-Modified header.
      fmt.parse(STR_LAST_MOD_DATE);
      LAST_MOD_DATE = fmt.getCalendar();
    } catch ( Exception e ) {
      LogServiceFactory.getInstance().logDebug("Error parsing date format", e);
    }
  }
  
  public static boolean isRequestFromBbDrive(HttpServletRequest req){

    String userAgent = req.getHeader(USER_AGENT_HEADER);

    // A missing User-Agent header gives false. Either prefix counts, so any agent string beginning
    // with XY_DRIVE matches.
    if (null != userAgent && (userAgent.startsWith(XY_DRIVE_NG) || userAgent.startsWith(XY_DRIVE))) {
        return true;
    }
    return false;
}
  
  /**
   * This is the RequestUtil definitive way to set the response headers to prevent caching.
   * It sets several headers and different levels to prevent caching and do it across browsers.
   * Use setNoProxyCache() if you want the data to not be cached in the browser cache only, but still allow proxies to cache.
   * 
   * @param response HttpServletResponse
   */
  public static void setNoCache( HttpServletResponse response ) {
    // These use setHeader so they replace any earlier values. They must run before
    // setCommonNoCacheHeaders, whose addHeader calls append to Cache-Control; calling setHeader
    // afterwards would wipe those appended directives.
    response.setHeader(HEADER_PRAGMA, "no-cache"); // IE
    response.setHeader(HEADER_CACHE_CONTROL, "no-cache"); // Mozilla
    setCommonNoCacheHeaders( response );
  }

  /**
   * Shared by setNoCache and setNoProxyCache. It only appends Cache-Control values, so the
   * caller's own Cache-Control setting stays as the first value.
   */
  private static void setCommonNoCacheHeaders( HttpServletResponse response ) {
    // These headers may be needed for HTTP 1.1 
    response.addHeader(HEADER_CACHE_CONTROL, "max-age=0"); // max-age=0 means don't cache
    response.addHeader(HEADER_CACHE_CONTROL, "no-store");
    response.addHeader(HEADER_CACHE_CONTROL, "must-revalidate");

    // last modified twenty years ago
    Calendar lastModified = Calendar.getInstance();
    lastModified.add(Calendar.YEAR, -20);
    response.setDateHeader(HEADER_LAST_MODIFIED, lastModified.getTimeInMillis());

    Calendar expires = Calendar.getInstance();
    // roll changes only the year field, so Expires is the same date and time one year back, always
    // already in the past.
    expires.roll(Calendar.YEAR, -1);  // roll back a year
    response.setDateHeader(HEADER_EXPIRES, expires.getTimeInMillis());  // Don't cache this page, even for back button.
  }

  public static void setNoProxyCache( HttpServletResponse response ) {
    // These headers may be needed for HTTP 1.0
    response.setHeader(HEADER_PRAGMA, "private");  // IE
    response.setHeader(HEADER_CACHE_CONTROL, "private");  // Mozilla
    setCommonNoCacheHeaders( response );
  }

  public static void setCache( HttpServletResponse response ) {
    // These headers may be needed for HTTP 1.0
    response.setHeader(HEADER_CACHE_CONTROL, "public");
    // Every cached response gets this same constant tag, so the tag does not vary with content.
    response.setHeader(HEADER_ETAG, "*bb-cache-1");
    if ( null != LAST_MOD_DATE )
      response.setDateHeader(HEADER_LAST_MODIFIED, LAST_MOD_DATE.getTimeInMillis());
    Calendar now = Calendar.getInstance();
    // Expires is the same moment one year ahead. Last-Modified above is the fixed parsed date, or
    // absent if parsing failed.
    now.roll(Calendar.YEAR, 1);  // roll forward a year
      response.setDateHeader(HEADER_EXPIRES, now.getTimeInMillis());  // expire a year from now
  }

  public static String dumpParameters( HttpServletRequest req )
  {
    StringBuilder sb = new StringBuilder();
    Enumeration enumObj = req.getParameterNames();
    while (enumObj.hasMoreElements()) {
      String name = (String) enumObj.nextElement();
      sb.append("param name = ");
      sb.append(name);
      sb.append(" ");
      // getParameter returns only the first value, so for "q=a&q=b" only "a" is shown.
      sb.append("para value = ").append(req.getParameter(name));
      sb.append("\r\n");
    }
    return sb.toString();
  }
  
  public static String dumpHeaders( HttpServletRequest req )
  {
    StringBuilder sb = new StringBuilder();
    Enumeration enumObj = req.getHeaderNames();
    while (enumObj.hasMoreElements()) {
      String name = (String) enumObj.nextElement();
      sb.append("header name = ");
      sb.append(name);
      sb.append(" ");
      Enumeration enumValues = req.getHeaders(name);
      while (enumValues.hasMoreElements()) {
        sb.append("header value = ");
        sb.append((String) enumValues.nextElement());
        sb.append("\r\n");
      }
    }
    return sb.toString();
  }

  public static MultipartRequest createMultipartRequestWrapper( HttpServletRequest request )
  {
    MultipartRequest mr = new MultipartRequest(request);
    Enumeration enumObj = request.getParameterNames();
    while (enumObj.hasMoreElements()) {
      String name = (String) enumObj.nextElement();
      String [] values = request.getParameterValues(name);
      // Every value is copied, so a multi-valued parameter keeps all of its values in the wrapper,
      // in request order.
      for(String value:values){
        mr.addParameter(name, value);
      }
    }
    return mr;
  }

  public static String dumpParameters( MultipartRequest request )
  {
    String [] stringParams = request.getParameters();
    String [] fileParams = request.getFileParameters();
    StringBuilder sb = new StringBuilder();
    sb.append( "\r\n" );


    for( String name : stringParams ){
      sb.append("param name = ");
      sb.append(name);
      sb.append("\r\n");

      String [] values = request.getParameterValues(name);
      for(String value:values){
        sb.append("\tpara value = ");
        sb.append(value);
        sb.append( "\r\n" );
      }
      sb.append("\r\n");
    }

    sb.append("\r\n\r\n" );
    for( String name : fileParams ){
      sb.append("param(file) name = ");
      sb.append(name);
      sb.append("\r\n");

      // A file parameter is printed through File.toString, which gives its path rather than its
      // contents.
      File value = request.getFile(name);
      sb.append("\tpara value = ");
      sb.append(value);
      sb.append( "\r\n" );

      sb.append("\r\n");
    }
    return sb.toString();

  }


  /**
   * Get cookie value with specified key.
   * 
   * @param request
   * @param key
   * @return Cookie value, null if not found
   */
  public static String getCookie(HttpServletRequest request, String key)
  {
    Cookie cookie = _getCookie( request, key );
    if (null == cookie) {
      return null;
    }
    return cookie.getValue();
  }

  /**
   * Set/overwrite cookie with specified key and value.
   * 
   * @param request
   * @param response
   * @param key
   * @param value
   */
  public static void setCookie(HttpServletRequest request, HttpServletResponse response, String key, String value)
  {
    // This passes secure=false, so rewriting an existing cookie through this overload leaves it
    // unmarked as secure.
    setCookie(request, response, key, value, false);
  }

  /**
   * Set/overwrite cookie with specified key and value.
   * 
   * @param request
   * @param response
   * @param key
   * @param value
   * @param secure whether the cookie is marked secure
   */
  public static void setCookie(HttpServletRequest request, HttpServletResponse response, String key, String value, boolean secure)
  {
    Cookie cookie = _getCookie( request, key );
    if (null == cookie) {
      // An existing request cookie is reused and only its value changes. Path and secure are set
      // every time because cookies read from a request do not carry them.
      cookie = new Cookie( key, value );
    }
    cookie.setValue( value );
    cookie.setPath( "/" );
    cookie.setSecure(secure);
    response.addCookie( cookie );
  }

  private static Cookie _getCookie(HttpServletRequest request, String key)
  {
    // we have to go off the request since we could be setting cookies.  cookies wont be
    // up to date in the context
    return CookieUtil.getCookie(request, key, true);
  }

  /**
   * Determine if the BbFile exists, using getFile.
   * @param file
   * @return true if there is no underlying file or the underlying file exists and is not empty
   */
  public static boolean fileExists(BbFile file)
  {
    // A BbFile with no underlying file counts as existing. The File overload, by contrast, returns
    // false for null.
    if (null == file.getFile())
    {
      return true;
    }

    return fileExists(file.getFile());
  }

  /**
   * Determine if the file exists, using the File object
   * @param file
   * @return true if the file exists and is not empty
   */
  public static boolean fileExists(File file)
  {
    if (null == file || !file.exists())
    {
      return false;
    }

    // an empty file counts as missing
    if (file.length() == 0)
    {
      return false;
    }

    return true;
  }

  public static boolean getBooleanParameter(ServletRequest request, String name, boolean defaultVal) {
    String strParamValue = request.getParameter(name);
    return XmlUtil.parseBoolean(strParamValue, defaultVal);
  }

  public static boolean getBooleanParameter(HttpServletRequest request, String name, boolean defaultVal) {
    return getBooleanParameter((ServletRequest)request,name,defaultVal);
  }

  public static boolean getBooleanParameter(MultipartRequest request, String name, boolean defaultVal) {
    // MultipartRequest may be null (e.g. for a text file)
    if(null == request) {
      // A null request gives false whatever defaultVal is.
      return false;
    }
    String strParamValue = request.getParameter(name);
    return XmlUtil.parseBoolean(strParamValue, defaultVal);
  }

  private static String doStringParameter( String strParamValue, String defaultVal )
  {
    String s;
    // An empty value, or the literal text "null" in any case, counts as absent. A present value is
    // trimmed and then XSS-filtered; the default is returned unfiltered.
    if( isNotNull(strParamValue) ) {
    		s = XSSUtil.filter(strParamValue.trim(), false); 
    } else {
      s = defaultVal;
    } 
    return s;
  }
  
  public static String getStringParameter(HttpServletRequest request, String name)
  {
    return getStringParameter(request, name, "");
  }
  
  public static String getStringParameter( HttpServletRequest request, String name, String defaultVal )
  {
    String strParamValue = request.getParameter(name);
    // For a multipart body, the uploaded form's value replaces the container's, even when it is
    // null. Without a wrapper the container's value stands.
    if(isMultipartRequest(request)) {
        MultipartRequest mr = UploadUtil.getMultiparRequestFromRequest(request);
        if(mr != null )
            strParamValue = mr.getParameter(name);
    }
    return doStringParameter( strParamValue, defaultVal );
  }
  
  public static boolean isMultipartRequest( HttpServletRequest request){
      String contentType = request.getContentType();
      // This is a case-insensitive prefix test, so "Multipart/Form-Data; boundary=x" also matches.
      return contentType != null && (contentType.toLowerCase().startsWith("multipart/form-data")) ;
  }

  public static String getStringParameter(MultipartRequest request, String name, String defaultVal) {
    // MultipartRequest may be null (e.g. for a text file)
    if(null == request) {
      // A null request gives null, not defaultVal.
      return null;
    }
    String strParamValue = request.getParameter(name);
    return doStringParameter( strParamValue, defaultVal );
  }

  public static Id getIdParameter( HttpServletRequest request, DataType datatype, String key )
  {
    String idStr = request.getParameter(key);
    // return null instead of nullId if the parameter is not found
    if( isNull(idStr) )
      return null;
    // Empty or "null" text returns null above, so Id.toId only ever sees a non-empty value.
    return Id.toId(datatype, idStr);
  }

  public static int getIntParameter( HttpServletRequest request, String key ) {
    String parameter = request.getParameter(key);
    if( StringUtil.notEmpty(parameter) ){
      try{
        // Absent, non-numeric and out-of-range input all give 0, e.g. "abc" or "99999999999". A
        // caller cannot tell these apart from a real 0.
        return Integer.parseInt(parameter);
      }catch(NumberFormatException e){
        return 0;
      }

    }
    return 0;
  }

  public static float getFloatParameter(HttpServletRequest request, String key) {
    String parameter = request.getParameter(key);
    if(StringUtil.notEmpty(parameter)) {
      try{
        // This uses the localized parser, so the accepted decimal separator follows the current
        // locale. Only NumberFormatException is mapped to 0.0f.
        return LocalizationUtil.parseNumberAsFloat(parameter);
      }catch(NumberFormatException e){
        return 0.0f;
      }

    }
    return 0.0f;
  }

  /**
   * create URI with current parameter
   * @param request
   * @return the uri with parameters
   * @throws EncoderException
   */
  public static String createReturnURI( HttpServletRequest request ) throws EncoderException {
    // The query comes from the parameter map, so POST body parameters are included too, and
    // repeated keys are written once per value.
    return request.getRequestURI() + createQueryString(request.getParameterMap());
  }

  /**
   * 
   * @param params query parameters
   * @return the query parameter string leading with '?'. If there is no query parameter, returns empty string.
   * @throws EncoderException
   */
  public static String createQueryString(Map<String, ?> params) throws EncoderException {
    return createQueryString(params, false);
  }

  private static String createQueryString(Map<String, ?> params,boolean paramOnly)  throws EncoderException {
    // An empty map gives "" with no leading "?" or "&".
    if ( params.isEmpty() ) {
      return "";
    }

    StringBuilder queryString = new StringBuilder();
    if(!paramOnly)
      queryString.append( "?" );
    else
      queryString.append( "&" );
    for ( Map.Entry<String, ?> entry : params.entrySet() ) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if ( null == value ) {
        // A null value is written as "key=".
        appendQueryParam( queryString, key, "" );
      }
      else if ( value instanceof String[] ) {
        String[] values = (String[])value;
        for ( String value2 : values ) {
          appendQueryParam( queryString, key, value2 );
        }
      }
      else {
        appendQueryParam( queryString, key, value.toString() );
      }
    }
    return queryString.toString();
  }
  
  /**
   * A @ValueFilter implementation that converts the input id value from Id.toString to our Id.stringToString id representation.
   *
   */
  public static class IdIsIdValueFilter implements RequestValueFilter
  {
    public String convertValue(String key, String value)
    {
      // A null value, or a key ending in "_id", goes through Id.stringToString; every other value
      // passes unchanged.
      if (null == value || key.endsWith("_id"))
      {
        // replace with a value that can be parsed by the ids.
        return Id.stringToString(value);
      }
      return value;
    }
  }
  
  /**
   * A value filter that can be used to change the output values
   */
  public interface RequestValueFilter
  {
    /**
     * Converts the input value
     * @param key the key or attribute of the value
     * @param value the value to be converted
     * @return converted value
     */
    public String convertValue(String key, String value);
  }
  
  /**
   * create paramter only query string with the given parameters for GET method
   * @param params query parameters
   * @return the parameters leading with '&'. If there is no query parameter, returns empty string.
   * @throws EncoderException
   */
  public static String createParamsForQueryString(Map<String, String[]> params) throws EncoderException {
    return createQueryString(params, true);
  }

  /**
   * Creates a query string from the request parameters with only the specified parameters. For example, if the
   * original url was "http://x?q=a&r=b" and the included parameters were "q", it would return "?q=a".
   * @param params The request parameters to be filtered.
   * @param paramsToInclude The parameters to include.
   * @return The filtered query string.
   */
  public static String createFilteredQueryString(Map<String, String[]> params, String[] paramsToInclude)
  {
    return createFilteredQueryString(params, paramsToInclude, false, false, null);
  }
    
    /**
     * Creates a query string from the request parameters with only the specified parameters. For example, if the
     * original url was "http://x?q=a&r=b" and the included parameters were "q", it would return "?q=a".
     * @param params The request parameters to be filtered.
     * @param paramsToInclude The parameters to include.
     * @param filter the @ValueFilter that converts the input to output values.
     * @return The filtered query string.
     */
    public static String createFilteredQueryString(Map<String, String[]> params, String[] paramsToInclude, RequestValueFilter filter)
    {
      return createFilteredQueryString(params, paramsToInclude, false, false, filter);
    }

  /**
   * Creates a query string from the request parameters with only the specified parameters. For example, if the
   * original url was "http://x?q=a&r=b" and the included parameters were "q", it would return "q=a".
   * @param params The request parameters to be filtered.
   * @param paramsToInclude The parameters to include.
   * @return The filtered query string.
   */
  public static String createFilteredParamsForQueryString(Map<String, String[]> params, String[] paramsToInclude)
  {
    return createFilteredQueryString(params, paramsToInclude, true, false, null);
  }
  
  /**
   * Creates a query string from the request parameters with only the specified parameters. 
   * This will not have duplicate parameters.
   * For example, if the original url was "http://x?q=a&q=b" and the included parameters were "q", it would return "q=a".
   * @param params The request parameters to be filtered.
   * @param paramsToInclude The parameters to include.
   * @return The filtered query string.
   */
  public static String createCleanFilteredParamsForQueryString(Map<String, ?> params, String[] paramsToInclude)
  {
    return createFilteredQueryString(params, paramsToInclude, true, true, null);
  }
  
  /**
   * Creates a query string from the request parameters with only the specified parameters. 
   * This will not have duplicate parameters.
   * For example, if the original url was "http://x?q=a&q=b" and the included parameters were "q", it would return "q=a".
   * @param params The request parameters to be filtered.
   * @param paramsToInclude The parameters to include.
   * @param filter the @ValueFilter that converts the input to output values.
   * @return The filtered query string.
   */
  public static String createCleanFilteredParamsForQueryString(Map<String, ?> params, String[] paramsToInclude, RequestValueFilter filter)
  {
    return createFilteredQueryString(params, paramsToInclude, true, true, filter);
  }

  
  private static String createFilteredQueryString(Map<String, ?> params, String[] paramsToInclude,boolean paramsOnly, boolean isFilterDupes, RequestValueFilter filter)
  {
    try {
      if ( params.isEmpty() ) {
        return "";
      }

      // With paramsOnly there is no prefix, so the first pair starts the string. If no key
      // matches, the result is "?" in the prefixed form, or "" otherwise.
      StringBuilder queryString = new StringBuilder();
      if(!paramsOnly)
        queryString.append( "?" );

      List<String> p = Arrays.asList(paramsToInclude);
      
      // Output order follows the map's iteration, not the order of paramsToInclude.
      for ( Map.Entry<String, ?> entry : params.entrySet() )
      {
        String key = entry.getKey();
        if (p.contains(key))
        {
          Object value = entry.getValue();
          if ( null == value )
          {
            // Null values bypass the filter and are written as "key=".
            appendQueryParam( queryString, key, "" );
          }
          else if ( value instanceof String[] )
          {
            String[] values = (String[])value;
            if (!isFilterDupes)
            {
              for ( String value2 : values )
              {
                appendQueryParam( queryString, key, null == filter ? value2 : filter.convertValue(key, value2));
              }
            }
            else
            {
              // this is just add the parameter once
              appendQueryParam( queryString, key, null == filter ? values[0] : filter.convertValue(key, values[0]));
            }
          }
          else 
          {
            appendQueryParam( queryString, key, null == filter ? value.toString() : filter.convertValue(key, value.toString()) );
          }
        }
      }

      return queryString.toString();
    } catch (EncoderException e) {
      // Wrapped unchecked so these public helpers do not declare EncoderException.
      throw new RuntimeException(e);
    }
  }

  private static void appendQueryParam( StringBuilder queryString, String key, String value ) throws EncoderException {
    // The length test relies on the builder holding only "?", "&" or nothing before the first
    // pair. Once a pair exists, the length always exceeds 1.
    if ( queryString.length() > 1 ) {
      queryString.append( '&' );
    }
    // Key and value are both form-encoded, e.g. "a b&c" becomes "a+b%26c".
    queryString.append( URL_CODEC.encode( key ) );
    queryString.append( '=' );
    queryString.append( URL_CODEC.encode( value ) );
  }

  public static void setDownloadFileHeaders(HttpServletRequest request, HttpServletResponse response, String unencodedFilename, String contentType)
  {
    // Set contentType before creating output stream (triggers the commit of the headers)
    if (StringUtil.notEmpty(contentType))
    {
      response.setContentType(contentType);
    }

    if (StringUtil.notEmpty(unencodedFilename))
    {
      String encodedFilename = UrlUtil.encodeUrl(unencodedFilename);
      // Clients that understand filename* use the UTF-8 percent-encoded name; others fall back to
      // the quoted plain name.
      response.setHeader(HEADER_CONTENT_DISPOSITION, "attachment; filename=\"" + unencodedFilename + "\"; filename*=UTF-8''" + encodedFilename);
    }

    // This runs last so it sees any cache headers already set on the response.
    setCacheHeadersForDownload(request, response);
  }

  /**
   * Clears the cache related headers already set on the response when the request is secure.
   */
  public static void setCacheHeadersForDownload(HttpServletRequest request, HttpServletResponse response)
  {
    if (request.isSecure())
    {
      String[] headersToClear = new String[] { HEADER_PRAGMA, HEADER_CACHE_CONTROL, HEADER_EXPIRES, HEADER_ETAG, HEADER_LAST_MODIFIED };
      for (String header : headersToClear)
      {
        // Only headers already present are touched. Each is blanked rather than removed, since the
        // servlet response offers no way to remove a header.
        if (response.containsHeader(header))
        {
            response.setHeader (header,"");
        }
      }
    }
  }
  
  
  // JSON/JSONP helpers
  
  /**
   * Write the result map to the response in JSON format.
   * @param resultMap
   * @param response
   * @throws IOException 
   */
  public static void writeJSONResponse(Map<String, String> resultMap,
      HttpServletResponse response) throws IOException
  {
    // The content type and charset must be set before getWriter; a charset set afterwards does not
    // apply to the writer.
    response.setContentType("text/x-json");
    response.setCharacterEncoding("UTF-8");
    JSON json = JSONSerializer.toJSON(resultMap);
    json.write(response.getWriter());
  }
  
  /**
   * Write the result map to the response in JSONP format.
   * @param resultMap
   * @param response
   * @param callback
   * @throws IOException 
   */
  public static void writeJSONPResponse(Map<String, String> resultMap,
      HttpServletResponse response, String callback) throws IOException
  {
    // Validation happens before any header or body is written, so a rejected callback leaves the
    // response untouched.
    if (!isValidCallbackName(callback))
    {
      throw new IllegalArgumentException("Invalid JSONP callback name");
    }
    response.setContentType("application/javascript");
    response.setCharacterEncoding("UTF-8");
    JSON json = JSONSerializer.toJSON(resultMap);
    response.getWriter().write(callback);
    response.getWriter().write("(");
    json.write(response.getWriter());
    response.getWriter().write(");");
  }

  private static boolean isValidCallbackName(String callback)
  {
    if (StringUtil.isEmpty(callback))
    {
      return false;
    }
    // The limit of -1 keeps empty segments, so "a.", ".a" and "a..b" all fail. Valid names are
    // dot-separated identifiers such as "cb.on_done".
    for (String part : callback.split("\\.", -1))
    {
      if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
      {
        return false;
      }
      for (int i = 0; i < part.length(); i++)
      {
        char ch = part.charAt(i);
        // Ignorable characters are accepted inside Java identifiers but are rejected here.
        if (!Character.isJavaIdentifierPart(ch) || Character.isIdentifierIgnorable(ch))
        {
          return false;
        }
      }
    }
    return true;
  }
    
  public final static boolean isNull( String string )
  {
    // The literal text "null", in any case, counts the same as empty.
    return StringUtil.isEmpty(string) || StringUtil.isEqualIgnoreCase(string, "null");
  }
  
  public static final boolean isNotNull( String string )
  {
    return StringUtil.notEmpty(string) && !StringUtil.isEqualIgnoreCase(string, "null");
  }
  
  /**
   * Check if the value is a relative link.
   * 
   * A relative link is not empty and:
   *  *) does not contain "://"
   *  *) does not start with "/"
   * 
   * @param hrefOrSrcValue
   * @return true if the value is a relative link
   */
  public static boolean isRelativeLink(String hrefOrSrcValue)
  {
    // The following are examples of relative and non-relative links
    //    relative                         nonrelative (for various reasons)
    //    http%3A%2F%2Fwww.site.example    http://www.site.example  //domain existed
    //    case_study.jpg                   /bbcswebdav/case_study.jpg
    if (!StringUtil.isEmpty(hrefOrSrcValue)
        && !hrefOrSrcValue.contains("://") // weed out links with protocol: like  http://
        && !hrefOrSrcValue.startsWith("/")) // weed out links to root of server: like /bbcswebdav/
    {
      return true;
    }
    return false;
  }
  
}
