/*
 * Loads Link records, each tying a referrer (an announcement, content item or course TOC entry) to
 * a referred-to object, through four kinds of query: simple selects on LinkDbMap, inner joins that
 * limit links to a referrer's course, a hand-built UNION ALL statement, and named external
 * queries. The course-wide methods run one join per referrer type and append the results in
 * announcement, content, TOC order. Lookup by referrer loads every link of that referrer and then
 * picks one by whether it counts as indirect: it leads to a discussion-board content item whose
 * parent TOC entry carries the Ultra indirect label. Each overload without a Connection passes
 * null for it.
 */
package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.content.Link.ReferredToType;
import blackboard.data.content.Link.ReferrerType;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.impl.AnnouncementDbMap;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.LinkDbLoaderEx;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.impl.CourseTocDbMap;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.LabelEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields; every method builds a fresh query per call and returns what loadObject,
 * loadList or a QueryLoader produces.
 */
public class LinkDbLoaderImpl extends NewBaseDbLoader<Link> implements LinkDbLoaderEx

{
  /**
   * @see blackboard.persist.content.LinkDbLoader#loadById(blackboard.persist.Id)
   */
  @Override
  public final Link loadById(Id id) throws KeyNotFoundException, PersistenceException

  {
    return loadById(id, null);
  }

  /**
   * @see blackboard.persist.content.LinkDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public final Link loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException

  {
    // The query matches on the map's "id" property, so at most one row is expected and loadObject
    // returns it as a single Link.
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    query.addWhere("id", id);
    return (super.loadObject(query, con));
  }

  /**
   * @see blackboard.persist.content.LinkDbLoader#loadByCourseId(blackboard.persist.Id)
   */
  @Override
  public BbList<Link> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException

  {
    return loadByCourseId(courseId, null);
  }

  /**
   * @see blackboard.persist.content.LinkDbLoader#loadByCourseId(blackboard.persist.Id,
   *      java.sql.Connection)
   */
  @Override
  public BbList<Link> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException

  {
    // This query writes its own SQL covering all three referrer kinds in one statement, unlike the
    // join-based methods below, which issue one query per kind.
    LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);

    return (super.loadList(query, con));
  }

  /**
   * @see blackboard.persist.content.LinkDbLoader#loadByReferrerIdAndType(blackboard.persist.Id,
   *      blackboard.data.content.Link$ReferrerType)
   */
  @Override
  public final Link loadByReferrerIdAndType(Id id, ReferrerType eReferrerType)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByReferrerIdAndType(id, eReferrerType, null);
  }

  @Override
  public final Link loadForumLinkByReferrerIdAndType(Id id, ReferrerType eReferrerType)
      throws PersistenceException
  {
    // Passing true asks for the indirect link, the one associated with an item, instead of the
    // direct one; no connection is supplied.
    return findTheLinkByReferrerIdAndTypeWithCondition(id, eReferrerType, null, true);
  }

  /**
   * Two routes lead to true: a link to content is judged by the content it points at, and a
   * content-to-forum link is judged by its referrer content. Any other pairing, such as an
   * announcement referring to a forum, gives false. A content id that fails to load throws
   * KeyNotFoundException out of this method.
   */
  private boolean isTheLinkForAForumAssociatedWithAnItemAndNotADirectForumLinkForTheUser(Link link)
      throws KeyNotFoundException, PersistenceException
  {
    // The CONTENT test runs first, so a link to content never reaches the referrer-side test.
    if (link.getReferredToType().equals(ReferredToType.CONTENT))
      return isTheLinkToAContentForAForumAssociatedWithAnItemAndNotADirectForumLinkForTheUser(link);
    else if (link.getReferrerType().equals(ReferrerType.CONTENT)
        && link.getReferredToType().equals(ReferredToType.FORUM))
    {
      Content linkContent = ContentDbLoader.Default.getInstance().loadById(link.getReferrerId());
      return isContentADiscussionBoardLinkInsideIndirectCourseTOC(linkContent);
    }

    return false;
  }

  /**
   * Only the referred-to side is examined, so for the selection in
   * findTheLinkByReferrerIdAndTypeWithCondition a content-to-forum link always counts as direct,
   * even though isIndirect can report it as indirect.
   */
  private boolean isTheLinkToAContentForAForumAssociatedWithAnItemAndNotADirectForumLinkForTheUser(
      Link link) throws KeyNotFoundException, PersistenceException
  {
    if (link.getReferredToType().equals(ReferredToType.CONTENT))
    {
      Content linkContent = ContentDbLoader.Default.getInstance().loadById(link.getReferredToId());
      return isContentADiscussionBoardLinkInsideIndirectCourseTOC(linkContent);
    }

    return false;
  }

  /**
   * True only when the content's handler equals the discussion-board handle and the TOC entry
   * found from its parent id has the Ultra indirect label; every other content gives false without
   * a TOC lookup.
   */
  private boolean isContentADiscussionBoardLinkInsideIndirectCourseTOC(Content linkContent)
      throws PersistenceException
  {
    if (linkContent.getContentHandler().equals(
        ContentHandlerInfo.DiscussionBoard.getHandle()))
    {
      try
      {
        // A parent with no TOC entry raises KeyNotFoundException, which the catch below turns into
        // false rather than letting it propagate.
        CourseToc courseToc = CourseTocDbLoader.Default.getInstance().loadByContentId(
            linkContent.getParentId());
        if (!LabelEnum.ULTRA_COURSE_TOC_INDIRECT_LABEL.getLabel().equals(courseToc.getLabel()))
          return false;
        else
          return true;
      } catch (KeyNotFoundException e)
      {
        // If we can't find the parent the link is not indirect course TOC nor indirect content
        return false;
      }
    } else
      return false;
  }

  /**
   * Outcomes: no links throws KeyNotFoundException; more than two logs an error and then reaches
   * the final throw; one or two returns the first link, in list order, whose indirect status
   * matches the flag. Example: links [A direct, B pointing at discussion-board content under an
   * indirect TOC]; flag false returns A, flag true returns B, and a single direct link with flag
   * true throws.
   */
  private Link findTheLinkByReferrerIdAndTypeWithCondition(Id id, ReferrerType eReferrerType,
      Connection con, boolean findForumLinkAssociatedWithItem) throws KeyNotFoundException,
      PersistenceException
  {
    List<Link> links = loadListByReferrerIdAndType(id, eReferrerType, con);
    if (links == null || links.size() == 0)
      throw new KeyNotFoundException("the link with refererType:" + eReferrerType.getFieldName()
          + "and Id:" + id.toExternalString() + " not found.");
    else if (links.size() != 2 && links.size() != 1)
      LogServiceFactory.getInstance().logError(
          "there is more than two record for Id:" + id.toExternalString() + "RefererType:"
              + eReferrerType.getFieldName());
    else
    {
      for (Link link : links)
      {
        // Each check can cost a content load and a TOC load, so this loop queries the database
        // once or twice per link.
        boolean linkIsIndirectAndThereforeAssociatedToAnItemAndNotTheItemItself = isTheLinkToAContentForAForumAssociatedWithAnItemAndNotADirectForumLinkForTheUser(link);
        if (linkIsIndirectAndThereforeAssociatedToAnItemAndNotTheItemItself
            && findForumLinkAssociatedWithItem)
          return link;
        if (!linkIsIndirectAndThereforeAssociatedToAnItemAndNotTheItemItself
            && !findForumLinkAssociatedWithItem)
          return link;
      }
    }

    throw new KeyNotFoundException("the link with refererType:" + eReferrerType.getFieldName()
        + "and Id:" + id.toExternalString() + "not found.");
  }

  /**
   * The referrer type picks the foreign-key column; any type other than ANNOUNCEMENT or CONTENT,
   * COURSE_TOC included, filters on CourseTocId.
   */
  private List<Link> loadListByReferrerIdAndType(Id id, ReferrerType eReferrerType, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);

    if (eReferrerType == ReferrerType.ANNOUNCEMENT)
    {
      query.addWhere("AnnouncementId", id);
    } else if (eReferrerType == ReferrerType.CONTENT)
    {
      query.addWhere("CourseContentId", id);
    } else
    {
      query.addWhere("CourseTocId", id);
    }

    return super.loadList(query, con);
  }

  /**
   * @see blackboard.persist.content.LinkDbLoader#loadByReferrerIdAndType(blackboard.persist.Id,
   *      blackboard.data.content.Link$ReferrerType, java.sql.Connection)
   */
  @Override
  public final Link loadByReferrerIdAndType(Id id, ReferrerType eReferrerType, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // Passing false asks for the direct link, the one not associated with an item through an
    // indirect TOC entry.
    return findTheLinkByReferrerIdAndTypeWithCondition(id, eReferrerType, con, false);
  }

  /**
   * @see blackboard.persist.content.LinkDbLoader#loadByReferrerTypeAndCourseId(blackboard.persist.Id,
   *      blackboard.data.content.Link$ReferrerType)
   */
  @Override
  public final List<Link> loadByReferrerTypeAndCourseId(Id courseId, ReferrerType eReferrerType)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException,
      SQLException
  {
    return loadByReferrerTypeAndCourseId(courseId, eReferrerType, null);
  }

  /**
   * @see blackboard.persist.content.LinkDbLoader#loadByReferrerTypeAndCourseId(blackboard.persist.Id,
   *      blackboard.data.content.Link$ReferrerType, java.sql.Connection)
   */
  @Override
  public final List<Link> loadByReferrerTypeAndCourseId(Id courseId, ReferrerType eReferrerType,
      Connection con) throws KeyNotFoundException, PersistenceException,
      ConnectionNotAvailableException, SQLException
  {
    // The link table takes alias "l"; the inner join to the referrer's table plus the CourseId
    // criterion on that table keeps only links whose referrer belongs to courseId. A type matching
    // none of the three branches adds no join and no course criterion.
    SimpleJoinQuery query = new SimpleJoinQuery(LinkDbMap.MAP, "l");
    if (eReferrerType == ReferrerType.ANNOUNCEMENT)
    {
      query.addJoin(JoinType.Inner, AnnouncementDbMap.MAP, "a", "id", "AnnouncementId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("a");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    } else if (eReferrerType == ReferrerType.CONTENT)
    {
      query.addJoin(JoinType.Inner, ContentDbMap.MAP, "c", "id", "CourseContentId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("c");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    } else if (eReferrerType == ReferrerType.COURSE_TOC)
    {
      query.addJoin(JoinType.Inner, CourseTocDbMap.MAP, "ct", "id", "CourseTocId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("ct");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    }
    // Each result row comes back as a list; element 0 is cast to Link and the other joined objects
    // are discarded.
    QueryLoader<Link> loader = new QueryLoader<Link>();
    List<List<?>> list = loader.loadList(this, query, con);

    List<Link> linkRecords = new ArrayList<Link>();
    for (List innerList : list)
    {
      linkRecords.add((Link) innerList.get(0));
    }
    return linkRecords;
  }

  /**
   * Same join and course filter as loadByReferrerTypeAndCourseId, narrowed further by an IN
   * criterion on the link ids.
   */
  private final List<Link> loadByReferrerTypeAndCourseIdAndLinkIds(Id courseId,
      ReferrerType eReferrerType, List<Id> linkIds, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(LinkDbMap.MAP, "l");
    if (eReferrerType == ReferrerType.ANNOUNCEMENT)
    {
      query.addJoin(JoinType.Inner, AnnouncementDbMap.MAP, "a", "id", "AnnouncementId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("a");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    } else if (eReferrerType == ReferrerType.CONTENT)
    {
      query.addJoin(JoinType.Inner, ContentDbMap.MAP, "c", "id", "CourseContentId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("c");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    } else if (eReferrerType == ReferrerType.COURSE_TOC)
    {
      query.addJoin(JoinType.Inner, CourseTocDbMap.MAP, "ct", "id", "CourseTocId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("ct");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    }

    CriterionBuilder builder = query.getCriteria().createBuilder("l");
    // The Id list is passed as an Object array; ids whose referrer is in another course, or of
    // another referrer kind, simply yield no row.
    query.getCriteria().add(builder.in("id", (linkIds.toArray())));
    QueryLoader<Link> loader = new QueryLoader<Link>();
    List<List<?>> list = loader.loadList(this, query, con);

    List<Link> linkRecords = new ArrayList<Link>();
    for (List innerList : list)
    {
      linkRecords.add((Link) innerList.get(0));
    }
    return linkRecords;
  }

  /**
   * Loads Links for a specific ReferredToType
   */
  private final List<Link> loadByReferrerTypeCourseIdAndReferredToType(Id courseId,
      ReferrerType eReferrerType, ReferredToType eReferredToType, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(LinkDbMap.MAP, "l");
    if (eReferrerType == ReferrerType.ANNOUNCEMENT)
    {
      query.addJoin(JoinType.Inner, AnnouncementDbMap.MAP, "a", "id", "AnnouncementId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("a");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    } else if (eReferrerType == ReferrerType.CONTENT)
    {
      query.addJoin(JoinType.Inner, ContentDbMap.MAP, "c", "id", "CourseContentId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("c");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    } else if (eReferrerType == ReferrerType.COURSE_TOC)
    {
      query.addJoin(JoinType.Inner, CourseTocDbMap.MAP, "ct", "id", "CourseTocId", false);
      CriterionBuilder builder = query.getCriteria().createBuilder("ct");
      query.getCriteria().add(builder.equal("CourseId", courseId));
    }

    CriterionBuilder builder = query.getCriteria().createBuilder("l");
    // LinkSourceTable holds the referred-to type, so this limits the join to links pointing at
    // eReferredToType.
    query.getCriteria().add(builder.equal("LinkSourceTable", eReferredToType));

    QueryLoader<Link> loader = new QueryLoader<Link>();
    List<List<?>> list = loader.loadList(this, query, con);

    List<Link> linkRecords = new ArrayList<Link>();
    for (List innerList : list)
    {
      linkRecords.add((Link) innerList.get(0));
    }
    return linkRecords;
  }

  @Override
  public final List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId, Connection con)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException,
      SQLException
  {
    // Three queries, one per referrer type, appended in announcement, content, TOC order; the
    // result is not re-sorted by id.
    List<Link> list = new ArrayList<Link>();
    list.addAll(loadByReferrerTypeAndCourseIdAndLinkIds(courseId, ReferrerType.ANNOUNCEMENT, linkIds,
        con));
    list.addAll(loadByReferrerTypeAndCourseIdAndLinkIds(courseId, ReferrerType.CONTENT, linkIds,
        con));
    list.addAll(loadByReferrerTypeAndCourseIdAndLinkIds(courseId, ReferrerType.COURSE_TOC, linkIds,
        con));

    return list;
  }

  @Override
  public final List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException,
      SQLException
  {
    return loadByLinkIdsAndCourseId(linkIds, courseId, null);
  }

  @Override
  public final BbList<Link> loadByReferredToIdAndType(Id id, ReferredToType eReferredToType)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByReferredToIdAndType(id, eReferredToType, null);
  }

  @Override
  public final BbList<Link> loadByReferredToIdAndType(Id id, ReferredToType eReferredToType,
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    // LinkSourceId and LinkSourceTable are the referred-to id and type columns; ordering by id
    // returns the links in ascending key order.
    SimpleSelectQuery query = new SimpleSelectQuery(LinkDbMap.MAP);
    query.addWhere("LinkSourceId", id);
    query.addWhere("LinkSourceTable", eReferredToType);
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  @Override
  public final List<Link> loadByReferredToTypeAndCourseId(Id courseId,
      ReferredToType eReferredToType) throws KeyNotFoundException, PersistenceException,
      ConnectionNotAvailableException, SQLException
  {
    return loadByReferredToTypeAndCourseId(courseId, eReferredToType, null);
  }

  @Override
  public final List<Link> loadByReferredToTypeAndCourseId(Id courseId,
      ReferredToType eReferredToType, Connection con) throws KeyNotFoundException,
      PersistenceException, ConnectionNotAvailableException, SQLException
  {
    // Same per-referrer-type split as loadByLinkIdsAndCourseId, with results appended in the same
    // announcement, content, TOC order.
    List<Link> list = new ArrayList<Link>();
    list.addAll(loadByReferrerTypeCourseIdAndReferredToType(courseId, ReferrerType.ANNOUNCEMENT,
        eReferredToType, con));
    list.addAll(loadByReferrerTypeCourseIdAndReferredToType(courseId, ReferrerType.CONTENT,
        eReferredToType, con));
    list.addAll(loadByReferrerTypeCourseIdAndReferredToType(courseId, ReferrerType.COURSE_TOC,
        eReferredToType, con));

    return list;

  }

  @Override
  public List<Id> loadExistingReferrerIds(Id courseContentId) throws PersistenceException
  {
    // The link map is wrapped in a FilteredDbObjectMap on CourseContentId and handed to the named
    // query.
    FilteredDbObjectMap linkMap = new FilteredDbObjectMap(LinkDbMap.MAP, "CourseContentId");

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "core/courselink/load_referrers_for_course_link", linkMap);

    // The only bound value is the course-link content id, under the name courseLinkContentId.
    query.setValue("courseLinkContentId", courseContentId);

    final List<Id> referredIds = new ArrayList<Id>();
    // The handler fills referredIds as a side effect, so the list is complete only after
    // query.run() returns.
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery innerQuery, ResultSet rst) throws SQLException,
          PersistenceException
      {
        // Column 1 is read as a long key and turned into an Id of Content.DATA_TYPE.
        Id referrerId = Id.generateId(Content.DATA_TYPE, rst.getLong(1));
        referredIds.add(referrerId);

        return referrerId;
      }
    });

    try
    {
      query.run();
      return referredIds;
    } catch (PersistenceException e)
    {
      // A failure inside run() leaves as an unchecked RuntimeException; loadSelect can still throw
      // the declared PersistenceException.
      throw new RuntimeException(e); // This is really unexpected.
    }
  }

  /**
   * Loads all links in a course, including ones for Files in content items.
   */
  private static class LoadByCourseIdQuery extends UnmarshallSelectQuery

  {
    /**
     * The course id is bound to all three placeholders of the statement.
     */
    Id _courseId = null;


    public LoadByCourseIdQuery(Id courseId)

    {
      _courseId = courseId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()

    {
      // Alias "l" must match the alias used in every SELECT column list below, or the unmarshaller
      // would not find the columns.
      return new DbBbObjectMapUnmarshaller(LinkDbMap.MAP, "l");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException

    {
      // Every branch selects the same link columns plus l.pk1 as link_pk1, so the final ORDER BY
      // can name one column common to all three SELECTs; UNION ALL does not merge rows that match
      // more than one branch.
      StringBuilder sql = new StringBuilder();

      // Select all links for announcements.
      sql.append("SELECT ").append(LinkDbMap.MAP.getSelectColumnListSql("l")).append(", l.pk1 link_pk1");
      sql.append(" FROM ").append(LinkDbMap.MAP.getTableName()).append(" l,");
      sql.append("      ").append(AnnouncementDbMap.MAP.getTableName()).append(" an");
      sql.append(" WHERE an.crsmain_pk1 = ?");
      sql.append("       AND an.pk1 = l.announcements_pk1");

      // Select all links for content items and files.
      sql.append(" UNION ALL ");
      sql.append("SELECT ").append(LinkDbMap.MAP.getSelectColumnListSql("l")).append(", l.pk1 link_pk1");
      sql.append(" FROM ").append(LinkDbMap.MAP.getTableName()).append(" l,");
      sql.append("      ").append(ContentDbMap.MAP.getTableName()).append(" cc");
      sql.append(" WHERE cc.crsmain_pk1 = ?");
      sql.append("       AND cc.pk1 = l.course_contents_pk1");

      // Select all links for course TOC items.
      sql.append(" UNION ALL ");
      sql.append("SELECT ").append(LinkDbMap.MAP.getSelectColumnListSql("l")).append(", l.pk1 link_pk1");
      sql.append(" FROM ").append(LinkDbMap.MAP.getTableName()).append(" l,");
      sql.append("      ").append(CourseTocDbMap.MAP.getTableName()).append(" ct");
      sql.append(" WHERE ct.crsmain_pk1 = ?");
      sql.append("       AND ct.pk1 = l.course_toc_pk1");

      sql.append(" ORDER BY link_pk1");

      // The three placeholders follow the branch order announcement, content, TOC, and all three
      // take the same course id.
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _courseId);
      Bb5Util.setId(stmt, 2, _courseId);
      Bb5Util.setId(stmt, 3, _courseId);
      return stmt;
    }
  }

  @Override
  public List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId,
      Id referredToId, ReferredToType referredToType, String label) throws KeyNotFoundException,
      PersistenceException
  {
    // The link map is added to the query so loadList can read its rows as Link objects.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "core/courselink/load_course_links_by_courseid_referredto_id_type_label");

    query.addMap(LinkDbMap.MAP);

    query.setValue("crsmain_pk1", courseId);
    query.setValue("referredToId", referredToId);
    // The referred-to type is turned into its stored string by the same BbEnumMapping the
    // LinkSourceTable column uses, so the bound value matches the stored form.
    BbEnumMapping mapping = (BbEnumMapping) LinkDbMap.MAP.getMapping("LinkSourceTable");
    query.setValue("referredToType", new StringWrapper(mapping.enumToString(referredToType), false));
    // The label is upper-cased before binding, so it must not be null.
    query.setValue("label", new StringWrapper(label.toUpperCase(), true));

    return loadList(query, null);
  }

  @Override
  public boolean isIndirect(Link link) throws PersistenceException
  {
    // Unlike the selection in findTheLinkByReferrerIdAndTypeWithCondition, this also checks
    // content-to-forum links through their referrer content.
    return isTheLinkForAForumAssociatedWithAnItemAndNotADirectForumLinkForTheUser(link);
  }

  @Override
  public Link getFirstForumLinkIfUltra(Course course, Id forumId) throws PersistenceException
  {
    // A non-Ultra course always gets null. Otherwise a link is returned only when exactly one link
    // refers to the forum and its referrer is content; zero or several links, or an announcement
    // or TOC referrer, give null.
    if (course.getUltraStatus().isUltra())
    {
      List<Link> links = loadByReferredToIdAndType(forumId, ReferredToType.FORUM);
      if (links.size() == 1)
      {
        if (links.get(0).getReferrerType().equals(ReferrerType.CONTENT))
          return links.get(0);
      }
    }
    return null;
  }
}
