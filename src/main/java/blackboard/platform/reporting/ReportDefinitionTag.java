/*
 * Links a report definition to a tag as a pair of ids, each starting at Id.UNSET_ID; the
 * two-argument constructor fills both, and the no-argument one leaves them for the setters.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Link of a report definition to a tag (table report_def_tag).
 */
public class ReportDefinitionTag extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportDefinitionTag.class);

  private Id _reportDefinitionId = Id.UNSET_ID;
  private Id _tagId = Id.UNSET_ID;

  public ReportDefinitionTag()
  {
  }

  public ReportDefinitionTag(Id reportDefinitionId, Id tagId)
  {
    _reportDefinitionId = reportDefinitionId;
    _tagId = tagId;
  }

  public Id getReportDefinitionId()
  {
    return _reportDefinitionId;
  }

  public void setReportDefinitionId(Id reportDefinitionId)
  {
    _reportDefinitionId = reportDefinitionId;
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
