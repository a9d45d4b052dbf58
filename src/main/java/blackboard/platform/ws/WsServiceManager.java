package blackboard.platform.ws;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.ipfilter.IpFilter;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

/**
 * Contract for managing web services including creating and editing web service properties and clients, sessions, tickets, ip
 * filtering, etc.
 */
public interface WsServiceManager
{
  /**
   * Enum used to differentiate between pojo and service extensions of files in a bbl bundle.
   * 
   */
  @EnumValueMapping(values = { "", WS_POJO_EXT, WS_SERVICE_EXT })
  enum WebserviceType
  {
    // Constant order matches the mapped values: UNKNOWN stores as the empty string, POJO as
    // ".jar", SERVICE as ".aar". Keep the two lists aligned.
    UNKNOWN, POJO, SERVICE
  };

  /**
   * Prefix for naming an uploaded jar or aar file in the WebserviceFileStore
   */
  public static final String WS_FILENAME_PREFIX = "uploaded_ws_";
  /**
   * Extension used in naming a POJO jar file in the WebserviceFileStore
   */
  public static final String WS_POJO_EXT = ".jar";
  /**
   * Extension used in naming a service aar file in the WebserviceFileStore
   */
  public static final String WS_SERVICE_EXT = ".aar";

  /**
   * Creates and persists a {@link WsService} object in the database with the {@link PerService} data.
   * 
   * @param perService {@link PerService} object containing the data needed to create a web service.
   * @return created {@link WsService} object
   * @throws PersistenceException if a problem occurs during persisting the new created web service.
   */
  @Transaction
  public WsService createService(PerService perService)
      throws PersistenceException;

  /**
   * Persists a {@link WsService} object in the ws_service database table.
   * 
   * @param wsService The {@link WsService} object to be persisted.
   * @return persisted {@link WsService} object
   * @throws PersistenceException if a problem occurs during persisting the updated Webservice.
   */
  @Transaction
  public WsService updateService(WsService wsService)
      throws PersistenceException;
  
  /**
   * Persists a {@link WsService} object in the ws_service database table.
   * 
   * @param wsService The {@link WsService} object to be persisted.
   * @param ipFilters The associated IpFilters with the service.
   * @return persisted {@link WsService} object
   * @throws PersistenceException if a problem occurs during persisting the updated Webservice.
   */
  @Transaction
  public WsService updateService(WsService wsService, List<IpFilter> ipFilters)
      throws PersistenceException;

  /**
   * Updates a client in the database.
   * 
   * @param client The client to be updated.
   * @throws PersistenceException When an error occurs interacting with the database.
   */
  @Transaction
  public void updateClient(WsClient client)
      throws PersistenceException;

  /**
   * Updates ipFilters in the database for the given service.
   * 
   * @param serviceName The name of the service for which ip filters need to be set.
   * @param ipFilters {@link List} containing IpFilter objects
   * @throws PersistenceException if an error occurs interacting with the database.
   */
  @Transaction
  public void updateIpFilters(String serviceName, List<IpFilter> ipFilters)
      throws PersistenceException;

  /**
   * Updates ipFilters in the database for the given client.
   * 
   * @param vendorId Id of vendor that created client.
   * @param programId Id of program the client belongs to.
   * @param ipFilters {@link List} containing ipFilter objects.
   * @throws PersistenceException When an error occurs interacting with the database.
   */
  @Transaction
  public void updateClientIpFilters(String vendorId, String programId, List<IpFilter> ipFilters)
      throws PersistenceException;

  /**
   * Set status of an operation.
   * 
   * @param serviceName Name of the service.
   * @param operationName Name of the operation.
   * @param status Restriction type of operation.
   * @throws PersistenceException if an error occurs interacting with the database.
   */
  @Transaction
  public void setOperationStatus(String serviceName, String operationName, PerService.RestrictionType status)
      throws PersistenceException;

  /**
   * Sets a session secret.
   * 
   * @param secret The secret.
   */
  @Transaction
  public void setSessionSecret(String secret);

  /**
   * Adds a client to the database.
   * 
   * @param vendorId Id of vendor that created client.
   * @param progId Id of program the client belongs to.
   * @param secret Shared secret.
   * @param desc Description of client.
   * @param canReregister true to allow the client to reregister.
   * @throws PersistenceException if the registration process fails.
   */
  @Transaction
  public void addClient(String vendorId, String progId, String secret, String desc, boolean canReregister)
      throws PersistenceException;

  /**
   * Register entitlements for a plugin.
   * 
   * @param pluginId Id of the plugin.
   * @param entitlementUids Array of entitlement UIDs.
   * @param usageType Usage type of the entitlements.
   * @return whether entitlements were registered.
   */
  @Transaction
  public boolean registerEntitlements(Id pluginId, String[] entitlementUids, WsToolEntitlements.UsageType usageType)
      throws PersistenceException;

  /**
   * Deletes a client.
   * 
   * @param sharedSecret Shared secret of client.
   * @throws PersistenceException if any attempt to delete the client fails.
   */
  @Transaction
  public void deleteClient(String sharedSecret)
      throws PersistenceException;

  /**
   * Sets whether unknown clients may use web services.
   * 
   * @param allowUnknownClients
   */
  @Transaction
  public void setAllowUnknownClients(boolean allowUnknownClients);

  /**
   * Sets the tool registration password.
   * 
   * @param tregPwd
   */
  @Transaction
  public void setToolRegistrationPassword(String tregPwd);

  /**
   * Sets whether the tool consumer profile is exposed.
   * 
   * @param exposeToolConsumerProfile
   */
  @Transaction
  public void setExposeToolConsumerProfile(boolean exposeToolConsumerProfile);

  /**
   * Save session information.
   * 
   * @param wsSession the WsSession object to save.
   */
  @Transaction
  public void saveSession(WsSession wsSession);

  /**
   * Deletes a session.
   * 
   * @param sessionId Session ID.
   */
  @Transaction
  public void deleteSession(String sessionId);

  /**
   * Checks to see if a one-time generated password is still valid.
   * 
   * @param password The password generated for a one-time-use session.
   * @return true if the password is valid.
   */
  @Transaction
  boolean validOnetimePassword(String password);

  /**
   * Generates a one-time-use password.
   * 
   * @return The generated password.
   */
  @Transaction
  public String generateOnetimePassword();

  /**
   * Housekeeping method to delete one-time passwords that have expired.
   */
  @Transaction
  public void deleteExpiredOnetimePasswords();

  /**
   * Loads a session.
   * 
   * @param sessionId Session ID.
   * @return Session object.
   * @throws PersistenceException if the attempt to load the session failed.
   */
  public WsSession loadSession(String sessionId)
      throws PersistenceException;

  /**
   * Loads all sessions.
   * 
   * @return List of session objects.
   */
  public List<WsSession> loadAllSessions();

  /**
   * Provides a temporary ticket to enable access to a web service.
   */
  public String generateInboundTicket();

  /**
   * Validates the inbound ticket.
   */
  public SessionVO validateInboundTicket(String tick);

  /**
   * Loads a service.
   * 
   * @param serviceId ID of the service.
   * @return Service object.
   */
  public WsService getServiceById(Id serviceId);

  /**
   * Loads a client.
   * 
   * @param profileId Client profile ID.
   * @return Client object.
   */
  public WsClient getClientByIntId(Integer profileId);
  
  /**
   * Loads a client.
   * 
   * @param clientId Client ID.
   * @return Client object.
   */
  public WsClient getClientById(Id clientId);

  /**
   * Loads a client.
   * 
   * @param vendorId Client Vendor ID.
   * @param programId Client Program ID.
   * @return Client object.
   */
  public WsClient getClientByName(String vendorId, String programId);

  /**
   * Determines if a service with the specified name exists.
   * 
   * @param serviceName Name of service to check.
   * @return true if the specified service exists, false if not.
   */
  public boolean doesServiceExist(String serviceName);
  
  /**
   * Loads all services.
   * 
   * @return List of services.
   */
  public List<WsService> getAllServices();

  /**
   * Loads a service.
   * 
   * @param serviceName Name of service to be loaded.
   * @return Service object.
   */
  public WsService getServiceByName(String serviceName);

  /**
   * Loads a client's IP filters.
   * 
   * @param vendor Client vendor ID.
   * @param program Client program ID.
   * @return List of IP filter objects.
   */
  public List<IpFilter> getClientIpFilters(String vendor, String program);

  /**
   * Loads a service's IP filters.
   * 
   * @param service Service name.
   * @return List of IP filter objects.
   */
  public List<IpFilter> getIpFilters(String service);

  /**
   * Loads the restricted operations for a specified service.
   * 
   * @param service Service name.
   * @return {@link Hashtable} of operation names and their restriction types.
   */
  public Hashtable<String, PerService.RestrictionType> getRestrictedOperations(String service);

  /**
   * Loads clients.
   * 
   * @return List of client objects.
   */
  public List<WsClient> loadClients();

  /**
   * Loads Tool entitlements (where usage==Tool).
   * 
   * @param clientId ID of client to get entitlements.
   * @return List of Tool entitlements.
   */
  public List<WsToolEntitlements> loadToolEntitlements(Id clientId);

  /**
   * Loads Ticket entitlements (where usage==Ticket).
   * 
   * @param clientId ID of client to get entitlements.
   * @return List of Ticket entitlements.
   */
  public List<WsToolEntitlements> loadTicketEntitlements(Id clientId);

  /**
   * Loads Plugin Tool entitlements (where usage==Tool).
   * 
   * @param pluginId Id of plugin to get entitlements.
   * @return List of Tool entitlements.
   */
  public List<WsToolEntitlements> loadPluginToolEntitlements(Id pluginId);

  /**
   * Update the stored jar or aar file with the uploaded file and update web service accordingly.
   * 
   * @param wsFile Old file to update.
   * @param serviceName The name of the service in the aar file or the name of the POJO jar file to be updated.
   * @param serviceType the type of web service file of aar or POJO jar.
   * @return WsService object of the webservice.
   * @throws FileSystemException if updating the webservice file fails.
   */
  @Transaction
  public WsService replaceWebserviceFile(File wsFile, String serviceName, String serviceType)
      throws FileSystemException;

  /**
   * Install a new jar or aar file to the web service file store.
   * 
   * @param wsFile File (jar or aar) to be installed on the server.
   * @param type the type of web service file either aar or POJO jar.
   * @throws FileSystemException if installing the webservice file fails.
   */
  @Transaction
  public void installWebserviceFile(File wsFile, String type)
      throws FileSystemException;

  /**
   * Return true if the file exists.
   * 
   * @param filename The filename to be checked.
   * @return true or false depending if the file exists on the server.
   * @throws FileSystemException if accessing the file system fails.
   */
  public boolean doesWebserviceFileExist(String filename)
      throws FileSystemException;

  /**
   * Remove the stored jar or aar file from the webservice file store.
   * 
   * @param serviceName The name of the webservice to delete.
   * @param type the type of web service file either aar or POJO jar.
   * @throws FileSystemException if deleting the webservice fails.
   */
  @Transaction
  public void deleteWebservice(String serviceName, String type)
      throws FileSystemException;

}
