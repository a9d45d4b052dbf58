/*
 * Maps a named report set with an owner to the report_set table through the column annotations;
 * this class itself holds no list of the set's reports.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A named group of stored reports (table report_set; members in report_set_report).
 */
@Table("report_set")
public class ReportSet extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportSet.class);

  /**
   * Both text columns, name and owner, carry the same multiByte setting.
   */
  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  @Column(value = "owner", def = "owner", multiByte = true)
  private String _owner;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getOwner()
  {
    return _owner;
  }

  public void setOwner(String owner)
  {
    _owner = owner;
  }
}
