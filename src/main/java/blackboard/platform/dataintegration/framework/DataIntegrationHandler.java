/*
 * A persistent handler record, mapped column by column through annotations on its fields. The
 * plugins_pk1 reference ties each handler to a plug-in id, which is what deleteHandlersByPluginId
 * matches when a plug-in's handlers are removed.
 */
package blackboard.platform.dataintegration.framework;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.plugin.PlugIn;

/**
 * A data integration type that a plug-in installs: its name, type handle and the pages that
 * create and edit integrations of that type (table data_intgr_handler).
 */
@Table("data_intgr_handler")
public class DataIntegrationHandler extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(DataIntegrationHandler.class);

  /**
   * multiByte is set on every String column of this class.
   */
  @Column(value = "name", multiByte = true)
  private String _name;

  /**
   * DataIntegrationDAO.loadByTypeHandle queries integrations by a typeHandle attribute of the same
   * name.
   */
  @Column(value = "type_handle", multiByte = true)
  private String _typeHandle;

  @Column(value = "create_url", multiByte = true)
  private String _createURL;

  @Column(value = "edit_url", multiByte = true)
  private String _editURL;

  /**
   * def names this attribute pluginsId. DataIntegrationHandlerManagerImpl filters on that
   * attribute name, not on the column name, when it deletes a plug-in's handlers.
   */
  @Column(value = "plugins_pk1", def = "pluginsId")
  @RefersTo(PlugIn.class)
  private Id _pluginsId;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getTypeHandle()
  {
    return _typeHandle;
  }

  public void setTypeHandle(String typeHandle)
  {
    _typeHandle = typeHandle;
  }

  public String getCreateURL()
  {
    return _createURL;
  }

  public void setCreateURL(String createURL)
  {
    _createURL = createURL;
  }

  public String getEditURL()
  {
    return _editURL;
  }

  public void setEditURL(String editURL)
  {
    _editURL = editURL;
  }

  public Id getPluginsId()
  {
    return _pluginsId;
  }

  public void setPluginsId(Id pluginsId)
  {
    _pluginsId = pluginsId;
  }
}
