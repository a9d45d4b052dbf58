package blackboard.persist.impl.mapping;

import blackboard.base.BbList;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mapping that handles converting a standard set of list columns to/from a
 * BbList object.
 *
 */
public class BbListMapping extends AbstractMapping
{
  /** List of mappings for the definition list */
  private List<Mapping> _mappingList = new ArrayList<Mapping>();

  /**
   * Constructor without a list of mappings; mappings can be added later with
   * addMapping().
   *
   * @param strName
   *          The name of the member variable this mapping will persist.
   * @param eInsertUse
   *          How is this mapping to be treated when doing an insert.
   * @param eUpdateUse
   *          How is this mapping to be treated when doing an update.
   * @param bPrimaryKey
   *          Is this column part of the primary key.
   */
  public BbListMapping(String strName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * Constructor taking a list of mappings.
   *
   * @param strName
   *          The name of the member variable this mapping will persist.
   * @param mappingList
   *          List of mappings for the definition list.
   * @param eInsertUse
   *          How is this mapping to be treated when doing an insert.
   * @param eUpdateUse
   *          How is this mapping to be treated when doing an update.
   * @param bPrimaryKey
   *          Is this column part of the primary key.
   */
  public BbListMapping(String strName, List<Mapping> mappingList, Mapping.Use eInsertUse, Mapping.Use eUpdateUse,
      boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _mappingList = mappingList;
  }

  /**
   * Adds a mapping to the list of mappings for this business list attribute.
   * @param mapping Mapping to add to the list
   */
  public void addMapping(Mapping mapping)
  {
    _mappingList.add(mapping);
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#getColumns()
   */
  public String[] getColumns()
  {
    List<String> list = new ArrayList<String>();
    String[] aStrings;

    // Columns are flattened in mapping order, e.g. two BbLinkMappings give six columns; marshall()
    // binds parameters in this same order.
    for (Iterator<Mapping> i = _mappingList.iterator(); i.hasNext();)
    {
      aStrings = i.next().getColumns();

      for (String string : aStrings)
      {
        list.add(string);
      }
    }

    return list.toArray(new String[list.size()]);
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.ResultSet, java.lang.String)
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException,
      PersistenceException
  {
    List<Object> list = new BbList<Object>();
    Object obj = null;

    // Null children are dropped, so the returned list can be shorter than the mapping list, and
    // later items shift to lower indexes.
    for (Iterator<Mapping> i = _mappingList.iterator(); i.hasNext();)
    {
      obj = i.next().unmarshall(container, rst, strTableAlias);
      if (obj != null)
      {
        list.add(obj);
      }
    }

    return list;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.CallableStatement, int)
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException,
      PersistenceException
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#marshall(blackboard.persist.Container,
   *      java.sql.PreparedStatement, int, java.lang.Object)
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException,
      PersistenceException
  {
    // A null obj throws here; an empty list binds null through every child mapping.
    List<?> list = (List<?>) obj;
    Object tempObj = null;
    int nCount = 0;

    // Items beyond the number of mappings are ignored, and missing trailing items are bound as
    // null, e.g. three mappings and one item bind item 0 and then two nulls.
    for (int i = 0; i < _mappingList.size(); i++)
    {
      if (i < list.size())
      {
        tempObj = list.get(i);
      }
      else
      {
        tempObj = null;
      }

      // Each child reports how many parameters it bound, which moves the start position along,
      // e.g. BbLink children step by 3.
      nCount += _mappingList.get(i).marshall(container, stmt, nStartPos + nCount, tempObj);
    }

    return nCount;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#registerOutParameter(java.sql.CallableStatement,
   *      int)
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(org.w3c.dom.Element)
   */
  public Object unmarshall(Element e) throws PersistenceException
  {
    Element elm = getRootElement(e);

    List<Object> list = new BbList<Object>();
    Object obj = null;

    // Each child reads from the same root element, not from a child element of its own.
    for (Iterator<Mapping> i = _mappingList.iterator(); i.hasNext();)
    {
      obj = i.next().unmarshall(elm);
      if (obj != null)
      {
        list.add(obj);
      }
    }

    return list;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#marshall(org.w3c.dom.Document,
   *      java.lang.Object)
   */
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    Element e = doc.createElement(getName());
    List<?> list = (List<?>) obj;
    Object tempObj = null;
    Mapping map;

    for (int i = 0; i < _mappingList.size(); i++)
    {
      if (i < list.size())
      {
        tempObj = list.get(i);
      }
      else
      {
        tempObj = null;
      }

      // Null items are not written, so reading the XML back with unmarshall() can shift later
      // items to lower indexes.
      if (tempObj != null)
      {
        map = _mappingList.get(i);
        e.appendChild(map.marshall(doc, tempObj));
      }
    }

    return e;
  }
}
