package blackboard.platform.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * <code>MultipartRequest</code> manages file and data uploads to the server, making uploaded data
 * available through standard <code>HttpServletRequest</code> methods.
 */
public class MultipartRequest
{

  /**
   * Request attribute key under which setRequestInstance and getRequestInstance share one instance
   * per request.
   */
  private static final String MULTIPART_TKN = "bb.ciee.multipart.request";

  /**
   * Form field name to its values, in the order they were added; a file field's value is the
   * client file name.
   */
  private final Map<String, List<String>> _hashParams;

  /**
   * Keyed by the client file name, not the form field name, so two fields uploading the same file
   * name share one list.
   */
  private final Map<String, List<File>> _hashFiles;

  /**
   * Form field name to the files uploaded under it, kept so several files sent under one field
   * name can all be retrieved.
   */
  private final Map<String, List<File>> _paramToFiles;

  private final HttpServletRequest _request;

  /**
   * Construct form handler for this HTTP request
   *
   * @param request
   */
  public MultipartRequest(HttpServletRequest request)
  {
    _request = request;
    _hashParams = new HashMap<String, List<String>>();
    _hashFiles = new HashMap<String, List<File>>();
    _paramToFiles = new HashMap<String, List<File>>();
  }

  /**
   * Returns the original HTTP request object
   *
   * @return HttpServletRequest object
   */
  public HttpServletRequest getHttpRequest()
  {
    return _request;
  }

  /**
   * Returns a reference to the map of cached form parameters and their values.
   *
   * @return Map of form parameter values
   */
  public Map<String, List<String>> getParameterMap()
  {
    // Returns the live map, so changes made by callers affect later lookups.
    return _hashParams;
  }

  /**
   * Returns the fully qualified names for any form field that was part of the request.
   *
   * @return Array of request parameter names
   */
  public String[] getParameters()
  {
    Set<String> keys = getParameterMap().keySet();
    return keys.toArray(new String[keys.size()]);
  }

  /**
   * Returns the fully qualified names for any form field, when its value is a file, that was part
   * of the request.
   *
   * @return Array of file parameter names
   */
  public String[] getFileParameters()
  {
    Set<String> keys = _hashFiles.keySet();
    return keys.toArray(new String[keys.size()]);
  }

  /**
   * Returns the value associated with the specified parameter name. Typically only one value exists
   * for a given parameter, so only call this method when a single value is expected. If more than
   * one value exists, this method winds up returning the first one added.
   *
   * @param sParamName
   *          Fully qualified name of the request parameter
   * @return String value of the requested parameter
   */
  public String getParameter(String sParamName)
  {
    return getParameter(sParamName, true);
  }

  /**
   * Returns the value associated with the specified parameter name. Typically only one value exists
   * for a given parameter, so only call this method when a single value is expected. If more than
   * one value exists, this method winds up returning the first one added.
   *
   * @param sParamName
   *          Fully qualified name of the request parameter
   * @param shouldTrimParamValue
   *          Whether parameter value should be trimmed
   * @return String value of the requested parameter
   */
  public String getParameter(String sParamName, boolean shouldTrimParamValue)
  {
    // A missing or empty parameter yields "", but a stored null value is returned as null.
    List<String> params = getParameterMap().get(sParamName);
    if (params == null || params.isEmpty())
    {
      return "";
    }
    String val = params.get(0);
    if (val == null)
    {
      return null;
    }

    return shouldTrimParamValue ? val.trim() : val;
  }

  /**
   * Returns the value associated with the specified field name. Typically only one value exists for
   * a given field, so only call this method when a single value is expected. If more than one value
   * exists, this method winds up returning the first one added.
   *
   * @param sFieldName
   *          Fully qualified name of the request field
   * @return File value of the field
   */
  public File getFile(String sFieldName)
  {
    List<File> files = _hashFiles.get(sFieldName);
    if (files == null || files.isEmpty())
    {
      return null;
    }
    return files.get(0);
  }

  /**
   * Returns the File value for the field whose name is specified by the request parameter.
   *
   * @param sParamName
   *          Fully qualified name of the request parameter
   * @return File value of requested field name
   */
  public File getFileFromParameterName(String sParamName)
  {
    return getFileFromParameterName(sParamName, true);
  }

  /**
   * Returns the File value for the field whose name is specified by the request parameter.
   *
   * @param sParamName
   *          Fully qualified name of the request parameter
   * @param shouldTrimParamValue
   *          Whether parameter value should be trimmed
   * @return File value of requested field name
   */
  public File getFileFromParameterName(String sParamName, boolean shouldTrimParamValue)
  {
    // Looks up the field's value, which for a file field is the client file name, then uses it as
    // the key into the file map.
    String sFieldName = getParameter(sParamName, shouldTrimParamValue);
    List<File> files = _hashFiles.get(sFieldName);
    if (files == null || files.isEmpty())
    {
      return null;
    }
    return files.get(0);
  }

  /**
   * Returns all values associated with the specified parameter name.
   *
   * @param name
   *          Name of the request parameter
   * @return String array of values associated with the specified parameter
   */
  public String[] getParameterValues(String name)
  {
    // Unlike getParameter, a missing name yields null rather than an empty result.
    List<String> params = getParameterMap().get(name);
    if (params == null)
    {
      return null;
    }
    return params.toArray(new String[params.size()]);
  }

  /**
   * Checks if the specified parameter was part of this request.
   *
   * @param sParamName
   *          Fully qualified name of the request parameter
   * @return <code>true</code> if the parameter was part of the request; <code>false</code> if it was
   *         not.
   */
  public boolean hasParameter(String sParamName)
  {
    return getParameterMap().containsKey(sParamName);
  }

  /**
   * Returns all of the data associated with the specified field name.
   *
   * @param sFieldName
   *          Fully qualified name of the request field
   * @return File array of data associated with the specified field
   */
  public File[] getFiles(String sFieldName)
  {
    List<File> files = _hashFiles.get(sFieldName);
    if (files == null || files.isEmpty())
    {
      return null;
    }
    return files.toArray(new File[files.size()]);
  }

  /**
   * Adds file to the cache
   *
   * @param sFieldName
   * @param file
   */
  private void addFile(String sFieldName, File file)
  {
    List<File> files = _hashFiles.get(sFieldName);
    if (files == null)
    {
      files = new ArrayList<File>();
      _hashFiles.put(sFieldName, files);
    }
    files.add(file);
  }

  /**
   * Adds file to the param to file mapping, for handling several files with same parameter name.
   *
   * @param sParamName
   * @param file
   */
  private void addFileParameter(String sParamName, File file)
  {
    List<File> files = _paramToFiles.get(sParamName);
    if (files == null)
    {
      files = new ArrayList<File>();
      _paramToFiles.put(sParamName, files);
    }
    files.add(file);
  }

  /**
   * Returns all of the files associated with the specified parameter, so several files sent with
   * the same parameter name can be retrieved.
   *
   * @param sParamName
   *          Fully qualified name of the request parameter
   * @return File array of values associated with the specified parameter
   */
  public File[] getAllFileParameters(String sParamName)
  {
    List<File> files = _paramToFiles.get(sParamName);

    if (files == null || files.isEmpty())
    {
      return null;
    }
    else
    {
      return files.toArray(new File[files.size()]);
    }
  }

  /**
   * Adds an additional value to the specified parameter.
   *
   * @param sParamName
   *          Name of the request parameter
   * @param sValue
   *          Value to add to request parameter
   */
  public void addParameter(String sParamName, String sValue)
  {
    List<String> params = getParameterMap().get(sParamName);
    if (params == null)
    {
      params = new ArrayList<String>();
      getParameterMap().put(sParamName, params);
    }
    params.add(sValue);
  }

  /**
   * Adds the field name, value, and file to this instance
   *
   * @param sFieldName
   * @param sVal
   * @param file
   */
  public void addFile(String sFieldName, String sVal, File file)
  {
    // The same file is recorded three ways: the field maps to the file name, the file name maps to
    // the file, and the field maps to the file.
    addParameter(sFieldName, sVal);
    addFile(sVal, file);
    addFileParameter(sFieldName, file);
  }

  /**
   * Set the MultipartRequest Instance on the HttpServletRequest
   *
   * @param req
   * @param mr
   */
  public static void setRequestInstance(HttpServletRequest req, MultipartRequest mr)
  {
    // A null instance is rejected so getRequestInstance returning null always means none was set.
    if (mr == null)
    {
      throw new IllegalArgumentException();
    }
    req.setAttribute(MULTIPART_TKN, mr);
  }

  /**
   * Get the MultipartRequest instance from the HttpServletRequest
   *
   * @param req
   * @return mr
   */
  public static MultipartRequest getRequestInstance(HttpServletRequest req)
  {
    if (null == req)
    {
      return null;
    }
    return (MultipartRequest) req.getAttribute(MULTIPART_TKN);
  }
}
