/*
 * Maps one row of the tab_tab_group table, linking a tab to a tab group at an ordering position,
 * with each field bound to its column through the mapping annotations.
 */
package blackboard.data.navigation;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.IdentifiableUtil;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.io.Serializable;

@Cacheable
@Table("tab_tab_group")
public class TabTabGroup extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = -5412222554080895129L;

  public static final DataType DATA_TYPE = new DataType(TabTabGroup.class);

  /**
   * Boxed Integer, so the setter accepts null and an unset position can be stored.
   */
  @Column("position")
  private Integer _position;

  @Column("tab_group_pk1")
  @RefersTo(TabGroup.class)
  private Id _tabGroupId;

  /**
   * Together with _tabGroupId this names which tab sits in which group; neither setter checks its
   * argument.
   */
  @Column("tab_pk1")
  @RefersTo(Tab.class)
  private Id _tabId;

  public int getPosition()
  {
    // The stored Integer goes through IdentifiableUtil.getSafeValue before being returned as a
    // primitive int.
    return IdentifiableUtil.getSafeValue(_position, Integer.class);
  }

  public void setPosition(Integer position)
  {
    _position = position;
  }

  public Id getTabGroupId()
  {
    return _tabGroupId;
  }

  public void setTabGroupId(Id tabGroupId)
  {
    _tabGroupId = tabGroupId;
  }

  public Id getTabId()
  {
    return _tabId;
  }

  public void setTabId(Id tabId)
  {
    _tabId = tabId;
  }
}
