/*
 * Manages web service and client configuration records, their IP filters, per-operation
 * restrictions, tool entitlements, sessions, one-time passwords, signed inbound tickets, and the
 * deployment of uploaded service files. Reads and writes go through DAO singletons. Service,
 * client, filter, operation, entitlement, setting and file changes then call reloadOtherNodes,
 * which stamps a registry timestamp and clears the local WebserviceConfiguration change marker.
 * Entitlement lists sit in a static cache keyed by client or plugin id and are filtered by usage
 * on every read. Uploaded files are kept in the web service repository under an "uploaded_ws_"
 * prefix, and checkWebserviceDeployment keeps the POJO and service-archive deployment directories
 * in step with that repository.
 */
package blackboard.platform.ws.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.ipfilter.IpFilter;
import blackboard.platform.ipfilter.impl.IpFilterDAO;
import blackboard.platform.log.LogService;
import blackboard.platform.proxytool.ProxyToolManagerFactory;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.ws.PerService;
import blackboard.platform.ws.SessionVO;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WebserviceLogger;
import blackboard.platform.ws.WsClient;
import blackboard.platform.ws.WsOnetimePassword;
import blackboard.platform.ws.WsOperations;
import blackboard.platform.ws.WsService;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsSession;
import blackboard.platform.ws.WsToolEntitlements;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The instance holds no state of its own. The entitlement cache and the deployment helpers are
 * static, so every instance and the static checkWebserviceDeployment share them.
 */
public class WsServiceManagerImpl implements WsServiceManager
{
   /**
    * directory where the Axis service archives are installed
    */
   private static final String SERVICES_DEPLOYMENT_DIR = "/webapps/ws/WEB-INF/services";

   /**
    * directory where the PlainOldJavaObject jar files are copied
    */
   private static final String POJO_DEPLOYMENT_DIR = "/webapps/ws/WEB-INF/pojo";

   /**
    * Log handler
    */
   private static final WebserviceLogger LOG = WebserviceLogger.getInstance();
   /**
    * Check for secure tickets up to 300 seconds old
    */
   private static final long TICKET_LIFETIME_SECONDS = 5 * 60;

   /**
    * Set of entitlements for the cached client ids
    */
   private static Hashtable<Id, List<WsToolEntitlements>> CACHED_ENTITLEMENTS = new Hashtable<Id, List<WsToolEntitlements>>();

   /* (non-Javadoc)
    * @see blackboard.platform.ws.WsServiceManager#createService(blackboard.platform.ws.PerService)
    */
   public WsService createService(PerService in)
   {
      // Translates the PerService description into a WsService record field by field and persists
      // it. Each enum is mapped with a fallback branch: any logging type other than None or Common
      // becomes INDIVIDUAL, and any verbosity other than DEBUG, INFORMATION or WARNING becomes
      // ERROR.
      WsService service = new WsService();
      service.setServiceName(in.serviceName);
      service.setActiveFlag(in.active);
      service.setDiscoverableFlag(in.isDiscoverable);
      if (in.logging.equals(PerService.LogType.None))
      {
         service.setLoggingType(WsService.LogType.OFF);
      }
      else if (in.logging.equals(PerService.LogType.Common))
      {
         service.setLoggingType(WsService.LogType.COMMON);
      }
      else
      {
         service.setLoggingType(WsService.LogType.INDIVIDUAL);
      }
      if (in.verbosity.equals(LogService.Verbosity.DEBUG))
      {
         service.setLoggingLevel(WsService.LogLevel.DEBUG);
      }
      else if (in.verbosity.equals(LogService.Verbosity.INFORMATION))
      {
         service.setLoggingLevel(WsService.LogLevel.INFORMATION);
      }
      else if (in.verbosity.equals(LogService.Verbosity.WARNING))
      {
         service.setLoggingLevel(WsService.LogLevel.WARNING);
      }
      else
       {
         service.setLoggingLevel(WsService.LogLevel.ERROR);
      }
      service.setDeleteableFlag(in.isDeleteable);
      if (in.pathToJar != null)
      {
         // The stored uploaded filename is whatever follows the last "uploaded_ws_" marker in the
         // jar path. For "/x/uploaded_ws_Foo.jar" the marker is at index 3, so "Foo.jar" is
         // stored. A path without the marker, or with it at index 0 or 1, leaves the filename
         // unset.
         int index = in.pathToJar.lastIndexOf("uploaded_ws_");
         if (index > 1)
         {
            service.setUploadedWsFilename(in.pathToJar.substring(index+"uploaded_ws_".length()));
         }
      }
      // A missing default restriction is treated like AllowAny. Every other restriction type,
      // including Block, maps to TOOL.
      if (null != in.defaultRestrict && in.defaultRestrict != PerService.RestrictionType.AllowAny)
      {
         service.setAuthRestrictionInd(WsService.AuthRestrictionType.TOOL);
      }
      else
      {
         service.setAuthRestrictionInd(WsService.AuthRestrictionType.ANY);
      }

      WsServiceDAO.get().persist(service);
      // Runs after persist, so if persist throws the change stamp is not written.
      reloadOtherNodes();
      return service;
   }

   /* (non-Javadoc)
    * @see blackboard.platform.ws.WsServiceManager#getAllServices()
    */
   public List<WsService> getAllServices()
   {
      return WsServiceDAO.get().loadAll();
   }

   /* (non-Javadoc)
    * @see blackboard.platform.ws.WsServiceManager#getServiceByName(java.lang.String)
    */
   public WsService getServiceByName(String serviceName)
   {
      // Persistence failures are logged and turned into null, so callers cannot tell a failed load
      // from an unknown name. getWebserviceId relies on this null to report UNSET_ID.
      try
      {
         return WsServiceDAO.get().loadByName(serviceName);
      }
      catch (PersistenceException e)
      {
         LOG.logError("getServiceByName: error loading "+serviceName, e);
      }
      return null;
   }
   
   public WsService getServiceById(Id serviceId)
   {
      try
      {
         return WsServiceDAO.get().loadById(serviceId);
      }
      catch (PersistenceException e)
      {
         LOG.logError("Failed to load a webservice by id "+serviceId.toExternalString(), e);
      }
      return null;
   }
   

   /* (non-Javadoc)
    * @see blackboard.platform.ws.WsServiceManager#loadClients()
    */
   public List<WsClient> loadClients()
   {
      // Only PersistenceRuntimeException is caught here. On that failure the method returns null
      // rather than an empty list.
      List<WsClient> clients = null;
      try
      {
         clients = WsClientDAO.get().loadAll();
      }
      catch (PersistenceRuntimeException e)
      {
         LOG.logError("loadClients: error loading list of clients", e);
      }
      return clients;
   }

   public WsClient getClientByIntId(Integer intId)
   {
      try
      {
         // A null integer id is logged and yields null. Otherwise the number is wrapped as an Id
         // of the client data type and loaded through getClientById, which also returns null when
         // the load fails.
         if (null != intId)
         {
            return getClientById(Id.generateId(WsClient.DATA_TYPE, intId.longValue()));
         }
         LOG.logError("getClientByIntId: Failed to generate id for null id");
      }
      catch (PersistenceException pe)
      {
         LOG.logError("getClientByIntId: Failed to generate id for "+intId, pe);
      }
      return null;
   }
   
   public WsClient getClientById(Id clientId)
   {
      try
      {
         return WsClientDAO.get().loadById(clientId);
      }
      catch (PersistenceException e)
      {
         LOG.logError("getClientById: error loading "+clientId, e);
      }
      return null;
   }

   public WsClient getClientByName(String vendorId, String programId)
   {
      try
      {
         // Clients are identified by the vendor and program pair. getClientId builds on this
         // lookup for the client filter methods.
         return WsClientDAO.get().loadByProgram(vendorId, programId);
      }
      catch (PersistenceException e)
      {
         LOG.logError("getClientByName: error loading "+vendorId+"."+programId, e);
      }
      return null;
   }

   /* (non-Javadoc)
    * @see blackboard.platform.ws.WsServiceManager#updateService(blackboard.platform.ws.WsService)
    */
   public WsService updateService(WsService service)
   {
      // Persists the given record as it is. replaceWebserviceFile and deleteWebservice use this to
      // store their deactivation flags.
      WsServiceDAO.get().persist(service);
      reloadOtherNodes();
      return service;
   }

   public WsService updateService(WsService service, List<IpFilter> ipfilters)
      throws PersistenceException
   {
      // The service is persisted before its filters because updateIpFilters resolves the service
      // id by name, so the lookup sees the record just stored.
      updateService(service);
      updateIpFilters(service.getServiceName(), ipfilters);
      return service;
   }

   public boolean doesServiceExist(String serviceName)
   {
      try
      {
         // A persistence failure is logged and reported as false, the same answer as for a missing
         // service.
         return WsServiceDAO.get().doesServiceExists(serviceName);
      }
      catch (PersistenceException pe)
      {
         LOG.logError("failed in doesServiceExist "+serviceName, pe);
      }
      return false;
   }

   public void updateIpFilters(String webservice, List<IpFilter> ipfilters)
      throws PersistenceException
   {
      // An unknown service name resolves to UNSET_ID. In that case nothing is deleted or saved and
      // no change stamp is written.
      Id wsId = getWebserviceId(webservice);
      if (!Id.isValid(wsId))
      {
         LOG.logError("updateIpFilters: webservice "+webservice+" not found - not saving filters");
      }
      else
      {
         IpFilterDAO ipFilterDAO = IpFilterDAO.get();
         // The filter set is replaced wholesale. Existing filters for the service are deleted
         // first, then the list is stored in list order with priorities counting from 0, so three
         // filters get 0, 1 and 2. A null list leaves the service with no filters.
         ipFilterDAO.deleteAllByWebserviceFk(wsId);
         int priorityOrder = 0;
         if (null != ipfilters)
         {
            for(IpFilter ipFilter : ipfilters)
            {
               ipFilter.setPriorityOrder(priorityOrder++);
               // Each filter object passed in is modified in place, receiving its priority and the
               // owning service id before it is persisted.
               ipFilter.setWsServiceId(wsId);
               ipFilterDAO.persist(ipFilter);
            }
         }
         reloadOtherNodes();
      }
   }
   
   public void updateClientIpFilters(String vendor, String program, List<IpFilter> ipfilters)
   throws PersistenceException
   {
      // Same replace-all scheme as updateIpFilters, keyed by the client's vendor and program
      // instead of a service name.
      Id clId= getClientId(vendor, program);
      if (!Id.isValid(clId))
      {
         LOG.logError("updateClientIpFilters: client program "+vendor+"."+program+" not found - not saving filters");
      }
      else
      {
         IpFilterDAO ipFilterDAO = IpFilterDAO.get();
         ipFilterDAO.deleteAllByClientFk(clId);
         int priorityOrder = 0;
         if (null != ipfilters)
         {
            for(IpFilter ipFilter : ipfilters)
            {
               ipFilter.setPriorityOrder(priorityOrder++);
               ipFilter.setWsClientId(clId);
               ipFilterDAO.persist(ipFilter);
            }
         }
         reloadOtherNodes();
      }
   }

   private void reloadOtherNodes()
   {
      // The registry value is the current time in milliseconds written as a string, replacing the
      // previous stamp. clearLastChange then resets the local WebserviceConfiguration change
      // marker.
      SystemRegistryUtil.setString("webservices_last_config_change", ""+System.currentTimeMillis());
      WebserviceConfiguration.clearLastChange();
   }

   public void setSessionSecret(String sessionSecret)
   {
      // Each of these setters overwrites one web service registry key and then stamps the change.
      SystemRegistryUtil.setString("webservices_session_secret", sessionSecret);
      reloadOtherNodes();
   }

   public void setAllowUnknownClients(boolean allow)
   {
      SystemRegistryUtil.setBoolean("webservices_allow_unknown_clients", allow);
      reloadOtherNodes();
   }

   public void setToolRegistrationPassword(String password)
   {
      SystemRegistryUtil.setString("webservices_tool_registration_password", password);
      reloadOtherNodes();
   }

   public void setExposeToolConsumerProfile(boolean exposeToolConsumerProfile)
   {
      SystemRegistryUtil.setBoolean("webservices_expose_tool_consumer_profile", exposeToolConsumerProfile);
      reloadOtherNodes();
   }
   
   public List<IpFilter> getClientIpFilters(String vendor, String program)
   {
      // Returns null both for an unknown client and for a read failure. Callers cannot tell the
      // two apart.
      Id clId = getClientId(vendor, program);
      if (!Id.isValid(clId))
      {
         LOG.logError("getClientIpFilters: client program "+vendor+"."+program+" not found - not loading filters");
      }
      else
      {
         try
         {
            return IpFilterDAO.get().loadAllByClientId(clId);
         }
         catch (PersistenceException pe)
         {
            LOG.logError("getClientIpFilters: failed to read filters for "+vendor+"."+program, pe);
         }
      }
      return null;
   }

   public List<IpFilter> getIpFilters(String webservice)
   {
      // Returns null both when the service is unknown and when loading fails. Otherwise it returns
      // the stored filter list.
      Id wsId = getWebserviceId(webservice);
      if (!Id.isValid(wsId))
      {
         LOG.logError("getIpFilters: webservice "+webservice+" not found - not loading filters");
      }
      else
      {
         try
         {
            return IpFilterDAO.get().loadAllByWebserviceId(wsId);
         }
         catch (PersistenceException pe)
         {
            LOG.logError("getIpFilters: failed to read filters for "+webservice, pe);
         }
      }
      return null;
   }

   public Hashtable<String, PerService.RestrictionType> getRestrictedOperations(String webservice)
   {
      // Builds a map from operation name to restriction. Null is returned for an unknown service,
      // for a failed read, and also when no operation rows exist, so callers get null rather than
      // an empty map.
      Id wsId = getWebserviceId(webservice);
      if (!Id.isValid(wsId))
      {
         LOG.logError("getInvalidOperations: webservice "+webservice+" not found - not loading invalid operations");
      }
      else
      {
         try
         {
            List<WsOperations> rawOperations = WsOperationsDAO.get().loadAllByWebserviceId(wsId);
            if (rawOperations != null && rawOperations.size() != 0)
            {
               Hashtable<String, PerService.RestrictionType> operations = new Hashtable<String, PerService.RestrictionType>(rawOperations.size());
               Iterator<WsOperations> i = rawOperations.iterator();
               while (i.hasNext())
               {
                  WsOperations rawFilter = i.next();
                  PerService.RestrictionType restrict;
                  // The enabled flag takes precedence. A disabled operation reads back as Block
                  // whatever its stored restriction, which is how setOperationStatus records a
                  // block.
                  if (rawFilter.getEnabledFlag())
                  {
                     WsOperations.AuthRestrictionType opRestrict = rawFilter.getAuthRestrictionInd();
                     if (opRestrict == WsOperations.AuthRestrictionType.ANY)
                     {
                        restrict = PerService.RestrictionType.AllowAny;
                     }
                     else if (opRestrict == WsOperations.AuthRestrictionType.DEFAULT)
                     {
                        restrict = PerService.RestrictionType.AllowDefault;
                     }
                     else
                     {
                        // Any stored restriction other than ANY and DEFAULT, such as TOOL, is
                        // reported as AllowToolOnly.
                        restrict = PerService.RestrictionType.AllowToolOnly;
                     }
                  }
                  else
                  {
                     restrict = PerService.RestrictionType.Block;
                  }
                  // Two rows with the same operation name would leave only the later one in the
                  // map.
                  operations.put(rawFilter.getOperationName(), restrict);
               }
               return operations;
            }
         }
         catch (PersistenceException pe)
         {
            LOG.logError("getInvalidOperations: failed to read filters for "+webservice, pe);
         }
      }
      return null;
   }


   public void setOperationStatus(String webservice, String operation, PerService.RestrictionType restrict)
   {
      Id wsId = getWebserviceId(webservice);
      if (!Id.isValid(wsId))
      {
         LOG.logError("Failed to set operation status for "+operation+" because "+webservice+" is not known");
      }
      else
      {
         WsOperationsDAO dao = WsOperationsDAO.get();
         // An existing row for the operation is updated; otherwise a new one is created. The name
         // and service id are set on both paths, so a new row is linked to its service.
         WsOperations op = dao.loadByName(wsId, operation);
         if (op == null)
         {
            op = new WsOperations();
         }
         // Block is stored as a disabled row with the DEFAULT restriction. getRestrictedOperations
         // checks the flag first, so this pair reads back as Block.
         if (restrict == PerService.RestrictionType.Block)
         {
            op.setEnabledFlag(false);
            op.setAuthRestrictionInd(WsOperations.AuthRestrictionType.DEFAULT);
         }
         else
         {
            op.setEnabledFlag(true);
            if (restrict == PerService.RestrictionType.AllowAny)
            {
               op.setAuthRestrictionInd(WsOperations.AuthRestrictionType.ANY);
            }
            else if (restrict == PerService.RestrictionType.AllowDefault)
            {
               op.setAuthRestrictionInd(WsOperations.AuthRestrictionType.DEFAULT);
            }
            else
            {
               // AllowToolOnly and any other value, including null, are stored as TOOL.
               op.setAuthRestrictionInd(WsOperations.AuthRestrictionType.TOOL);
            }
         }
         op.setOperationName(operation);
         op.setWsServiceId(wsId);
         dao.persist(op);
         reloadOtherNodes();
      }
   }
   
   public void addClient(String vendorId, String programId, String password, String description, boolean available)
   {
      // New clients are stored with the given password as their shared secret and with
      // re-registration switched off.
      WsClient newClient = new WsClient();
      newClient.setProgramId(programId);
      newClient.setVendorId(vendorId);
      newClient.setSharedSecret(password);
      newClient.setDescription(description);
      newClient.setAllowReregisterInd(false);
      newClient.setAvailableInd(available);
      WsClientDAO.get().persist(newClient);
      reloadOtherNodes();
   }
   
   public void updateClient(WsClient wsClient)
   {
      WsClientDAO.get().persist(wsClient);
      reloadOtherNodes();
   }

   private Id getWebserviceId(String webservice)
   {
      // Resolves a service name to its id, returning UNSET_ID when getServiceByName yields null.
      // Callers test the result with Id.isValid before using it.
      WsService ws = getServiceByName(webservice);
      if (ws != null)
      {
         Id wsId = ws.getId();
         return wsId;
      }
      return Id.UNSET_ID;
   }
   
   private Id getClientId(String vendor, String program)
   {
      WsClient cl = getClientByName(vendor, program);
      if (cl != null)
      {
         Id clId = cl.getId();
         return clId;
      }
      return Id.UNSET_ID;
   }

   public void deleteClient(String clientExternalId)
      throws PersistenceException
   {
      // The external id string is converted into a client Id before any deletion. The client's
      // proxy tool, if there is one, is removed before the client row.
      Id clid = Id.generateId(WsClient.DATA_TYPE, clientExternalId);
      try
      {
         ProxyTool pt = ProxyToolManagerFactory.getInstance().loadToolByWsClientId(clid);
         if(pt != null)
         {
            ProxyToolManagerFactory.getInstance().deleteTool(pt.getId());
         }
      }
      // do not let a failure here prevent the delete
      catch (RuntimeException e)
      {
         LOG.logError("Failed to delete proxy tool.",e);
      }
      WsClientDAO.get().deleteById(clid);
      reloadOtherNodes();
   }
   
   public static void clearEntitlementCache()
   {
      // Replacing the table drops every cached list for clients and plugins at once. The next load
      // for each id reads from the DAO again.
      CACHED_ENTITLEMENTS = new Hashtable<Id, List<WsToolEntitlements>>();
   }
   
   public boolean registerEntitlements(Id clientId, String[] entitlementsList, WsToolEntitlements.UsageType usage)
      throws PersistenceException
   {
      WsToolEntitlementsDAO dao = WsToolEntitlementsDAO.get();
      // Existing entitlements for this client and usage are deleted first, so the array replaces
      // them. Null, empty and repeated entries are skipped: for {"a", "", "a", "b"} only a and b
      // are stored. A null array just clears the set. The method returns true whenever no
      // exception is thrown.
      dao.deleteAllForClient(clientId, usage);
      HashSet<String> added = new HashSet<String>();
      for(int i=0;entitlementsList != null && i<entitlementsList.length;i++)
      {
         String ent = entitlementsList[i];
         if (ent != null && ent.length() > 0 && !added.contains(ent))
         {
            WsToolEntitlements te = new WsToolEntitlements();
            te.setEntitlementUid(ent);
            te.setWsClientId(clientId);
            te.setUsage(usage);
            dao.persist(te);
            added.add(ent);
         }
      }
      reloadOtherNodes();
      return true;
   }
   
   public List<WsToolEntitlements> filterEntitlements(List<WsToolEntitlements> allEnts, WsToolEntitlements.UsageType usage)
   {
      // Always returns a new list holding only the entries whose usage equals the one asked for. A
      // null input gives an empty list.
      List<WsToolEntitlements> ents = new ArrayList<WsToolEntitlements>();
      if(allEnts != null)
      {
         for(WsToolEntitlements ent : allEnts)
         {
            if(ent.getUsage().equals(usage))
            {
               ents.add(ent);
            }
         }
      }
      return ents;
   }
   
   public List<WsToolEntitlements> loadToolEntitlements(Id clientId)
   {
      // The cache holds a client's full list, all usages together, and each call filters it by
      // usage. loadTicketEntitlements shares the same entry. A load failure caches nothing, and
      // the filter turns the null into an empty list, so the next call retries the DAO.
      List<WsToolEntitlements> ents = CACHED_ENTITLEMENTS.get(clientId);
      if (ents == null)
      {
         try
         {
            WsToolEntitlementsDAO dao = WsToolEntitlementsDAO.get();
            ents = dao.loadByClientId(clientId);
            CACHED_ENTITLEMENTS.put(clientId, ents);
         }
         catch (PersistenceException pe)
         {
            LOG.logError("Failed to load tool entitlements for "+clientId, pe);
         }
      }
      return filterEntitlements(ents, WsToolEntitlements.UsageType.Tool);
   }
   
   public List<WsToolEntitlements> loadTicketEntitlements(Id clientId)
   {
      // Same cached list as loadToolEntitlements, filtered to Ticket usage instead.
      List<WsToolEntitlements> ents = CACHED_ENTITLEMENTS.get(clientId);
      if (ents == null)
      {
         try
         {
            WsToolEntitlementsDAO dao = WsToolEntitlementsDAO.get();
            ents = dao.loadByClientId(clientId);
            CACHED_ENTITLEMENTS.put(clientId, ents);
         }
         catch (PersistenceException pe)
         {
            LOG.logError("Failed to load tool entitlements for "+clientId, pe);
         }
      }
      return filterEntitlements(ents, WsToolEntitlements.UsageType.Ticket);
   }
   
   public List<WsToolEntitlements> loadPluginToolEntitlements(Id pluginId) {
      // Plugin ids share the cache table with client ids and are loaded with loadByPluginId. Only
      // PersistenceRuntimeException is caught on this path.
      List<WsToolEntitlements> ents = CACHED_ENTITLEMENTS.get(pluginId);
      if(ents == null) {
         try {
            WsToolEntitlementsDAO dao = WsToolEntitlementsDAO.get();
            ents = dao.loadByPluginId(pluginId);
            CACHED_ENTITLEMENTS.put(pluginId, ents);
         } catch (PersistenceRuntimeException pe) {
            LOG.logError("Failed to load tool entitlements for "+pluginId, pe);
         }
      }
      return filterEntitlements(ents, WsToolEntitlements.UsageType.Tool);
   }

   private String encodeUserid(String originalUserid)
   {
      // Makes a user name fit inside the colon-separated ticket. Backslashes are doubled first,
      // then each underscore becomes backslash-underscore-backslash, and only then do colons
      // become a double underscore, so a double underscore cannot come from original underscores.
      // For example a_b:c becomes a\_\b__c.
      String enc = StringUtil.replace(originalUserid, "\\", "\\\\");
      enc = StringUtil.replace(enc, "_", "\\_\\");
      enc = StringUtil.replace(enc, ":", "__");
      return enc;
   }

   private String decodeUserid(String encodedUserid)
   {
      // Undoes encodeUserid in reverse order: double underscores back to colons, escaped
      // underscores back to underscores, then doubled backslashes back to single ones. Tracing
      // a\_\b__c gives a\_\b:c, then a_b:c.
      String org = StringUtil.replace(encodedUserid, "__", ":");
      org = StringUtil.replace(org, "\\_\\", "_");
      org = StringUtil.replace(org, "\\\\", "\\");
      return org;
   }

   public String generateInboundTicket()
   {
      // Produces a seven-field ticket: creation time in ms, session unique id, user id, encoded
      // user name, session end time, session signature, and a MAC over the first six fields from
      // WebserviceConfiguration.getMac. The time is read before the session is built, and
      // validateInboundTicket measures the lifetime from it.
      long now = System.currentTimeMillis();
      Context c = ContextManagerFactory.getInstance().getContext();
      Id me = c.getUserId();
      // Without a logged-in user, the literal N/A is returned instead of a ticket.
      if (me != null && !me.equals(Id.UNSET_ID))
      {
         SessionVO session = new SessionVO(TICKET_LIFETIME_SECONDS);
         session.setLoginType("U");
         session.setUserId(me.getExternalString());
         session.setUserName(c.getUser().getUserName());
         // The name is encoded so that a colon in it cannot add a field and break the seven-part
         // split in validateInboundTicket.
         String encodedUserid = encodeUserid(session.getUserName());
         // Signing happens after the user fields are set. The resulting signature travels in the
         // ticket and is set back on the rebuilt session before validate is called.
         session.silentSign();
         String baseTicket = now+":"+session.getUniqueId()+":"+session.getUserId()+":"+encodedUserid+":"+session.getEndTime()+":"+session.getSignature();
         String mac = WebserviceConfiguration.getMac(baseTicket);
         return baseTicket+":"+mac;
      }
      return "N/A";
   }
   
   public SessionVO validateInboundTicket(String ticket)
   {
      // String.split drops trailing empty fields, so a ticket whose last field is empty has fewer
      // than seven parts and is rejected here.
      String[] parts = ticket.split(":");
      if (parts.length != 7)
      {
         LOG.logError("Invalid ticket provided '"+ticket+"'");
         return null;
      }
      String time = parts[0];
      String uniqueId = parts[1];
      String userId = parts[2];
      String userName = parts[3];
      String endTime = parts[4];
      String signature = parts[5];
      String mac = parts[6];
      // The MAC is recomputed over the first six fields exactly as generateInboundTicket joined
      // them, with the user name still encoded. Decoding happens only after the MAC matches.
      String ticketData = time+":"+uniqueId+":"+userId+":"+userName+":"+endTime+":"+signature;
      String ticketMac = WebserviceConfiguration.getMac(ticketData);
      if (!ticketMac.equals(mac))
      {
         LOG.logError("Invalid mac in '"+ticket+"'");
         return null;
      }
      userName = decodeUserid(userName);
      // make sure the ticket is in durration 
      try
      {
         long now = System.currentTimeMillis();
         // Expiry is measured from the creation time, not the end time. A ticket made at 1,000,000
         // ms stays valid until 1,300,000 ms, which is 300 seconds later. A non-numeric time field
         // is caught and rejected.
         long then = (Long.valueOf(time).longValue() + TICKET_LIFETIME_SECONDS*1000);
         if (then < now)
         {
            LOG.logError("Ticket has expired ("+then+"<"+now+")");
            return null;
         }
      }
      catch (Exception e)
      {
         LOG.logError("Failed to validate ticket timestamp '"+ticket+"'", e);
         return null;
      }
      long lEndTime = 0;
      try
      {
         lEndTime = Long.valueOf(endTime).longValue();
      }
      catch (Exception e)
      {
         LOG.logError("Invalid end time '"+ticket+"'", e);
         return null;
      }
      // The session is rebuilt from the ticket fields and returned only if SessionVO.validate
      // accepts it. Otherwise the method returns null, like every other rejection path.
      SessionVO session = new SessionVO();
      session.setLoginType("U");
      session.setUniqueId(uniqueId);
      session.setUserId(userId);
      session.setUserName(userName);
      session.setEndTime(lEndTime);
      session.setSignature(signature);
      if (session.validate())
        return session;
      return null;
   }
   
   public void saveSession(WsSession session)
   {
      WsSessionDAO.get().persist(session);
   }
   
   public void deleteSession(String sessionId)
   {
      try
      {
         // A session that cannot be found, whether as null or as KeyNotFoundException, is not
         // treated as an error. Other persistence failures are logged and swallowed, so callers
         // see no error.
         WsSession sess = loadSession(sessionId);
         if (sess != null)
         {
            WsSessionDAO.get().deleteById(sess.getId());
         }
      }
      catch (KeyNotFoundException e)
      {
         // quiet
      }
      catch (PersistenceException e)
      {
         LOG.logError("Failed to delete session "+sessionId, e);
      }
   }
   
   public WsSession loadSession(String sessionId)
      throws PersistenceException
   {
      return WsSessionDAO.get().loadBySessionId(sessionId);
   }
   
   public List<WsSession> loadAllSessions()
   {
      return WsSessionDAO.get().loadAll();
   }
   
   public boolean validOnetimePassword(String password)
   {
      try
      {
         // A password can be used once: a match is deleted before true is returned, so a second
         // check with the same value fails. A KeyNotFoundException, thrown directly or as the
         // cause of a PersistenceException, means no match and is not logged. Other persistence
         // failures are logged and also return false.
         WsOnetimePassword onetimePw = WsOnetimePasswordDAO.get().loadByPassword(password);
         if(onetimePw == null)
         {
            return false;
         }
         WsOnetimePasswordDAO.get().deleteById(onetimePw.getId());
         return true;
      }
      catch (KeyNotFoundException e)
      {
         return false;
      }
      catch (PersistenceException e)
      { 
         Throwable t = e.getCause();
         if(!(t instanceof KeyNotFoundException))
         {
            WebserviceLogger.getInstance().logError("Failed to validate onetime password", e);
         }
         return false;
      }
   }

   public String generateOnetimePassword()
   {
      // The password is a new UUID stamped with its creation time, from which deleteExpired
      // measures age. Each generation also purges expired passwords, so the table is cleaned up as
      // passwords are issued.
      WsOnetimePassword password = new WsOnetimePassword();
      password.setCreationTime(Calendar.getInstance());
      password.setPassword(UuidFactory.createUuid());
      WsOnetimePasswordDAO.get().persist(password);
      
      deleteExpiredOnetimePasswords();
      
      return password.getPassword();
   }

   public void deleteExpiredOnetimePasswords()
   {
      // 6 * 60 * 60 * 1000 = 21,600,000 ms. The product fits in an int before it is widened to
      // long.
      long lifetimeMs = 6 * 60 * 60 * 1000;// 6 hours
      WsOnetimePasswordDAO.get().deleteExpired(lifetimeMs);
   }
   

   public WsService replaceWebserviceFile(File wsFile, String webserviceName, String uploadedWsFileName)
      throws FileSystemException
   {
      // If no service has this name, nothing is deactivated or deleted and the file is simply
      // installed. The returned service is whatever is stored under the name afterwards, which may
      // be null.
      WsService wsService = getServiceByName(webserviceName);
      if(wsService != null)
      {
         // The old filename is read before the record is updated, because the update overwrites it
         // with the new upload's name.
         String filenameToReplace = wsService.getUploadedWsFilename();
                 
         // Disable the current webservice
         wsService.setActiveFlag(false);
         wsService.setDiscoverableFlag(false);
         wsService.setUploadedWsFilename(uploadedWsFileName);
         updateService(wsService);
         
         // The old file is deleted only when the name changes. A same-name upload is overwritten
         // in place by installWebserviceFile, and deleting it first would leave nothing to
         // redeploy. A stored service with no uploaded filename has no old file to delete.
         if(filenameToReplace != null && !filenameToReplace.equalsIgnoreCase(wsService.getUploadedWsFilename()))
         {
            deleteWebserviceFile(filenameToReplace);
            try
            {
               // After the old file is removed, the thread pauses 11 seconds before installing. An
               // interrupt ends the pause early, and the interrupt flag is restored for the
               // caller.
               Thread.sleep(11000L);
            }
            catch (InterruptedException ignore)
            {
               Thread.currentThread().interrupt();
            }
         }
      }

      // Install the new webservice
      installWebserviceFile(wsFile, uploadedWsFileName);

      return getServiceByName(webserviceName);  // refresh info
   }

   public void installWebserviceFile(File wsFile, String uploadedWsFileName)
      throws FileSystemException
   {
      LOG.logInfo("Installing uploaded webservice file: "+uploadedWsFileName);
      // The upload is stored in the repository under its prefixed, space-stripped name. It is then
      // copied a second time, into the POJO directory for .jar or the services directory for .aar;
      // any other extension stays only in the repository. The existence check looks at the last
      // copy made, and checkWebserviceDeployment then finds the deployed copy by name and skips
      // it.
      String wsFileName = getWebserviceFilename(uploadedWsFileName);

      // Copy to conventional location
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      File wsDir = fss.getWebServiceDirectoryRoot();
      // For an upload named My Service.aar, the repository file is uploaded_ws_MyService.aar, and
      // the same name is used in the services directory.
      File wsDestFile = new File(wsDir, wsFileName);
      ConfigurationService cs = ConfigurationServiceFactory.getInstance();
      File bbDir = cs.getBlackboardDir();

      try
      {
         LOG.logInfo("Copying "+wsFile.getAbsolutePath()+" to "+wsDestFile.getAbsolutePath());
         copy(wsFile, wsDestFile);

         if (wsDestFile.getName().endsWith(".jar"))
         {
            File wsPojoDir = new File(bbDir, POJO_DEPLOYMENT_DIR);
            wsDestFile = new File(wsPojoDir, wsDestFile.getName());

            LOG.logInfo("Copying "+wsFile.getAbsolutePath()+" to "+wsDestFile.getAbsolutePath());
            copy(wsFile, wsDestFile);
         }
         else if (wsDestFile.getName().endsWith(".aar"))
         {
            File wsServicesDir = new File(bbDir, SERVICES_DEPLOYMENT_DIR);
            wsDestFile = new File(wsServicesDir, wsDestFile.getName());

            LOG.logInfo("Copying "+wsFile.getAbsolutePath()+" to "+wsDestFile.getAbsolutePath());
            copy(wsFile, wsDestFile);
         }
      }
      catch (IOException e)
      {
         // Copy failures are rethrown as FileSystemException, so nothing is synced or stamped
         // after a failed copy.
         throw new FileSystemException(e);
      }

      if (!wsDestFile.exists())
         throw new FileSystemException("Failed to find copied file: "+wsDestFile.getAbsolutePath());
      
      // Now check all to deploy as appropriate
      checkWebserviceDeployment();

      reloadOtherNodes();
   }

   public void deleteWebservice(String uploadedWsFileName, String webserviceName)
      throws FileSystemException
   {
      // Disable current webservice
      LOG.logInfo("Deleting webservice: "+webserviceName);
      // The service is deregistered from WebserviceConfiguration and deactivated before its
      // repository file is removed. An unknown name still deletes the file.
      WebserviceConfiguration.deregisterService(webserviceName);
      WsService wsService = getServiceByName(webserviceName);
      if (wsService != null)
      {
         wsService.setActiveFlag(false);
         wsService.setDiscoverableFlag(false);
         updateService(wsService);
      }

      // Delete file
      deleteWebserviceFile(uploadedWsFileName);
      
      reloadOtherNodes();
   }
   
   public boolean doesWebserviceFileExist(String uploadedWsFileName)
      throws FileSystemException
   {
      // Checks only the repository copy, using the same prefixed name that installWebserviceFile
      // writes, not the deployed copies.
      String wsFileName = getWebserviceFilename(uploadedWsFileName);
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      File wsDir = fss.getWebServiceDirectoryRoot();
      File wsFile = new File(wsDir, wsFileName);
      return wsFile.exists();
   }

   private void deleteWebserviceFile(String uploadedWsFileName)
      throws FileSystemException
   {
      // Removes only the repository copy. Copies in the deployment directories are left for
      // checkWebserviceDeployment, which removes prefixed deployed files that no longer have a
      // repository match.
      String wsFileName = getWebserviceFilename(uploadedWsFileName);
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      File wsDir = fss.getWebServiceDirectoryRoot();
      File wsFileToDelete = new File(wsDir, wsFileName);

      LOG.logInfo("Deleting webservice deployment file: "+wsFileToDelete.getAbsolutePath());
      FileUtilEx.deleteFile(wsFileToDelete);

      reloadOtherNodes();
   }
   
   private String getWebserviceFilename(String uploadedWsFileName)
   {
      // Adds the uploaded_ws_ prefix and removes every space, so My Service.jar maps to
      // uploaded_ws_MyService.jar. The prefix is what checkWebserviceDeployment uses to tell
      // uploaded files from others.
      String name = "uploaded_ws_" + uploadedWsFileName;

      name = StringUtil.replace(name, " ", "");

      return name;
   }
 
   static void copy(File src, File dst)
      throws IOException
   {
      // On success the streams are closed explicitly, so a close failure surfaces as IOException.
      // The finally block closes whatever an earlier exception left open. The destination is
      // created or overwritten.
      InputStream in = null;
      OutputStream out = null;
      
     try
     {
         in = new FileInputStream(src);
         out = new FileOutputStream(dst);

         IOUtil.writeInputStreamToOutputStream(in, out);
         in.close();
         out.close();
     }
     finally
     {
        IOUtil.silentClose(in);
        IOUtil.silentClose(out);
     }
   }
   
   /**
    * Goes through the webservice installation and repository and install or
    * uninstall files as appropriate 
    */
   public static void checkWebserviceDeployment()
   {
      // Copy the current version to the webservice installation point    
      LOG.logInfo("Checking Webservice Deployment directories for new or removed webservice files.");

      // Runs three passes over a single listing of each directory. The first deploys repository
      // .jar and .aar files missing from the POJO or services directory. The next two delete
      // prefixed POJO files and prefixed service files that have no repository counterpart. Names
      // are compared ignoring case. A FileSystemException from any pass stops the remaining work
      // and is only logged.
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      try
      {
         // Identify the files in all locations
         File wsRepositoryDir = fss.getWebServiceDirectoryRoot();
         File[] repositoryFiles = wsRepositoryDir.listFiles();
      
         ConfigurationService cs = ConfigurationServiceFactory.getInstance();
         File bbDir = cs.getBlackboardDir();
       
         File installedWsPojoDir = new File(bbDir, POJO_DEPLOYMENT_DIR);
         File[] installedWsPojoFiles = installedWsPojoDir.listFiles();

         File installedWsServiceDir = new File(bbDir, SERVICES_DEPLOYMENT_DIR);
         File[] installedWsServiceFiles = installedWsServiceDir.listFiles();

         // Make sure that all repository_files are deployed
         for (File repositoryFile : repositoryFiles)
         {
            String respositoryFileName = repositoryFile.getName();
            
            // Check the POJO jar files
            if (respositoryFileName.endsWith(".jar"))
            {
               // A copy failure is only logged. The existence check that follows then throws if no
               // file was written, which ends the whole sync.
               boolean installFile = true;
               for (File installedWsPojoFile : installedWsPojoFiles)
               {
                  if (installedWsPojoFile.getName().equalsIgnoreCase(respositoryFileName))
                  {
                     installFile = false;
                     break;
                  }
               }
               if (installFile)
               {
                  File wsPojoDir = new File(bbDir, POJO_DEPLOYMENT_DIR);
                  File wsCopy = new File(wsPojoDir, repositoryFile.getName());
     
                  try
                  {
                     LOG.logInfo("Copying "+repositoryFile.getAbsolutePath()+" to "+wsCopy.getAbsolutePath());
                     copy(repositoryFile, wsCopy);
                  }
                  catch (IOException e)
                  {
                     LOG.logError(e.getMessage(), e);
                  }

                  if (!wsCopy.exists())
                     throw new FileSystemException("Failed to find copied file: "+wsCopy.getAbsolutePath());
                  }
            }
            
            // Check the service archive (.aar) files
            else if (respositoryFileName.endsWith(".aar"))
            {
               boolean installFile = true;
               for (File installedWsServicesFile : installedWsServiceFiles) {
                  if (installedWsServicesFile.getName().equalsIgnoreCase(respositoryFileName))
                  {
                     installFile = false;
                     break;
                  }
               }
               if (installFile)
               {
                  File wsServicesDir = new File(bbDir, SERVICES_DEPLOYMENT_DIR);
                  File wsCopy = new File(wsServicesDir, repositoryFile.getName());
     
                  try
                  {
                     LOG.logInfo("Copying "+repositoryFile.getAbsolutePath()+" to "+wsCopy.getAbsolutePath());
                     copy(repositoryFile, wsCopy);
                  }
                  catch (IOException e)
                  {
                     LOG.logError(e.getMessage(), e);
                  }

                  if (!wsCopy.exists())
                     throw new FileSystemException("Failed to find copied file: "+wsCopy.getAbsolutePath());
               }
            }
         }
         
         // Remove installed POJO files that are no longer in the repository
         for (File installedWsPojoFile : installedWsPojoFiles)
         {
            // Only files carrying the upload prefix are candidates for removal, so deployment
            // files placed there by other means are never deleted by these passes.
            if (installedWsPojoFile.getName().startsWith("uploaded_ws_"))
            {
               boolean deleteFile = true;
               for (File repositoryFile : repositoryFiles)
               {
                  if (installedWsPojoFile.getName().equalsIgnoreCase(repositoryFile.getName()))
                  {
                     deleteFile = false;
                     break;
                  }
               }
               if (deleteFile)
               {
                  LOG.logInfo("Deleting webservice file: "+installedWsPojoFile.getAbsolutePath());
      
                  String webserviceName = getWebserviceNameForFileName(installedWsPojoFile.getName());
                  // The service is deregistered before its file is deleted. Its name is found
                  // through the stored uploaded filename.
                  WebserviceConfiguration.deregisterService(webserviceName);

                  if (!installedWsPojoFile.delete())
                     throw new FileSystemException("Failed to delete file: "+installedWsPojoFile.getAbsolutePath());
               }
            }
         } 

         // Remove installed service archive files that are no longer in the repository
         for (File installedWsServiceFile : installedWsServiceFiles)
         {
            if (installedWsServiceFile.getName().startsWith("uploaded_ws_"))
            {
               boolean deleteFile = true;
               for (File repositoryFile : repositoryFiles)
               {
                  if (installedWsServiceFile.getName().equalsIgnoreCase(repositoryFile.getName()))
                  {
                     deleteFile = false;
                     break;
                  }
               }
               if (deleteFile)
               {
                  LOG.logInfo("Deleting webservice file: "+installedWsServiceFile.getAbsolutePath());
      
                  String webserviceName = getWebserviceNameForFileName(installedWsServiceFile.getName());
                  WebserviceConfiguration.deregisterService(webserviceName);

                  if (!installedWsServiceFile.delete())
                     throw new FileSystemException("Failed to delete file: "+installedWsServiceFile.getAbsolutePath());
               }
            }
         } 
      }
      catch (FileSystemException e)
      {
         LOG.logError(e.getMessage(), e);
      }
   }

   private static String getWebserviceNameForFileName(String webserviceFilename)
   {
      try
      {
         // Strips the upload prefix and looks the service up by its stored uploaded filename, so
         // uploaded_ws_Foo.aar is looked up as Foo.aar. Returns null when no service matches or
         // the lookup fails.
         String name = webserviceFilename.substring("uploaded_ws_".length());
         WsService wsService = WsServiceDAO.get().loadByFileName(name);
         if(wsService == null)
         {
            return null;
         }
         return wsService.getServiceName();
      }
      catch (PersistenceException e)
      {
         LOG.logError(e.getMessage(), e);
      }

      return null;
   }
   
   public static File getPojoDir()
   {
      // Resolves the same POJO deployment directory that installWebserviceFile and
      // checkWebserviceDeployment write to, relative to the configured base directory.
      File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
      return new File(bbDir, POJO_DEPLOYMENT_DIR);
   }
}
