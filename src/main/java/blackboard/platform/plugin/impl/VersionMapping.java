/*
 * Converts a Version to and from five storage slots (three integer parts and the pre-release and
 * build-metadata strings), both for JDBC rows and statements and for XML elements. The same five
 * names given at construction serve as the database column names and as the XML attribute names.
 * Reads fill absent values with the defaults from getColumn and getColumnAsInt, and the
 * CallableStatement entry points throw at once.
 */
package blackboard.platform.plugin.impl;

import blackboard.db.ConstraintViolationException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.plugin.Version;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This Mapping can marshall/unmarshall a {@link Version} object. It takes 5 Strings column names, one that represents
 * the Major version, one that represents the Minor version, one that represents the Patch version, one that represents
 * the Pre-Release version, and one that represents the Build Metadata version.
 */
public class VersionMapping extends AbstractMapping
{

  private String _majorColumnName;

  private String _minorColumnName;

  private String _patchColumnName;

  private String _preReleaseColumnName;

  private String _buildMetadataColumnName;

  public VersionMapping(String name, String majorColumnName, String minorColumnName, String patchColumnName,
      String preReleaseColumnName, String buildMetadataColumnName, Mapping.Use insertUse, Mapping.Use updateUse,
      boolean isPrimaryKey)
  {
    // The mapping name passed up here is later read back through getName to name the XML element
    // built by marshall(Document, Object).
    super(name, insertUse, updateUse, isPrimaryKey);
    _majorColumnName = majorColumnName;
    _minorColumnName = minorColumnName;
    _patchColumnName = patchColumnName;
    _preReleaseColumnName = preReleaseColumnName;
    _buildMetadataColumnName = buildMetadataColumnName;
  }

  /**
   * Construct and return the list of column names that this mapping represents.
   */
  public String[] getColumns()
  {
    // Kept in the same order that marshall binds parameters, nStartPos through nStartPos + 4:
    // major, minor, patch, pre-release, build metadata.
    return new String[] { _majorColumnName, _minorColumnName, _patchColumnName, _preReleaseColumnName,
        _buildMetadataColumnName };
  }

  /**
   * Construct and return a Version object based on the provided ResultSet.
   */
  public Object unmarshall(Container container, ResultSet rst, String table) throws SQLException
  {
    try
    {
      int major = getColumnAsInt(rst, table, _majorColumnName);
      int minor = getColumnAsInt(rst, table, _minorColumnName);
      int patch = getColumnAsInt(rst, table, _patchColumnName);
      String preRelease = getColumn(rst, table, _preReleaseColumnName);
      String buildMetadata = getColumn(rst, table, _buildMetadataColumnName);

      Version version = null;
      // If there is no Pre-Release, but there is a Build version, we may have populated an integer instead of a
      // String, if so, let's correctly build the build metadata String first
      if (("").equals(preRelease) && null != buildMetadata)
      {
        // For a row with empty pre-release and build metadata "42", parseInt succeeds and the
        // four-argument constructor gets the int 42; for "exp.sha", or for an empty string,
        // parseInt throws and the five-argument form gets a null pre-release with the raw text.
        try
        {
          version = new Version(major, minor, patch, Integer.parseInt(buildMetadata));
        }
        catch (NumberFormatException e)
        {
          version = new Version(major, minor, patch, null, buildMetadata);
        }
      }
      else
        version = new Version(major, minor, patch, preRelease, buildMetadata);

      return version;
    }
    catch (ConstraintViolationException cve)
    {
      // A constraint violation from any of the five column reads makes the whole mapping read
      // return null instead of passing the exception on.
      return null;
    }
  }

  private String getColumn(ResultSet rst, String table, String columnName) throws ConstraintViolationException,
      SQLException
  {
    // The empty-string default is the value that unmarshall tests for when deciding whether the
    // pre-release is absent.
    return DbUtil.getString(rst, buildColumnName(table, columnName), "");
  }

  private int getColumnAsInt(ResultSet rst, String table, String columnName) throws ConstraintViolationException,
      SQLException
  {
    // A missing numeric part is read as -1 rather than 0.
    return DbUtil.getInteger(rst, buildColumnName(table, columnName), -1);
  }

  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // With a null object the else branch still binds SQL null to all five positions, so every
    // placeholder is filled either way.
    if (obj != null)
    {
      Version version = (Version) obj;
      DbUtil.setInteger(stmt, nStartPos, version.getMajor());
      DbUtil.setInteger(stmt, nStartPos + 1, version.getMinor());
      DbUtil.setInteger(stmt, nStartPos + 2, version.getPatch());
      DbUtil.setString(stmt, nStartPos + 3, version.getPreRelease());
      DbUtil.setString(stmt, nStartPos + 4, version.getBuildMetadata());
    }
    else
    {
      DbUtil.setInteger(stmt, nStartPos, null);
      DbUtil.setInteger(stmt, nStartPos + 1, null);
      DbUtil.setInteger(stmt, nStartPos + 2, null);
      DbUtil.setString(stmt, nStartPos + 3, null);
      DbUtil.setString(stmt, nStartPos + 4, null);
    }

    // Five parameters are bound in both branches, so the next free position is nStartPos + 5.
    return 5;
  }

  public void registerOutParameter(CallableStatement stmt, int nStartPos)
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  public Object unmarshall(Element e) throws PersistenceException
  {
    Element target = getRootElement(e);

    // DOM getAttribute gives an empty string for an absent attribute, which parseInteger turns
    // into -1 here. Unlike the row path, there is no integer build-metadata check, and an empty
    // pre-release is passed on unchanged.
    Integer major = XmlUtil.parseInteger(target.getAttribute(_majorColumnName), -1);
    Integer minor = XmlUtil.parseInteger(target.getAttribute(_minorColumnName), -1);
    Integer patch = XmlUtil.parseInteger(target.getAttribute(_patchColumnName), -1);
    String preRelease = target.getAttribute(_preReleaseColumnName);
    String buildMetadata = target.getAttribute(_buildMetadataColumnName);

    return new Version(major, minor, patch, preRelease, buildMetadata);
  }

  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    Version v = (Version) obj;
    // Produces one element named after the mapping, with the five parts as attributes, which
    // unmarshall(Element) reads back by the same names.
    Element e = doc.createElement(getName());

    e.setAttribute(_majorColumnName, Integer.toString(v.getMajor()));
    e.setAttribute(_minorColumnName, Integer.toString(v.getMinor()));
    e.setAttribute(_patchColumnName, Integer.toString(v.getPatch()));
    e.setAttribute(_preReleaseColumnName, v.getPreRelease());
    e.setAttribute(_buildMetadataColumnName, v.getBuildMetadata());

    return e;
  }
}
