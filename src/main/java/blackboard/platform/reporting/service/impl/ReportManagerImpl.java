/*
 * Implements the report service by delegating reads to the report loader and running writes inside
 * database transactions. Each read wraps any exception in a ReportingException. save persists the
 * report row and then, in the same transaction, replaces its tag links and parameter values.
 * removeReports deletes each report's stored file and then its row. Tags are shared rows looked up
 * by value, and the report-tag and report-parameter mapping tables link them to reports.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.reporting.ParameterValue;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportTag;
import blackboard.platform.reporting.ReportingEntitlement;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportDbLoader;
import blackboard.platform.reporting.service.ReportDbPersister;
import blackboard.platform.reporting.service.ReportManager;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.tagging.service.TagDbPersister;

import java.sql.Connection;
import java.util.List;

/**
 * This Class provides the implementationen of the ReportManager interface.
 */
public class ReportManagerImpl implements ReportManager
{
  //------------------------------------------------------------------------------
  public Report loadById(Id id) throws ReportingException
  {
    try
    {
      // Loads with the loader's default choice of related data. The overload below selects tags
      // and parameters explicitly.
      return ReportDbLoader.Default.getInstance().loadById(id);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
  
  //------------------------------------------------------------------------------
  public Report loadById(Id id, boolean bLoadTags, boolean bLoadParameters) throws ReportingException
  {
    try
    {
      return ReportDbLoader.Default.getInstance().loadById(id, null, bLoadTags, bLoadParameters);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
 
  //------------------------------------------------------------------------------
  public List<Report> loadPendingReports() throws ReportingException
  {
    try
    {
      // Pending reports are loaded regardless of the queue flag and without tags.
      return ReportDbLoader.Default.getInstance().loadByStatus(ReportSearch.Status.Pending, false, false);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  //------------------------------------------------------------------------------
  public List<Report> loadWithTagsByStatus(ReportSearch.Status status, boolean onlyInQueue) throws ReportingException
  {
    try
    {
      return ReportDbLoader.Default.getInstance().loadByStatus(status, onlyInQueue, true);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  //------------------------------------------------------------------------------
  public List<Report> loadWithTagsByWorkContextId(Id workContextId, ReportSearch search) throws ReportingException
  {
    try
    {
      // Defaults give the least visibility: public reports only, no publications and no secure
      // reports.
      boolean onlyShowPublic = true;
      boolean showSecure = false;
      boolean includePublications = false;
      // ViewStoredReports lifts the public-only restriction and adds publications.
      // ViewSecureStoredReports is checked on its own, so a user may hold either entitlement
      // without the other.
      if (ReportingEntitlement.ViewStoredReports.isEntitled())
      {
        onlyShowPublic = false;
        includePublications = true;
      }
      if (ReportingEntitlement.ViewSecureStoredReports.isEntitled())
        showSecure = true;
      return ReportDbLoader.Default.getInstance().loadWithTagsByWorkContextId(workContextId, includePublications, onlyShowPublic, showSecure, search);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  //------------------------------------------------------------------------------
  public List<Report> loadAllForUser(ReportSearch search) throws ReportingException
  {
    try
    {
      // Uses the user in the current request context, so this method only works where such a
      // context exists.
      Context context = (ContextManagerFactory.getInstance()).getContext();
     
      return ReportDbLoader.Default.getInstance().loadAllForUser(context.getUserId(), true, search);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  //------------------------------------------------------------------------------
  public void save(final Report report) throws ReportingException
  {
    save(report, null, null);
  }

  //------------------------------------------------------------------------------
  public void save(final Report report, final List<Tag> tags) throws ReportingException
  {
    save(report, tags, null);
  }

  //------------------------------------------------------------------------------
  public void save(final Report report, final List<Tag> tags, final List<ParameterValue> parameters) throws ReportingException
  {
    try
    {
      // Persisting the report, its tags and its parameters share one connection and transaction,
      // so a failure in any step rolls back the database writes of all three.
      ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction("ReportManagerImpl.save")
      {
        @Override
        public void run(Connection con) throws PersistenceException, ValidationException
        {
          // The report is persisted first, so that report.getId() is set for a new report before
          // the tag and parameter rows reference it.
          ReportDbPersister.Default.getInstance().persist(report, con);
          // A null list leaves the existing links untouched. An empty list deletes them all,
          // because tag and setParameters clear the rows before adding.
          if (tags != null)
            ReportManagerImpl.this.tag(report.getId(), tags, con);
          if (parameters != null)
            ReportManagerImpl.this.setParameters(report.getId(), parameters, con);
        }
      });
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  //------------------------------------------------------------------------------

  public void removeReports(final List<Id> reportIds) throws ReportingException
  {
    try
    {
      ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction("ReportManagerImpl.removeReports")
      {
        @Override
        public void run(Connection con) throws PersistenceException
        {
          for (Id id : reportIds)
          {
            // Each report is loaded on the transaction's connection so that its execution date and
            // file name can build the file path.
            Report report = ReportDbLoader.Default.getInstance().loadById(id, con);
            // The report filename already contains the stored-report root, so it is used as is.
            String reportFile = ReportFileFactory.getReportFilename(report);
            // The stored file is removed before the row, while the report data needed for its path
            // is still available.
            ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().remove(reportFile);
            ReportDbPersister.Default.getInstance().deleteById(id, con);
          }
        }
      });
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
  
  public List<Tag> loadTags(Id reportId) throws ReportingException
  {
    try
    {
      SimpleJoinQuery query = new SimpleJoinQuery(TagDbMap.MAP, "t");
      // Inner join of tags (alias t) to report-tag links (alias rt) on rt.tagId = t.id. Only tags
      // linked to this report remain after the filter on rt.reportId.
      query.addJoin(SimpleJoinQuery.JoinType.Inner, ReportTagMappingFactory.getMap(), "rt", "tagId", "id", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("rt");
      query.getCriteria().add(builder.equal("reportId", reportId));
      OrderBy order = query.getOrderBy();
      // Tags come back sorted by their text value.
      order.ascending("value");
          
      query.setSingleObject(true);
      query.run();
      return new QueryLoader<Tag>().getResults(query);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  public List<Tag> loadAllReferencedTags() throws ReportingException
  {
    try
    {
      SimpleJoinQuery query = new SimpleJoinQuery(TagDbMap.MAP, "t");
      // Selects tags whose id appears in the link table's tagId column. Using IN rather than a
      // join returns each tag once, even when many reports share it.
      DbObjectMapSubquery subQuery = new DbObjectMapSubquery(query, ReportTagMappingFactory.getMap(), "rt", "tagId");
      query.getCriteria().add(query.getCriteria().in("id", new Object[]{subQuery}));
          
      query.setSingleObject(true);
      query.run();
      return new QueryLoader<Tag>().getResults(query);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  /**
   * Replace semantics: all existing links for the report are deleted, then one link is inserted
   * per list entry. A value that appears twice in the list inserts two links.
   */
  private void tag(Id reportId, List<Tag> tags, Connection con) throws PersistenceException, ValidationException
  {
    DeleteQuery query = new DeleteQuery(ReportTagMappingFactory.getMap());
    (query.getCriteria()).add(query.getCriteria().equal("reportId", reportId));
    query.run(con);
    for (Tag tag : tags)
      addTag(reportId, tag.getValue(), con);
  }
  
  /**
   * Only the tag's text is used, so Tag rows are shared across reports by value, and any id on the
   * passed Tag is ignored.
   */
  private void addTag(Id reportId, String tag, Connection con) throws PersistenceException, ValidationException
  {
    Tag aTag = null;
    try
    {
      aTag = TagDbLoader.Default.getInstance().loadByTagValue(tag, con);
    }
    catch (KeyNotFoundException knfe)
    {
      // An unknown value creates and persists a new Tag on the same connection, so its id exists
      // before the link row is inserted.
      aTag = new Tag(tag);
      TagDbPersister.Default.getInstance().persist(aTag, con);
    }
    ReportTag rTag = new ReportTag(reportId, aTag.getId());
    InsertQuery query = new InsertQuery(ReportTagMappingFactory.getMap(), rTag);
    query.run(con);
  }
 
  /**
   * Same delete-then-insert replacement as tag, applied to the report's parameter values.
   */
  private void setParameters(Id reportId, List<ParameterValue> parameters, Connection con) throws PersistenceException
  {
    DeleteQuery query = new DeleteQuery(ReportParameterValueMappingFactory.getMap());
    (query.getCriteria()).add(query.getCriteria().equal("reportId", reportId));
    query.run(con);
    for (ParameterValue parameter : parameters)
      addParameter(reportId, parameter, con);
  }
  
  private void addParameter(Id reportId, ParameterValue parameter, Connection con) throws PersistenceException
  {
    // Each parameter is copied into a ReportParameterValue row keyed by the report id and the
    // parameter name.
    ReportParameterValue rpValue = new ReportParameterValue(reportId, parameter.getName(), parameter.getValue());
    InsertQuery query = new InsertQuery(ReportParameterValueMappingFactory.getMap(), rpValue);
    query.run(con);
  }
}
