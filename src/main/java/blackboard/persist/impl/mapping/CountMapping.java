package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A mapping which creates a count query. For example, you may wish to count the number of child rows based on the
 * mapping of a row relationship.
 */
public class CountMapping extends AbstractMapping implements AggregateMapping
{
  /**
   * E.g. a column "pk1" with alias "c" would give count(c.pk1), depending on what
   * getSelectColumnSql returns.
   */
  private static final String FORMAT = "count(%s)";
  /**
   * This alias is fixed when the mapping is built; the alias passed to unmarshall() is not used.
   */
  private final String _tableAlias;
  private final Mapping _mapping;

  /**
   * @param tableAlias table alias to use when looking up mapping
   * @param mapping mapping whose first column is counted
   */
  public CountMapping(String tableAlias, Mapping mapping)
  {
    // Uses "count" as the default result alias.
    this("count", tableAlias, mapping);
  }

  /**
   * @param name name of alias
   * @param tableAlias table alias to use when looking up mapping
   * @param mapping mapping whose first column is counted
   */
  public CountMapping(String name, String tableAlias, Mapping mapping)
  {
    // Use.NONE for both insert and update keeps this mapping out of writes, since it is read only.
    super(name, Mapping.Use.NONE, Mapping.Use.NONE, false);
    _tableAlias = tableAlias;
    _mapping = mapping;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.AggregateMapping#getAliases()
   */
  public String[] getAliases()
  {
    return new String[] {getName()};
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.Mapping#getColumns()
   */
  public String[] getColumns()
  {
    // Only the first column of the wrapped mapping is counted, so a multi-column mapping counts
    // just its first column.
    return new String[] {String.format(FORMAT,
                                       MappingUtils.getSelectColumnSql(_tableAlias, _mapping.getColumns()[0], false))};
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container, java.sql.ResultSet,
   * java.lang.String)
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // Reads by the alias name, so the query must select the count AS getName(); getInt returns 0
    // for SQL NULL.
    return rst.getInt(getAliases()[0]);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container, java.sql.CallableStatement,
   * int)
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException("Unmarshalling of aggregates only works from prepared statements.");
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.Mapping#marshall(blackboard.persist.Container, java.sql.PreparedStatement, int,
   * java.lang.Object)
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException("Aggregates are read only");
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.Mapping#registerOutParameter(java.sql.CallableStatement, int)
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException("Registering out parameters not supported for aggregates.");
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(org.w3c.dom.Element)
   */
  public Object unmarshall(Element e) throws PersistenceException
  {
    Element target = getRootElement(e);
    return XmlUtil.parseInteger(XmlUtil.getElementValue(target));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.impl.mapping.Mapping#marshall(org.w3c.dom.Document, java.lang.Object)
   */
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    // A null obj throws here.
    return XmlUtil.buildElement(doc, getName(), obj.toString());
  }
}
