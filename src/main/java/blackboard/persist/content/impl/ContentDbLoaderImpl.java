/*
 * Loads course content items from the database in several shapes: a single item, the direct
 * children of a folder, a whole subtree, the ancestor path of an item, or a course-wide map view.
 * Loads can also be filtered by the database function content_is_available for a given user. Each
 * public load builds a query object and runs it through the base loader. That object is a private
 * nested query class, a simple mapped select, or a named external query. Afterwards the load may
 * attach content files and join the flat rows into trees with buildTree or buildTrees, which need
 * rows ordered so that each parent comes before its children. Availability-filtered loads first
 * ask AvailabilityRuleCalculatedGradeHelper to refresh calculated grades for the user, logging
 * most refresh failures and carrying on, and an observer is checked as the user they observe.
 */
package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.Aggregate;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.db.SQLFunctionHelper;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Queries;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.impl.CourseTocDbMap;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of ContentLoader.
 */
public class ContentDbLoaderImpl extends NewBaseDbLoader<Content> implements ContentDbLoader, ContentDbLoaderEx
{
  /**
   * Load the specified item given a unique identifier.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @return the specified item
   */
  @Override
  public Content loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * Load the specified item given a unique identifier using the specified database connection.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @param con
   *          the database connection to use
   * @return the specified item
   */
  @Override
  public Content loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Defaults to a shallow, light load: no descendants are loaded and no content files are
    // attached.
    return loadById(id, con, false, false);
  }

  /**
   * Load the specified item given a unique identifier using the specified database connection
   *
   * @param id
   *          the unique identifier of the item to load.
   * @param con
   *          the database connection to use
   * @param bDeep
   *          true to indicate that you want to load the items children, children's children, etc.
   * @param bHeavy
   *          true to indicate thta you want to load the contentFiles on this object
   * @return the specified item
   */
  @Override
  public Content loadById(Id id, Connection con, boolean bDeep, boolean bHeavy)
      throws KeyNotFoundException,PersistenceException
  {
    // Passing false for the availability flag skips the content_is_available test, so the item is
    // returned whatever the current user may see.
    return loadByIdAndAvailability(id, con, bDeep, bHeavy, false);
  }

  /**
   * test if the user can see the content
   */
  @Override
  public boolean userCanSeeByContentIdAndAvailability(Id contentId)
  {
    // A null user id makes the two-argument form fall back to the effective current user.
    return this.userCanSeeByContentIdAndAvailability(contentId, null);
  }

  /**
   * Counts matching rows rather than loading the item. A row exists only when the content passes
   * content_is_available for the user and the user has a course_users row in the content's course,
   * so a user with no membership in that course always gets false.
   */
  @Override
  public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId)
  {
    if (!Id.isValid(userId)) { // if not provide userId, using current user
      // For an observer this is the observed user's id, so the test is made on their behalf.
      userId = getEffectiveCurrentUser();
    }

    try
    {
      // Grades are refreshed before the count so the availability function reads refreshed values;
      // a refresh failure is only logged and the check still runs.
      AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(userId, contentId);
    }
    catch (PersistenceException e1)      {
      LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e1);
    }

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT count(1) ");
    sql.append(" FROM course_contents cc, course_users cu ");
    sql.append(" WHERE ");
    sql.append(getContentAvailableFunction(_bbDatabase)).append(" = 'Y' ");
    sql.append(" and cu.users_pk1= ? and cc.pk1  = ? and cu.crsmain_pk1 = cc.crsmain_pk1");

    // The statement has three placeholders in text order: the user argument inside
    // content_is_available, cu.users_pk1 and cc.pk1. That is why the user id is bound twice and
    // the content id last.
    int count = JdbcQueryHelper.get(sql.toString()).setId(1, userId).setId(2, userId).setId(3, contentId)
        .getFirstInt(0);

    return count > 0;
  }



  /**
   * Load the specified item given a unique identifier if they pass the content_is_available test.
   * If they do not pass the test null is returned.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @return the specified item
   * @throws PersistenceException
   */
  @Override
  public Content loadByIdAndAvailability(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Applies the availability test for the effective current user on a shallow, light load, and
    // accepts only fully available ('Y') items.
    return loadByIdAndAvailability(id, null, false, false, true);
  }

  /**
   * Load the specified item given a unique identifier if they pass the content_is_available test.

   * @param id
   *          the unique identifier of the item to load.
   * @param includePartial
   *          whether to includePartial available content when filtering on actual availability
   * @return the specified item
   * @throws PersistenceException
   */
  @Override
  public Content loadByIdAndAvailability(Id id, boolean includePartial) throws KeyNotFoundException, PersistenceException
  {
    // Same as the one-argument form, except that includePartial widens the accepted function
    // results from 'Y' to 'Y' or 'P'.
    return loadByIdAndAvailability(id, null, false, false, true, includePartial);
  }

  /**
   * Same as loadById except it will return null if the user fails the
   * availability test.
   */
  @Override
  public Content loadByIdAndAvailability(Id id, Connection con, boolean bDeep, boolean bHeavy,
      boolean iCareAboutActualAvailability) throws KeyNotFoundException,PersistenceException
  {
    // Partial availability is not accepted on this path.
    return loadByIdAndAvailability(id, con, bDeep, bHeavy, iCareAboutActualAvailability, false);
  }

  /**
   * Same as loadById except it will return null if the user fails the
   * availability test.
   */
  @Override
  public Content loadByIdAndAvailability(Id id, Connection con, boolean bDeep, boolean bHeavy,
      boolean iCareAboutActualAvailability, boolean includePartial) throws KeyNotFoundException, PersistenceException
  {
    Content obj = null;
    if(iCareAboutActualAvailability)
    {
      // Shallow and deep loads alike return null when the user fails the availability test. The
      // observed user's id replaces an observer's id here, as in the other availability checks.
      Id userId = getEffectiveCurrentUser();

      // Constructing the query already refreshes calculated grades for this user and item, before
      // any SQL runs.
      LoadByIdAndAvailableQuery query = new LoadByIdAndAvailableQuery(id, userId, includePartial);
      try {
        // A KeyNotFoundException here means no row passed the availability filter for this id. The
        // method then returns null instead of propagating the exception, so the deep and heavy
        // steps below are never reached.
        obj = super.loadObject(query, con);
      } catch ( KeyNotFoundException knfe ) {
        return null;
      }
    }
    // When availability was tested, obj already holds the item, so the shallow branch reloads only
    // when no test was made. The deep branch ignores obj and rebuilds it from the descendant list.
    if(!bDeep)
    {
      if(!iCareAboutActualAvailability)
      {
        // do a simple load
        SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.MAP);
        query.addWhere("id", id);
        // Throws KeyNotFoundException from the base loader when the id has no row, so obj is never
        // null below.
        obj = super.loadObject(query, con);
      }

      if(bHeavy)
      {
        // Files are loaded for this item's own id and added one at a time in the order the file
        // loader returns them.
        ContentFileDbLoader loader = getFileLoader();
        List<ContentFile> list = loader.loadByContentId(id, con);
        for(int i=0; i<list.size(); i++)
          obj.addContentFile(list.get(i));
      }
    }
    else
    {
      // Descendants come back root first, ordered by distance and then position, which buildTree
      // needs. With bHeavy the files are attached inside loadListById before the tree is built.
      List<Content> list = loadListById(id, con, bHeavy);
      obj = buildTree(list);
    }
    return obj;
  }

  /**
   * Loads a Content object that has no AR rules attached to it.
   */
  @Override
  public Content loadByIdWithNoARRule(Id contentId) throws PersistenceException {
    // Unlike the other single-item loads, a missing or filtered row gives null rather than an
    // exception. A row is returned only when the course's avl_rule tool setting or the item's
    // content_has_rules result equals 'N'.
    LoadByIdWithNoARRuleQuery query = new LoadByIdWithNoARRuleQuery(contentId);

    Content obj = null;
    try {
      obj = super.loadObject(query, null);
    } catch ( KeyNotFoundException e ) {
      //do nothing
    }

    return obj;

  }

  /**
   * Reads the user from the current request context. For an observer it returns the user id from
   * the observed user's membership loaded for the same context.
   */
  private Id getEffectiveCurrentUser()
  {
    ContextManager ctxMgr = ContextManagerFactory.getInstance();
    Context           context = ctxMgr.getContext();
    Id          userId  = context.getUserId();
    User userObj = context.getUser();
    if(ObserverUtil.isObserver(userObj))
    {
      CourseMembership crsMembership = ObserverUtil.loadObservedUserMembershipInContext();
      userId = crsMembership.getUserId();
    }
    return userId;
  }

  public Content loadByIdNoPp(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Same single-row lookup as the shallow branch of loadByIdAndAvailability, but it unmarshalls
    // through ContentDbMap.MAP_NO_PP instead of ContentDbMap.MAP.
    SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.MAP_NO_PP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  /**
   * Load a list of descendants of specified item given a unique identifier.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @return a list of descendants of the specified item
   */
  @Override
  public BbList<Content> loadListById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadListById(id, null);
  }

  /**
   * Load a list of descendants of specified item given a unique identifier using the specified
   * database connection.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @param con
   *          the database connection to use
   * @return a list of descendants of the specified item
   */
  @Override
  public BbList<Content> loadListById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Light by default: no content files are attached.
    return loadListById(id, con, false);
  }

  /**
   * Load a list of descendants of specified item given a unique identifier using the specified
   * database connection.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @param con
   *          the database connection to use
   * @param bHeavy
   *          true to indicate thta you want to load the contentFiles on this object
   * @return a list of descendants of the specified item
   */
  @Override
  public BbList<Content> loadListById(Id id, Connection con, boolean bHeavy)
      throws KeyNotFoundException,PersistenceException
  {
    // The list holds the item itself first, then its descendants ordered by distance and then
    // position, as produced by LoadDescendantQuery.
    LoadDescendantQuery query = new LoadDescendantQuery(id);
    BbList<Content> list = super.loadList(query, con);

    List<ContentFile> files = null;
    if(bHeavy)
    {
      ContentFileDbLoader loader = getFileLoader();
      // Files are requested for the root id with both extra flags set. attachFiles then routes
      // each file to the list item whose id matches the file's content id and drops files that
      // match no item.
      files = loader.loadByContentId(id, con, true, true);

      attachFiles(list, files);
    }

    return list;
  }

  /**
   * Load the specified item given a unique identifier of a course toc.
   *
   * @param tocId
   *          the unique identifier of a course toc.
   * @return the specified item
   */
  @Override
  public Content loadByTocId(Id tocId) throws KeyNotFoundException, PersistenceException
  {
    return loadByTocId(tocId, null);
  }

  /**
   * Load the specified item given a unique identifier of a course toc using the specified database
   * connection.
   *
   * @param tocId
   *          the unique identifier of a course toc.
   * @param con
   *          the database connection to use
   * @return the specified item
   */
  @Override
  public Content loadByTocId(Id tocId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByTocId(tocId, con, false);
  }

  /**
   * Load the specified item given a unique identifier of a course toc using the specified database
   * connection.
   *
   * @param tocId
   *          the unique identifier of a course toc.
   * @param con
   *          the database connection to use
   * @param bDeep
   *          true to indicate that you want to load the items children, children's children, etc.
   * @return the specified item
   */
  @Override
  public Content loadByTocId(Id tocId, Connection con, boolean bDeep) throws KeyNotFoundException, PersistenceException
  {
    // With bDeep false the query returns only the item linked to the TOC entry, so buildTree
    // returns that one item. With no matching row, buildTree returns null rather than throwing.
    LoadByTocIdQuery query = new LoadByTocIdQuery(tocId, bDeep);
    List<Content> list = super.loadList(query, con);
    return buildTree(list);
  }

  /**
   * Loads the Content Path, from topmost to the Content itself
   */
  @Override
  public BbList<Content> loadContentPath(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadContentPath(id, null);
  }

  /**
   * Loads the Content Path when given content id
   * @param id
   * @param con
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public BbList<Content> loadContentPath(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // true asks for root-first order. For an item C inside B inside A, the rows come back as A
    // (distance 2), B (1) and C (0).
    LoadAncestorQuery query = new LoadAncestorQuery(id, true);
    return super.loadList(query, con);
  }

  /**
   * Loads the content path and content status information when given content id
   * @param contentId
   * @param userId
   * @param con
   * @return
   * @throws PersistenceException
   */
  @Override
  public List<Content> loadPathAndStatus(Id contentId, Id userId, Connection con) throws PersistenceException
  {

    // Constructing the query refreshes calculated grades for this user and item. Each row carries
    // a nested ContentStatus holding the review date and the availability result for that user.
    LoadAncestorAndStatusQuery query = new LoadAncestorAndStatusQuery(contentId, userId);
    return super.loadList(query, con);
  }

  /**
   * Load a list of direct descendants of specified item given a unique identifier.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @return a list of direct descendants of the specified item
   */
  @Override
  public BbList<Content> loadChildren(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadChildren(id, null);
  }


  /**
   * Load a list of direct descendants of specified item given a unique identifier using the
   * specified database connection.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @param con
   *          the database connection to use
   * @return a list of direct descendants of the specified item
   */
  @Override
  public BbList<Content> loadChildren(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Light by default: no content files are attached to the children.
    return loadChildren(id, false, con);
  }

  /**
   * Load a list of direct descendants of specified item given a unique identifier using the
   * specified database connection.
   *
   * @param id
   *          the unique identifier of the item to load.
   * @param con
   *          the database connection to use
   * @return a list of direct descendants of the specified item
   */
  @Override
  public BbList<Content> loadChildren(Id id, boolean heavy, Connection con) throws PersistenceException
  {
    // The SQL text lives in a named external query, so the bind name parent_id set below must
    // match that query definition.
    TypedExternalSelectQuery<Content> query = Queries.<Content>createSelect("content/content_db_specific/content.load_content_children");
    query.setValue("parent_id", id);
    // Each row is unmarshalled from the external query's result columns using the full
    // ContentDbMap.MAP mapping.
    query.setRowHandler(new RowHandler(){
      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst)
          throws SQLException, PersistenceException
          {
        ExternalSelectQuery externalQuery = (ExternalSelectQuery) selectQuery;
        DbBbObjectMapUnmarshaller um =
            (DbBbObjectMapUnmarshaller)externalQuery.buildDbBbObjectMapUnmarshaller(ContentDbMap.MAP);
        return um.unmarshall();
          }
    });


    // The query runs here, and QueryLoader then gathers the objects the row handler returned.
    query.run(con);
    List<Content> list = new QueryLoader<Content> ().getResults(query);

    if(heavy)
    {
      // Files here are loaded by folder id, unlike the descendant loads, which ask by content id.
      // attachFiles keeps only files whose content id matches one of the children.
      List<ContentFile> files = getFileLoader().loadByContentFolderId(id, con);
      attachFiles(list, files);
    }

    return new BbList<Content>(list);
  }

  @Override
  public List<Content> loadReviewableByCourseId(Id id) throws PersistenceException
  {
    return loadReviewableByCourseId(id, null);
  }
  @Override
  public List<Content> loadReviewableByCourseId(Id id, Connection con) throws PersistenceException
  {
    // Selects the course's reviewable items sorted by title, using BASE_MAP rather than MAP for
    // the columns.
    SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.BASE_MAP);
    query.addWhere("CourseId", id);
    query.addWhere("IsReviewable", Boolean.TRUE);
    query.addOrderBy("Title");
    List<Content> list = super.loadList(query, con);
    return list;
  }

  @Override
  public List<Content> loadByCourseIdAndTitle(Id courseId, String title) throws PersistenceException
  {
    return loadByCourseIdAndTitle(courseId, title, null);
  }

  @Override
  public List<Content> loadByCourseIdAndTitle(Id courseId, String title, Connection con) throws PersistenceException
  {
    // Exact title match within one course; several items may share a title, so a list is returned.
    SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.BASE_MAP);
    query.addWhere("CourseId", courseId);
    query.addWhere("Title", title);
    List<Content> list = super.loadList(query, con);
    return list;
  }

  @Override
  public List<Content> loadByCourseIdAndContentHandlerAndLinkedRef(Id courseId, String linkRef, String contentHandler,
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Each extra filter is added only when its argument is non-null, so passing null for both
    // returns every content item in the course.
    SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.BASE_MAP);
    query.addWhere("CourseId", courseId);
    if(linkRef != null)
      query.addWhere("LinkRef", linkRef);
    if(contentHandler != null)
      query.addWhere("ContentHandler", contentHandler);
    List<Content> list = super.loadList(query, con);
    return list;
  }

  @Override
  public List<Content> loadAvailableContentsByCourseId(Id courseId, Id userId, boolean heavy, boolean includingPartialAvailableContents ) throws KeyNotFoundException, PersistenceException
  {
    List<Content> allAvailableContents = new LinkedList<Content>();

    // Only TOC entries that target content are followed. For each one, only its direct available
    // children are appended, in TOC order and without a caller connection; the TOC item itself and
    // deeper levels are not included.
    for(CourseToc ctoc : CourseTocDbLoader.Default.getInstance().loadByCourseId(courseId))
    {
      if(ctoc.getTargetType() == CourseToc.Target.CONTENT)
      {
        allAvailableContents.addAll(loadAvailableChildren(ctoc.getContentId(), userId, heavy, includingPartialAvailableContents, null));
      }
    }

    return allAvailableContents;
  }

  @Override
  public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy) throws KeyNotFoundException,PersistenceException
  {
    return loadAvailableChildren(id, userId, heavy, null);
  }
  @Override
  public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadAvailableChildren(id, userId, heavy, false, con);
  }


  @Override
  public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy,
      boolean loadPartiallyVisibleContents, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The parent is loaded only to learn its course, so a missing parent throws
    // KeyNotFoundException here.
    Content content = loadById(id);
    Id courseUserId = null;
    try
    {
      // A user without a membership in that course gets a null course-user id. That selects the
      // query form without the group-content filter.
      courseUserId = CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseAndUserId(content.getCourseId(), userId).getId();
    }
    catch (KeyNotFoundException e)
    {
      courseUserId = null;
    }

    // The query's constructor refreshes grades by course-user id when a membership was found, and
    // by user id otherwise.
    SelectQuery query = new LoadAvailableChildrenQuery(id, userId, courseUserId, loadPartiallyVisibleContents);
    List<Content> list = super.loadList(query, con);
    if(heavy)
    {
      ContentFileDbLoader loader = getFileLoader();
      // Files are requested by the parent's id, as in loadListById, and attached only to the
      // children that passed the filter.
      List<ContentFile> files = loader.loadByContentId(id, con, true, true);
      attachFiles(list, files);
    }
    return list;
  }
  /**
   * Load the MapView of the Course
   * @param userId the userId whose ContentStatus will be used
   * @param courseId the courseId to load from
   * @param con A Connection object for use in case the client wishes to call this method within an existing transaction. Defaults
   * to null.
   * @return This method returns a list of tree structured Content objects.
   * @throws PersistenceException
   */
  @Override
  public List<Content> loadMapView(Id userId, Id courseId, Connection con) throws PersistenceException
  {
    // Without a user there is no status to join, so the course-only map view is returned instead.
    if(userId == null)
    {
      return loadMapView(courseId, con);
    }
    // Only these content and status fields are selected and unmarshalled; the other properties of
    // each Content stay unset.
    String[] _statusFields = { "PassesRule","ReviewedDate" };
    String[] _contentFields = { "id", "Title", "Position", "ParentId", "IsReviewable", "IsSequential", "Folder",
        "ContentHandler", "CourseId"};
    DbObjectMap _contentMap = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _contentFields);
    DbObjectMap _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);

    try {
      // A failed refresh is logged and the map view is still loaded with the stored grades.
      AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, courseId);
    } catch (PersistenceException e1)      {
      LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e1);
    }

    TypedExternalSelectQuery<Content> query = Queries.<Content>createSelect("content/content_db_specific/content.load_map_view");
    query.setValue("user_id", userId);
    query.setValue("course_id", courseId);
    query.setRowHandler(new RowHandler(){
      // This flag belongs to this handler instance, so it lasts for the whole run of this one
      // query.
      boolean _hasUnmarshaller = false;

      @Override
      public Object processRow(SelectQuery selectQuery, ResultSet rst)
          throws SQLException, PersistenceException
          {
        ExternalSelectQuery externalQuery = (ExternalSelectQuery) selectQuery;
        DbBbObjectMapUnmarshaller um =
            (DbBbObjectMapUnmarshaller)externalQuery.buildDbBbObjectMapUnmarshaller(_contentMap);
        // addNestedMapping is called only for the first row. Every later row is unmarshalled with
        // the unmarshaller returned for it, without that call.
        if(!_hasUnmarshaller)
        {
          um.addNestedMapping("ContentStatus", _statusMap, "");
          _hasUnmarshaller = true;
        }
        return um.unmarshall();
          }
    });

    query.run(con);
    List<Content> rawList = new QueryLoader<Content> ().getResults(query);
    // buildTrees returns the items that have no parent, each with its descendants attached. This
    // depends on the external query returning parents before children.
    List<Content> rootList = buildTrees(rawList);

    return rootList;
  }

  /**
   * Load the MapView of the Course
   * @param courseId
   * @param con
   * @return
   * @throws PersistenceException
   * @see blackboard.persist.content.ContentDbLoaderEx#loadMapView(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public List<Content> loadMapView(Id courseId, Connection con) throws PersistenceException
  {
    // LoadMapViewQuery returns the course's TOC content items at distance 0, followed by their
    // descendants ordered by distance and then position.
    SelectQuery query = new LoadMapViewQuery(courseId);
    List<Content> rawList = super.loadList(query, con);
    List<Content> rootList = buildTrees(rawList);
    return rootList;
  }

  @Override
  public Map<User, Boolean> usersCanSeeByContentIdAndAvailability(Id contentId, List<User> users) throws PersistenceException
  {
    Map<User, Boolean> result = new HashMap<User, Boolean>();

    // Grades are refreshed for each listed user in turn before the single availability query.
    // Unlike the other refresh calls, a failure here is not caught and propagates as
    // PersistenceException.
    for(User user: users) // Refresh grades before load the List of user who can access the content.
    AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(user.getId(), contentId);
    // The query returns the user ids of every course member who passes content_is_available for
    // the item, independent of the list passed in.
    LoadUsersCanSeeContentQuery query = new LoadUsersCanSeeContentQuery(contentId);
    List usersCanSee = super.loadList(query, null);
    for(User user: users)
      result.put(user, usersCanSee.contains(user.getId()));
    return result;
  }
  /**
   * Load the specified item given the title of a course TOC label
   *
   * @param strTitle
   *          the title of the TOC label you want to load
   *
   * @return the Content item that refers to the associated TOC label
   *
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public Content loadByTocTitleAndCourseId(String strTitle, Id courseId, Connection con, boolean bDeep)
      throws KeyNotFoundException, PersistenceException
  {
    // Matches the TOC entry by its label and course id. Deep loads add the linked item's
    // descendants, and buildTree assembles them under it.
    LoadByTocTitleAndCourseIdQuery query = new LoadByTocTitleAndCourseIdQuery(strTitle, courseId, bDeep);
    List<Content> list = super.loadList(query, con);
    return buildTree(list);
  }

  public List<Content> loadModifiedSince(Id userId, Calendar dateCheck, Connection con) throws PersistenceException
  {
    // Uses the heavy field set and, with no course list, limits results to courses where the user
    // has a course_users row.
    LoadModifiedSinceQuery query = new LoadModifiedSinceQuery(userId, dateCheck);
    return super.loadList(query, con);
  }

  public List<Content> loadModifiedSince(Id userId, Calendar dateCheck, Connection con, List<Id> coursePks, boolean isHeavy)
      throws PersistenceException
  {
    // With a non-empty coursePks the user's course_users rows are not consulted, but the
    // availability test is still made for userId.
    LoadModifiedSinceQuery query = new LoadModifiedSinceQuery(userId, dateCheck, coursePks, isHeavy);
    return super.loadList(query, con);
  }


  /**
   * Cached for the life of this loader instance; getFileLoader fills it on first use through the
   * base loader's getLoader lookup.
   */
  private ContentFileDbLoader _fileLoader = null;
  private ContentFileDbLoader getFileLoader() throws PersistenceException
  {
    if(_fileLoader == null)
    {
      _fileLoader = (ContentFileDbLoader)getLoader("ContentFileDbLoader");
    }
    return _fileLoader;
  }

  private void attachFiles(List<Content> list, List<ContentFile> files)
  {
    // Null or empty inputs leave the list untouched.
    if(list == null || list.size() == 0 || files == null || files.size() == 0)
      return;

    int i = 0;
    Content content = null;
    // Indexing the items by id keeps attaching linear in the number of files. If two items share
    // an id, the later one receives the files.
    Map<Id,Content> contentMap = new HashMap<Id,Content>();
    for(i=0; i<list.size(); i++)
    {
      content = list.get(i);
      contentMap.put(content.getId(), content);
    }

    ContentFile file = null;
    for(i=0; i<files.size(); i++)
    {
      file = files.get(i);
      content = contentMap.get(file.getContentId());
      if(content != null)
        content.addContentFile(file);
    }
  }


  private Content buildTree(List<Content> list)
  {
    // Rows must arrive with the root first and each parent before its children, as the distance
    // and position ordering of the tree queries provides.
    if(list == null || list.size() == 0)
      return null;

    Content content = null;
    Aggregate parent = null;
    Map<Id,Content> parentMap = new HashMap<Id,Content>();

    Content root = list.get(0);
    parentMap.put(root.getId(), root);

    for(int i=1; i<list.size(); i++) // start from second element. First element is root
    {
      content = list.get(i);
      // The parent found is cast to Aggregate, so any item that has children in the list must be
      // an aggregate.
      parent = (Aggregate)parentMap.get(content.getParentId());
      if(parent != null)
        parent.addContent(content);
      // An item whose parent has not been seen is left unattached, but it is still registered so
      // that its own children can attach to it.
      parentMap.put(content.getId(), content);
    }

    return root;
  }

  private List<Content> buildTrees(List<Content> list){

    List<Content> rootList = new ArrayList<Content>();
    if(list == null || list.size() == 0)
      return rootList;

    Aggregate parent = null;
    Map<Id,Content> parentMap = new HashMap<Id,Content>();

    for(int i=0; i<list.size(); i++)
    {
      Content current = list.get(i);
      // Items whose parent id is Id.UNSET_ID become roots of the result.
      if(current.getParentId() == Id.UNSET_ID)
      {
        rootList.add(current);
      }
      // Only parents that are Aggregate instances receive children. Items whose parent is missing
      // from the list, or is not an aggregate, stay unattached but are still registered as
      // possible parents.
      if(parentMap.get(current.getParentId()) instanceof Aggregate){
        parent = (Aggregate)parentMap.get(current.getParentId());
        if(parent != null)
          parent.addContent(current);
      }
      parentMap.put(current.getId(), current);
    }

    return rootList;
  }


  /**
   * Selects an item and all its descendants through the x_course_contents ancestor/descendant
   * table, with the item itself first.
   */
  private static class LoadDescendantQuery extends UnmarshallSelectQuery
  {
    Id _id = Id.UNSET_ID;

    public LoadDescendantQuery(Id id)
    {
      _id = id;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // In a UNION the first SELECT names the columns, so the second SELECT's 0 and cc.position
      // line up as distance and position_1 for the final ORDER BY.
      sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", xcc.distance, cc.position position_1");
      sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
      sql.append("      " + ContentDbMap.MAP.getTableName() + " cc2,");
      sql.append("      x_course_contents xcc ");
      sql.append(" WHERE cc2.pk1 = ?");
      sql.append("       AND xcc.ancestor_pk1 = cc2.pk1");
      sql.append("       AND xcc.descendant_pk1 = cc.pk1");
      sql.append(" ");
      sql.append("UNION ALL");
      sql.append(" ");
      // The second branch adds the item itself at distance 0, so the ORDER BY puts it before all
      // descendants, which buildTree requires.
      sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0, cc.position");
      sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc");
      sql.append(" WHERE cc.pk1 = ?");
      sql.append(" ORDER BY distance, position_1");

      // Fails before any statement is prepared when no id was given.
      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Both placeholders take the same id: the ancestor in the first branch and the item itself
      // in the second.
      Bb5Util.setId(stmt, 1, _id);
      Bb5Util.setId(stmt, 2, _id);

      return stmt;
    }
  }

  /**
   * Selects an item and all its ancestors, ordered by distance from the item in either direction.
   */
  private static class LoadAncestorQuery extends UnmarshallSelectQuery
  {
    Id      _id = Id.UNSET_ID;

    boolean _bRootFirstOrder = true;

    public LoadAncestorQuery(Id id, boolean bRootFirstOrder)
    {
      _id = id;
      _bRootFirstOrder = bRootFirstOrder;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(ContentDbMap.BASE_MAP, "cc");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The closure-table distance is aliased dist so that both UNION branches can be sorted by
      // it.
      sql.append("SELECT "+ ContentDbMap.MAP.getSelectColumnListSql("cc") + ", xcc.distance dist");
      sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
      sql.append("      x_course_contents xcc");
      sql.append(" WHERE xcc.descendant_pk1 = ? ");
      sql.append("       AND xcc.ancestor_pk1 = cc.pk1");
      sql.append(" ");
      sql.append("UNION ALL");
      sql.append(" ");
      sql.append("SELECT "+ ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0 dist");
      sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc");
      sql.append(" WHERE cc.pk1 = ?");
      sql.append(" ORDER BY dist");
      // DESC puts the topmost ancestor first and the item itself, at distance 0, last; ASC
      // reverses that.
      if(_bRootFirstOrder)
      {
        sql.append(" DESC");
      }
      else
      {
        sql.append(" ASC");
      }

      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);
      Bb5Util.setId(stmt, 2, _id);

      return stmt;
    }
  }

  /**
   * Selects content items modified after a date that pass content_is_available for one user. The
   * items come either from the user's enrolled courses or from an explicit list of course ids, and
   * heavy or light field sets are used.
   */
  private static class LoadModifiedSinceQuery extends UnmarshallSelectQuery
  {
    DbObjectMap _map;

    Id          _userId;

    Calendar    _sinceDate;

    List<Id> _coursePks;

    /**
     * The heavy set adds position, created date and parent id to the light set's fields.
     */
    String[]    _fieldsHeavy =
    { "CourseId", "id", "Title", "Position", "createdDate", "modifiedDate", "ContentHandler", "Folder", "ParentId" };

    String[]    _fieldsLight =
    { "CourseId", "id", "Title", "modifiedDate", "ContentHandler", "Folder" };

    /**
     * Always heavy and with no course list, so the statement joins course_users for the user.
     */
    private LoadModifiedSinceQuery(Id userId, Calendar sinceDate)
    {
      _userId = userId;
      _sinceDate = sinceDate;
      _map = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _fieldsHeavy);
    }

    private LoadModifiedSinceQuery(Id userId, Calendar sinceDate, List<Id> coursePks, boolean isHeavy)
    {
      _userId = userId;
      _sinceDate = sinceDate;
      if (isHeavy)
      {
        _map = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _fieldsHeavy);
      }
      else
      {
        _map = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _fieldsLight);
      }
      _coursePks = coursePks;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(_map, "cc");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();

      sql.append("select ").append(_map.getSelectColumnListSql("cc"));
      sql.append(" from ").append(_map.getTableName()).append(" cc ");
      // Builds one placeholder per course id, so three ids give "in ( ?,?,? )".
      if (_coursePks != null && !_coursePks.isEmpty())
      {
        sql.append(" where cc.crsmain_pk1 in ( ");
        int numPks = _coursePks.size();
        for (int i=0; i<numPks; i++)
        {
          sql.append("?");
          if ( i < numPks -1)
          {
            sql.append(",");
          }
        }
        sql.append("  ) \n");

      }
      else
      {
        sql.append(" ,course_users cu where ");
        sql.append("cu.users_pk1 = ? ");
        sql.append("and cu.crsmain_pk1 = cc.crsmain_pk1 ");
      }
      // Both branches above leave an open where clause, so this condition and the availability
      // test are joined with "and".
      sql.append("and cc.dtmodified > ? ");
      sql.append(" and ").append(getContentAvailableFunction(_bbDatabase)).append(" = 'Y'");


      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // Bind order follows the SQL text. Without a course list it is user, date, user (1 to 3);
      // with two course ids it is crs1, crs2, date, user (1 to 4).
      int bindCount = 1;

      if (_coursePks == null || _coursePks.isEmpty())
      {
        Bb5Util.setId(stmt, bindCount, _userId);
        bindCount++;
      }
      if(_coursePks != null)
      {
        for (Id crsPk : _coursePks)
        {
          Bb5Util.setId(stmt, bindCount, crsPk);
          bindCount++;
        }
      }

      // The modified date is compared strictly, so items modified exactly at dateCheck are
      // excluded.
      DbUtil.setCalendar(stmt, bindCount, _sinceDate);
      bindCount++;

      // The last placeholder is the user argument of content_is_available.
      Bb5Util.setId(stmt, bindCount, _userId);

      return stmt;
    }
  }

  /**
   * Load the specified list of ancestors of specified item given a unique identifier using the
   * specified database connection.
   */
  private static class LoadAncestorAndStatusQuery extends UnmarshallSelectQuery
  {
    /**
     * Id of the item whose ancestor path is loaded; _userId selects the review rows and the
     * availability result.
     */
    Id        _id              = Id.UNSET_ID;

    Id _userId = Id.UNSET_ID;

    FilteredDbObjectMap _contentMap;
    FilteredDbObjectMap _statusMap;

    String[] _contentFields = { "id", "ParentId", "Title","IsAvailable", "Folder", "ContentHandler" };
    String[] _statusFields  =
    { "ReviewedDate", "PassesRule" };

    public LoadAncestorAndStatusQuery (Id id, Id userId)
    {
      _id = id;
      _userId = userId;
      _contentMap = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _contentFields);
      _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
      // Primary keys are left out of the status mapping, because the select list carries only the
      // review date and availability columns for the status.
      _statusMap.setMarshallPrimaryKeys(false);


      try
      {
        // Grades are refreshed as soon as the query is constructed, before it runs. A failure is
        // logged and the query still runs.
        AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(_userId, _id);
      }
      catch (PersistenceException e)      {
        LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e);
      }

    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_contentMap, "cc");
      // The status fields are read without a column prefix, matching the bare PassesRule and
      // review_date columns in the SQL.
      um.addNestedMapping("ContentStatus", _statusMap, "");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The left join keeps items the user never reviewed, with a null review date. PassesRule is
      // the content_is_available result for the user, and the ORDER BY puts the topmost ancestor
      // first.
      sql.append("SELECT "+ _contentMap.getSelectColumnListSql("cc")+", ")
                  .append(getContentAvailableFunction(_bbDatabase)).append(" PassesRule,")
                  .append(" ccr.review_date, xcc.distance dist\n")
                  .append(" FROM course_contents cc left join course_contents_reviewed ccr ")
                  .append(" on ccr.course_contents_pk1 = cc.pk1 and ccr.users_pk1 = ?")
                  .append(", x_course_contents xcc\n")
                  .append(" WHERE xcc.descendant_pk1 = ? ")
                  .append("       AND xcc.ancestor_pk1 = cc.pk1")
                  .append(" \n")
                  .append("UNION ALL \n")
                  .append("SELECT "+ _contentMap.getSelectColumnListSql("cc")+", ")
                  .append(getContentAvailableFunction(_bbDatabase)).append(" PassesRule,")
                  .append(" ccr.review_date, 0 dist \n")
                  .append(" FROM course_contents cc left join course_contents_reviewed ccr ")
                  .append(" on ccr.course_contents_pk1 = cc.pk1 and ccr.users_pk1 = ?")
                  .append(" WHERE cc.pk1 = ?")
                  .append(" ORDER BY dist")
                  .append(" DESC");

      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Bind order follows the SQL text in each branch: function user, review user and content id.
      // So user, user, id is repeated for placeholders 1 to 6.
      Bb5Util.setId(stmt, 1, _userId);
      Bb5Util.setId(stmt, 2, _userId);
      Bb5Util.setId(stmt, 3, _id);
      Bb5Util.setId(stmt, 4, _userId);
      Bb5Util.setId(stmt, 5, _userId);
      Bb5Util.setId(stmt, 6, _id);

      return stmt;
    }
  }

  /**
   * Selects the content item linked from a TOC entry with a given label in a given course, and in
   * deep mode its descendants too, ordered for buildTree.
   */
  private static class LoadByTocTitleAndCourseIdQuery extends UnmarshallSelectQuery
  {
    Id      _id   = Id.UNSET_ID;

    boolean _deep = false;

    String  _title;

    public LoadByTocTitleAndCourseIdQuery(String title, Id courseId, boolean deep)
    {
      // _id holds the course id, not a content id.
      _id = courseId;
      _deep = deep;
      _title = title;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // The TOC-linked item is selected at distance 0, so it sorts ahead of its descendants and
      // buildTree takes it as root.
      sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0 distance, cc.position position_1");
      sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
      sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc");
      sql.append(" WHERE cc.pk1 = ctoc.course_contents_pk1 ");
      sql.append("       AND ctoc.label = ?");
      sql.append("       AND ctoc.crsmain_pk1 = ?");

      if(_deep)
      {
        sql.append(" ");
        sql.append("UNION ALL");
        sql.append(" ");
        sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", distance, cc.position");
        sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
        sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc,");
        sql.append("      x_course_contents xcc");
        sql.append(" WHERE xcc.ancestor_pk1 = ctoc.course_contents_pk1");
        sql.append("       AND xcc.descendant_pk1 = cc.pk1 ");
        sql.append("       AND ctoc.label = ?");
        sql.append("       AND ctoc.crsmain_pk1 = ?");
      }

      sql.append(" ORDER BY distance, position_1");

      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The label is bound as a national character string through the database-specific helper. In
      // deep mode, title and course are bound again for the second branch.
      DbUtil.setNString(_bbDatabase, stmt, 1, _title);
      Bb5Util.setId(stmt, 2, _id);

      if(_deep)
      {
        DbUtil.setNString(_bbDatabase, stmt, 3, _title);
        Bb5Util.setId(stmt, 4, _id);
      }

      return stmt;
    }
  }

  /**
   * Selects the content item a TOC entry points to, by the TOC entry's id, and in deep mode its
   * descendants, ordered by distance and position.
   */
  private static class LoadByTocIdQuery extends UnmarshallSelectQuery
  {
    Id      _id   = Id.UNSET_ID;

    boolean _deep = false;

    public LoadByTocIdQuery(Id id, boolean deep)
    {
      _id = id;
      _deep = deep;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0 distance, cc.position position_1");
      sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
      sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc");
      sql.append(" WHERE cc.pk1 = ctoc.course_contents_pk1");
      // Here the id is the TOC entry's pk1, not the content item's.
      sql.append("       AND ctoc.pk1 = ?");

      if(_deep)
      {
        sql.append(" ");
        sql.append("UNION ALL");
        sql.append(" ");
        sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", distance, cc.position");
        sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
        sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc,");
        sql.append("      x_course_contents xcc");
        sql.append(" WHERE xcc.ancestor_pk1 = ctoc.course_contents_pk1");
        sql.append("       AND xcc.descendant_pk1 = cc.pk1");
        sql.append("       AND ctoc.pk1 = ?");
      }

      sql.append(" ORDER BY distance, position_1");

      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _id);
      // The second placeholder exists only in the deep UNION branch.
      if(_deep)
        Bb5Util.setId(stmt, 2, _id);

      return stmt;
    }
  }

  /**
   * Selects the visible, enabled direct children of a folder for one user, each with that user's
   * review status. When the user's course membership is known, group content is also filtered.
   */
  private static class LoadAvailableChildrenQuery extends UnmarshallSelectQuery
  {
    Id                  _parentId;
    Id                  _userId;
    Id                  _courseUserId;
    FilteredDbObjectMap _statusMap;
    /**
     * Default accepts only content_is_available results of 'Y'; loadPartiallyVisibleContents
     * widens it to 'Y' or 'P'.
     */
    String              _contentVisibilityFunctionClause = "='Y' \n";


    String[]                         _statusFields         =
    { "ReviewedDate", "ContentId", "UserId" };

    public LoadAvailableChildrenQuery(Id parentId, Id userId, Id courseUserId, boolean loadPartiallyVisibleContents)
    {
      _parentId = parentId;
      _userId = userId;
      _courseUserId = courseUserId;
      _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
      _statusMap.setMarshallPrimaryKeys(false);

      if(loadPartiallyVisibleContents){
        _contentVisibilityFunctionClause = " in ('Y', 'P') \n";
      }

      try {
        // With no course membership, grades are refreshed by user and parent id; otherwise they
        // are refreshed by course-user id and parent id.
        if(_courseUserId == null){
          AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(_userId, _parentId);
        }else{
          AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByContentId(_courseUserId, _parentId);
        }
      } catch (PersistenceException e)      {
        LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e);
      }
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
      // Status columns are read with the ccr prefix that _statusMap's select list uses in the SQL.
      um.addNestedMapping("ContentStatus", _statusMap, "ccr");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      PreparedStatement stmt=null;

      // Filtering happens in an outer select because the visibility alias cannot be referenced in
      // the inner WHERE. The order uses the column label the map gives cc.position.
      if(_courseUserId == null)
      {
        // Only children with available_ind 'Y' are considered before the visibility filter is
        // applied.
        sql.append("SELECT * FROM ( SELECT ").append(ContentDbMap.MAP.getSelectColumnListSql("cc") + ", \n")
           .append(getContentAvailableFunction(_bbDatabase) + " visibility, \n")
           .append(_statusMap.getSelectColumnListSql("ccr"))
           .append(" FROM course_contents cc LEFT JOIN course_contents_reviewed ccr ON \n")
           .append(" ccr.course_contents_pk1 = cc.pk1 and ccr.users_pk1 = ? \n")
           .append(" WHERE \n")
           .append(" cc.parent_pk1 = ? and \n")
           .append(" cc.available_ind = 'Y' ) contents WHERE contents.visibility ")
           .append(_contentVisibilityFunctionClause)
           .append(" ORDER BY ").append(MappingUtils.buildColumnAlias("cc", "position")).append("\n");
          stmt = con.prepareStatement(sql.toString());
          // Bind order follows the SQL text: the function's user argument, the review join's user,
          // then the parent id.
          Bb5Util.setId(stmt, 1, _userId);
          Bb5Util.setId(stmt, 2, _userId);
          Bb5Util.setId(stmt, 3, _parentId);
      }
      else
      {
        // group content is only visible to members of an assigned group or to users with a group attempt
        sql.append("SELECT * FROM (SELECT ").append(ContentDbMap.MAP.getSelectColumnListSql("cc") + ", \n")
           .append(getContentAvailableFunction(_bbDatabase) + " visibility, \n")
           .append(_statusMap.getSelectColumnListSql("ccr"))
           .append(" FROM course_contents cc LEFT JOIN course_contents_reviewed ccr ON \n")
           .append(" ccr.course_contents_pk1 = cc.pk1 and ccr.users_pk1 = ? \n")
           .append(" WHERE \n")
           .append(" cc.parent_pk1 = ? and \n")
           .append("  cc.available_ind = 'Y' and \n")
           .append(" ( cc.is_group_content = 'N' OR \n ")
           .append(" (cc.pk1 in (select ga.course_contents_pk1 FROM course_content_group ga \n")
           .append(" JOIN groups g ON g.pk1 = ga.groups_pk1 AND ga.assigned_ind='Y' AND g.available_ind='Y' \n")
           .append(" JOIN group_users gu ON gu.groups_pk1 = g.pk1")
           .append(" WHERE gu.course_users_pk1 = ? ) )  OR \n")
           .append(" (cc.pk1 IN (select l.course_contents_pk1 from link l where l.link_source_table = 'COURSE_CONTENTS' and \n")
           .append(" l.link_source_pk1 in (select ga.course_contents_pk1 FROM course_content_group ga  \n")
           .append(" JOIN groups g ON g.pk1 = ga.groups_pk1 AND ga.assigned_ind='Y' AND g.available_ind='Y' \n")
           .append(" JOIN group_users gu ON gu.groups_pk1 = g.pk1 WHERE gu.course_users_pk1 = ? ) ) ) OR \n")
           .append(" (cc.pk1 IN (SELECT ga.course_contents_pk1 FROM course_content_group ga \n")
           .append(" JOIN group_attempt gat ON ga.pk1 = gat.course_content_group_pk1  AND ga.assigned_ind='Y' AND gat.status IN ('6','7')\n")
           .append(" JOIN attempt at ON gat.pk1 = at.group_attempt_pk1 \n")
           .append(" JOIN gradebook_grade g ON g.pk1 = at.gradebook_grade_pk1 \n")
           .append(" WHERE g.course_users_pk1 = ? ) ) ) ) contents WHERE contents.visibility")
           .append(_contentVisibilityFunctionClause)
           .append(" ORDER BY ").append(MappingUtils.buildColumnAlias("cc", "position")).append("\n");
        // The first three placeholders match the branch above; the course-user id then fills each
        // of the three group subqueries in turn.
        stmt = con.prepareStatement(sql.toString());
        Bb5Util.setId(stmt, 1, _userId);
        Bb5Util.setId(stmt, 2, _userId);
        Bb5Util.setId(stmt, 3, _parentId);
        Bb5Util.setId(stmt, 4, _courseUserId);
        Bb5Util.setId(stmt, 5, _courseUserId);
        Bb5Util.setId(stmt, 6, _courseUserId);

      }
      return stmt;
    }
  }

  /**
   * Selects one content item only when content_is_available for the given user returns 'Y', or
   * also 'P' when partial results are allowed.
   */
  private static class LoadByIdAndAvailableQuery extends UnmarshallSelectQuery
  {
    Id _userId;
    Id _contentId;
    boolean _includePartial;

    public LoadByIdAndAvailableQuery(Id contentId, Id userId, boolean includePartial)
    {
      _userId    = userId;
      _contentId = contentId;
      _includePartial = includePartial;
      try
      {
        // Grades are refreshed at construction, so the query's availability test reads refreshed
        // values. A failure is logged and the query is still usable.
        AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(_userId, _contentId);
      }
      catch (PersistenceException e)      {
        LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e);
      }
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, KeyNotFoundException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc"));
      sql.append(" FROM course_contents cc ");
      sql.append(" WHERE ").append(getContentAvailableFunction(_bbDatabase)).append(_includePartial ? " in ('Y', 'P') " : " = 'Y'");
      sql.append(" and cc.pk1  = ?");

      // Both ids must be set; an unset user or content id fails here, before a statement is
      // prepared.
      _userId.assertIsSet();
      _contentId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // The user id fills the function's placeholder, which comes first in the text, and the
      // content id fills cc.pk1.
      Bb5Util.setId(stmt, 1, _userId);
      Bb5Util.setId(stmt, 2, _contentId);

      return stmt;
    }
  }

  /**
   * Selects one content item, joined to its course, that has no availability-rule restriction
   * according to two database functions.
   */
  private static class LoadByIdWithNoARRuleQuery extends UnmarshallSelectQuery
  {
    Id _contentId;

    public LoadByIdWithNoARRuleQuery(Id contentId)
    {
      _contentId    = contentId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
      return um;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, KeyNotFoundException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc"));
      sql.append(" FROM course_contents cc  ");
      sql.append(" INNER JOIN course_main c ON c.pk1 = cc.crsmain_pk1 ");
      sql.append(" WHERE cc.pk1  = ? and (");

      SQLFunctionHelper functionHelper = new SQLFunctionHelper( _bbDatabase.getType() );

      // The course's service level picks the last argument to get_tool_setting: 'O' when it is
      // 'C', and 'C' otherwise.
      sql.append(functionHelper.renderUser("get_tool_setting","c.pk1, null, 'avl_rule', 'T', CASE WHEN c.service_level = 'C' THEN 'O' ELSE 'C' END")).append(" = 'N'");

      sql.append(" OR ");

      // Either function returning 'N' is enough for the row to be returned.
      sql.append(functionHelper.renderUser("content_has_rules", "cc.pk1")).append(" = 'N')");

      _contentId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _contentId);

      return stmt;
    }
  }

  /**
   * Selects a course's TOC-linked content items and all their descendants with a fixed, narrow
   * column set for the map view.
   */
  private static class LoadMapViewQuery extends UnmarshallSelectQuery
  {
    DbObjectMap _contentMap;

    String[] _contentFields = { "id", "Title", "Position", "ParentId", "IsReviewable", "IsSequential", "Folder",
                                "ContentHandler", "CourseId"};

    Id _courseId;

    public LoadMapViewQuery(Id courseId)
    {
      _contentMap = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _contentFields);
      _courseId = courseId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // An empty prefix is used because this SQL selects bare column names without table aliases.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_contentMap, "");
      return um;
    }


    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder query = new StringBuilder();
      // UNION, unlike UNION ALL, removes duplicate rows. The quoted "position" alias lets both
      // branches and the ORDER BY share that name, and ordering by distance puts parents before
      // children for buildTrees.
      query.append("select cc.pk1, cc.title, cc.parent_pk1, cc.cnthndlr_handle, cc.folder_ind, cc.position \"position\", cc.sequential_ind, cc.reviewable_ind, xcc.distance, cc.crsmain_pk1 ")
           .append( " from course_contents cc, x_course_contents xcc, course_toc ct " )
           .append( " where ct.course_contents_pk1 = xcc.ancestor_pk1 " )
           .append( "   and xcc.descendant_pk1 = cc.pk1 and ct.pk1 in " )
           .append( "  ( select pk1 from course_toc where crsmain_pk1 = ? and target_type = 'CONTENT_LINK' ) " )
           .append( "union " )
           .append( "select cc.pk1, cc.title, cc.parent_pk1, cc.cnthndlr_handle, cc.folder_ind, cc.position \"position\", cc.sequential_ind, cc.reviewable_ind, 0 as distance, cc.crsmain_pk1 " )
           .append( " from course_contents cc, course_toc ct " )
           .append( " where cc.pk1 = ct.course_contents_pk1 and ct.crsmain_pk1 = ? " )
           .append( "order by distance, \"position\" " );

      PreparedStatement ps = con.prepareStatement(query.toString());

      // Both placeholders take the course id: one in the TOC subquery and one in the distance-0
      // branch.
      Bb5Util.setId(ps, 1, _courseId);
      Bb5Util.setId(ps, 2, _courseId);

      return ps;
    }
  }

  /**
   * Leaves a "?" as the user argument, so every caller must bind a user id at that position in the
   * statement.
   */
  private static StringBuilder getContentAvailableFunction(BbDatabase bbDatabase)
  {
    return getContentAvailableFunction(bbDatabase, "?");
  }

  /**
   * Builds a call to content_is_available on the row aliased cc, passing the user argument, the
   * row's availability fields and the database's current time. The function name is prefixed with
   * the schema name when the database type requires it.
   */
  private static StringBuilder getContentAvailableFunction(BbDatabase bbDatabase, String userPkIdentifier)
  {
    StringBuilder sql = new StringBuilder();

    DbTypeFunctions functions = bbDatabase.getType().getFunctions();

    if (functions.requiresSchemaNameForUserFunctions())
    {
      sql.append(functions.getSchemaNameForUserFunctions()).append(".");
    }
    sql.append("content_is_available( cc.pk1, ");
    sql.append(userPkIdentifier);
    sql.append(", cc.available_ind, cc.partially_visible_ind, cc.cnthndlr_handle, cc.web_url_host, cc.start_date, cc.end_date, ");
    sql.append(functions.now()).append(" )");
    return sql;
  }

  /**
   * Returns the user ids of all members of the content's course for whom content_is_available
   * returns 'Y'.
   */
  private static class LoadUsersCanSeeContentQuery extends SelectQuery
  {
    private final Id _contentId;

    public LoadUsersCanSeeContentQuery(Id contentId)
    {
      _contentId = contentId;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException, PersistenceException
    {
      // Each row's first column is turned into a user Id.
      addResult(Id.generateId(User.DATA_TYPE, rst.getLong(1)));
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      // The user argument is the column cu.users_pk1, so the function is evaluated per member and
      // needs no bound user.
      StringBuilder functionSB = getContentAvailableFunction(_bbDatabase, "cu.users_pk1");
      sql.append("SELECT cu.users_pk1 ");
      sql.append("FROM course_contents cc, course_users cu ");
      sql.append("WHERE cc.pk1 = ? AND cu.crsmain_pk1 = cc.crsmain_pk1 AND ");
      sql.append(functionSB).append(" = 'Y'");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _contentId);
      return stmt;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.persist.content.ContentDbLoaderEx#doesAnyContentHaveGrades(blackboard.persist.Id)
   */
  @Override
  public boolean doesAnyContentHaveGrades(Id rootContentId)
  {
    // Counts grade rows on gradebook items attached to any item that x_course_contents lists as a
    // descendant of the root. A grade row counts when it has a last attempt, a manual grade, or
    // either exemption flag set.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT count(1) ");
    sql.append(" FROM course_contents cc, course_contents cc2, x_course_contents xcc,gradebook_main gm, gradebook_grade gg   ");
    sql.append(" WHERE cc2.pk1 = ?");
    sql.append("       AND xcc.ancestor_pk1 = cc2.pk1");
    sql.append("       AND xcc.descendant_pk1 = cc.pk1");
    sql.append(" AND gm.course_contents_pk1 =cc.pk1 AND gg.gradebook_main_pk1 = gm.pk1");
    sql.append(" AND ( gg.last_attempt_pk1 is not null or gg.exempt_attempt_ind = 'Y' or gg.manual_grade is not null or gg.exempt_ind = 'Y' )");

    // Returns true as soon as the count is positive; only the root id is bound.
    int count = JdbcQueryHelper.get(sql.toString()).setId(1, rootContentId).getFirstInt(0);
    return count > 0;
  }

  @Override
  public List<Id> getIdsOfGroupContentsNotAssignedToUser(Id courseId, Id courseUserId)
  {
    // Returns the ids of group content in the course that is not assigned, through an available
    // group, to any group this course user belongs to.
    String sql = "SELECT pk1 FROM course_contents WHERE is_group_content = 'Y' AND crsmain_pk1 = ? AND pk1 NOT IN "
        + "( SELECT cc.pk1 FROM course_contents cc, course_content_group ccg, groups g, group_users gu WHERE "
        + "is_group_content = 'Y' AND cc.pk1 = ccg.course_contents_pk1 AND ccg.assigned_ind = 'Y' AND ccg.groups_pk1 = g.pk1 "
        + "AND g.available_ind = 'Y' AND g.pk1 = gu.groups_pk1 AND gu.course_users_pk1 = ? )";


    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    query.setId(2, courseUserId);

    // Ids are built with the content data type.
    return query.getAllIds(Content.DATA_TYPE);
  }

}
