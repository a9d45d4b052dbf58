package blackboard.persist.impl.mapping;

import blackboard.base.FormattedText;
import blackboard.db.BbDatabase;
import blackboard.db.ConstraintViolationException;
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
 * Maps a FormattedText onto either two columns (new style: text and a one-letter type code) or
 * three columns (classic style: text plus break and preformat Y/N flags). _bNewStyle chooses which
 * set is used everywhere.
 */
public class FormattedTextMapping extends AbstractMapping
{
  protected String _strTextColumnName = null;
  protected String _strTypeColumnName = null;
  protected String _strBreakIndColumnName = null;
  protected String _strPreformatIndColumnName = null;
  protected boolean _bNewStyle = true;
  protected boolean _bForceMultiByte = false;
  
  /**
   * Single-letter codes stored in the type column; stringToType matches them ignoring case.
   */
  private static final String HTML = "H";
  private static final String PLAIN_TEXT = "P";
  private static final String SMART_TEXT = "S";

  /**
   * XML attribute that carries the type code of a classic mapping, which has no type column.
   */
  private static final String CLASSIC_TYPE_ATTRIBUTE = "type";

  /**
   * Creates a new styled formatted text mapping.
   * 
   * @param strName  String to use when specifying the name of this mapping.
   * @param strTextColumnName  Name of the column that stores the actual formatted text.
   * @param strTypeColumnName  Name of the column that stores the type of formatted text.
   * @param eInsertUse  Indicates whether (and when) this field is used when inserting.
   * @param eUpdateUse  Indicates whether (and when) this field is used when updating.
   * @param bPrimaryKey  Whether or not this is a primary key field for its BbObject.
   */
  public FormattedTextMapping(String strName,
                              String strTextColumnName,
                              String strTypeColumnName,
                              Use eInsertUse,
                              Use eUpdateUse,
                              boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strTextColumnName = strTextColumnName;
    _strTypeColumnName = strTypeColumnName;

    // Our new style was used.
    _bNewStyle = true;  
  }
  
  /**
   * Creates a new styled formatted text mapping.
   * 
   * @param strName  String to use when specifying the name of this mapping.
   * @param strTextColumnName  Name of the column that stores the actual formatted text.
   * @param strTypeColumnName  Name of the column that stores the type of formatted text.
   * @param eInsertUse  Indicates whether (and when) this field is used when inserting.
   * @param eUpdateUse  Indicates whether (and when) this field is used when updating.
   * @param bPrimaryKey  Whether or not this is a primary key field for its BbObject.
   * @param bIsMultiByte  Whether or not this mapping is multi byte.
   */
  public FormattedTextMapping(String strName,
      String strTextColumnName,
      String strTypeColumnName,
      Use eInsertUse,
      Use eUpdateUse,
      boolean bPrimaryKey, boolean bIsMultiByte)
  {
      super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
      _strTextColumnName = strTextColumnName;
      _strTypeColumnName = strTypeColumnName;

      // Our new style was used.
      _bNewStyle = true;  
      _bForceMultiByte = bIsMultiByte;
  }

  /**
   * Creates a new classic formatted text mapping.
   * 
   * @param strName  String to use when specifying the name of this mapping.
   * @param strTextColumnName  Name of the column that stores the actual formatted text.
   * @param strBreakIndColumnName  Name of the column that stores whether the text
   *        has linebreak (i.e. \n) characters.
   * @param strPreformatIndColumnName  Name of the column that stores whether the text
   *        is already formatted as HTML.
   * @param eInsertUse  Indicates whether (and when) this field is used when inserting.
   * @param eUpdateUse  Indicates whether (and when) this field is used when updating.
   * @param bPrimaryKey  Whether or not this is a primary key field for its BbObject.
   */
  public FormattedTextMapping(String strName,
                              String strTextColumnName,
                              String strBreakIndColumnName,
                              String strPreformatIndColumnName,
                              Use eInsertUse,
                              Use eUpdateUse,
                              boolean bPrimaryKey)
  {
    super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
    _strTextColumnName = strTextColumnName;
    _strBreakIndColumnName = strBreakIndColumnName;
    _strPreformatIndColumnName = strPreformatIndColumnName;

    // Our old style was used.
    _bNewStyle = false;  
  }

  /**
   * Creates a new classic formatted text mapping.
   * 
   * @param strName  String to use when specifying the name of this mapping.
   * @param strTextColumnName  Name of the column that stores the actual formatted text.
   * @param strBreakIndColumnName  Name of the column that stores whether the text
   *        has linebreak (i.e. \n) characters.
   * @param strPreformatIndColumnName  Name of the column that stores whether the text
   *        is already formatted as HTML.
   * @param eInsertUse  Indicates whether (and when) this field is used when inserting.
   * @param eUpdateUse  Indicates whether (and when) this field is used when updating.
   * @param bPrimaryKey  Whether or not this is a primary key field for its BbObject.
   * @param bIsMultiByte  Whether or not this mapping is multi byte.
   */
  public FormattedTextMapping(String strName,
      String strTextColumnName,
      String strBreakIndColumnName,
      String strPreformatIndColumnName,
      Use eInsertUse,
      Use eUpdateUse,
      boolean bPrimaryKey, boolean bIsMultiByte)
  {
      super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
      _strTextColumnName = strTextColumnName;
      _strBreakIndColumnName = strBreakIndColumnName;
      _strPreformatIndColumnName = strPreformatIndColumnName;

      // Our old style was used.
      _bNewStyle = false;  
      _bForceMultiByte = bIsMultiByte;
  }

  
  /**
   * @see Mapping#getColumns
   */
  @Override
  public String[] getColumns()
  {
    // Order here must match the parameter order used in marshall and the reads in unmarshall.
    String[] aColumns = {_strTextColumnName,
                         _strTypeColumnName};

    String[] aColumns2 = {_strTextColumnName,
                          _strBreakIndColumnName,
                          _strPreformatIndColumnName};

    if (_bNewStyle)
      return aColumns;
    else
      return aColumns2;
  }


  /**
   * @see Mapping#unmarshall
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    try
    {
      if (_bNewStyle)
      {
        String strText = DbUtil.getString(rst, buildColumnName(strTableAlias,
                                                               _strTextColumnName));
        String strType = DbUtil.getString(rst, buildColumnName(strTableAlias,
                                                               _strTypeColumnName));

        // A null type string makes stringToType throw NullPointerException, since equalsIgnoreCase
        // is called on it.
        return new FormattedText(strText, stringToType(strType));
      }
      else
      {
        String strText = DbUtil.getString(rst, buildColumnName(strTableAlias,
                                                               _strTextColumnName));
        boolean bIsBreak = DbUtil.getBoolean(rst, buildColumnName(strTableAlias,
                                                                  _strBreakIndColumnName));
        boolean bIsPreformat = DbUtil.getBoolean(rst,
                                                 buildColumnName(strTableAlias,
                                                                 _strPreformatIndColumnName));

        return new FormattedText(strText, msgflagsToType(bIsBreak, bIsPreformat));
      }
    }
    catch(ConstraintViolationException cve)
    {
      return null;
    }
  }
  
  /**
   * @see Mapping#unmarshall
   */
  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }
  
  /**
   * @see Mapping#marshall
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException 
  {
    // The cast requires a DatabaseContainer; any other Container throws ClassCastException even
    // when the multi-byte path is not used.
    BbDatabase bbDatabase = ((DatabaseContainer) container).getBbDatabase();
    if (_bNewStyle)
    {
      if (obj != null)
      {
        if(_bForceMultiByte)
          DbUtil.setNString(bbDatabase, stmt, nStartPos,
              ((FormattedText)obj).getText());
        else
          DbUtil.setString(stmt, nStartPos,
                         ((FormattedText)obj).getText());
        // typeToString throws for DEFAULT or any type other than HTML, PLAIN_TEXT and SMART_TEXT,
        // so such values cannot be stored.
        DbUtil.setString(stmt, nStartPos + 1,
                         typeToString(((FormattedText)obj).getType()));
      }
      else
      {
        DbUtil.setString(stmt, nStartPos, null);
        DbUtil.setString(stmt, nStartPos + 1, null);
      }

      // Success!  We marshalled two columns.
      return 2;
    }
    else
    {
      if (obj != null)
      {
        if(_bForceMultiByte)
          DbUtil.setNString(bbDatabase, stmt, nStartPos,
              ((FormattedText)obj).getText());
        else
          DbUtil.setString(stmt, nStartPos,
                           ((FormattedText)obj).getText());
        DbUtil.setString(stmt, nStartPos + 1,
                         DbUtil.booleanToYN(typeToBreakInd(((FormattedText)obj).getType())));
        DbUtil.setString(stmt, nStartPos + 2,
                         DbUtil.booleanToYN(typeToPreformatInd(((FormattedText)obj).getType())));
      }
      else
      {
        // Null value writes null to all three columns here, whereas the CLOB subclass writes "Y"
        // flags.
        DbUtil.setString(stmt, nStartPos, null);
        DbUtil.setString(stmt, nStartPos + 1, null);
        DbUtil.setString(stmt, nStartPos + 2, null);
      }

      // Success!  We marshalled three columns.
      return 3;
    }
  }
  
  /**
   * @see Mapping#registerOutParameter
   */
  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }
  
  /**
   * Unknown codes fall back to DEFAULT; a null argument throws NullPointerException.
   */
  public static final FormattedText.Type stringToType(String str)
  {
    if (str.equalsIgnoreCase(HTML))
      return FormattedText.Type.HTML;
    else if (str.equalsIgnoreCase(PLAIN_TEXT))
      return FormattedText.Type.PLAIN_TEXT;
    else if (str.equalsIgnoreCase(SMART_TEXT))
      return FormattedText.Type.SMART_TEXT;
    else
      return FormattedText.Type.DEFAULT;

  }

  /**
   * Inverse of stringToType for the three named types only; DEFAULT has no code and throws.
   */
  public static final String typeToString(FormattedText.Type type)
  {
    if (type == FormattedText.Type.HTML)
      return HTML;
    else if (type == FormattedText.Type.PLAIN_TEXT)
      return PLAIN_TEXT;
    else if (type == FormattedText.Type.SMART_TEXT)
      return SMART_TEXT;
    else
      throw new RuntimeException("Unknown enumeration value provided.");
  }

  /**
   * Example: html true, literal newlines true gives SMART_TEXT; both false gives DEFAULT.
   */
  public static final FormattedText.Type flagsToType(boolean bIsHtml,
                                                boolean bIsNewLineLiteral)
  {
    if (bIsHtml && bIsNewLineLiteral)
      return FormattedText.Type.SMART_TEXT;
    else if (bIsHtml && !bIsNewLineLiteral)
      return FormattedText.Type.HTML;
    else if (!bIsHtml && bIsNewLineLiteral)
      return FormattedText.Type.PLAIN_TEXT;
    else
      return FormattedText.Type.DEFAULT;
  }

  public static final boolean typeToHtmlInd(FormattedText.Type type)
  {
    if ((type == FormattedText.Type.SMART_TEXT) ||
        (type == FormattedText.Type.HTML))
    {
      return true;
    }

    return false;
  }

  public static final boolean typeToLineBreakInd(FormattedText.Type type)
  {
    if ((type == FormattedText.Type.PLAIN_TEXT) ||
        (type == FormattedText.Type.SMART_TEXT))
    {
      return true;
    }

    return false;
  }

  /**
   * Classic flag encoding: break Y with preformat N is SMART_TEXT, both N is HTML, both Y is
   * PLAIN_TEXT, and preformat Y without break falls to DEFAULT.
   */
  public static final FormattedText.Type msgflagsToType(boolean bIsBreak,
                                                   boolean bIsPreformat)
  {
    if (bIsBreak && !bIsPreformat)
      return FormattedText.Type.SMART_TEXT;
    else if (!bIsBreak && !bIsPreformat)
      return FormattedText.Type.HTML;
    else if (bIsBreak && bIsPreformat)
      return FormattedText.Type.PLAIN_TEXT;
    else
      return FormattedText.Type.DEFAULT;
  }

  /**
   * Together with typeToPreformatInd this inverts msgflagsToType: SMART_TEXT gives (Y, N),
   * PLAIN_TEXT gives (Y, Y), HTML and DEFAULT give (N, N), so DEFAULT is written back as HTML.
   */
  public static final boolean typeToBreakInd(FormattedText.Type type)
  {
    if ((type == FormattedText.Type.SMART_TEXT) ||
        (type == FormattedText.Type.PLAIN_TEXT))
    {
      return true;
    }

    return false;
  }

  public static final boolean typeToPreformatInd(FormattedText.Type type)
  {
    if (type == FormattedText.Type.PLAIN_TEXT)
      return true;

    return false;
  }


  /**
   * Unmarshalls an XML Element to a FormattedText.<br>
   * The text is the element's value; the type is read from the attribute
   * named after the type column.
   *
   * @param e The Element to be unmarshalled.
   * @return Object The value unmarshalled from the Element.
   * @exception PersistenceException if there is an error unmarshalling the Element
   */
  @Override
  public Object unmarshall(Element e) throws PersistenceException
  {
    // The type is read from an attribute named after the type column (CLASSIC_TYPE_ATTRIBUTE in
    // classic style), the same name marshall writes.
    Element target = getRootElement(e);
    String value = XmlUtil.getElementValue(target);
    String type = target.getAttribute(_bNewStyle ? _strTypeColumnName : CLASSIC_TYPE_ATTRIBUTE);
    return new FormattedText(value, stringToType(type));
  }
  
  /**
   * Marshalls an object to an XML Element.
   *
   * @param doc The Document to create the Element in.
   * @param obj The object to be marshalled to XML.
   * @return Element The Element containing the marshalled object.
   * @exception PersistenceException if there is an error marshalling the object
   */
  @Override
  public Element marshall(Document doc, Object obj) throws PersistenceException
  {
    FormattedText ft = (FormattedText)obj;
    Element e = XmlUtil.buildElement(doc, getName(), ft.getText());
    // Uses the new-style type code even for classic mappings, so the XML form always carries a
    // single type attribute.
    e.setAttribute(_bNewStyle ? _strTypeColumnName : CLASSIC_TYPE_ATTRIBUTE,
                   typeToString(((FormattedText)obj).getType()));
    return e;
  }
}
