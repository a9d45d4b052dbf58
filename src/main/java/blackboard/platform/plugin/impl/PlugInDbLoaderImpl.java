package blackboard.platform.plugin.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbLoader;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A DB loader used to query plugin data for a specified VirtualInstallation.
 * This class has no Factory.
 */
public class PlugInDbLoaderImpl extends NewBaseDbLoader<PlugIn> implements PlugInDbLoader
{
  public PlugInDbLoaderImpl()
  {
  }

  /**
   * Loads all plug-ins.
   * @param vi
   * 			The VirtualInstallation from which to query plug-ins.
   * @return List<PlugIn>
   * 			A list of plug-ins.
   * @throws PersistenceException
   */
  @SuppressWarnings("unchecked")
public List<PlugIn> loadAll(VirtualInstallation vi) throws PersistenceException
  {
    // The connection comes from the given VirtualInstallation's database, so this method takes it
    // and releases it itself.
    BbDatabase db = BbDatabase.getInstance( vi );
    Connection conn = null;
    try
    {
      conn = db.getConnectionManager().getConnection();
      SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);
      return super.loadList(query, conn);
    }
    catch (Exception e)
    {
      // Every failure is rewrapped, with the method name as the message.
      throw new PersistenceException("PlugInDbLoaderImpl.loadAll()",e);
      
    }
    finally
    {
      // This runs even when getConnection failed, so conn may still be null here.
      db.getConnectionManager().releaseConnection(conn);
    }
  }

  /**
   * Nothing is read here. The refresh goes through PlugInManager's reInit.
   */
  public void refreshCache() throws PersistenceException {
    // Just force a reload in the PlugInManager.  This will
    // cause the plugin data to be reloaded from the DB.
    PlugInManagerFactory.getInstance().reInit();
  }

  public String getCacheFileName(){
    return "plugin_synch.db";
  }

  @SuppressWarnings({ "unchecked", "deprecation" })
  @Override
  public PlugIn loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException{
    SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);

    // "id" and "Handle" are property names from PlugInDbMap, not column names.
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @SuppressWarnings({ "unchecked", "deprecation" })
  @Override
  public PlugIn loadByHandle(String handle, Connection con) throws PersistenceException{
    SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);

    query.addWhere("Handle", handle);
    return super.loadObject(query, con);
  }
  
  /**
   * Returns true if the given plug-in has one or more disabled modules
   * that are not mapped to any Module Groups. False otherwise. 
   * @param pluginId The Id of the plug-in.
   */
  public boolean hasDisabledModulesWithNoModuleGroupAssociations(Id pluginId) throws PersistenceException
  {
    // A named external query whose first column holds a count, which the row handler reads as an
    // int.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/module/loadNumDisabledAndNoModuleGroupModulesByPluginId");
    query.setValue("plugin_pk1", pluginId);
    query.setRowHandler(new RowHandler(){
      public Object processRow(SelectQuery selectQuery, ResultSet rs)
          throws SQLException
      {
        return rs.getInt(1);
      }
    });
    
    try
    {
      int result = new QueryLoader<Integer>().loadObject(this, query, null);
      // Any positive count means true.
      return result > 0 ? true : false;
    }
    catch (KeyNotFoundException e)
    {
      // There are no matching modules
      return false;
    }
  }
}
