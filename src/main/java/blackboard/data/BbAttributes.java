package blackboard.data;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a flexible and dynamic way to attach typed, named attributes to
 * objects.
 */
@PublicAPI
public class BbAttributes implements Cloneable, Serializable
{
  private static final long serialVersionUID = -279276041185077417L;

  /**
   * Default value for Integers, returned by getSafeInteger when the attribute
   * has no value. Callers may compare against it to treat -1 as an
   * uninitialized or unknown value.
   */
  public static final Integer SAFE_INTEGER = -1;

  /**
   * Default value for Longs, returned by getSafeLong when the attribute has no
   * value. Callers may compare against it to treat -1 as an uninitialized or
   * unknown value.
   */
  public static final Long SAFE_LONG = -1l;

  /**
   * Default value for Floats, returned by getSafeFloat when the attribute has
   * no value. Callers may compare against it to treat -1 as an uninitialized
   * or unknown value.
   */
  public static final Float SAFE_FLOAT = new Float(-1.0f);

  /**
   * Default value for Doubles, returned by getSafeDouble when the attribute
   * has no value. Callers may compare against it to treat -1 as an
   * uninitialized or unknown value.
   */
  public static final Double SAFE_DOUBLE = new Double(-1.0d);

  /**
   * Default value for Booleans, returned by getSafeBoolean when the attribute
   * has no value.
   */
  public static final Boolean SAFE_BOOLEAN = Boolean.FALSE;

  /**
   * Default value for Strings, returned by getSafeString when the attribute
   * has no value.
   */
  public static final String SAFE_STRING = "";

  /**
   * Default value for Ids, returned by getSafeId when the attribute has no
   * value.
   */
  public static final Id SAFE_ID = Id.UNSET_ID;

  /**
   * Default value for FormattedTexts, returned by getSafeFormattedText when
   * the attribute has no value.
   */
  public static final FormattedText SAFE_FORMATTED_TEXT = new FormattedText();

  /* All BbAttribute objects by name, kept in insertion order */
  private Map<String, BbAttribute> _map = null;

  /**
   * The dirty flag; a new object starts out dirty.
   */
  private boolean _bIsDirty = true;

  /**
   * Constructs an instance of this class
   */
  public BbAttributes()
  {
    init();
  }

  private void init()
  {
    // LinkedHashMap keeps attributes in insertion order, which getBbAttributeList and toString
    // rely on. A plain HashMap would make that order arbitrary.
    _map = new LinkedHashMap<String, BbAttribute>();
  }

  /**
   * Generic Get method used by the various public get methods.
   * 
   * @param strName
   *          The name of the attribute.
   * @param eType
   *          The data type of the attribute being requested.
   * @return An object of the specified type, or null if the attribute is not
   *         defined.
   * @throws BbAttributeException
   *           If there is a conflict between the requested type and the
   *           stored type.
   */
  protected Object getValue(String strName, BbAttribute.Type eType)
      throws BbAttributeException
  {
    // The types are compared only when the name exists. An unknown name gives null for every type
    // and never throws.
    BbAttribute attrib = getBbAttribute(strName);

    if (attrib != null)
    {
      // The requested attribute is defined

      if (attrib.getType() == eType)
      {
        // This passed the test, so return the value
        return attrib.getValue();
      }
      // The types do not match
      throw new BbAttributeException("The requested attribute \"" + strName
                                     + "\" can not be retrieved as the specified"
                                     + " type. The attribute is of type "
                                     + attrib.getType()
                                     + " and is being retrieved as type "
                                     + eType + ".");
    }

    // The requested attribute is NOT defined so returning null
    return null;
  }

  /**
   * Returns true if an attribute with the given name exists, whatever its
   * type, and false otherwise.
   */
  public boolean hasAttribute(String name)
  {
    // True even when the stored value is null, because setting null still creates an entry.
    return _map.containsKey( name );
  }

  /**
   * Generic Set method used by the various public set methods.
   * 
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The value to also store with the attribute.
   * @param eType
   *          The data type of the attribute being requested.
   * @throws BbAttributeException
   *           If there is a conflict between the requested type and the
   *           stored type.
   */
  protected void setValue(String strName, Object val, BbAttribute.Type eType)
      throws BbAttributeException
  {
    // A name whose stored value is null still has an attribute entry. So its original type stays
    // fixed and is checked on every later set.
    BbAttribute attrib = getBbAttribute(strName);

    if (attrib != null)
    {
      // This is requesting to set an attribute that IS defined
      if (attrib.getType() != eType)
      {
        // but the type does not match
        throw new BbAttributeException("The requested attribute \"" + strName
                                       + "\" can not be set because the provided"
                                       + " value is the wrong type. The attribute"
                                       + " is of type " + attrib.getType()
                                       + " and the provided value is of type "
                                       + eType + ".");
      }

      // types match, just set the value
      attrib.setValue(val);
    }
    else
    {
      // requested to set an attribute that IS NOT defined
      // we should insert it, not set it
      _map.put(strName, new BbAttribute(eType, strName, val, this));
    }
  }

  // INTEGER //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as an Integer.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Integer getInteger(String strName) throws BbAttributeException
  {
    return (Integer) getValue(strName, BbAttribute.Type.INTEGER);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_INTEGER field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Integer getSafeInteger(String strName) throws BbAttributeException
  {
    Integer val = getInteger( strName );
    // Null here means either no attribute of that name or one stored with a null value; both
    // return SAFE_INTEGER. A stored -1 cannot be told apart from a missing value.
    if ( val == null )
    {
      return SAFE_INTEGER;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The integer to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setInteger(String strName, int val) throws BbAttributeException
  {
    // The int overload only boxes the value, so both overloads store the attribute as INTEGER.
    setInteger(strName, Integer.valueOf(val));
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The integer to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setInteger(String strName, Integer val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.INTEGER);
  }

  // LONG //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a long.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Long getLong(String strName) throws BbAttributeException
  {
    return (Long) getValue(strName, BbAttribute.Type.LONG);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_LONG field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Long getSafeLong(String strName) throws BbAttributeException
  {
    Long val = getLong( strName );
    if ( val == null )
    {
      return SAFE_LONG;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The long to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setLong(String strName, long val) throws BbAttributeException
  {
    // The long overload only boxes the value, so both overloads store the attribute as LONG.
    setLong(strName, Long.valueOf(val));
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The long to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setLong(String strName, Long val) throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.LONG);
  }

  // FLOAT //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a Float.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Float getFloat(String strName) throws BbAttributeException
  {
    return (Float) getValue(strName, BbAttribute.Type.FLOAT);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_FLOAT field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Float getSafeFloat(String strName) throws BbAttributeException
  {
    Float val = getFloat( strName );
    if ( val == null )
    {
      return SAFE_FLOAT;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The float to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setFloat(String strName, float val) throws BbAttributeException
  {
    setFloat(strName, new Float(val));
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The float to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setFloat(String strName, Float val) throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.FLOAT);
  }

  // DOUBLE //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a Double.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Double getDouble(String strName) throws BbAttributeException
  {
    return (Double) getValue(strName, BbAttribute.Type.DOUBLE);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_DOUBLE field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Double getSafeDouble(String strName) throws BbAttributeException
  {
    Double val = getDouble( strName );
    if ( val == null )
    {
      return SAFE_DOUBLE;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The double to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setDouble(String strName, double val) throws BbAttributeException
  {
    setDouble(strName, new Double(val));
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The double to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setDouble(String strName, Double val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.DOUBLE);
  }

  // BOOLEAN //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a boolean.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Boolean getBoolean(String strName) throws BbAttributeException
  {
    return (Boolean) getValue(strName, BbAttribute.Type.BOOLEAN);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_BOOLEAN field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Boolean getSafeBoolean(String strName) throws BbAttributeException
  {
    Boolean val = getBoolean( strName );
    if ( val == null )
    {
      return SAFE_BOOLEAN;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The boolean to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setBoolean(String strName, boolean val)
      throws BbAttributeException
  {
    setBoolean(strName, (val ? Boolean.TRUE : Boolean.FALSE));
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The boolean to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setBoolean(String strName, Boolean val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.BOOLEAN);
  }

  // STRING //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a String.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public String getString(String strName) throws BbAttributeException
  {
    return (String) getValue(strName, BbAttribute.Type.STRING);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_STRING field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public String getSafeString(String strName) throws BbAttributeException
  {
    String val = getString( strName );
    if ( val == null )
    {
      return SAFE_STRING;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The String to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setString(String strName, String val) throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.STRING);
  }

  // CALENDAR //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a Calendar.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Calendar getCalendar(String strName) throws BbAttributeException
  {
    return (Calendar) getValue(strName, BbAttribute.Type.CALENDAR);
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The Calendar to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setCalendar(String strName, Calendar val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.CALENDAR);
  }

  // OBJECT //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as an Object.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Object getObject(String strName) throws BbAttributeException
  {
    return getValue(strName, BbAttribute.Type.OBJECT);
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The Object to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setObject(String strName, Object val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.OBJECT);
  }

  /**
   * Creates or updates an OBJECT attribute with a null value and then calls
   * the attribute's no-argument setValue().
   * 
   * @param strName
   *          The name of the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setObject(String strName)
      throws BbAttributeException
  {
    setValue(strName, null, BbAttribute.Type.OBJECT);
    // setValue above leaves an attribute under this name, either new or existing with a matching
    // type. So getBbAttribute cannot return null here. A type mismatch throws before this line is
    // reached.
    getBbAttribute(strName).setValue();
  }

  // IDs//

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as an ID.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Id getId(String strName) throws BbAttributeException
  {
    return (Id) getValue(strName, BbAttribute.Type.ID);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_ID field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public Id getSafeId(String strName) throws BbAttributeException
  {
    Id val = getId( strName );
    if ( val == null )
    {
      return SAFE_ID;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The ID to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setId(String strName, Id val) throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.ID);
  }

  // CUSTOM TYPES //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a BbEnum.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public BbEnum getBbEnum(String strName) throws BbAttributeException
  {
    return (BbEnum) getValue(strName, BbAttribute.Type.BBENUM);
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The BbEnum to set as a new value for the attribute
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setBbEnum(String strName, BbEnum val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.BBENUM);
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a Java enum.
   */
  public Enum<?> getJavaEnum(String strName)
  {
    // Unlike the other getters, this one declares no BbAttributeException, but a type mismatch
    // still throws one from getValue.
    return (Enum<?>) getValue(strName, BbAttribute.Type.JAVAENUM);
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The Java enum to set as a new value for the attribute.
   */
  public void setJavaEnum(String strName, Enum<?> val)
  {
    // Like getJavaEnum, this declares no exception, but setting a name already stored with another
    // type throws.
    setValue(strName, val, BbAttribute.Type.JAVAENUM);
  }

  // FORMATTED TEXT //

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as a FormattedText object.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public FormattedText getFormattedText(String strName)
      throws BbAttributeException
  {
    return (FormattedText) getValue(strName, BbAttribute.Type.FORMATTEDTEXT);
  }

  /**
   * 
   * @param strName The name of the attribute.
   * @return The value of the underlying attribute if it is not null, <i>or</i>
   *         the value of the SAFE_FORMATTED_TEXT field otherwise.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public FormattedText getSafeFormattedText(String strName) throws BbAttributeException
  {
    FormattedText val = getFormattedText( strName );
    if ( val == null )
    {
      // The same shared FormattedText instance is returned to every caller, so any change one
      // caller makes to it is seen by the others.
      return SAFE_FORMATTED_TEXT;
    }
    return val;
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The FormattedText object to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setFormattedText(String strName, FormattedText val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.FORMATTEDTEXT);
  }

  // BB OBJECT

  /**
   * @param strName
   *          The name of the attribute.
   * @return The attribute as an IBbObject.
   * @throws BbAttributeException
   *           If attempting to retrieve an attribute of differing type.
   */
  public IBbObject getBbObject(String strName) throws BbAttributeException
  {
    return (IBbObject) getValue(strName, BbAttribute.Type.BBOBJECT);
  }

  /**
   * @param strName
   *          The name of the attribute.
   * @param val
   *          The Object to set as a new value for the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setBbObject(String strName, IBbObject val)
      throws BbAttributeException
  {
    setValue(strName, val, BbAttribute.Type.BBOBJECT);
  }

  /**
   * Creates or updates a BBOBJECT attribute with a null value and then calls
   * the attribute's no-argument setValue().
   * 
   * @param strName
   *          The name of the attribute.
   * @throws BbAttributeException
   *           If attempting to set an attribute of differing existing type.
   */
  public void setBbObject(String strName)
      throws BbAttributeException
  {
    setValue(strName, null, BbAttribute.Type.BBOBJECT);
    // As in setObject(String), the attribute is sure to exist once setValue returns. A BBOBJECT
    // type mismatch throws before this line.
    getBbAttribute(strName).setValue();
  }

  // BB ATTRIBUTES //

  /**
   * Adds the attribute unless one with the same name already exists, and
   * marks this object dirty when it is added.
   * 
   * @param theAttrib
   *          An attribute to add.
   * @deprecated Do not use this method.
   */
  @Deprecated
  public void addBbAttribute(BbAttribute theAttrib)
  {
    // An existing attribute with the same name is kept unchanged, and the dirty flag stays as it
    // was.
    if (!_map.containsKey(theAttrib.getName()))
    {
      _map.put(theAttrib.getName(), theAttrib);
      setIsDirty(true);
    }
  }

  /**
   * Inserts attributes into the owner BbAttributes list. Attributes with the
   * same name will be replaced.
   * 
   * @param attribs
   *          The attributes to copy.
   */
  public void addBbAttributes(BbAttributes attribs)
  {
    // The same BbAttribute objects end up in both maps; they are not copied. They still refer to
    // their original owner, and later changes to one are seen through both. Names already present
    // here are replaced.
    _map.putAll(attribs._map);
    setIsDirty(true);
  }

  /**
   * Removes the named attribute. Does nothing if strName is an unknown
   * attribute. The dirty flag is not changed.
   * 
   * @param strName
   *          The key of the attribute to remove.
   */
  public void removeBbAttribute(String strName)
  {
    BbAttribute attrib = getBbAttribute(strName);
    if (attrib == null)
    {
      return;
    }

    // The dirty flag is not touched, so removing an attribute alone does not mark this object for
    // update.
    _map.remove(strName);
  }

  /**
   * @param strName
   *          The key of the attribute to retrieve.
   * @return The attribute itself, not its value.
   */
  public BbAttribute getBbAttribute(String strName)
  {
    return _map.get(strName);
  }

  /**
   * 
   * @return Has something changed in this entity to warrant an update?
   */
  public boolean getIsDirty()
  {
    return _bIsDirty;
  }

  /**
   * Sets the dirty flag for this object. Attributes are only updated when
   * setting dirty to false.
   * 
   * @param bIsDirty
   *          The dirty bit
   */
  public void setIsDirty(boolean bIsDirty)
  {
    _bIsDirty = bIsDirty;

    // Setting true marks only this object; the attributes keep their own flags. Clearing it also
    // clears every attribute, so a later save does not see stale per-attribute changes.
    if (!bIsDirty)
    {
      // clearing the flag also clears it on every attribute
      Iterator<BbAttribute> itr = _map.values().iterator();
      while (itr.hasNext())
      {
        itr.next().setIsDirty(false);
      }
    }
  }

  /**
   * This method sets the dirty bit for itself as well as the object's
   * attributes as indicated by the parameter.
   * 
   * @param bIsDirty
   *          The dirty bit
   */
  public void setIsDirtyCascading(boolean bIsDirty)
  {
    // Unlike setIsDirty, this pushes both true and false down to every attribute.
    _bIsDirty = bIsDirty;
    Iterator<BbAttribute> itr = _map.values().iterator();
    while (itr.hasNext())
    {
      itr.next().setIsDirty(bIsDirty);
    }
  }

  /**
   * This method sets the isSet bits for the object's BbAttributes.
   * 
   * @param bIsSet
   *          The isSet value
   */
  public void setIsSetCascading(boolean bIsSet)
  {
    Iterator<BbAttribute> itr = _map.values().iterator();
    while (itr.hasNext())
    {
      itr.next().setIsSet(bIsSet);
    }
  }

  /**
   * Clears the dirty flags of this object and every attribute, and clears each attribute's isSet
   * flag. Values are kept.
   */
  public void reset()
  {
    _bIsDirty = false;
    for( BbAttribute attrib : _map.values() )
    {
      attrib.setIsDirty( false );
      attrib.setIsSet( false );
    }
  }

  /**
   * Retrieves the attributes as a list, in insertion order.
   */
  public List<BbAttribute> getBbAttributeList()
  {
    // Returns a new list, so changes to the list do not change the map. The BbAttribute objects in
    // it are the live ones.
    return new ArrayList<BbAttribute>(_map.values());
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone() copies the reference to this object's map. The new map created by init() keeps
    // the clone from sharing, and changing, the original's attributes.
    final BbAttributes bbAtts = (BbAttributes)super.clone();
    // This must run before the loop below. Otherwise setValue would find the original's
    // BbAttribute objects and update them in place, so the original would change too.
    bbAtts.init();
    final Iterator<BbAttribute> itr = _map.values().iterator();
    while (itr.hasNext())
    {
      final BbAttribute bbAtt = itr.next();
      // Each attribute is rebuilt with this clone as its owner. The value object itself is passed
      // as it is. The dirty and isSet flags of the source attributes are not carried over, and the
      // clone's own dirty flag is copied from this object by super.clone().
      bbAtts.setValue(bbAtt.getName(), bbAtt.getValue(), bbAtt.getType());
    }
    return bbAtts;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    // The format is whatever LinkedHashMap.toString gives, with entries in insertion order.
    buf.append(_map.toString());

    return buf.toString();
  }
}
