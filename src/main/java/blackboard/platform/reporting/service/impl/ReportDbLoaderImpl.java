package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.DefaultLoadAllIdentifiableDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportingEntitlement;
import blackboard.platform.reporting.service.ReportDbLoader;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbMap;
import blackboard.platform.workctx.WorkContextInfo;
import blackboard.platform.workctx.WorkContextMembershipConfiguration;
import blackboard.platform.workctx.service.impl.WorkContextDbMap;
import blackboard.platform.workctx.service.impl.WorkContextInfoDbMapFactory;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation for loading Report objects
 */
public class ReportDbLoaderImpl extends DefaultLoadAllIdentifiableDbLoader<Report>
  implements ReportDbLoader
{

  public ReportDbLoaderImpl()
  {
    super(ReportMappingFactory.getMap());
  }

  /**
   * Loads a Report given its Id
   * 
   * @param id
   *          the id of the Report to load
   * @param con
   *          the database connection
   * @param loadTags
   *          whether or not to load the report's tags
   * @param loadParameters
   *          whether or not to load the report's parameter values
   * @return the loaded Report
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Report loadById(Id id, Connection con, boolean loadTags, boolean loadParameters)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ReportMappingFactory.getMap(), REPORT_ALIAS);
    query.getCriteria().add(query.getCriteria().equal("id", id));
    if (loadTags)
    {
      // Left outer joins keep reports that have no tags; an inner join here would drop them and
      // make an untagged report look like a missing key.
      query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, ReportTagMappingFactory.getMap(),
          REPORT_TAG_ALIAS, "reportId", "id", false);
      query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, TagDbMap.MAP, TAG_ALIAS, "id",
          REPORT_TAG_ALIAS, "tagId", true);
    }
    if (loadParameters)
    {
      // Parameter values join straight to the report. Combined with tags, the rows multiply (tags
      // times parameters), which is why unmarshalling checks contains before adding.
      query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, ReportParameterValueMappingFactory.getMap(),
          REPORT_PARAMETER_ALIAS, "reportId", "id", true);
    }

    // Each joined tag or parameter row repeats the report columns, so one report can come back as
    // several rows; the unmarshaller folds them into one Report by id.
    List<Report> list = unmarshallLoadWithTagsQuery(
        new QueryLoader<List<?>>().loadList(this, query, con), null, false);
    // An empty list means no report row matched the id. With left outer joins a report with no
    // tags or parameters still yields one row, so missing children never trigger this.
    if (list.size() == 0)
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("platform");
      throw new KeyNotFoundException(bundle.getString("db.persist.err.not.found"));
    }

    return list.get(0);
  }

  /**
   * Loads a list of Report objects given a load status
   * 
   * @param status
   *          the status of the Reports to load
   * @param onlyInQueue
   *          whether or not to load only those reports in the future execution queue
   * @param includeTags
   *          whether or not to include the Report's tags
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Report> loadByStatus(ReportSearch.Status status, boolean onlyInQueue,
      boolean includeTags) throws KeyNotFoundException, PersistenceException
  {
    return loadByStatus(status, onlyInQueue, includeTags, null);
  }

  /**
   * Loads a list of Report objects given a load status
   * 
   * @param status
   *          the status of the Reports to load
   * @param onlyInQueue
   *          whether or not to load only those reports in the future execution queue
   * @param includeTags
   *          whether or not to include the Report's tags
   * @param con
   *          the database connection
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<Report> loadByStatus(ReportSearch.Status status, boolean onlyInQueue,
      boolean includeTags, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ReportMappingFactory.getMap(), REPORT_ALIAS);

    if (includeTags)
    {
      query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, ReportTagMappingFactory.getMap(),
          REPORT_TAG_ALIAS, "reportId", "id", false);
      query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, TagDbMap.MAP, TAG_ALIAS, "id",
          REPORT_TAG_ALIAS, "tagId", true);
    }

    Criteria crit = query.getCriteria();

    // Only Complete and Pending add a filter. Any other status leaves the query unfiltered and
    // loads every report.
    switch (status)
    {
      case Complete:
        crit.add(crit.isNotNull("dateExecuted"));
        break;
      case Pending:
        crit.add(crit.isNull("dateExecuted"));
        break;

    }
    if (onlyInQueue)
      crit.add(crit.equal("isInQueue", true));

    // A null search is passed, so no tag-name filtering happens after loading.
    return unmarshallLoadWithTagsQuery(new QueryLoader<List<?>>().loadList(this, query, con),
        null, false);
  }

  public List<Report> loadWithTagsByWorkContextId(Id workContextId, boolean includePublications,
      boolean onlyShowPublic, boolean showSecure, ReportSearch search)
      throws KeyNotFoundException, PersistenceException
  {
    return loadWithTagsByWorkContextId(workContextId, includePublications, onlyShowPublic,
        showSecure, search, null);
  }

  /**
   * Loads Report objects for a given WorkContextId, including the appropriate tag objects for
   * filtering If includePublications is true, the Reports published to this context will also be
   * included
   * 
   * @param workContextId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Report> loadWithTagsByWorkContextId(Id workContextId, boolean includePublications,
      boolean onlyShowPublic, boolean showSecure, ReportSearch search, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    List<Report> result = null;
    SimpleJoinQuery query = getLoadWithTagsQuery(workContextId, onlyShowPublic, showSecure, search);
    // This call runs first and the publications are appended afterwards, so the directly assigned
    // reports keep their place at the head of the list.
    result = unmarshallLoadWithTagsQuery(new QueryLoader<List<?>>().loadList(this, query, con),
        search, false);

    if (includePublications)
    {
      // Passing a null user and membership config means publications are found only when
      // workContextId is valid; otherwise both publication loaders return empty lists.
      List<Report> publications = loadPublications(workContextId, null, null, showSecure, search,
          con);
      // A report that is both assigned to the context and published to it can appear twice, since
      // the two result lists are not merged by id.
      result.addAll(publications);
    }

    return result;
  }

  public List<Report> loadAllForUser(Id userId, boolean includePublications, ReportSearch search)
      throws KeyNotFoundException, PersistenceException
  {
    return loadAllForUser(userId, includePublications, search, null);
  }

  /**
   * Loads all archived Report objects for a given user. Users entitled to view stored reports as
   * an administrator get the archived reports of all users.
   * 
   * TODO: Does not take into account publications
   */
  public List<Report> loadAllForUser(Id userId, boolean includePublications, ReportSearch search,
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<Report> result = null;

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "report/archived_reports/load.for.all");

    query.addMap(ReportMappingFactory.getMap());
    query.addMap(TagDbMap.MAP);
    query.addMap(WorkContextInfoDbMapFactory.getMap());

    // Without the admin entitlement the query is limited to the given user's reports. Admins get
    // every user's archived reports, and userId is ignored.
    if (!ReportingEntitlement.ViewStoredReportsAdmin.isEntitled())
    {
      query.setValue("user_id", userId);
      query.setVariable("notAdmin", true);
    }
    else
      query.setVariable("notAdmin", false);

    result = unmarshallLoadWithTagsQuery(new QueryLoader<List<?>>().loadList(this, query, con),
        search, false);
    return result;
  }

  /**
   * Loads a list of Reports that are directly assigned to a WorkContext
   * 
   * @param workCtxId
   *          the id of the parent work context
   * @param onlyShowPublic
   *          filter for only public reports
   * @param showSecure
   *          allow secure reports
   * @param con
   *          the database connection
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Report> loadByWorkContextId(Id workCtxId, boolean onlyShowPublic, boolean showSecure,
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ReportMappingFactory.getMap(), REPORT_ALIAS);
    Criteria crit = query.getCriteria();
    // A null id matches reports with no work context. It is not treated as "any context".
    if (workCtxId == null)
      crit.add(crit.isNull("workContextId"));
    else
      crit.add(crit.equal("workContextId", workCtxId));

    if (onlyShowPublic)
      crit.add(crit.equal("isPublic", true));
    if (!showSecure)
      crit.add(crit.equal("isSecure", false));

    // This goes through the plain loader, so no tags, work context info or publication flags are
    // attached.
    return super.loadList(query, con);
  }

  /**
   * Loads a list of Reports that are directly assigned to a WorkContext
   * 
   * @param workCtxId
   *          the id of the parent work context
   * @param onlyShowPublic
   *          filter for only public reports
   * @param showSecure
   *          allow secure reports
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<Report> loadByWorkContextId(Id workCtxId, boolean onlyShowPublic, boolean showSecure)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByWorkContextId(workCtxId, onlyShowPublic, showSecure, null);
  }

  /**
   * @param workContextId
   *          The ID of the work context who's publications are being loaded. If this is not valid,
   *          then the userId and membership config are used to determine the current context(s)
   * @param userId
   *          The User's ID
   * @param membershipConfig
   *          the WorkContextMembershipConfiguration
   * @param showSecure
   *          whether to show secure reports or not
   * @param search
   *          A ReportSearch object containing the criteria for searching
   * @return
   * @throws PersistenceException
   */
  private List<Report> loadPublications(Id workContextId, Id userId,
      WorkContextMembershipConfiguration membershipConfig, boolean showSecure, ReportSearch search,
      Connection conn) throws PersistenceException
  {
    // Direct publications come first and inherited ones follow. A report matched by both queries
    // is listed twice.
    List<Report> publications = new ArrayList<Report>();

    // Start with direct ones
    publications
        .addAll(loadDirectPublications(workContextId, userId, membershipConfig, showSecure, search, conn));

    // Now inherited ones
    publications.addAll(loadInheritedPublications(workContextId, userId, membershipConfig, showSecure,
        search, conn));

    return publications;
  }

  /**
   * Loads the Reports published with descendants included to an ancestor of the given work
   * context, or of the contexts the user is a member of if the work context id is not valid.
   */
  private List<Report> loadInheritedPublications(Id workContextId, Id userId,
      WorkContextMembershipConfiguration membershipConfig, boolean showSecure, ReportSearch search,
      Connection conn) throws PersistenceException
  {
    // A null work context and onlyShowPublic=false are passed so the shared query does not filter
    // on the report's own context; the context filter is applied through the publication joins
    // below.
    SimpleJoinQuery query = getLoadWithTagsQuery(null, false, showSecure, search);
    Criteria crit = query.getCriteria();
    CriterionBuilder pubBuilder = crit.createBuilder(REPORT_PUBLICATION_ALIAS);
    CriterionBuilder xBuilder = crit.createBuilder(X_WORK_CTX_VIEW_ALIAS);

    query.addJoin(SimpleJoinQuery.JoinType.Inner, ReportPublicationMappingFactory.getMap(),
        REPORT_PUBLICATION_ALIAS, "reportId", "id", false);
    // The closure map relates an ancestor to its descendants. Joining it on the publication's
    // context and matching descendantId finds publications made on any ancestor of the target
    // context.
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, WorkContextDbMap.getClosureMap(),
        X_WORK_CTX_VIEW_ALIAS, "ancestorId", REPORT_PUBLICATION_ALIAS, "workContextId", false);
    // Inherited publications count only when the publisher asked for descendants to be included.
    crit.add(pubBuilder.equal("includeDescendants", true));

    if (Id.isValid(workContextId))
    {
      crit.add(xBuilder.equal("descendantId", workContextId));
    }
    else
    {
      // With neither a valid context nor a user and membership config, there is nothing to match
      // against, so an empty list is returned without running a query.
      if (userId == null || membershipConfig == null)
      {
        return new ArrayList<Report>(0);
      }

      query.addJoin(SimpleJoinQuery.JoinType.Inner, WorkContextInfoDbMapFactory.getMap(),
          WORK_CTX_INFO_ALIAS, "id", X_WORK_CTX_VIEW_ALIAS, "descendantId", true);

      // The user condition is put in the join criteria rather than the WHERE clause. This keeps
      // the left join from matching other users' memberships, and the isNotNull filter below then
      // keeps only the contexts where this user matched.
      SimpleJoinQuery.Join memberJoin = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter,
          membershipConfig.getWorkContextMembershipDbMap(), WORK_CONTEXT_MEMBERSHIP_ALIAS,
          membershipConfig.getMembershipDefWorkContextIdValue(), X_WORK_CTX_VIEW_ALIAS,
          "descendantId", false);
      Criteria joinCrit = memberJoin.getCriteria();
      CriterionBuilder memBuilder = joinCrit.createBuilder(WORK_CONTEXT_MEMBERSHIP_ALIAS);
      Criterion isMemberCriterion = memBuilder.equal(membershipConfig.getMembershipDefUserIdValue(),
          userId);
      joinCrit.add(isMemberCriterion);

      // If the user is not a member of a context, then it is not interpreted as a publication
      // and therefore, if we are building the query to retrieve publications, the
      // criteria is applied and filters out any analytics that are not published to a context
      // the user is a member of
      Criterion isMemberFilter = crit.createBuilder(WORK_CONTEXT_MEMBERSHIP_ALIAS).isNotNull(
          membershipConfig.getMembershipDefUserIdValue());
      crit.add(isMemberFilter);
    }

    // true marks every loaded report as a publication.
    return unmarshallLoadWithTagsQuery(new QueryLoader<List<?>>().loadList(this, query, conn),
        search, true);
  }

  /**
   * @param workContextId
   *          The ID of the work context who's publications are being loaded. If this is not valid,
   *          then the userId and membership config are used to determine the current context(s)
   * @param userId
   *          The User's ID
   * @param membershipConfig
   *          the WorkContextMembershipConfiguration
   * @param showSecure
   *          whether to show secure reports or not
   * @param search
   *          A ReportSearch object containing the criteria for searching
   * @return
   * @throws PersistenceException
   */
  private List<Report> loadDirectPublications(Id workContextId, Id userId,
      WorkContextMembershipConfiguration membershipConfig, boolean showSecure, ReportSearch search,
      Connection conn) throws PersistenceException
  {
    SimpleJoinQuery query = getLoadWithTagsQuery(null, false, showSecure, search);
    Criteria crit = query.getCriteria();
    CriterionBuilder pubBuilder = crit.createBuilder(REPORT_PUBLICATION_ALIAS);

    query.addJoin(SimpleJoinQuery.JoinType.Inner, ReportPublicationMappingFactory.getMap(),
        REPORT_PUBLICATION_ALIAS, "reportId", "id", false);

    // A valid context matches publications made to exactly that context; descendants are handled
    // by loadInheritedPublications.
    if (Id.isValid(workContextId))
    {
      crit.add(pubBuilder.equal("workContextId", workContextId));
    }
    else
    {
      if (userId == null || membershipConfig == null)
      {
        return new ArrayList<Report>(0);
      }

      query.addJoin(SimpleJoinQuery.JoinType.Inner, WorkContextInfoDbMapFactory.getMap(),
          WORK_CTX_INFO_ALIAS, "id", REPORT_PUBLICATION_ALIAS, "workContextId", true);

      // As with the inherited case, the user id goes on the join. Moving it into the WHERE clause
      // would change how the isNotNull filter behaves.
      SimpleJoinQuery.Join memberJoin = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter,
          membershipConfig.getWorkContextMembershipDbMap(), WORK_CONTEXT_MEMBERSHIP_ALIAS,
          membershipConfig.getMembershipDefWorkContextIdValue(), REPORT_PUBLICATION_ALIAS,
          "workContextId", false);
      Criteria joinCrit = memberJoin.getCriteria();
      CriterionBuilder memBuilder = joinCrit.createBuilder(WORK_CONTEXT_MEMBERSHIP_ALIAS);
      Criterion isMemberCriterion = memBuilder.equal(membershipConfig.getMembershipDefUserIdValue(),
          userId);
      joinCrit.add(isMemberCriterion);

      // If the user is not a member of a context, then it is not interpreted as a publication
      // and therefore, if we are building the query to retrieve publications, the
      // criteria is applied and filters out any analytics that are not published to a context
      // the user is a member of
      Criterion isMemberFilter = crit.createBuilder(WORK_CONTEXT_MEMBERSHIP_ALIAS).isNotNull(
          membershipConfig.getMembershipDefUserIdValue());
      crit.add(isMemberFilter);
    }

    return unmarshallLoadWithTagsQuery(new QueryLoader<List<?>>().loadList(this, query, conn),
        search, true);
  }

  /**
   * Constructs a query used for loading report objects including tag objects for filtering
   * 
   * @param workContextId
   *          Optional work context ID for including in filtering
   * @param search
   *          Optional search object for filtering and sorting criteria
   * @return
   */
  private SimpleJoinQuery getLoadWithTagsQuery(Id workContextId, boolean onlyShowPublic,
      boolean showSecure, ReportSearch search)
  {
    // Tags are always joined, even when filterUntagged is set, because the tag-name filter in
    // unmarshalling reads the loaded tags.
    SimpleJoinQuery query = new SimpleJoinQuery(ReportMappingFactory.getMap(), REPORT_ALIAS);

    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, ReportTagMappingFactory.getMap(),
        REPORT_TAG_ALIAS, "reportId", "id", false);
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, TagDbMap.MAP, TAG_ALIAS, "id",
        REPORT_TAG_ALIAS, "tagId", true);

    Criteria crit = query.getCriteria();

    if (onlyShowPublic)
      crit.add(crit.equal("isPublic", true));
    if (!showSecure)
      crit.add(crit.equal("isSecure", false));
    // An invalid or null id adds no context filter, so every context is included.
    if (Id.isValid(workContextId))
      crit.add(crit.equal("workContextId", workContextId));

    if (search != null)
    {
      // Get filter status
      boolean filterUntagged = search.getFilterUntagged();

      ReportSearch.SearchKey key = search.getSearchKey();
      SearchOperator op = search.getSearchOperator();
      String text = search.getSearchString();
      // The text search applies only when key, operator and a non-empty string are all present;
      // any one missing skips it without an error.
      if (key != null && op != null && StringUtil.notEmpty(text))
      {
        CriterionBuilder reportCritBuilder = query.getCriteria().createBuilder(REPORT_ALIAS);
        crit
            .add(op.buildCriteria(reportCritBuilder, key.getAttributeName(), new Object[] { text }));
      }

      // Keep only reports that have no tags
      if (filterUntagged)
      {
        // The subquery selects report ids that have any tag row, and NOT IN keeps reports with
        // none.
        DbObjectMapSubquery subQuery = new DbObjectMapSubquery(query,
            ReportTagMappingFactory.getMap(), REPORT_TAG_ALIAS, "reportId");
        crit.add(crit.not(crit.in("id", subQuery)));
      }
    }
    return query;
  }

  /**
   * Unmarshalls the result from a loadWithTags query
   * 
   * @param results
   * @param search
   *          used for filtering on tags
   * @param isPublication
   *          if the results come from a publication, mark them as publications
   * @return
   */
  private List<Report> unmarshallLoadWithTagsQuery(List<List<?>> results, ReportSearch search,
      boolean isPublication)
  {
    List<Report> reports = new ArrayList<Report>();
    // The map keys by report id so repeated rows from the joins collapse into the first Report
    // instance seen, and the order of first appearance is kept.
    Map<Id, Report> reportHash = new HashMap<Id, Report>();

    for (List<?> row : results)
    {
      Report currentReport = null;
      // Columns are expected to have the Report before its tags, parameters and info within a row.
      // A child that appears before any Report in a row is dropped because currentReport is still
      // null.
      for (Object obj : row)
      {
        if (obj instanceof Report)
        {
          currentReport = (Report) obj;
          if (!reportHash.containsKey(currentReport.getId()))
          {
            reports.add(currentReport);
            if (isPublication)
              currentReport.setIsPublication(true);
            reportHash.put(currentReport.getId(), currentReport);
          }
          else
            currentReport = reportHash.get(currentReport.getId());
        }
        else if (obj instanceof Tag)
        {
          if (currentReport != null)
          {
            Tag tag = (Tag) obj;
            // Tags repeat once per parameter row, so contains blocks duplicates; this relies on
            // Tag equality.
            if (currentReport.getTags() == null || !(currentReport.getTags().contains(tag)))
              currentReport.addTag((Tag) obj);
          }
        }
        else if (obj instanceof WorkContextInfo)
        {
          // Only the first WorkContextInfo seen is kept; later rows for the same report cannot
          // replace it.
          if (currentReport != null && currentReport.getWorkContextInfo() == null)
            currentReport.setWorkContextInfo((WorkContextInfo) obj);
        }
        else if (obj instanceof ReportParameterValue)
        {
          if (currentReport != null)
          {
            ReportParameterValue param = (ReportParameterValue) obj;
            if (currentReport.getParameters() == null
                || !(currentReport.getParameters().contains(param)))
              currentReport.addParameter(param);
          }
        }
      }
    }

    if (search != null)
    {

      // Get filter status
      boolean filterUntagged = search.getFilterUntagged();

      // Filter tag names
      String tagFilter = search.getTagFilter();
      // When filterUntagged is set the query already returned only untagged reports, so the
      // tag-name filter is skipped, since it would remove every result.
      if (!filterUntagged && StringUtil.notEmpty(tagFilter))
      {
        for (Iterator<Report> it = reports.iterator(); it.hasNext();)
        {
          Report report = it.next();
          boolean hasRequiredTag = false;
          List<Tag> tags = report.getTags();
          if (tags != null)
          {
            for (Tag tag : tags)
            {
              // The match is exact and case sensitive on the tag value, and reports with no tags
              // are removed.
              if (tag.getValue().equals(tagFilter))
              {
                hasRequiredTag = true;
                break;
              }
            }
          }

          // Removing through the iterator avoids ConcurrentModificationException while scanning
          // the list.
          if (!hasRequiredTag)
            it.remove();
        }
      }
    }

    return reports;
  }

  /**
   * These aliases name the tables in the generated SQL. Each join must use a distinct alias, and
   * the criteria builders refer to them by these names.
   */
  private static final String REPORT_ALIAS = "r";
  private static final String REPORT_TAG_ALIAS = "rt";
  private static final String REPORT_PARAMETER_ALIAS = "rpr";
  private static final String TAG_ALIAS = "t";
  private static final String WORK_CTX_INFO_ALIAS = "wci";
  private static final String WORK_CONTEXT_MEMBERSHIP_ALIAS = "m";
  private static final String REPORT_PUBLICATION_ALIAS = "rp";
  private static final String X_WORK_CTX_VIEW_ALIAS = "xwcv";
}
