/*
 * Service layer for report definitions. It delegates to the default loader and persister
 * instances, and wraps persistence failures in ReportingException, or in
 * PersistenceRuntimeException inside loadDefinitions. Loaded lists are pruned through the
 * registered report definition display filter extensions. Writes that touch several rows (saving
 * with tags, removing, and changing context availability) run inside a DatabaseTransaction from
 * the default ConnectionManager. Tags are shared Tag rows linked to definitions through a separate
 * association mapping. Per-course last-run statistics come from course registry entries keyed by a
 * definition's persistent name plus a fixed suffix.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.registry.CourseRegistryEntry;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.registry.CourseRegistryEntryDbLoader;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.reporting.ReportDefContextAssociation;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportDefinitionDisplayFilter;
import blackboard.platform.reporting.ReportDefinitionTag;
import blackboard.platform.reporting.ReportType;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportDefContextAssociationDbLoader;
import blackboard.platform.reporting.service.ReportDefContextAssociationDbPersister;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.reporting.service.ReportDefinitionDbPersister;
import blackboard.platform.reporting.service.ReportDefinitionManager;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.tagging.service.TagDbPersister;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.util.CalendarUtil;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReportDefinitionManagerImpl implements ReportDefinitionManager
{

  /* * * * impl ReportDefinitionManager methods * * * */

  public ReportDefinition loadById(Id id) throws ReportingException 
  {
    try
    {
      return ReportDefinitionDbLoader.Default.getInstance().loadById(id);
    }
    catch(Exception e)
    {
      // Any exception is wrapped here, runtime ones included, while loadAll and loadAvailable
      // catch only PersistenceException.
      throw new ReportingException(e);
    }
  }

  public List<ReportDefinition> loadAll() throws ReportingException
  {
    try
    {
      return ReportDefinitionDbLoader.Default.getInstance().loadAll();
    } 
    catch (PersistenceException pe)
    {
      throw new ReportingException(pe);
    }
  }

  public List<ReportDefinition> loadAvailable(ReportType type,
      Id workContextId) throws ReportingException
  {
    try
    {
      return ReportDefinitionDbLoader.Default.getInstance()
          .loadAvailableDefinitions(type, workContextId);
    } 
    catch (PersistenceException pe)
    {
      throw new ReportingException(pe);
    }
  }

  public List<ReportDefinition> loadByReportDefinitionSearch(ReportDefinitionSearch search)
    throws ReportingException
  {
    List<ReportDefinition> definitions;
    try
    {
      // The search object supplies a ready query; it is run here, and its results are read back
      // through QueryLoader before display filtering.
      SelectQuery query = search.getQuery();
      query.run();
      definitions = new QueryLoader<ReportDefinition>().getResults(query);
    }
    catch(PersistenceException pe)
    {
      throw new ReportingException(pe);
    }
    return filterDefintionsForDisplay(definitions);
  }

  /**
   * Removes, in place, each definition that any registered filter rejects, and returns the same
   * list instance. With no filters registered, the list comes back unchanged. The list must
   * therefore support Iterator.remove.
   */
  private List<ReportDefinition> filterDefintionsForDisplay(List<ReportDefinition> definitions)
  {
    Collection<ReportDefinitionDisplayFilter> filters =
      ExtensionRegistryFactory.getInstance().getExtensions(
        "blackboard.platform.reportDefinitionDisplayFilter");

    Iterator<ReportDefinition> i = definitions.iterator();
    while(i.hasNext())
    {
      ReportDefinition definition = i.next();

      for(ReportDefinitionDisplayFilter filter : filters)
      {
        if(!filter.isDisplayable(definition))
        {
          i.remove();
          // Stopping at the first rejecting filter is required: calling i.remove() a second time
          // for the same element would throw IllegalStateException.
          break;
        }
      }
    }
    return definitions;
  }

  public List<ReportDefinition> loadByPlugIn(Id plugInId, Connection conn)
      throws PersistenceException
  {
    return ReportDefinitionDbLoader.Default.getInstance().loadByPlugIn(
        plugInId, conn);
  }

  public List<ReportDefinition> loadDefinitions(ReportType type, Id workContextId)
  {
    List<ReportDefinition> definitions;
    try
    {
      ReportDefinitionDbLoader loader = ReportDefinitionDbLoader.Default.getInstance();
      
      // A null or unset work context id means no context was chosen, so every definition of the
      // type is loaded instead of only those available in that context.
      if (workContextId != null && workContextId.isSet())
      {
        // filter report defs by availability for the selected work context
        definitions = loader.loadAvailableDefinitions(type, workContextId);
      }
      else
      {
        definitions = loader.loadByReportType(type);
      }
    }
    catch(PersistenceException e)
    {
      // Unlike most methods here, the failure is rethrown unchecked, because this method declares
      // no exceptions.
      throw new PersistenceRuntimeException(e);
    }    
    return filterDefintionsForDisplay(definitions);
  }

  /**
   * Loads the report definitions and populates them with the course registry
   * last run data for each report definition, specific to the course
   * @param type The ReportType
   * @param workContextId Work Context
   * @param courseId Course ID
   * @return List of Report Definitions for given course
   * @throws PersistenceException possible persistence exception
   */
  public List<ReportDefinition> loadDefinitionsForCourseStatistics(ReportType type, Id workContextId,
      Id courseId) throws PersistenceException
  {
    // do a fast load of all the course registry data which populates
    // reporting stats for reports run for this course, add the last run
    // values to the loaded definitions.
    CourseRegistryEntryDbLoader crel = CourseRegistryEntryDbLoader.Default.getInstance();
    // The definitions are display-filtered by loadDefinitions before any statistics are attached.
    List<ReportDefinition> definitions = loadDefinitions(type, workContextId);

    final int numDefinitions = definitions.size();
    // The registry is queried twice in batch, once per key suffix, rather than once per
    // definition. For example, a definition with persistent name rpt produces the keys
    // rpt.last.run.date and rpt.last.run.duration.
    String[] lastRunKeys = new String[numDefinitions];
    int i = 0;

    // Build array of last run date keys
    for (ReportDefinition def : definitions)
      lastRunKeys[i++] = def.getPersistentName() + ".last.run.date";

    // Load List of Last Run Date Entries
    List<CourseRegistryEntry> lastRunDateEntries = crel.loadByKeysAndCourseId(lastRunKeys, courseId);

    // Reset Array to Hold Duration Keys
    lastRunKeys = new String[numDefinitions];
    // The index is reset because the same counter fills the new duration-key array from position
    // 0.
    i = 0;
    
    for (ReportDefinition def : definitions)
      lastRunKeys[i++] = def.getPersistentName() + ".last.run.duration";

    // Load List of Last Run Duration Entries
    List<CourseRegistryEntry> lastRunDurationEntries = crel.loadByKeysAndCourseId(lastRunKeys, courseId);

    // Match Bean Definitions to Registry Entries and overwrite details
    for (ReportDefinition def : definitions)
    {
      // Each definition is compared against every loaded entry. When several entries share a key,
      // the last match wins. A definition with no matching entry keeps whatever last-run values it
      // already had.
      String lastRunDateDef = def.getPersistentName() + ".last.run.date";
      for (CourseRegistryEntry entry : lastRunDateEntries)
      {
        if (lastRunDateDef.equals(entry.getKey()))
        {
          // The pattern is the layout java.util.Date.toString produces, for example Mon Jan 05
          // 13:45:00 EST 2009.
          def.setLastRunDate(
            CalendarUtil.stringToCalendar(entry.getPersistentValue(),
              "EEE MMM dd HH:mm:ss z yyyy"));
        }
      }
      
      String lastRunDurationDef = def.getPersistentName() + ".last.run.duration";
      for (CourseRegistryEntry entry : lastRunDurationEntries)
      {
        // A stored value that is not a valid long makes Long.parseLong throw
        // NumberFormatException, which escapes this method unwrapped.
        if (lastRunDurationDef.equals(entry.getKey()))
         def.setLastRunDuration(Long.parseLong(entry.getPersistentValue()));
      }
    }
    return definitions;
  }

  public void save(final ReportDefinition reportDef, final List<Tag> tags)
    throws ReportingException
  {
    try
    {
      // Persisting and tagging both receive the same transaction connection. A null tags list
      // leaves existing tag links alone, while an empty list deletes them all.
      ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("ReportDefinitionManagerImpl.save")
        {
          public void run(Connection con)
            throws PersistenceException, ValidationException
          {
            ReportDefinitionDbPersister.Default.getInstance().persist(reportDef, con);

            if(tags != null)
            {
              tag(reportDef.getId(), tags, con);
            }
          }
        }
      );
    } catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  public void remove(final List<Id> defsToRemove) throws ReportingException
  {
    try
    {
      ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("ReportDefinitionManagerImpl.remove")
        {
          public void run(Connection con)
            throws PersistenceException
          {
            for (Id id : defsToRemove)
            {
              // Ids are deleted one at a time in list order; this call is not given the
              // transaction's connection.
              ReportDefinitionDbPersister.Default.getInstance().deleteById(id);
            }
          }
        }
      );
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  public void associateWithContexts(final Id reportDef, 
      final Collection<Id> contexts) throws ReportingException
  {
    associateWithContexts(reportDef, contexts, null);
  }
  
  /**
   * @param reportDef  the report def Id
   * @param contexts  the context ids
   * @param con  the connection
   * @throws ReportingException  reporting exception
   */
  private void associateWithContexts(final Id reportDef, 
      final Collection<Id> contexts, Connection con) throws ReportingException
  {
    try
    {
      ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("ReportDefinitionManager.associateWithContexts")
        {
          public void run(Connection con)
          throws PersistenceException, ValidationException
          {
            ReportDefContextAssociationDbPersister p =
              ReportDefContextAssociationDbPersister.Default.getInstance();

            for(Id id : contexts)
            {
              // One association row is persisted per context id, so an id repeated in contexts is
              // persisted twice.
              ReportDefContextAssociation assoc =
                new ReportDefContextAssociation(reportDef, id);

              p.persist(assoc, con);
            }
          }
        }, con);
    }
    catch (Exception err)
    {
      throw new ReportingException(err);
    }
  }

  public void dissociateFromContexts(final Id reportDef, 
      final Collection<Id> contexts) throws ReportingException
  {
    dissociateFromContexts(reportDef, contexts, null);
  }
  
  /**
   * @param reportDef  the report definition
   * @param contexts   the work contexts
   * @param con        the connection
   * @throws ReportingException  the reporting exception
   */
  private void dissociateFromContexts(final Id reportDef, 
      final Collection<Id> contexts, Connection con) throws ReportingException
  {
    try
    {
      ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("ReportDefinitionManager.dissociateFromContexts")
        {
          public void run(Connection con)
          throws PersistenceException
          {
            ReportDefContextAssociationDbPersister p =
              ReportDefContextAssociationDbPersister.Default.getInstance();

            for(Id id : contexts)
            {
              // Each pair of definition id and context id is deleted separately through the
              // persister.
              p.deleteByDefAndContext(reportDef, id, con);
            }
          }
        }, con);
    }
    catch (Exception err)
    {
      throw new ReportingException(err);
    }
  }

  public List<Tag> loadTags(Id reportDefId) throws ReportingException
  {
    try
    {
      ExternalSelectQuery query =
          ExternalQueryFactory.getInstance().loadSelect(
              "report/manager/load.report.def.tags");
      query.addMap(TagDbMap.MAP);
      // The association map is registered next to TagDbMap so the external query can select tags
      // joined to this definition id.
      query.addMap(ReportDefinitionTagMappingFactory.getMap());
      query.setValue("reportDefinitionId", reportDefId);
      query.run();
      return new QueryLoader<Tag>().getResults(query);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  /**
   * Loads the tags of many definitions with one join query instead of calling loadTags for each. A
   * null or empty list returns at once, before any query with an empty id list is built.
   */
  public void loadTagsInto(List<? extends ReportDefinition> defs) throws ReportingException
  {
    if (defs == null || defs.size() == 0)
      return;

    try
    {
      int i = 0;
      Id[] reportDefIds = new Id[defs.size()];
      for (ReportDefinition def : defs)
        reportDefIds[i++] = def.getId();

      SimpleJoinQuery query = new SimpleJoinQuery(TagDbMap.MAP, "t");
      // Inner-joins the definition-tag association, aliased rdt, on rdt.tagId = t.id, so only tags
      // linked to some definition are returned.
      query.addJoin(
        SimpleJoinQuery.JoinType.Inner,
        ReportDefinitionTagMappingFactory.getMap(),
        "rdt",
        "tagId",
        "id",
        true);

      CriterionBuilder builder = query.getCriteria().createBuilder("rdt");

      query.getCriteria().add(
        builder.in("reportDefinitionId", (Object[]) reportDefIds));

      OrderBy order = query.getOrderBy();
      // Sorting by tag value means each definition receives its tags in ascending value order.
      order.add(
        order.ascending("value"));

      query.run();
      List<List<?>> results = query.getResults();

      if (results.size() > 0)
      {
        // If two entries in defs share an id, only the last one put into the map receives tags.
        HashMap<Id, ReportDefinition> idToDef = new HashMap<Id, ReportDefinition>();
        for (ReportDefinition def : defs)
          idToDef.put(def.getId(), def);

        for(List<?> list : results)
        {
          // Each joined row is expected to hold a Tag followed by its ReportDefinitionTag; rows of
          // any other size are skipped.
          if (list.size() == 2)
          {
            Tag tag = (Tag) list.get(0);
            ReportDefinitionTag defTag = (ReportDefinitionTag) list.get(1);
            ReportDefinition def = idToDef.get(defTag.getReportDefinitionId());
            if (def != null)
            {
              def.addTag(tag);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  public void updateAvailability(final ReportDefinition def, 
      final Collection<Id> add, final Collection<Id> remove) 
    throws ReportingException
  {
    try
    {
      ConnectionManager.getDefaultInstance().performTransaction(
        new DatabaseTransaction("ReportDefinitionManager.updateAvailability")
        {
          public void run(Connection con)
              throws PersistenceException, ValidationException
          {
            // The order matters: removals run before additions, so a context id present in both
            // collections ends up associated.
            ReportDefinitionDbPersister.Default.getInstance().persist(def, con);
            dissociateFromContexts(def.getId(), remove, con);
            associateWithContexts(def.getId(), add, con);
          }
        }
      );
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
  
  public void updateLastRunStatistics(Id reportDefId, Calendar lastRunDate, Long lastRunDuration)
    throws ReportingException
  {
    try
    {
      // These values are stored on the definition itself, separately from the per-course registry
      // entries read by loadDefinitionsForCourseStatistics.
      ReportDefinition def 
        = ReportDefinitionDbLoader.Default.getInstance().loadById(reportDefId);
      def.setLastRunDate(lastRunDate);
      def.setLastRunDuration(lastRunDuration);
      ReportDefinitionDbPersister.Default.getInstance().persist(def);
    }
    catch(Exception e)
    {
      throw new ReportingException(e);
    }
  }
  
  
  public List<WorkContextInfo> getAssociatedContexts(Id defId, boolean includeChildren)
      throws ReportingException
  {
    try
    {
      return ReportDefContextAssociationDbLoader.Default.getInstance().
        loadAssociationsByReportDef(defId, includeChildren);
    }
    catch (PersistenceException e)
    {
      throw new ReportingException(e);
    }
  }

  private void tag(final Id reportDefId, final List<Tag> tags, Connection con)
    throws PersistenceException, ValidationException
  {
    // All existing tag links of the definition are deleted first, so the given list replaces the
    // whole set. A value listed twice leads to two insert attempts for the same link.
    DeleteQuery query = new DeleteQuery(ReportDefinitionTagMappingFactory.getMap());
    query.getCriteria().add(
      query.getCriteria().equal("reportDefinitionId", reportDefId));
    query.run(con);
    
    for(Tag tag : tags)
    {
      addTag(reportDefId, tag.getValue(), con);
    }
  }

  public List<Tag> loadAllReferencedTags() throws ReportingException
  {
    try
    {
      SimpleJoinQuery query = new SimpleJoinQuery(TagDbMap.MAP, "t");
      // The subquery selects tagId from the association table, so only tags referenced by at least
      // one definition match the id IN condition.
      DbObjectMapSubquery subQuery =
        new DbObjectMapSubquery(query, 
            ReportDefinitionTagMappingFactory.getMap(),
            "rdt", 
            "tagId");
      query.getCriteria().add(query.getCriteria().in("id", new Object[]{subQuery}));
      // Single-object mode makes each result a lone Tag rather than a row list like the ones
      // loadTagsInto reads.
      query.setSingleObject(true);
      query.run();
      return new QueryLoader<Tag>().getResults(query);
    }
    catch(Exception e)
    {
      throw new ReportingException(e);
    }
  }

  private void addTag(Id reportDefId, String tag, Connection con)
    throws PersistenceException, ValidationException
  {
    //load tag from db
    //if not found, create and persist it
    Tag aTag = null;
    // Tags are shared by value: an existing tag is reused, and only a KeyNotFoundException leads
    // to creating and persisting a new one.
    try
    {
      aTag = TagDbLoader.Default.getInstance().loadByTagValue(tag, con);
    }
    catch(KeyNotFoundException knfe)
    {
      aTag = new Tag(tag);
      TagDbPersister.Default.getInstance().persist(aTag, con);
    }

    //now, create report def tag association
    ReportDefinitionTag rdTag = new ReportDefinitionTag(reportDefId, aTag.getId());
    InsertQuery query = new InsertQuery(ReportDefinitionTagMappingFactory.getMap(), rdTag);
    query.run(con);
  }

  public boolean isAvailable(ReportDefinition reportDef)
  {
    // A null definition counts as unavailable. Otherwise only the system-wide availability flag
    // decides; no work context is considered.
    if (reportDef == null)
    {
      return false;
    }
    else
    {
      return reportDef.getSystemAvailability();
    }
  }

  public void checkAvailability(ReportDefinition reportDef) throws BbSecurityException
  {
    if (!isAvailable(reportDef))
    {
      // The denial message is the localized common.accessdenied.text from the common bundle.
      throw new BbSecurityException(
              LocalizationUtil.getBundleString("common", "common.accessdenied.text"));
    }
  }
}
