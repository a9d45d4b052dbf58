package blackboard.platform.proxytool;

import blackboard.base.InitializationException;
import blackboard.data.ValidationException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.proxytool.dao.ProxyLink;
import blackboard.platform.proxytool.dao.ProxyTool;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Application interface that deals with the storage, manipulation and day-to-day
 * use of ProxyTools.
 */
public interface ProxyToolManager
{
  /**
   * The annotation sits before the Javadoc, so tools that attach a comment to the member that
   * follows it may not associate this text with the method.
   */
  @Transaction
  /**
   * Place the passed ProxyTool into the database as it is.
   * 
   * @param def		the object representation of the ProxyTool you want to stick 
   *               	in the database
   * @return		the GUID of the ProxyTool in the def object passed
   */
  public String installTool(ProxyToolDef def);
  
  /**
   * Makes the tool both active and available, according to the parameter description; the meaning
   * of the returned int is not documented here.
   */
  @Transaction
  /**
   * Make the ProxyTool identified by the passed Id available.
   *
   * @param proxyToolPk1   the pk1 of the ProxyTool repository entry you're making active and available.
   * @throws ValidationException if an error occured during validation
   * @throws PersistenceException if an unexpected error occured while trying to persist the tool.
   * @throws InitializationException if there was a problem initializing
   */
  public int makeToolAvailable(Id proxyToolPk1) throws ValidationException, PersistenceException, InitializationException;

  /**
   * Each state change runs in its own transaction, so a failure should leave the previously stored
   * state.
   */
  @Transaction
  /**
   * Make the ProxyTool identified by the passed Id unavailable.
   *
   * @param proxyToolPk1   the pk1 of the ProxyTool entry you wish to make unavailable.
   * @throws ValidationException if an error occured during validation
   * @throws PersistenceException if an unexpected error occured while trying to persist the tool.
   * @throws InitializationException if there was a problem initializing
   */
  public int makeToolUnavailable(Id proxyToolPk1) throws ValidationException, PersistenceException, InitializationException;

  @Transaction
  /**
   * Make the ProxyTool identified by the passed Id inactive.
   *
   * @param proxyToolPk1  the unique id of the proxy tool you want to deactivate
   * @throws PersistenceException An unexpected error occured trying to persist the transaction
   * @throws ValidationException if an error occured during validation
   * @throws InitializationException if there was a problem initializing
   */
  public int makeToolInactive(Id proxyToolPk1) throws PersistenceException, InitializationException, ValidationException;

  /**
   * Attempt to reregister the tool in question with the remote tool.
   *
   * @param proxyToolPk1  primary key of the proxy tool in our system
   * @param request       the current request
   * @throws InitializationException if there was a problem initializing
   * @throws PersistenceException An unexpected error occured trying to persist the transaction
   * @throws ValidationException if an error occured during validation
   */
  public boolean reregisterTool(Id proxyToolPk1, HttpServletRequest request) throws InitializationException, ValidationException, PersistenceException;

  /**
   * Load the tool represented by the id passed
   *
   * @param proxyToolPk1   the primary key of the tool to be loaded
   * @return null if the tool doesn't exist, or else a proxy tool object representing
   *     the ProxyTool.
   */
  public ProxyTool loadToolById(Id proxyToolPk1);

  /**
   * Load the PT with the matching WsClient ID
   * @param wsClientId pk1 of the WsClient you are interested in
   * @return loaded ProxyTool or null if one was not found
   */
  public ProxyTool loadToolByWsClientId(Id wsClientId);

  /**
   * Attempt to load the ProxyTool object based on the guid column.
   * A null ProxyTool object is passed back if the object does not exist.
   *
   * @param  guid      the guid to search for
   * @return           the ProxyTool if found, null if not
   */
  public ProxyTool loadToolByGuid(String guid);

  /**
   * Get the tool based solely on the application string.
   *
   * @return   null if no tool found by this name, or the proxy tool.
   */
  public ProxyTool loadToolByApplication(String application);
  
  /**
   * Obtain a list of all installed ProxyTools in ProxyToolDef format.
   */
  public List<ProxyToolDef> getAllTools();

  /**
   * Obtain a list of all installed ProxyTools in ProxyTool format
   */
  public List<ProxyTool> getAllRawTools();

  /**
   * Deletes by the repository pk1 inside a transaction; the returned int is not described.
   */
  @Transaction
  /**
   * Delete the ProxyTool entry with the Id passed.
   *
   * @param toolId of the PT Repository entry you wish to delete.
   */
  public int deleteTool(Id toolId);

  /**
   * Attempt to load the ProxyLink that is stored at the linkType passed for
   * this tool. If it doesn't exist, null will be returned.
   *
   * @param proxyToolId the pk1 of the proxy tool that we're looking for
   * @param linkType    the hook to look under for the link
   * @param contentHandlerId the content handler of the link
   * @return            null if it is not found, or the ProxyLink if it is found.
   */
  public ProxyLink loadLinkByType(Id proxyToolId, String linkType, Id contentHandlerId);

  /**
   * Changes the user acknowledgement on a single link hook of a tool; returns false rather than
   * throwing when the edit fails.
   */
  @Transaction
  /**
   *This method will allow you to edit an existing tool's use of userack.
   *@param toolUserAcknowledged to enable or disable the userack on a link hook
   *@param linkType the linkType for the link
   *@param toolId the id for the tool you're interested in
   *@return true when the edit is successful, false if not
   */
  public boolean editUserAckSettings(boolean toolUserAcknowledged, String linkType, Id toolId);

  @Transaction
  /**
   * Add a proxy link to the tool
   *
   * @param tool
   * @param linkType       type of link
   * @param url            url to make this link with
   * @param clickThroughMessage text to display in the dialog box
   */
  public void addProxyLink(ProxyTool tool, String linkType, String url, String clickThroughMessage);

  /**
   * Update the ProxyTool
   *
   * @param tool  tool to update
   */
  @Transaction
  public void updateTool(ProxyTool tool);

  /**
   * Gets the state of the Proxy Tool with the passed Id.
   * @param toolId The id of the tool you want the state of
   * @return Returns the State of the tool
   */
  public String getState(Id toolId);
}
