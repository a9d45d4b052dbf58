/*
 * Gives service-level operations on report definitions: loading, searching, saving with tags,
 * removal, and association with work contexts. It also records last-run statistics and checks
 * whether a definition is available. Most methods wrap failures as ReportingException. However,
 * loadByPlugIn and loadDefinitionsForCourseStatistics declare PersistenceException, and
 * loadDefinitions and isAvailable declare no checked exception.
 */
package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.impl.ReportDefinitionSearch;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.tagging.Tag;
import blackboard.platform.workctx.WorkContextInfo;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public interface ReportDefinitionManager
{

  public ReportDefinition loadById(Id id) throws ReportingException;
  public List<ReportDefinition> loadAll() throws ReportingException;
  public List<ReportDefinition> loadAvailable(ReportType type, Id workContextId) throws ReportingException;
  public List<ReportDefinition> loadByReportDefinitionSearch(ReportDefinitionSearch search) throws ReportingException;
  public List<ReportDefinition> loadByPlugIn(Id plugInId, Connection conn) throws PersistenceException;
  public List<ReportDefinition> loadDefinitions(ReportType type, Id workContextId);
  public List<ReportDefinition> loadDefinitionsForCourseStatistics(ReportType type, Id workContextId, Id courseId) throws PersistenceException;
  /**
   * A definition and its tags are saved in one call.
   */
  public void save(ReportDefinition reportDef, List<Tag> tags) throws ReportingException;
  public void remove(List<Id> defsToRemove) throws ReportingException;
  /**
   * Associate and dissociate take the same arguments and are applied to a set of context Ids at
   * once.
   */
  public void associateWithContexts(Id reportDef, Collection<Id> contexts) throws ReportingException;
  public void dissociateFromContexts(Id reportDef, Collection<Id> contexts) throws ReportingException;
  public List<Tag> loadTags(Id reportDefId) throws ReportingException;
  public void loadTagsInto(List<? extends ReportDefinition> defs) throws ReportingException;
  /**
   * Takes the contexts to add and the contexts to remove in one call.
   */
  public void updateAvailability(ReportDefinition def, Collection<Id> add, Collection<Id> remove) throws ReportingException;
  public void updateLastRunStatistics(Id reportDefId, Calendar lastRunDate, Long lastRunDuration) throws ReportingException;
  public List<WorkContextInfo> getAssociatedContexts(Id defId, boolean includeChildren) throws ReportingException;
  public List<Tag> loadAllReferencedTags() throws ReportingException;
  /**
   * isAvailable answers with a boolean, while checkAvailability reports the same question by
   * throwing BbSecurityException.
   */
  public boolean isAvailable(ReportDefinition reportDef);
  public void checkAvailability(ReportDefinition reportDef) throws BbSecurityException;
}

