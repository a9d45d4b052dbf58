/*
 * Mutable record of what MappingEntryFactory reads from one field's annotations and declared type.
 * AnnotationMappingFactory.preProcess then adjusts it, and createMapping consumes it. Every
 * attribute starts at a default (Input uses, not a key, Unsupported type) and is overwritten
 * through setters. The nested FieldType enum classifies the declared class into the kind of
 * mapping that createMapping switches on.
 */
package blackboard.persist.impl.mapping.annotation;

import blackboard.base.FormattedText;
import blackboard.base.Money;
import blackboard.data.ExtendedData;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class to hold basic reflection-based semantic information for a field. A class
 * field may have one of multiple "relevant" annotations, which are recorded here as
 * additional field attributes.
 */
public class MappingEntry
{

  /////////////////////////////////////////////////////////////////
  // Instance Data
  private String _name = null;
  private String _def = null;
  /**
   * The factory replaces this list with an Arrays.asList view of the annotation array, which is
   * fixed-size. getColumns hands out this same list, not a copy.
   */
  private List<String> _columns = new ArrayList<String>();
  private boolean _isLob = false;
  private boolean _isMultiByte = false;
  private Use _insertUse = Use.Input;
  private Use _updateUse = Use.Input;
  /**
   * createMapping acts on this value only when it is None.
   */
  private Use _databaseUse = Use.Input;
  private boolean _isPrimaryKey = false;
  /**
   * Stays Unsupported until setFieldType runs, and createMapping rejects entries of that type.
   */
  private FieldType _fieldType = FieldType.Unsupported;
  private Class<?> _fieldClass = null;
  private Class<?> _refersTo = null;
  private boolean _hasNullRefersTo = false;
  private String _refersToByName;
  private boolean _isSimple = false;
  private boolean _isVersioned = false;

  /////////////////////////////////////////////////////////////////
  // Methods

  public MappingEntry()
  {
  }

  public String getName()
  {
    return _name;
  }

  public void setName(final String name)
  {
    _name = name;
  }

  public String getDef()
  {
    return _def;
  }

  public void setDef(final String def)
  {
    _def = def;
  }

  public List<String> getColumns()
  {
    return _columns;
  }

  public void setColumns(final List<String> columns)
  {
    _columns = columns;
  }

  public boolean isLob()
  {
    return _isLob;
  }

  public void setLob(final boolean isLob)
  {
    _isLob = isLob;
  }

  public boolean isMultiByte()
  {
    return _isMultiByte;
  }

  public void setMultiByte(final boolean isMultiByte)
  {
    _isMultiByte = isMultiByte;
  }

  public Use getInsertUse()
  {
    return _insertUse;
  }

  public void setInsertUse(final Use insertUse)
  {
    _insertUse = insertUse;
  }

  public boolean isPrimaryKey()
  {
    return _isPrimaryKey;
  }

  public void setPrimaryKey(final boolean isPrimaryKey)
  {
    _isPrimaryKey = isPrimaryKey;
  }

  public Use getUpdateUse()
  {
    return _updateUse;
  }

  public void setUpdateUse(final Use updateUse)
  {
    _updateUse = updateUse;
  }

  public Use getDatabaseUse()
  {
    return _databaseUse;
  }

  public void setDatabaseUse(final Use databaseUse)
  {
    _databaseUse = databaseUse;
  }

  public FieldType getFieldType()
  {
    return _fieldType;
  }

  public void setFieldType(final FieldType fieldType)
  {
    _fieldType = fieldType;
  }

  public Class<?> getFieldClass()
  {
    return _fieldClass;
  }

  public void setFieldClass(final Class<?> fieldClass)
  {
    _fieldClass = fieldClass;
  }

  public Class<?> getRefersTo()
  {
    return _refersTo;
  }

  public void setRefersTo(final Class<?> refersTo)
  {
    _refersTo = refersTo;
  }

  public boolean hasNullRefersTo()
  {
    return _hasNullRefersTo;
  }

  public void setNullRefersTo(final boolean hasNullRefersTo)
  {
    _hasNullRefersTo = hasNullRefersTo;
  }

  public void setRefersToByName(final String name)
  {
    _refersToByName = name;
  }

  public String getRefersToByName()
  {
    return _refersToByName;
  }

  public boolean isSimple()
  {
    return _isSimple;
  }

  public void setSimple(final boolean isSimple)
  {
    _isSimple = isSimple;
  }

  /**
   * @return True if this is a {@link RowVersion} column that should be updated when a mapping update
   */
  public boolean isVersioned()
  {
    return _isVersioned;
  }

  /**
   * Set whether this is a {@link RowVersion} column that should be updated when a mapping update
   *
   * @param isVersioned
   */
  public void setIsVersioned(boolean isVersioned)
  {
    _isVersioned = isVersioned;
  }

  /**
   * Types of fields that are supported by the factory
   */
  public enum FieldType
  {
    /**
     * fromClass tests the constants in this order and returns the first match, so declaration
     * order decides any class that would match two of them.
     */
    String (new Class<?>[]{String.class}),
    Id (new Class<?>[]{Id.class}),
    Boolean (new Class<?>[]{Boolean.class,boolean.class}),
    Calendar (new Class<?>[]{Calendar.class}),
    JavaEnum (new Class<?>[]{Enum.class}),// Enum as the matching class should cause it to match any enum.
    Integer (new Class<?>[]{Integer.class,int.class}),
    Double (new Class<?>[]{Double.class,double.class}),
    Float (new Class<?>[]{Float.class,float.class}),
    Long (new Class<?>[]{Long.class,long.class}),
    FormattedText (new Class<?>[]{FormattedText.class}),
    RowVersion (new Class<?>[]{RowVersion.class}),
    ExtendedData (new Class<?>[]{ExtendedData.class}),
    Money (new Class<?>[]{Money.class}),
    DataType (new Class<?>[]{DataType.class}),
    JoinEntity (new Class<?>[] { List.class }),
    Unsupported (null); // fallback when no other type matches
    
    
    FieldType(final Class<?>[] matchingClasses)
    {
      _matchingClasses = matchingClasses;
    }

    /**
     * False only for Unsupported, the only constant constructed with a null array.
     */
    public boolean isSupported()
    {
      return _matchingClasses != null;
    }

    /**
     * isAssignableFrom is true for a primitive only against the same primitive, which is why
     * wrapper and primitive are both listed. For example, long.class matches no earlier constant
     * and matches long.class under Long. ArrayList gives JoinEntity because List is assignable
     * from it. int[] or Object gives Unsupported.
     */
    public static final FieldType fromClass(final Class<?> clazz)
    {
      for (FieldType type : FieldType.values())
      {
        if (type._matchingClasses != null)
          for (Class<?> matchingClazz : type._matchingClasses)
            if (matchingClazz.isAssignableFrom(clazz))
              return type;
      }
      return FieldType.Unsupported;
    }

    /**
     * The field initializer runs before the constructor body, which then replaces null with the
     * constant's array.
     */
    Class<?>[] _matchingClasses = null;
  };

}
