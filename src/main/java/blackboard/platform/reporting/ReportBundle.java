/*
 * Maps a bundle row whose work context id refers to WorkContext and whose last run date records
 * the bundle's last run. The report type is stored only as its name and is turned back into a
 * ReportType on each getType call through the type manager.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.reporting.service.ReportTypeManagerFactory;
import blackboard.platform.workctx.WorkContext;

import java.util.Calendar;

/**
 * A set of report definitions of one report type that are run together for a work context (table
 * report_bundle; its definitions in report_bdl_report_def).
 */
@Table("report_bundle")
public class ReportBundle extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(ReportBundle.class);

  @Column(value = "report_type", def = "typeName")
  private String _typeName;

  @Column(value = "work_ctx_pk1", def = "workCtxId")
  @RefersTo(WorkContext.class)
  private Id _workCtxId;

  @Column(value = "last_run_date", def = "lastRunDate")
  private Calendar _lastRunDate;

  public ReportType getType()
  {
    // Looks the type up on every call instead of caching it, so the result is whatever the manager
    // returns for the stored name; with no name set, the lookup receives null.
    return ReportTypeManagerFactory.getInstance().getReportType(_typeName);
  }

  public void setType(ReportType type)
  {
    // Only the name is kept; passing a null type throws NullPointerException here.
    _typeName = type.getName();
  }

  public Id getWorkCtxId()
  {
    return _workCtxId;
  }

  public void setWorkCtxId(Id workCtxId)
  {
    _workCtxId = workCtxId;
  }

  public Calendar getLastRunDate()
  {
    return _lastRunDate;
  }

  public void setLastRunDate(Calendar lastRunDate)
  {
    _lastRunDate = lastRunDate;
  }
}
