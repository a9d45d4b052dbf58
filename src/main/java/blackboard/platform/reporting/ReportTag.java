/*
 * Links a report to a tag by their ids, both starting at Id.UNSET_ID; set both through the
 * two-argument constructor, or use the empty one and the setters.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Link of a report to a tag (table report_tag).
 */
public class ReportTag extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportTag.class);

  private Id _reportId = Id.UNSET_ID;
  private Id _tagId = Id.UNSET_ID;

  public ReportTag()
  {
  }

  public ReportTag(Id reportId, Id tagId)
  {
    _reportId = reportId;
    _tagId = tagId;
  }

  public Id getReportId()
  {
    return _reportId;
  }

  public void setReportId(Id reportId)
  {
    _reportId = reportId;
  }

  public Id getTagId()
  {
    return _tagId;
  }

  public void setTagId(Id tagId)
  {
    _tagId = tagId;
  }
}
