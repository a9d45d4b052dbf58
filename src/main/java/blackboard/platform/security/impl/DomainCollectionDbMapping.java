package blackboard.platform.security.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.security.DomainCollection;
import blackboard.util.ReflectionUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A database mapping for DomainCollection
 *
 */
public class DomainCollectionDbMapping extends AbstractMapping
{

  private final DomainCollection.Type _collType;
  protected final String _prefix;
  private final static Map<DomainCollection.Type, String> PREFIX_MAP = new HashMap<DomainCollection.Type, String>();

  static
  {
    PREFIX_MAP.put(DomainCollection.Type.Course, "crs");
    PREFIX_MAP.put(DomainCollection.Type.Organization, "org");
    PREFIX_MAP.put(DomainCollection.Type.User, "usr");
    PREFIX_MAP.put(DomainCollection.Type.Tab, "tab");
    PREFIX_MAP.put(DomainCollection.Type.Module, "mod");
  }

  protected final List<Mapping> _mappingList = new ArrayList<Mapping>();

  /**
   * Creates a new DomainCollectionDbMapping object.
   *
   * @param name The database field name of this mapping.
   * @param type The collection type
   */
  public DomainCollectionDbMapping(String name, DomainCollection.Type type)
  {
    super(name, Mapping.Use.INPUT, Mapping.Use.INPUT, false);

    _collType = type;
    // An unlisted type gives a null prefix, and the column names below would then start with
    // "null".
    _prefix = PREFIX_MAP.get(type);

    _mappingList.add(new JavaEnumMapping("includeObjects", _prefix + "_include_crit", Mapping.Use.INPUT,
        Mapping.Use.INPUT, DomainCollection.Include.values()));
    _mappingList.add(new BooleanMapping("checkAvailability", _prefix + "_check_availability_ind", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    _mappingList.add(new BooleanMapping("availabilityValue", _prefix + "_check_availability_val", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
    _mappingList.add(new BooleanMapping("checkList", _prefix + "_check_list_ind", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));
  }

  /**
   * Retrieves an instance of the DomainCollection. By default the Domain collection represented by this mapping is
   * retrieved. Derived classes can override this method so that mapping of a derived DomainColection can be made.
   *
   * @return The domain collection
   */
  protected DomainCollection getCollectionInstance()
  {
    return DomainCollection.Type.getCollectionInstance(_collType);
  }

  /**
   * Returns the names of the columns required to marshall or unmarshall
   * the collection.
   *
   * @return a String array containing the column names.
   */
  public String [] getColumns()
  {
    List<String> list = new ArrayList<String>();

    for(Mapping mapping : _mappingList)
    {
      // Mappings with no insert or update use are skipped, so the column list matches exactly the
      // values marshall writes.
      if(mapping.getUpdateUse() == Mapping.Use.NONE || mapping.getInsertUse() == Mapping.Use.NONE)
        continue;

      // Only the first column of each mapping is used, so each mapping here is assumed to span one
      // column.
      list.add(mapping.getColumns()[0]);
    }

    return list.toArray(new String[list.size()]);
  }

  /**
   * This method puts the values of the collection into the PreparedStatement,
   * starting at nStartPos.  If needed, the container object will be
   * used to marshall the values.
   *
   * @param container the database container
   * @param stmt      the prepared statement
   * @param nStartPos the starting column index for the prepared statement
   * @param obj       the value to put into the prepared statement
   *
   * @return the number of values placed into the prepared statement
   */
  public int marshall (Container container, PreparedStatement stmt, int nStartPos, Object obj)
    throws SQLException, 	PersistenceException
  {
    // This counts only the mappings that were written, so the caller can advance its parameter
    // index by the returned value.
    int i = 0;

    for(Mapping mapping : _mappingList)
    {
      // This filter must match getColumns, or statement parameters will no longer line up with the
      // column list.
      if(mapping.getUpdateUse() == Mapping.Use.NONE || mapping.getInsertUse() == Mapping.Use.NONE)
        continue;

      String name = mapping.getName();

      // Each value is read by reflection from the property named by the mapping, so mapping names
      // must match bean properties of the collection.
      mapping.marshall(container, stmt, nStartPos + i,
          ReflectionUtil.getPropertyValue(name, obj));

      ++i;
    }

    return i;
  }

  /**
   * This method prepares the PreparedStatement for the return of a value.
   *
   * @param stmt      the callable statement
   * @param nStartPos the starting column index for the prepared statement
   */
  public void registerOutParameter (CallableStatement stmt, int nStartPos)
  {
    /* Do nothing */
  }

  /**
   * Unmarshalling from a CallableStatement is not supported for collections.
   *
   * @param container the database container
   * @param stmt      the prepared statement
   * @param nStartPos the starting column index for the prepared statement
   *
   * @return always null
   */
  public Object unmarshall (Container container, CallableStatement stmt, int nStartPos)
  {
    // should never be called
    return null;
  }

  /**
   * This method pulls a value from the database and places it
   * into the object. If needed, the container object will be
   * used to unmarshall the value.
   * This method will always unmarshall the value.
   *
   * @param container the database container
   * @param rst       the database resultset
   * @param strTableAlias    the table alias for this query
   *
   * @return the unmarshalled object
   */
  public Object unmarshall (Container container, ResultSet rst, String strTableAlias)
    throws SQLException, PersistenceException
  {
    // A fresh collection is built for each row; every mapping is read, including any that marshall
    // skips.
    DomainCollection collection = getCollectionInstance();

    for(Mapping mapping : _mappingList)
    {
      String property = mapping.getName();
      Object value = mapping.unmarshall(container, rst, strTableAlias);

      ReflectionUtil.setPropertyValue(property, collection, value);
    }

    return collection;
  }

  /**
   * Creates a persistable object from xml.
   *
   * @param e the Element to unmarshall
   *
   * @return an object created from that element data.
   */
  public Object unmarshall (Element e) throws PersistenceException
  {
    DomainCollection collection = getCollectionInstance();

    for(Mapping mapping : _mappingList)
    {
      String property = mapping.getName();
      Object value = mapping.unmarshall(e);

      ReflectionUtil.setPropertyValue(property, collection, value);
    }

    return collection;
  }

  /**
   * Marshalls an element containing the values of the pieces
   * of data stored in this object.
   *
   * @param doc Document to look at when marshalling.
   * @param obj object to marshall.
   *
   * @return an Element containing the values of the pieces
   *         of data stored in this object.
   */
   public Element marshall (Document doc, Object obj) throws PersistenceException
  {
   Element e = doc.createElement(getName());

   for(Mapping mapping : _mappingList)
    {
      // Mappings without insert or update use are left out of the XML, while unmarshall(Element)
      // still tries to read every mapping.
      if(mapping.getUpdateUse() == Mapping.Use.NONE || mapping.getInsertUse() == Mapping.Use.NONE)
        continue;

      e.appendChild(mapping.marshall(doc, ReflectionUtil.getPropertyValue(mapping.getName(), obj)));
    }

    return e;
  }
}
