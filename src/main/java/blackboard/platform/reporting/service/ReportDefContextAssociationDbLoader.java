/*
 * Reads which work contexts a report definition is associated with. The results come back as
 * WorkContextInfo values rather than as association records. The implementation is reached through
 * the Default factory keyed by TYPE.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.workctx.WorkContextInfo;

import java.util.List;

/**
 * Loader of WorkContextInfo objects.
 */
public interface ReportDefContextAssociationDbLoader extends Loader
{
  public static final String TYPE = "ReportDefContextAssociationDbLoader";

  public static final DbLoaderFactory<ReportDefContextAssociationDbLoader> Default = DbLoaderFactory.newInstance(ReportDefContextAssociationDbLoader.class, TYPE);

  /**
   * includeChildren is the only switch on this query besides the definition Id, and only
   * PersistenceException is declared.
   */
  public List<WorkContextInfo> loadAssociationsByReportDef(Id reportDefId, boolean includeChildren) throws PersistenceException;
}
