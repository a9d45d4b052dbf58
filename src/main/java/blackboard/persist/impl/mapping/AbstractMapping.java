package blackboard.persist.impl.mapping;

import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * AbstractMapping is an abstract representation of a {@link Mapping}.
 * 
 * @see blackboard.persist.impl.mapping.Mapping
 */
public abstract class AbstractMapping implements Mapping
{
  protected boolean _isDynamic = false;

  /**
   * Constructs a mapping with the specified name, insert use, update use and 
   * primary key attribute.
   * 
   * @param strName
   * @param eInsertUse
   * @param eUpdateUse 
   * @param isPrimaryKey
   */
  public AbstractMapping(String strName, Use eInsertUse, Use eUpdateUse, boolean isPrimaryKey)
  {
    // The physical name is left unset here, so getPhysicalName falls back to this name until
    // setPhysicalName is called.
    _name = strName;
    _insertUse = eInsertUse;
    _updateUse = eUpdateUse;
    _isPrimaryKey = isPrimaryKey;
  }

  private String _name = null;
  public String getName()
  {
    return _name;
  }
  public void setName(String name)
  {
    _name = name;
  }
  
  private String _physicalName = null;
  /**
   * Returns the physical name when one is set, otherwise the logical property name.
   */
  public String getPhysicalName()
  {
    if (null != _physicalName)
      return _physicalName;
    else
      return _name;
  }
  public void setPhysicalName(String physicalName)
  {
    _physicalName = physicalName;
  }

  public boolean isDynamic()
  {
    return _isDynamic;
  }

  /**
   * Returns the default prefix which is TABLE.
   * 
   * @see blackboard.persist.impl.mapping.Mapping#getPrefix()
   */
  public Prefix getPrefix()
  {
    return Prefix.TABLE;
  }

  private Use _insertUse = null;
  public Use getInsertUse()
  {
    return _insertUse;
  }

  private Use _updateUse = null;
  public Use getUpdateUse()
  {
    return _updateUse;
  }

  private Use _databaseUse = null;
  public Use getDatabaseUse()
  {
    return _databaseUse;
  }
  public void setDatabaseUse(Use databaseUse)
  {
    _databaseUse = databaseUse;
  }
  
  private boolean _isPrimaryKey = false;
  public boolean getIsPrimaryKey()
  {
    return _isPrimaryKey;
  }

  protected String buildColumnName(String strTableAlias, String strColumnName)
  {
    return MappingUtils.buildColumnAlias(strTableAlias, strColumnName);
  }

  /**
   * Clone the mapping.
   * 
   * @see java.lang.Object#clone()
   */
  public Object clone()
  {
    try
    {
      // The copy is shallow: name, uses and other fields are shared with the original.
      return super.clone();
    }
    catch (CloneNotSupportedException err)
    {
      // This error should never happen.
      throw new InternalError(err.getMessage());
    }
  }
  
  /**
   * Obtain the root element for the mapping
   * 
   * @param e
   * @return
   */
  protected Element getRootElement(Element e)
  {
    // Finds the child element whose name matches this mapping's property name.
    return XmlUtil.findElementByName(e, getName());
  }
  
  /**
   * Will throw an UnsupportedOperationException
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(org.w3c.dom.Element)
   */
  public Object unmarshall(Element e) throws PersistenceException
  {
    // Subclasses that support XML must override both this and marshall.
    throw new UnsupportedOperationException("Not implemented");
  }
  
  /**
   * Will throw an UnsupportedOperationException
   * @see blackboard.persist.impl.mapping.Mapping#marshall(org.w3c.dom.Document, java.lang.Object)
   */
  public Element marshall(Document doc, Object val) throws PersistenceException
  {
    throw new UnsupportedOperationException("Not implemented");
  }
}
