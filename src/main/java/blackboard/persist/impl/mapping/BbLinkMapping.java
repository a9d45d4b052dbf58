package blackboard.persist.impl.mapping;

import blackboard.data.BbLink;
import blackboard.db.BbDatabase;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mapping that handles converting a standard set of BbLink columns to/from a
 * BbLink object.
 *
 */
public class BbLinkMapping extends AbstractMapping
{
  /** Name of the name column */
  private String _strNameColumnName = null;
  /** Name of the url column */
  private String _strUrlColumnName = null;
  /** Name of the description column */
  private String _strDescColumnName = null;

  /**
   * Creates a mapping over the name, url and description columns.
   *
   * @param strName
   *          The name of the member variable this mapping will persist.
   * @param strNameColumnName
   *          The name of the column to use for the name
   * @param strUrlColumnName
   *          The name of the column to use for the url
   * @param strDescColumnName
   *          The name of the column to use for the description
   * @param eInsertUse
   *          How is this mapping to be treated when doing an insert.
   * @param eUpdateUse
   *          How is this mapping to be treated when doing an update.
   * @param bPrimaryKey
   *          Is this column part of the primary key.
   *
   */
  public BbLinkMapping(String strName, String strNameColumnName, String strUrlColumnName, String strDescColumnName,
      Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strNameColumnName = strNameColumnName;
    _strUrlColumnName = strUrlColumnName;
    _strDescColumnName = strDescColumnName;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#getColumns()
   */
  public String[] getColumns()
  {
    // Order matters: marshall() binds name, url and description at nStartPos, +1 and +2, so this
    // array must list the columns in that same order.
    String[] aColumns = { _strNameColumnName, _strUrlColumnName, _strDescColumnName };
    return aColumns;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.ResultSet, java.lang.String)
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    // Each wasNull() check must directly follow its own getString(), because wasNull() reports
    // only on the most recently read column.
    String strName = rst.getString(buildColumnName(strTableAlias, _strNameColumnName));
    if (rst.wasNull())
    {
      strName = null;
    }

    String strUrl = rst.getString(buildColumnName(strTableAlias, _strUrlColumnName));
    if (rst.wasNull())
    {
      strUrl = null;
    }

    String strDesc = rst.getString(buildColumnName(strTableAlias, _strDescColumnName));
    if (rst.wasNull())
    {
      strDesc = null;
    }

    // If all of the parts are null, then the result is really null. No value
    // was set for this bb link column.
    if (strName == null && strUrl == null && strDesc == null)
    {
      return null;
    }
    else
    {
      return new BbLink(strName, strUrl, strDesc);
    }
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
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // The container must be a DatabaseContainer; any other kind fails this cast, even when obj is
    // null.
    BbDatabase bbDatabase = ((DatabaseContainer) container).getBbDatabase();

    if (obj != null)
    {
      // Name and description are bound through setNString with the database, but the url goes
      // through plain setString.
      DbUtil.setNString(bbDatabase, stmt, nStartPos, ((BbLink) obj).getName());
      DbUtil.setString(stmt, nStartPos + 1, ((BbLink) obj).getUrl());
      DbUtil.setNString(bbDatabase, stmt, nStartPos + 2, ((BbLink) obj).getDescription());
    }
    else
    {
      // No link: bind null to all three columns.
      DbUtil.setNString(bbDatabase, stmt, nStartPos, null);
      DbUtil.setString(stmt, nStartPos + 1, null);
      DbUtil.setNString(bbDatabase, stmt, nStartPos + 2, null);
    }

    // Always three parameters, whether or not a link was given, so callers can advance their
    // position by a fixed amount.
    return 3;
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
    // Unlike the result-set path, this always builds a BbLink, even when every child element is
    // absent.
    Element target = getRootElement(e);

    BbLink link = new BbLink();
    link.setName(XmlUtil.getElementValue(target, _strNameColumnName));
    link.setUrl(XmlUtil.getElementValue(target, _strUrlColumnName));
    link.setDescription(XmlUtil.getElementValue(target, _strDescColumnName));

    return link;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#marshall(org.w3c.dom.Document,
   *      java.lang.Object)
   */
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    // A null obj throws here, so XML marshalling expects a link to be present.
    BbLink link = (BbLink) obj;
    Element e = doc.createElement(getName());

    XmlUtil.buildChildElement(doc, e, _strNameColumnName, link.getName());
    XmlUtil.buildChildElement(doc, e, _strUrlColumnName, link.getUrl());
    XmlUtil.buildChildElement(doc, e, _strDescColumnName, link.getDescription());

    return e;
  }
}
