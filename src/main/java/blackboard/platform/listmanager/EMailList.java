package blackboard.platform.listmanager;

import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.platform.listmanager.service.EMailMLMemberManager;
import blackboard.platform.listmanager.service.ListManagementException;
import blackboard.platform.listmanager.service.MaterializedListManager;
import blackboard.platform.listmanager.service.MaterializedListManagerFactory;
import blackboard.platform.listmanager.service.MaterializedListMemberManagerFactory;
import blackboard.platform.listmanager.service.impl.ListDefRecord;
import blackboard.platform.log.LogServiceFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMailList
    extends ListDefinition
{
  /**
   * This is the extension type key for an Email List
   */
  public static final String EMAIL_TYPE_KEY =
          "blackboard.platform.EMailMLMemberManager";


  /**
   * Constructor.
   *
   * @param listDefRecord the record backing this list definition
   */
  public EMailList(ListDefRecord listDefRecord)
  {
    super(listDefRecord);
  }


  /**
   * Materialize the List. Creates a Materialized List on the server, and
   * returns it for further manipulation.
   *
   * @param name          the name to give the list
   * @param description   the description to give the list
   * @param emails List of Email strings to populate the list with
   * @param con           the connection to run the transaction on
   * @return the materialized list.
   * @see MaterializedListManager
   */
  public MaterializedList materialize(String name,
                                      String description,
                                      List<String> emails,
                                      Connection con)
  {
    MaterializedList mLList = new MaterializedList();
    mLList.setName(name);
    mLList.setDescription(description);
    mLList.setParentListDefinitionId(getId());
    mLList.setTypeKey(getTypeKey());
    // The list is set as current before it is persisted, so it stays set even when the transaction
    // below fails.
    getListDefRecord().setCurrentMaterializedList(mLList);

    try
    {
      MaterializeEmailListTransaction tx =
          new MaterializeEmailListTransaction(mLList, emails);
      ConnectionManager.getDefaultInstance().performTransaction(tx, con);
      return mLList;
    }
    catch (Exception e)
    {
      // Any failure, including one wrapped by the inner transaction, comes out as
      // ListManagementException.
      throw new ListManagementException("Error materializing list", e);
    }
  }



  private static class MaterializeEmailListTransaction
      extends DatabaseTransaction
  {
    private final MaterializedList _mList;
    private final List<String> _emails;

    public MaterializeEmailListTransaction(MaterializedList mList,
        List<String> emails)
    {
      super("Materialize Email List");
      _mList = mList;
      _emails = emails;
    }

    /**
     * Persists the list first, because createMembers needs the id assigned by that persist.
     */
    public void run(Connection con)
    {
      MaterializedListManager mLMgr =
          MaterializedListManagerFactory.getInstance();
      // persist this object
      mLMgr.persist(_mList, con);

      // now make the members and persist them.
      EMailMLMemberManager mlMemberManager =
        (EMailMLMemberManager)MaterializedListMemberManagerFactory
            .getInstance(EMAIL_TYPE_KEY);

      try
      {
        // persist the members
        mlMemberManager.createMembers(_mList.getId(), _emails, con);
      }
      catch (Exception e)
      {
        throw new ListManagementException("Error materializing Email list", e);
      }
    }
  }

  public static List<String> generateEmailList(File file)
    throws Exception
  {
    if (!file.exists())
    {
      LogServiceFactory.getInstance().logError(
          "File does not exist: " + file.getAbsolutePath());
      // A missing file is logged and gives an empty list rather than an exception.
      return Collections.emptyList();
    }

    // This first reader is only for sniffing the byte order mark. A second FileInputStream is then
    // opened, so reading starts again at byte zero.
    InputStreamReader testStream =
      new InputStreamReader(new FileInputStream(file));

    String encoding;
    try
    {
      encoding = getEncoding(testStream);
    }
    finally
    {
      testStream.close();
    }
    return getEmailList(new FileInputStream(file), encoding);

  }

  public static List<String> generateEmailList(ByteArrayInputStream stream)
    throws Exception
  {
    try
    {
      String encoding = getEncoding(new InputStreamReader(stream));
      // Rewinds to the mark, by default the start of a ByteArrayInputStream, because getEncoding
      // used up bytes through its reader.
      stream.reset();
      return getEmailList(stream, encoding);
    }
    catch (IOException e)
    {
      throw new Exception(e);
    }
  }

  /**
   * Reads one e-mail address per non-empty line; the stream is closed afterwards.
   *
   * @param stream -     input stream taken either from a file or from a stream.
   * @param encoding -   encoding of the input stream, or null for the platform default.
   * @return           - List of strings.
   * @throws Exception - if the stream cannot be read.
   */
  private static List<String> getEmailList(InputStream stream, String encoding)
    throws Exception
  {
    try
    {
      List<String> emails = new ArrayList<String>();
      BufferedReader in = null;
      if (encoding == null)
      {
        in = new BufferedReader(new InputStreamReader(stream));
      }
      else
      {
        InputStreamReader encodedStream =
          new InputStreamReader(stream, encoding);
        // skip the byte order mark
        if ("UTF-8".equals(encoding) ||
            "UTF-16BE".equals(encoding) ||
            "UTF-16LE".equals(encoding))
        {
          // Reads past one char, meant to be the byte order mark. It is only called for an
          // encoding that getEncoding detected from a mark.
          encodedStream.read();
        }
        in = new BufferedReader(encodedStream);
      }

      String str = null;
      while ((str = in.readLine()) != null)
      {
        // Empty lines are dropped; lines are not trimmed or checked in any other way.
        if (str.length() > 0)
        {
          emails.add(str);
        }
      }

      return emails;
    }
    finally
    {
      stream.close();
    }
  }

  /**
   * Guesses the encoding from the first three chars, read with the platform default charset; null
   * means no mark was recognised. The checks compare chars after default decoding, including
   * 0xFFFD replacement chars, not raw bytes, so the result depends on the default charset. The
   * stream is not closed here.
   */
  private static String getEncoding(InputStreamReader stream)
    throws Exception
  {
    String encoding = null;
    char[] bom = new char[3];
    int result = stream.read(bom);

    if (result != -1)
    {
      if (bom[0] == (char) 0xFEFF) // UTF-8
      {
        encoding = "UTF-8";
      }
      else if (bom[0] == (char) 0xFFFD &&
               bom[1] == (char) 0xFFFD &&
               bom[2] == (char) 0)
      {
        // Checked before the UTF-16LE test, because a match with a zero third char would also
        // match the two-char test.
        encoding = "UTF-16BE";
      }
      else if (bom[0] == (char) 0xFFFD && bom[1] == (char) 0xFFFD)
      {
        encoding = "UTF-16LE";
      }
    }

    return encoding;
  }
}
