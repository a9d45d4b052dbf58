/*
 * Builds the gateway import file from a real user mapping and checks that a family name holding a
 * comma is quoted, so it stays in its own CSV column. Setup creates a web-service client and a
 * proxy tool whose GUID supplies the group column. It registers the user map only if it is absent,
 * then saves a user, maps it and marks it pending a full sync before building the file. The
 * finally block removes the mapping, the map registration (only when this test made it), the tool
 * and the client.
 */
package blackboard.platform.telephony.impl;

import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ProxyToolDAO;
import blackboard.platform.telephony.ConnectSynchronizationData;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMappingManager;
import blackboard.platform.user.mapping.service.UserMappingManagerFactory;
import blackboard.platform.ws.WsServiceManager;
import blackboard.platform.ws.WsServiceManagerFactory;

import org.junit.Test;

/**
 * The import file sent to the message gateway has one row per mapped user, its columns under the
 * header row's.
 */
public class ConnectSynchronizationManagerImplTest
{
  @Test
  public void nameWithACommaStaysInItsColumn() throws Exception
  {
    TestProgram.start();
    // The nanosecond suffix keeps the client secret, user name, reference and group unique between
    // runs, so reruns against the same database do not collide.
    String suffix = Long.toString(System.nanoTime());
    // The gateway's group name comes from its tool; the map's key support is not installed here.
    WsServiceManager ws = WsServiceManagerFactory.getInstance();
    ws.addClient("Blackboard", "Connect Message Gateway", "secret" + suffix, "Gateway", false);
    Id clientId = ws.getClientByName("Blackboard", "Connect Message Gateway").getId();
    ProxyTool tool = new ProxyTool();
    tool.setWsClientId(clientId);
    tool.setOurGuid("group" + suffix);
    ProxyToolDAO.get().persist(tool);
    UserMappingManager mgr = UserMappingManagerFactory.getInstance();
    // registered is true only when this test creates the map, so the finally block unregisters
    // only a map it made itself.
    boolean registered = !mgr.mapExists(ConnectSmsConstants.CONNECT_USER_MAP_NAME);
    if (registered)
    {
      mgr.registerMap(ConnectSmsConstants.CONNECT_USER_MAP_NAME, false, null);
    }
    try
    {
      User user = new User();
      user.setUserName("connect-" + suffix);
      user.setBatchUid("connect-" + suffix);
      user.setGivenName("Ann");
      user.setFamilyName("Smith, Jr.");
      user.setEmailAddress("ann@example.com");
      UserDbPersister.Default.getInstance().persist(user);
      mgr.mapUser(user.getId(), "ref" + suffix, ConnectSmsConstants.CONNECT_USER_MAP_NAME);
      // The mapping is marked PendingFull before the file is built, since the assertions below
      // expect this user's row in it.
      mgr.updateSynchStatus(mgr.getUserMapping(user.getId(), ConnectSmsConstants.CONNECT_USER_MAP_NAME),
                            UserMapping.SynchStatus.PendingFull);

      String file = ConnectSynchronizationManagerImpl.buildImportFile(new ConnectSynchronizationData());
      // Rows end in CRLF and fields are comma-separated: the quoted family name, then the given
      // name, then the Student column.
      assertTrue(file, file.contains("\r\n\"Smith, Jr.\",Ann,Student,"));
      assertTrue(file, file.contains(",ann@example.com,ref" + suffix + ",,group" + suffix + "\r\n"));
    }
    finally
    {
      mgr.deleteMapping("ref" + suffix, ConnectSmsConstants.CONNECT_USER_MAP_NAME);
      if (registered)
      {
        mgr.unregisterMap(ConnectSmsConstants.CONNECT_USER_MAP_NAME);
      }
      ProxyToolDAO.get().deleteById(tool.getId());
      ws.deleteClient(clientId.toExternalString());
    }
  }
}
