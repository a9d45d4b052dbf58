/*
 * Holds a report's parameters by name in insertion order, each pairing its ParameterInfo with a
 * value and a user-provided flag, alongside separate named groups of cascading string values.
 * Lookups by an unknown name return null or false, and setters for an unknown name do nothing, so
 * a parameter must be added before its value or flag can be set.
 */
package blackboard.platform.reporting;

import blackboard.util.StringUtil;
import blackboard.util.XSSUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The parameters of a report. This class is essentially a map of parameterName
 * -> parameter value, kept in insertion order.
 */
public class ReportParameters implements Iterable<String>
{
  /**
   * A LinkedHashMap, so iteration yields names in the order first added; re-adding a name keeps
   * its place but replaces its entry.
   */
  private final HashMap<String, Parameter> _parameters = new LinkedHashMap<String, Parameter>();
  private LinkedHashMap<String, ArrayList<String>> _cascadingParamValues = new LinkedHashMap<String, ArrayList<String>>();

  public void add(ParameterInfo pInfo)
  {
    add(pInfo, null);
  }

  public void add(ParameterInfo pInfo, Object value)
  {
    // Keyed by the info's name; adding the same name again replaces the value and resets the
    // user-provided flag to false.
    _parameters.put(pInfo.getName(), new Parameter(pInfo, value));
  }

  public void remove(String paramName)
  {
    _parameters.remove(paramName);
  }

  public Object getValue(String paramName)
  {
    Parameter parameter = _parameters.get(paramName);
    if(parameter != null)
    {
      return parameter.getValue();
    }
    else
    {
      return null;
    }
  }

  public void setValue(String paramName, Object value)
  {
    Parameter parameter = _parameters.get(paramName);
    if(parameter != null)
    {
      parameter.setValue(value);
    }
  }

  public boolean hasValue(String paramName)
  {
    Parameter parameter = _parameters.get(paramName);
    if(parameter != null)
    {
      Object object = parameter.getValue();
      // An empty String counts as no value, the same as null; any other object, even an empty
      // collection, counts as a value.
      if((object == null) || ((object instanceof String) && StringUtil.isEmpty((String) object)))
      {
        return false;
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  public ParameterInfo getInfo(String paramName)
  {
    Parameter parameter = _parameters.get(paramName);
    if(parameter != null)
    {
      return parameter.getParameterInfo();
    }
    else
    {
      return null;
    }
  }

  public int size()
  {
    return _parameters.size();
  }

  public Iterator<String> iterator()
  {
    return _parameters.keySet().iterator();
  }

  public void setUserProvided(String paramName, boolean isUserProvided)
  {
    Parameter parameter = _parameters.get(paramName);
    if(parameter != null)
    {
      parameter.setUserProvided(isUserProvided);
    }
  }

  public boolean isUserProvided(String paramName)
  {
    Parameter parameter = _parameters.get(paramName);
    if(parameter != null)
    {
      return parameter.isUserProvided();
    }
    else
    {
      return false;
    }
  }

  public Object[] getCascadingParamValues(String cascadingParamGroupName)
  {
    // An unknown group gives an empty array, never null.
    if(_cascadingParamValues.get(cascadingParamGroupName) != null)
      return _cascadingParamValues.get(cascadingParamGroupName).toArray();
    else
      return new Object[0];
  }

  public void setCascadingParamValues(String cascadingParamGroupName, String[] cascadingParamValues)
  {
    if(_cascadingParamValues.get(cascadingParamGroupName) != null)
    {
      // The group's list is replaced by a growable copy of the array, so later
      // addCascadingParamValue calls append without touching the caller's array.
      _cascadingParamValues.put(cascadingParamGroupName, new ArrayList<String>(Arrays.asList(cascadingParamValues)));
    }
    else
    {
      ArrayList<String> values = new ArrayList<String>(Arrays.asList(cascadingParamValues));
      _cascadingParamValues.put(cascadingParamGroupName, values);
    }
  }

  public void addCascadingParamValue(String cascadingParamGroupName, String cascadingParamValue)
  {
    // Appends to the group's list, creating it with this one value the first time the group is
    // seen.
    if(_cascadingParamValues.get(cascadingParamGroupName) != null)
    {
      _cascadingParamValues.get(cascadingParamGroupName).add(cascadingParamValue);
    }
    else
    {
      ArrayList<String> values = new ArrayList<String>();
      values.add(cascadingParamValue);
      _cascadingParamValues.put(cascadingParamGroupName, values);
    }
  }

  private static class Parameter
  {
    private ParameterInfo _pInfo = null;
    private Object _value = null;
    private boolean _isUserProvided = false;

    public Parameter(ParameterInfo pInfo, Object value)
    {
      _pInfo = pInfo;
      _value = value;
    }

    public ParameterInfo getParameterInfo()
    {
      return _pInfo;
    }

    public Object getValue()
    {
      return _value;
    }

    public void setValue(Object value)
    {
      _value = value;
    }

    public boolean isUserProvided()
    {
      return _isUserProvided;
    }

    public void setUserProvided(boolean isUserProvided)
    {
      _isUserProvided = isUserProvided;
      // Setting the flag also copies the current value, escaped by XSSUtil, into the parameter
      // info as its default; the value is cast to String here, so it must be a String or null when
      // this is called.
      _pInfo.setDefaultValue(XSSUtil.escape((String) _value));
    }
  }
}
