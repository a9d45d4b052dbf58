package blackboard.persist.blti;

import blackboard.data.blti.BasicLTILinkCredential;
import blackboard.db.ConnectionManager;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

/**
 * BasicLTILinkCredentialDAO
 */
public class BasicLTILinkCredentialDAO extends SimpleDAO<BasicLTILinkCredential>
{
  /**
   * Gets the instance.
   * 
   * @return The instance.
   */
  public static BasicLTILinkCredentialDAO getInstance()
  {
    // Also supplies its map to the link query in the content DAO.
    return INSTANCE;
  }

  /**
   * Instance
   */
  private static final BasicLTILinkCredentialDAO INSTANCE = new BasicLTILinkCredentialDAO();

  /**
   * Constructor.
   */
  private BasicLTILinkCredentialDAO()
  {
    super(BasicLTILinkCredential.class);
  }

  /**
   * Get the DB map for this class.
   * 
   * @return
   */
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * Load the BasicLTILinkCredential by the BasicLTILink's content ID.
   * 
   * @param contentId
   *          Content ID
   * @return BasicLTILinkCredential
   */
  public BasicLTILinkCredential loadByContentId(Id contentId) throws KeyNotFoundException
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // add where
    query.addWhere("contentId", contentId);

    // load
    return getDAOSupport().load(query);
  }

  /**
   * Delete the credentials for an association.
   * 
   * @param contentId
   *          The content ID.
   */
  public void deleteByContentId(Id contentId)
  {
    // create a delete query
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());

    // add where
    query.addWhere("contentId", contentId);

    // execute
    getDAOSupport().execute(query);
  }

  /**
   * Delete by course ID and domain name.
   * 
   * @param courseId
   * @param domain
   */
  public void deleteByCourseIdAndDomain(Id courseId, String domain)
  {
    // create the query
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "blti/blti/blti_link_cred.deleteByCourseIdAndDomain", getDAOSupport().getMap());

    // set values
    query.setValue("courseId", courseId);
    // The domain is trimmed and lowercased, matching the link queries of the content DAO.
    query.setValue("domain", new StringWrapper(domain.trim().toLowerCase(), false));

    // execute
    getDAOSupport().execute(query);
  }

  /**
   * Determine if the given content ID and host are launchable.
   * 
   * @param contentId
   * @param host
   * @return
   */
  public boolean isLaunchable(Id contentId, String host)
  {
    // build the function call
    final String functionCall = "{? = call lti_link_is_launchable(?,?)}";
    // Starts at "N" so that only an explicit "Y" from the database function counts as launchable.
    String result = "N";
    Connection connection = null;

    // Any failure, including SQL errors, is rethrown as a PersistenceRuntimeException. The
    // connection is still released in the finally block.
    try
    {
      // get a connection
      connection = ConnectionManager.getDefaultInstance().getConnection();

      // create function call
      CallableStatement call = connection.prepareCall(functionCall);

      // register out param and set in params
      call.registerOutParameter(1, Types.CHAR);

      // set contentId
      Bb5Util.setId(call, 2, contentId);

      // set host
      call.setString(3, host);

      // execute
      call.executeUpdate();

      // get the result
      result = call.getString(1);

      // The statement is closed only on the success path.
      DbUtil.close(call);
    }
    catch (Exception ex)
    {
      // wrap the exception
      throw new PersistenceRuntimeException(ex);
    }
    finally
    {
      if (connection != null)
      {
        ConnectionManager.getDefaultInstance().releaseConnection(connection);
      }
    }

    // A null result from the function would throw here.
    return result.equals("Y");
  }
}
