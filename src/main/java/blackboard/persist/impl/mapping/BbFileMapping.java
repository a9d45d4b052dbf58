package blackboard.persist.impl.mapping;

import blackboard.data.BbFile;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class maps database columns to BbFile objects.
 */
public class BbFileMapping extends AbstractMapping
{
  ////
  ////  F I E L D S
  ////

  private String _strPathColumnName = null;
  /**
   * A null or empty size or filename column leaves that column out of reads and writes.
   */
  private String _strSizeColumnName = null;
  private String _strFileNameColumnName = null;
  private boolean _bForceMultiByte = false;

  ////
  ////  C O N S T R U C T O R
  ////

  /**
   * Constructs a new mapping.
   * 
   * @param strName
   *          Property name.
   * @param strPathColumnName
   *          Column name for the "path" value.
   * @param strSizeColumnName
   *          Column name for the "size" value, null if there is no size column.
   * @param eInsertUse
   * @param eUpdateUse
   * @param bPrimaryKey
   */
  public BbFileMapping(String strName, String strPathColumnName,
      String strSizeColumnName, Use eInsertUse, Use eUpdateUse,
      boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strPathColumnName = strPathColumnName;
    _strSizeColumnName = strSizeColumnName;
  }

   /**
   * Constructs a new mapping.
   * 
   * @param strName
   *          Property name.
   * @param strPathColumnName
   *          Column name for the "path" value.
   * @param strSizeColumnName
   *          Column name for the "size" value, null if there is no size column.
   * @param eInsertUse
   * @param eUpdateUse
   * @param bPrimaryKey
   * @param bIsMultiByte
   */
  public BbFileMapping(String strName, String strPathColumnName,
      String strSizeColumnName, Use eInsertUse, Use eUpdateUse,
      boolean bPrimaryKey, boolean bIsMultiByte)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strPathColumnName = strPathColumnName;
    _strSizeColumnName = strSizeColumnName;
    _bForceMultiByte = bIsMultiByte;
  }
  
  /**
   * Constructs a new mapping.
   * 
   * @param strName
   *          Property name.
   * @param strPathColumnName
   *          Column name for the "path" value.
   * @param strSizeColumnName
   *          Column name for the "size" value, null if there is no size column.
   * @param fileNameColumnName
   *          Column name for the "filename" value, null if there is no filename column.
   * @param eInsertUse
   * @param eUpdateUse
   * @param bPrimaryKey
   * @param bIsMultiByte
   */
  public BbFileMapping(String strName, String strPathColumnName,
      String strSizeColumnName, String fileNameColumnName, Use eInsertUse, Use eUpdateUse,
      boolean bPrimaryKey, boolean bIsMultiByte)
  {
    this(strName, strPathColumnName, strSizeColumnName, eInsertUse, eUpdateUse, bPrimaryKey, bIsMultiByte);
    _strFileNameColumnName = fileNameColumnName;
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#getColumns()
   */
  public String[] getColumns()
  {
    // Column order is path, then size, then filename; marshall binds parameters in this same
    // order.
    if (StringUtil.notEmpty(_strSizeColumnName) && StringUtil.notEmpty(_strFileNameColumnName))
    {
      return new String[] { _strPathColumnName, _strSizeColumnName, _strFileNameColumnName };
    }
    else if (StringUtil.notEmpty(_strSizeColumnName))
    {
      return new String[] { _strPathColumnName, _strSizeColumnName };
    }
    else if (StringUtil.notEmpty(_strFileNameColumnName))
    {
      return new String[] { _strPathColumnName, _strFileNameColumnName };
    }
    else
    {
      return new String[] { _strPathColumnName };
    }
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.ResultSet, java.lang.String)
   */
  public Object unmarshall(Container container, ResultSet rst,
      String strTableAlias)
      throws SQLException
  {
    String strPath = rst.getString(buildColumnName(strTableAlias,
        _strPathColumnName));
    if (rst.wasNull())
    {
      strPath = null;
    }

    // -1 marks an unknown size, whether there is no size column or the column is null.
    long lSize = -1;
    // Checked only against null here, while getColumns and marshall use notEmpty, so an empty size
    // column name is still read here.
    if (_strSizeColumnName != null)
    {
      lSize = rst.getLong(buildColumnName(strTableAlias, _strSizeColumnName));
      if (rst.wasNull())
      {
        lSize = -1;
      }
    }
    String filename = "";
    if (StringUtil.notEmpty(_strFileNameColumnName))
    {
      filename = rst.getString(buildColumnName(strTableAlias, _strFileNameColumnName));
      
      if (rst.wasNull())
      {
        filename = "";
      }
    }
    
    // A null path means no file, so the shared UNSET_FILE is returned and the size and filename
    // are ignored.
    if (strPath == null)
    {
      return BbFile.UNSET_FILE;
    }
    else
    {
      return new BbFile(strPath, filename, lSize);
    }
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container,
   *      java.sql.CallableStatement, int)
   */
  public Object unmarshall(Container container, CallableStatement stmt,
      int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException(
        "Unmarshalling from a CallableStatement is not implemented yet");
  }
  

  /**
   * @see blackboard.persist.impl.mapping.Mapping#marshall(blackboard.persist.Container,
   *      java.sql.PreparedStatement, int, java.lang.Object)
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException
  {
    // Counts the parameters bound, starting with the path, so the caller can move past them: 3
    // when both size and filename columns exist.
    int columnCounter = 1;
      
    setStringValue(container,
                    stmt,
                    obj == null ? null
                        : ((BbFile) obj).getPath(),
                    nStartPos);
    
    if (StringUtil.notEmpty(_strSizeColumnName))
    {
      if (null != obj)
      {
        // The size always goes right after the path, at nStartPos + 1.
        DbUtil.setLong(stmt, nStartPos + 1, ((BbFile) obj).getSize());
      }
      else
      {
        DbUtil.setLong(stmt, nStartPos + 1, null);
      }
      columnCounter++;
    }

    if (StringUtil.notEmpty(_strFileNameColumnName))
    {
      setStringValue(container,
                     stmt,
                     obj == null ? null : ((BbFile) obj).getFilename(),
                     nStartPos + columnCounter);
      columnCounter++;
    }
    
    return columnCounter;
  }

  private void setStringValue(Container container, PreparedStatement stmt, String value, int nStartPos)
      throws SQLException
  {
    // Empty strings are stored as SQL NULL, so an empty path reads back as UNSET_FILE.
    if (StringUtil.notEmpty(value))
    {
      if (_bForceMultiByte)
      {
        // Multi-byte mode needs a DatabaseContainer; any other container gives a
        // ClassCastException.
        DbUtil.setNString(((DatabaseContainer) container).getBbDatabase(),
            stmt,
            nStartPos,
            value);
      }
      else
      {
        DbUtil.setString(stmt, nStartPos, value);
      }
    }
    else
    {
      if (_bForceMultiByte)
      {
        DbUtil.setNString(((DatabaseContainer) container).getBbDatabase(),
            stmt,
            nStartPos,
            null);
      }
      else
      {
        DbUtil.setString(stmt, nStartPos, (String) null);
      }
    }
  }

  /**
   * @see blackboard.persist.impl.mapping.Mapping#registerOutParameter(java.sql.CallableStatement,
   *      int)
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException(
        "Output parameter handling for a CallableStatement is not implemented yet");
  }

  /**
   * @see blackboard.persist.impl.mapping.AbstractMapping#unmarshall(org.w3c.dom.Element)
   */
  public Object unmarshall(Element e) throws PersistenceException
  {
    Element target = getRootElement(e);
    String value = XmlUtil.getElementValue(target);
    if (StringUtil.isEmpty(value))
    {
      return null;
    }
    // The size is stored as an attribute named after the size column.
    String size = target.getAttribute(_strSizeColumnName);
    // Returns null for an empty element rather than UNSET_FILE, unlike the database read.
    return new BbFile(value, XmlUtil.parseLong(size));
  }
  
  /**
   * @see blackboard.persist.impl.mapping.AbstractMapping#marshall(org.w3c.dom.Document, java.lang.Object)
   */
  public Element marshall(Document doc, Object val) throws PersistenceException
  {
    BbFile f = (BbFile)val;
    // A null value gives a NullPointerException here.
    Element e = XmlUtil.buildElement(doc, getName(), f.getPath());
    e.setAttribute(_strSizeColumnName, Long.toString(f.getSize()));
    return e;  
  }
}
