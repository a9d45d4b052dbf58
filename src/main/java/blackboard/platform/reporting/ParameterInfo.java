/*
 * Mutable bean describing one report parameter: its name, display text, value type, and its bounds
 * and default held as strings, plus flags for required, multi-select and validity. Parameters in a
 * cascading group are linked through parent and child references. isLeafchild uses those links to
 * tell which parameter ends the chain. Type maps each supported parameter kind to the Java class
 * its values use.
 */
package blackboard.platform.reporting;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Currency;
import java.util.Date;

/**
 * Simple model representing information known about a report parameter.
 * 
 */
public class ParameterInfo
{
  private String _name = null;
  private String _description = null;
  private String _promptText = null;
  /**
   * By default a parameter is a String type, valid, optional and single-select; min, max and
   * default stay null unless they are set.
   */
  private Type _type = Type.String;
  private String _minValue = null;
  private String _maxValue = null;
  private String _defaultValue = null;
  private boolean _bRequired = false;
  private boolean _multiSelect = false;
  private boolean _isCascadingParam = false; //true if this is a cascading param, false otherwise  
  /**
   * ParameterizedReport passes this group name, together with the known values, to set the values
   * of the whole cascading group.
   */
  private String _cascadingParamGrpName = null;
  /**
   * The parent and child links are set independently: setting one side of a link does not set the
   * other.
   */
  private ParameterInfo _parentInfo = null;
  private ParameterInfo _childInfo = null;
  private boolean _isValid = true;
  
  public ParameterInfo()
  {
    
  }
  
  public String getName()
  {
    return _name;
  }
  public void setName(String name)
  {
    _name = name;
  }
  public String getDescription()
  {
    return _description;
  }
  public void setDescription(String description)
  {
    _description = description;
  }
  public String getPromptText()
  {
    return _promptText;
  }
  public void setPromptText(String promptText)
  {
    _promptText = promptText;
  }
  public Type getType()
  {
    return _type;
  }
  public void setType(Type type)
  {
    _type = type;
  }
  public String getMinValue()
  {
    return _minValue;
  }
  public void setMinValue(String minValue)
  {
    _minValue = minValue;
  }
  public String getMaxValue()
  {
    return _maxValue;
  }
  public void setMaxValue(String maxValue)
  {
    _maxValue = maxValue;
  }
  public String getDefaultValue()
  {
    return _defaultValue;
  }
  public void setDefaultValue(String defaultValue)
  {
    _defaultValue = defaultValue;
  }
  public boolean isRequired()
  {
    return _bRequired;
  }
  public void setRequired(boolean required)
  {
    _bRequired = required;
  }
  public boolean isMultiSelect()
  {
    return _multiSelect;
  }
  public void setMultiSelect(boolean multiSelect)
  {
    _multiSelect = multiSelect;
  }

  public boolean isCascadingParam()
  {
    return _isCascadingParam;
  }

  public void setCascadingParam(boolean isCascadingParam)
  {
    _isCascadingParam = isCascadingParam;
  }

  public String getCascadingParamGrpName()
  {
    return _cascadingParamGrpName;
  }

  public void setCascadingParamGrpName(String cascadingParamGrpName)
  {
    _cascadingParamGrpName = cascadingParamGrpName;
  }
  
  public ParameterInfo getParentInfo()
  {
    return _parentInfo;
  }
  
  public void setParentInfo(ParameterInfo parentInfo)
  {
    _parentInfo = parentInfo;
  }

  public void setChildInfo(ParameterInfo childInfo)
  {
    _childInfo = childInfo;
  }

  public ParameterInfo getChildInfo()
  {
    return _childInfo;
  }
  
  public boolean isLeafchild()
  {
    // True only for the last link of a chain, meaning a parameter with a parent and no child. A
    // standalone parameter with neither link is not a leaf, and neither is the head, which has a
    // child but no parent.
    if(_childInfo == null && _parentInfo != null)
      return true;
    else
      return false;
  }

  public boolean isValid()
  {
    return _isValid;
  }  

  public void setValid(boolean isValid)
  {
    _isValid = isValid;
  }
  
  /**
   * Type of target parameter
   */
  public enum Type
  {
    /**
     * Number maps to Double and DateTime to java.sql.Timestamp; Date uses java.util.Date, while
     * Time uses java.sql.Time.
     */
    Integer(Integer.class),
    Number(Double.class),
    String(String.class),
    Currency(Currency.class),
    Boolean(Boolean.class),
    Date(Date.class),
    Time(Time.class),
    DateTime(Timestamp.class);

    private final Class<?> _javaClass;

    Type(Class<?> cls)
    {
      _javaClass = cls;
    }

    public Class<?> getJavaClass()
    {
      return _javaClass;
    }
  }

}
