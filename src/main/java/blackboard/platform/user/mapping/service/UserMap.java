package blackboard.platform.user.mapping.service;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A named mapping of users to an outside system (a row of user_map), with the extension that
 * generates its keys.
 */
@Table("user_map")
public class UserMap extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(UserMap.class);

  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  /**
   * A primitive boolean, so it reads false until set.
   */
  @Column(value = "automatic_update_ind", def = "automaticUpdate")
  private boolean _automaticUpdate;

  /**
   * Only the extension id is kept here, as text, not the extension itself.
   */
  @Column(value = "mapping_support", def = "mappingSupport")
  private String _mappingSupport;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public boolean getAutomaticUpdate()
  {
    return _automaticUpdate;
  }

  public void setAutomaticUpdate(boolean automaticUpdate)
  {
    _automaticUpdate = automaticUpdate;
  }

  /**
   * @return the id of the {@link MappingSupport} extension, or null
   */
  public String getMappingSupport()
  {
    return _mappingSupport;
  }

  public void setMappingSupport(String mappingSupport)
  {
    _mappingSupport = mappingSupport;
  }
}
