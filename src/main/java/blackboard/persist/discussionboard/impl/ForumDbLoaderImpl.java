/*
 * Loads discussion forums from the database by id, conference, course, user, link reference id,
 * gradebook linkage and UUID, and also copies a forum and counts messages through stored
 * procedures. Each public method builds a query object, often one of the private nested query
 * classes here, and runs it in one of four ways: through the base loader's loadObject or loadList,
 * through the privileged runQuery helper, through _pm directly, or by running the query itself.
 * Overloads without a Connection parameter pass null to the overload that takes one. Only loadById
 * reads and fills the shared forum cache, and several SQL builders share
 * getForumIsEnabledFunction, which leaves one placeholder for the user id.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumStatus;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.dao.UniversallyIdentifiableDAO;
import blackboard.persist.dao.impl.UniversallyIdentifiableDAOImpl;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.CursorResultStoredProcedureQuery;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowTransformer;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.registry.impl.ForumRegistryEntryDbMap;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.query.Criteria;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends the base loader so loadObject and loadList unmarshal Forum rows, and uses the inherited
 * _pm to run queries whose results are not plain forum lists.
 */
public class ForumDbLoaderImpl extends NewBaseDbLoader<Forum> implements ForumDbLoader
{
	/**
	 * Table aliases for the join queries. The gradebook loaders join forum (f) to registry entries
	 * (r) or messages (m), then to gradable items (g) and conferences (c), and the deprecated
	 * status query also prefixes forum columns with f.
	 */
	private static final String MESSAGE_ALIAS = "m";
	private static final String FORUM_ALIAS = "f";
	private static final String CONFERENCE_ALIAS = "c";
	private static final String GRADEBOOK_MAIN_ALIAS = "g";
	private static final String FORUM_REGISTRY_ALIAS = "r";

	/**
	 * Shared cache that only loadById(Id, Connection) reads and fills. Every other loader here
	 * queries the database directly and leaves the cache untouched.
	 */
	private final ForumCache _forumCache = ForumCache.getInstance();
	/**
	 * Backs existsWithUuid and loadByUuid, and looks forums up through the UUID property of the
	 * forum map.
	 */
	private final UniversallyIdentifiableDAO<Forum> _uiDAO = UniversallyIdentifiableDAOImpl.create("UUID", ForumDbMap.MAP, this);

	/* (non-Javadoc)
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadById(blackboard.persist.Id)
	 */
	@Override
	public final Forum loadById(Id id) throws KeyNotFoundException, PersistenceException
	{
		return loadById(id, null);
	}

	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadById(blackboard.persist.Id, Connection)
	 */
	@Override
	public final Forum loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
	{
		// Checks the cache first. On a hit the cached instance is returned as it is and no query
		// runs.
		Forum forum = _forumCache.getById(id);
		if(null == forum)
		{
			SimpleSelectQuery query = new SimpleSelectQuery(ForumDbMap.MAP);
			query.addWhere("id",id);
			// The forum loaded on a miss is put into the cache, so a later call with the same id
			// is served from it.
			forum = super.loadObject(query,con);
			_forumCache.put(forum);	
		}
		return forum;
	}
	
    /**
     * @see blackboard.persist.discussionboard.ForumDbLoader#loadByConferenceId(blackboard.persist.Id)
     */
    @Override
    public final BbList<Forum> loadByConferenceId(Id conferenceId) throws KeyNotFoundException
                                                                  , PersistenceException
    {
        return loadByConferenceId(conferenceId, null);
    }

    /**
     * @see blackboard.persist.discussionboard.ForumDbLoader#loadByConferenceId(blackboard.persist.Id, Connection)
     */
    @Override
    public final BbList<Forum> loadByConferenceId(Id conferenceId, Connection con) 
                                                    throws KeyNotFoundException
                                                         , PersistenceException
    {    	
        SimpleSelectQuery query = new SimpleSelectQuery(ForumDbMap.MAP);
        query.addWhere("ConferenceId", conferenceId);
        // Forums come back in their stored Position order within the conference.
        query.addOrderBy("Position");
    	
        return (super.loadList(query,con));
    }
    

    /**
     * @see ForumDbLoader#loadEnabledByCourseIdAndUserId(blackboard.persist.Id, blackboard.persist.Id)
     */
    @Override
    public final BbList<Forum> loadEnabledByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException
                                                 , PersistenceException
    {
    	return loadEnabledByCourseIdAndUserId(courseId, userId, null);
    }

    /**
     * @see ForumDbLoader#loadEnabledByCourseIdAndUserId(blackboard.persist.Id, blackboard.persist.Id, Connection)
     */
    @Override
    public final BbList<Forum> loadEnabledByCourseIdAndUserId(Id courseId, Id userId, Connection con) throws KeyNotFoundException
                                                                 , PersistenceException
    { 
    	// With a null forum id the SQL leaves out the forum filter, so this returns every forum of
    	// the course that is enabled for the user.
    	LoadEnabledForumsQuery query = new LoadEnabledForumsQuery(courseId, userId, null);
    	return super.loadList(query, con);
    }

    /**
     * @see ForumDbLoader#loadEnabledByCourseIdUserIdAndForumId(blackboard.persist.Id, blackboard.persist.Id, blackboard.persist.Id)
     */
	@Override
	public final Forum loadEnabledByCourseIdUserIdAndForumId(Id courseId, Id userId, Id forumId) throws PersistenceException
	{
		return loadEnabledByCourseIdUserIdAndForumId(courseId, userId, forumId, null);
	}
	
	@Override
	public final Forum loadEnabledByCourseIdUserIdAndForumId(Id courseId, Id userId, Id forumId, Connection con) throws PersistenceException
	{
		LoadEnabledForumsQuery query = new LoadEnabledForumsQuery(courseId, userId, forumId);
		// With a forum id the query matches at most that one forum. An empty or null list yields
		// null here rather than an exception.
		List<Forum> forums = super.loadList(query, con);
		if (null != forums && forums.size() > 0)
			return forums.get(0);
		return null;
	}
    
    /* (non-Javadoc)
     * @see blackboard.persist.discussionboard.ForumDbLoader#copySingleForum(blackboard.persist.Id, java.lang.Boolean)
     */
    @Override
    public Forum copySingleForum(Id conferenceId, Boolean ifCopyAll)
    {
        return new Forum();
    }

	@Deprecated
	@Override
	public List<Forum> loadForumsWithStatus(Id conferenceId, Id userId) throws PersistenceException
	{
		return loadForumsWithStatus(conferenceId, userId, null);
	}

	@Deprecated
	@Override
	public List<Forum> loadForumsWithStatus(Id conferenceId, Id userId, Connection con) throws PersistenceException
	{
		// Deprecated path: the SQL is built inline and reads fewer status fields than
		// loadForumsByConferenceIdWithStatus.
		LoadForumAndStatusQuery query = new LoadForumAndStatusQuery(conferenceId, userId);
		return super.loadList(query, con);
	}
    
    /**
     * @see ForumDbLoader#forumSingleCopy(blackboard.persist.Id, blackboard.persist.Id, boolean, String, String)
     */
    @Override
    public Id forumSingleCopy(Id s_forum_id, Id t_conference_id, boolean ifCopyAll, String session_id, String forum_name)
                              throws PersistenceException
    { 
    	// Keeps the shorter signature and copies alignments by default.
    	return forumSingleCopy(s_forum_id, t_conference_id, ifCopyAll, true, session_id, forum_name);
    }

    /**
     * @see ForumDbLoader#forumSingleCopy(blackboard.persist.Id, blackboard.persist.Id, boolean, boolean, String, String)
     */
    @Override
    public Id forumSingleCopy(Id s_forum_id, Id t_conference_id, boolean ifCopyAll, boolean copyAlignments, String session_id, String forum_name)
                              throws PersistenceException
    {
		// runQuery executes the stored procedure with privileges. getResult then holds the new
		// forum id, read either from the out parameter or from the result set.
		ExecForumSingleCopy query = new ExecForumSingleCopy(s_forum_id, t_conference_id, ifCopyAll, copyAlignments, session_id, forum_name);
        runQuery( query );
        return query.getResult();
    }

    @Override
    @SuppressFBWarnings(value = "NM_METHOD_NAMING_CONVENTION", justification = "Already released to public API")
    public final List<Conference> MsgCountByForumIdOrThreadId(Id forum_id, Id thread_id) 
		throws KeyNotFoundException
			 , PersistenceException
	{
		return MsgCountByForumIdOrThreadId(forum_id, thread_id, null);
	}

    @Override
    @SuppressFBWarnings(value = "NM_METHOD_NAMING_CONVENTION", justification = "Already released to public API")
    public final List<Conference> MsgCountByForumIdOrThreadId(Id forum_id, Id thread_id, Connection con) 
			throws KeyNotFoundException
				 , PersistenceException
    {
		// The stored procedure runs through runQuery, and con is not passed to the query. The
		// result holds one Conference per cursor row.
		LoadMsgCountQuery query = new LoadMsgCountQuery(forum_id, thread_id);
	    runQuery(query);
	    return query.getResult();
    }
    
    @Override
    public List<Forum> loadForumsByConferenceIdWithStatus(Id conferenceId, Id userId) throws KeyNotFoundException, PersistenceException
    {
    	return loadForumsByConferenceIdWithStatus(conferenceId, userId, null);
    }

    /**
     * Builds the SQL call to the forum_is_enabled database function for the given forum key column
     * and leaves one placeholder for the user id. For example, "f.pk1" on a database that needs a
     * schema prefix S gives S.forum_is_enabled(f.pk1, ? ), and otherwise forum_is_enabled(f.pk1, ?
     * ). Callers must bind the user id at the index of that placeholder within their full
     * statement.
     */
    private static StringBuilder getForumIsEnabledFunction(BbDatabase bbDatabase, String forumPk1Column)
    {
        StringBuilder sql = new StringBuilder();
        DbTypeFunctions functions = bbDatabase.getType().getFunctions();
        if (functions.requiresSchemaNameForUserFunctions())
        {
            sql.append(functions.getSchemaNameForUserFunctions()).append(".");
        }
        sql.append("forum_is_enabled(").append(forumPk1Column).append(", ? )");
        return sql;
    }

    @Override
    public List<Forum> loadForumsByConferenceIdWithStatus(Id conferenceId, final Id userId, Connection con) throws KeyNotFoundException, PersistenceException
    {

        // Restricts what is read from each row to these forum and status fields. Compared with the
        // deprecated query, the forum map adds start and end dates and the status map adds
        // UnreadRepliesToMeCount.
        FilteredDbObjectMap forumMap = new FilteredDbObjectMap(ForumDbMap.MAP, new String[] {"id", "ConferenceId", "Title", "Description", "Position", "IsAvailable", "startDate", "endDate"});
        FilteredDbObjectMap statusMap = new FilteredDbObjectMap(ForumStatusDbMap.MAP, new String[] {"TotalCount", "TotalParticipant", "ReadCount", "UnreadRepliesToMeCount", "IsEnabled"});

        //在调用计算成绩的方法之前，先获得课程id；
        final Id courseId = ConferenceManagerFactory.getInstance().loadById(conferenceId).getCourseId();

    	// The grade refresh runs before the status query is built and run. It is skipped when the
    	// conference has no course id or the user id is not valid.
    	if(null != courseId && Id.isValid(userId)){
			AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, courseId);
		}

        // The SQL text lives in the named external query. The values bind its conference and user
        // parameters, and the variables pass in the status column names that match the status
        // map's fields.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/forum/loadForumsWithStatus");
        query.addMap(forumMap);
        query.addMap(statusMap);
        query.setValue("confmain_pk1", conferenceId);
        query.setValue("users_pk1", userId);
        query.setVariable("isEnabled", "IsEnabled");
        query.setVariable("totalCount", "TotalCount");
        query.setVariable("totalParticipant", "TotalParticipant");
        query.setVariable("readCount", "ReadCount");
        query.setVariable("unreadRepliesToMeCount", "UnreadRepliesToMeCount");

        // Each row unmarshals into a Forum and a ForumStatus from the two maps. The status is
        // attached to the forum, and only the forum is returned for the row, so the result list
        // holds forums alone.
        query.setRowTransformer(new RowTransformer()
        {
            @Override
            public Object transformRow(List<Object> objects)
            {
                Forum f = null;
                ForumStatus fs = null;
                for(Object o : objects)
                {
                    if(o instanceof Forum)
                        f = (Forum)o;
                    else if (o instanceof ForumStatus)
                        fs = (ForumStatus)o;
                }
                f.setStatus(fs);
                return f;
            }
        });

        //execute query
        query.run(con);
        // The loaded results are copied into a new ArrayList before returning.
        List<Forum> result = new ArrayList<Forum>();
        result.addAll(new QueryLoader().getResults(query));

        return result;
    }

    @Override
    public Id loadIdByForumOrThreadLinkRefId(Id courseId, String linkrefid) throws PersistenceException
    {
        return loadIdByForumOrThreadLinkRefId(courseId, linkrefid, null);
    }

    @Override
    public Id loadIdByForumLinkRefId(Id courseId, String linkrefid, Connection con) throws PersistenceException
    {
        // Passes false, so only the query that resolves forum link reference ids is used.
        return loadIdByForumOrThreadLinkRefIdImpl(courseId, linkrefid, false, con);
    }

    @Override
    public Id loadIdByForumOrThreadLinkRefId(Id courseId, String linkrefid, Connection con) throws PersistenceException
    {
        // Passes true, so the query that can also resolve thread link reference ids is used.
        return loadIdByForumOrThreadLinkRefIdImpl(courseId, linkrefid, true, con);
    }

    /**
     * Chooses one of two external queries by includeThreads, binds the course id and the link
     * reference id, and maps the first row's first column to a Forum id.
     */
    private Id loadIdByForumOrThreadLinkRefIdImpl(Id courseId, String linkrefid, boolean includeThreads, Connection con) throws PersistenceException
    {
        ExternalSelectQuery query;
        if(includeThreads)
            query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/forum/load_forumid_by_linkrefid");
        else
            query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/forum/load_only_forumid_by_linkrefid");
        query.setValue("courseId", courseId);
        query.setValue("linkrefid", new StringWrapper(linkrefid, false));
        query.setResultHandler(new ResultHandler()
        {
            @Override
            public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
            {
                // Only the first row is read, and any further rows are ignored. A match yields one
                // forum Id built from column 1 as a long key, and no row yields an empty list.
                if(rst.next())
                {
                    // select forum pk only
                    return Collections.singletonList(Id.generateId(Forum.DATA_TYPE, rst.getLong(1)));
                } else
                {
                    return Collections.emptyList();
                }
            }

        });
        query.run(con);
        // The result comes from the handler's list, and the cast expects the single Id that the
        // handler put there.
        return (Id)query.getResult();
    }
  
	/**
	 * A stored procedure query for loading message counts by forum or thread.
	 */
	private static class LoadMsgCountQuery extends CursorResultStoredProcedureQuery
	{
		private final List<Conference> _confList = new ArrayList<Conference>();
		/**
		 * Both ids default to UNSET_ID, and marshallInputParams treats UNSET_ID and null alike.
		 */
		Id _forumId = Id.UNSET_ID;
		Id _threadId = Id.UNSET_ID;
		
	    FilteredDbObjectMap _conferenceMap;
	    FilteredDbObjectMap _statusMap;

	    /**
	     * Only the conference id and the status MSG_COUNT are unmarshalled from each cursor row.
	     */
	    String[] _conferenceFields = new String[] {"id"};
	    String[] _statusFields = new String[] {"MSG_COUNT"};
		
		public LoadMsgCountQuery(Id forum_id, Id thread_id)
		{
			super("get_msg_count_by_userid","msg_cursor");
			_forumId = forum_id;
			_threadId = thread_id;
			addInputParameter("forum_pk1");
			addInputParameter("msg_pk1");
            _conferenceMap = new FilteredDbObjectMap(ConferenceDbMap.MAP, _conferenceFields);
            _statusMap = new FilteredDbObjectMap(ConferenceStatusDbMap.MAP, _statusFields);
            _statusMap.setMarshallPrimaryKeys(false);
		}

		private DbUnmarshaller createUnmarshaller()
		{
	        DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_conferenceMap);
            // Status columns are read into the conference's Status property with an empty alias.
            um.addNestedMapping("Status", _statusMap, "");
            return um;
		}

		@Override
    	protected void marshallInputParams(CallableStatement stmt) throws SQLException
    	{
			// Compares against UNSET_ID by reference and also checks for null. In either case SQL
			// NULL is bound; otherwise the Id must be a PkId, and its numeric key is bound.
			// Parameter 1 is the forum and parameter 2 the message.
			if(_forumId != Id.UNSET_ID && _forumId != null)
				stmt.setLong(1, ((PkId) _forumId).getKey());
			else
				stmt.setNull(1, Types.NULL);
			
			if(_threadId != Id.UNSET_ID && _threadId != null)
				stmt.setLong(2, ((PkId) _threadId).getKey());
			else
				stmt.setNull(2, Types.NULL);
    	}
	
		@Override
		public void processResults(ResultSet rst) throws SQLException, PersistenceException
		{
			DbUnmarshaller um = createUnmarshaller();
			um.init(getContainer(), rst);
			// Unmarshals the current row before advancing, so it relies on the result set already
			// standing on its first row. Each further row appends one Conference in cursor order.
			do
			{
				Conference conf = (Conference) um.unmarshall();
				_confList.add(conf);
			} while(rst.next());
		}
		
		/**
		 * Returns the list that processResults fills, which is empty until the query has run.
		 */
		public List<Conference> getResult()
		{
			return _confList;
		}		
	}

	/**
	 * Loads the forums of a conference together with their status for a user.
	 */
	@Deprecated
	private static class LoadForumAndStatusQuery extends UnmarshallSelectQuery
	{
		Id _conferenceId = Id.UNSET_ID;
		Id _userId = Id.UNSET_ID;
	    FilteredDbObjectMap _forumMap;
	    FilteredDbObjectMap _statusMap;

	    String[] _forumFields = new String[] {"id", "ConferenceId", "Title", "Description", "Position", "IsAvailable"};
	    String[] _statusFields = new String[] {"TotalCount", "TotalParticipant", "ReadCount", "IsEnabled"};

	    public LoadForumAndStatusQuery(Id conferenceId, Id userId)
	    {
	    	_conferenceId = conferenceId;
	        _userId = userId;
	        _forumMap = new FilteredDbObjectMap(ForumDbMap.MAP, _forumFields);
	        _statusMap = new FilteredDbObjectMap(ForumStatusDbMap.MAP, _statusFields);
	        _statusMap.setMarshallPrimaryKeys(false);
	    }

		@Override
		protected DbUnmarshaller createUnmarshaller()
		{
			// Forum columns are read with the alias f, matching the select list. Status columns
			// are read without a prefix because the SQL names them plainly, for example TotalCount
			// and ReadCount.
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_forumMap, FORUM_ALIAS);
			um.addNestedMapping("Status", _statusMap, "");
	        return um;
		}

	    @Override
	    protected Statement prepareStatement(Connection con) throws SQLException
	    {
	    	StringBuilder sql = new StringBuilder();
	    	// For each forum of the conference, cq counts the distinct posting users and all
	    	// published messages. cq2 counts the published messages this user has read at least
	    	// once (msg_read_count > 0). Both are left joined, so a forum without such messages is
	    	// still returned, with null counts, ordered by order_num.
	    	sql.append("SELECT ").append(_forumMap.getSelectColumnListSql(FORUM_ALIAS));
			sql.append(", ");
    		sql.append(getForumIsEnabledFunction(_bbDatabase, "f.pk1"));
			sql.append(" as ").append("IsEnabled");
			sql.append(", cq.TotalParticipant, cq.TotalCount, cq2.ReadCount from forum_main f ");
			sql.append(" left join (select f2.pk1 f_pk1, COUNT(distinct m.users_pk1) as TotalParticipant, count(m.pk1) as TotalCount from forum_main f2 ");
			sql.append(" LEFT JOIN msg_main m on f2.pk1=m.forummain_pk1 WHERE f2.confmain_pk1 = ? and m.lifecycle = 'PUBLISHED' ");
			sql.append(" GROUP BY f2.pk1) cq on cq.f_pk1=f.pk1 LEFT JOIN ( select f3.pk1 f3_pk1, count(u.pk1) ");
			sql.append(" as ReadCount FROM (forum_main f3 LEFT JOIN msg_main m on f3.pk1=m.forummain_pk1) ");
			sql.append(" LEFT JOIN USER_MSG_STATE u on u.msgmain_pk1 = m.pk1 where f3.confmain_pk1 = ?  and u.users_pk1 = ? ");
			sql.append(" AND m.lifecycle = 'PUBLISHED' AND u.msg_read_count IS NOT NULL and u.msg_read_count > 0 group by f3.pk1 ");
			sql.append(" ) cq2 on cq.f_pk1=cq2.f3_pk1 where f.confmain_pk1 = ? order by f.order_num ");
		    
		    PreparedStatement stmt = con.prepareStatement(sql.toString());
		    
		    // Placeholders in SQL order: 1 is the user in forum_is_enabled, 2 the conference in
		    // cq, 3 the conference in cq2, 4 the user in cq2, and 5 the conference in the outer
		    // where. Any reordering of the SQL must move these indexes with it.
		    Bb5Util.setId(stmt, 1, _userId);
		    Bb5Util.setId(stmt, 2, _conferenceId);
		    Bb5Util.setId(stmt, 3, _conferenceId);
		    Bb5Util.setId(stmt, 4, _userId);
		    Bb5Util.setId(stmt, 5, _conferenceId);
		    return stmt;
	    }
	}

    /**
     * Selects the ids of forums in a course for which forum_is_enabled returns 'Y' for the user,
     * optionally narrowed to a single forum.
     */
    private static class LoadEnabledForumsQuery extends UnmarshallSelectQuery
    {
    	private final static String ALIAS = "fm";
    	private final static String[] _fields = new String[] { "id" };
        private final Id _courseId;
        private final Id _userId;
        private final Id _forumId;
        private final DbObjectMap _map;
        
        LoadEnabledForumsQuery(Id courseId, Id userId, Id forumId)
        {
        	_courseId = courseId;
            _forumId = forumId;
            // The filtered map holds only id, so the loaded forums carry their id and no other
            // field.
            _map = new FilteredDbObjectMap(ForumDbMap.MAP, _fields);
        	_userId = userId;
        }
        
        @Override
        protected DbUnmarshaller createUnmarshaller()
        {
        	return new DbBbObjectMapUnmarshaller(_map, ALIAS);
        }
    
        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
        	StringBuilder sql = new StringBuilder();
        	// Only pk1 is selected, which matches the single id field of the filtered map.
        	sql.append("select fm.pk1 as fm__pk1 from forum_main fm ");
    		sql.append("left join conference_main cm ");
    		sql.append("  on cm.pk1 = fm.confmain_pk1 ");
    		sql.append("where cm.crsmain_pk1 = ? and ");
            sql.append(getForumIsEnabledFunction(_bbDatabase, "fm" + ".pk1"));
            sql.append(" = 'Y' ");
            
            // The forum filter is appended only when a forum id is given. Its placeholder then
            // comes third, after the course and the user.
            if(_forumId != null)
            	sql.append("and fm.pk1 = ? ");
    		
            
            PreparedStatement stmt = con.prepareStatement(sql.toString());

        	// Indexes follow the SQL: the course is 1, the user inside forum_is_enabled is 2, and
        	// the forum is 3 when present.
        	Bb5Util.setId(stmt, 1, _courseId);
            Bb5Util.setId(stmt, 2, _userId);
            
            if(_forumId != null)
                Bb5Util.setId(stmt, 3, _forumId);
            return stmt;
        }
    }

	/**
     * A stored procedure query for copying an entire forum
     */
    private static class ExecForumSingleCopy extends StoredProcedureQuery
    {
        private final String _sessionId;
        private final boolean _ifCopyAll;
		private final boolean _copyAlignments;
        private final Id _s_forum_id;
        private final Id _t_conference_id;
        private final String _forum_name;
        /**
         * Stays null until one of the processResults overloads runs.
         */
        private Id _new_forum_id;

        public ExecForumSingleCopy(Id s_forum_id, Id t_conference_id, boolean ifCopyAll, boolean copyAlignments, String sessionId, String forum_name)
        {
            super("forum_single_cp");
            //Input Parameters
            addInputParameter("p_src_forum_pk1");
            addInputParameter("p_dst_conf_pk1");
            addInputParameter("p_settings_only");
			addInputParameter("p_copy_alignments");
            addInputParameter("p_session_id");
            addInputParameter("p_dst_forum_name");
            //Output Parameters
            addOutputParameter("pk1");
            _s_forum_id = s_forum_id;
            _t_conference_id = t_conference_id;
            _ifCopyAll = ifCopyAll;
			_copyAlignments = copyAlignments;
            _sessionId = sessionId;
            _forum_name = forum_name;
        }
        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException
        {                
            // The source forum and the target conference must be PkIds, and their numeric keys are
            // bound.
            stmt.setLong(1, ((PkId) _s_forum_id).getKey());
            stmt.setLong(2, ((PkId) _t_conference_id).getKey());
            // p_settings_only is the inverse of ifCopyAll: a full copy sends 'N' and a
            // settings-only copy sends 'Y'. copyAlignments maps directly, so true sends 'Y'.
            stmt.setString(3, _ifCopyAll? "N":"Y");
			stmt.setString(4, _copyAlignments? "Y":"N");
            stmt.setString(5, _sessionId);
            // The forum name is bound through DbUtil.setNString with the current database instead
            // of a plain setString.
            DbUtil.setNString(_bbDatabase, stmt, 6, _forum_name);
            // The BIGINT out parameter is registered only on the out-parameter path, which is the
            // path the CallableStatement overload of processResults reads.
            if( !getUseResultSet() )
            {
            	stmt.registerOutParameter(7, Types.BIGINT);
            }
        }
        @Override
        public void processResults(CallableStatement stmt) throws SQLException, PersistenceException
        {
            // Reads the registered out parameter and turns the key into a Forum Id.
            long forum_pk = stmt.getLong(7);
            _new_forum_id = Id.generateId(Forum.DATA_TYPE, forum_pk);
        }

        @Override
        public void processResults(ResultSet rst) throws SQLException, PersistenceException
        {
            // Result-set path: the new key is read from the column named pk1.
            long forum_pk = rst.getLong("pk1");
            _new_forum_id = Id.generateId(Forum.DATA_TYPE, forum_pk);
        }
        public Id getResult()
        {
            return _new_forum_id;
        }
    }
    /**
     * Private helper which runs the query using the privileged manager
     * 
     * @param query
     *            the query to run
     * @throws PersistenceException
     */
    private void runQuery( final Query query ) throws PersistenceException
    {
        try
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
            {
                @Override
                public Object run() throws Exception
                {
                    _pm.runDbQuery(query);
                    return null;
                }
            });     
        }    
        catch (PrivilegedActionException e)
        {
            throw new PersistenceException(e.getCause());
        }
    }
    //--------------------- Gradebook Implementation ----------------------//

	@Override
	public List<Forum> loadGradableForumsByGroupId(Id courseId, Id groupId)
	throws PersistenceException
	{
		// Asks only for gradebook entries that are not deleted.
		return loadByGroupIdAndGradedForumStatus(courseId, groupId, false);
	}

	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadByGroupIdAndGradedForumStatus(blackboard.persist.Id, blackboard.persist.Id, boolean)
	 */
	@Override
	public List<Forum> loadByGroupIdAndGradedForumStatus(Id courseId, Id groupId, boolean deleted)
	throws PersistenceException
	{
	    // Join path: forum to its registry entries (the entry's ForumId equals the forum id), then
	    // to gradable items whose linkId equals the entry's Value, then to the forum's conference.
	    SimpleJoinQuery query = new SimpleJoinQuery(ForumDbMap.MAP, FORUM_ALIAS);
	    query.setSingleObject(true);
	    query.addJoin(JoinType.Inner, ForumRegistryEntryDbMap.MAP, FORUM_REGISTRY_ALIAS, "ForumId", "id",
	            false);
	    query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class),
	            GRADEBOOK_MAIN_ALIAS, "linkId", FORUM_REGISTRY_ALIAS, "Value", false);
	    query.addJoin(JoinType.Inner, ConferenceDbMap.MAP, CONFERENCE_ALIAS, "id", "ConferenceId", false);
	    
	    Criteria c = query.getCriteria();
	    // Only registry entries keyed FORUM_GRADE_HANDLE link a forum to the gradebook here. The
	    // remaining criteria filter by course, group and the deleted flag.
	    c.add(c.createBuilder().equal("Key", "FORUM_GRADE_HANDLE"));//$NON-NLS-1$
	    c.add(c.createBuilder().equal("CourseId", courseId));//$NON-NLS-1$
	    c.add(c.createBuilder().equal("GroupId", groupId));//$NON-NLS-1$
	    c.add(c.createBuilder().equal("deleted", deleted));//$NON-NLS-1$
	    c.add(c.createBuilder().equal("courseId", courseId));//$NON-NLS-1$
	    
	    return super.loadList(query, null);
	}
	
	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadForumsWithGradableThreadsByGroupId(blackboard.persist.Id, blackboard.persist.Id)
	 */
	@Override
	public List<Forum> loadForumsWithGradableThreadsByGroupId(Id courseId, Id groupId)
	throws PersistenceException
	{
		// Asks only for thread gradebook entries that are not deleted.
		return loadByGroupIdAndGradedThreadStatus(courseId, groupId, false);
	}
	
	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadByGroupIdAndGradedThreadStatus(blackboard.persist.Id, blackboard.persist.Id, boolean)
	 */
	@Override
	public List<Forum> loadByGroupIdAndGradedThreadStatus(Id courseId, Id groupId, boolean deleted)
		throws PersistenceException
	{
	    SimpleJoinQuery query = new SimpleJoinQuery(ForumDbMap.MAP, FORUM_ALIAS);
	    query.setSingleObject(true);
	    // Thread-graded path: forum to its messages, then to gradable items whose linkId equals a
	    // message's Linkrefid, then to the forum's conference.
	    query.addJoin(JoinType.Inner, MessageDbMap.MAP, MESSAGE_ALIAS, "ForumId", "id", false);
        query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class),
                GRADEBOOK_MAIN_ALIAS, "linkId", MESSAGE_ALIAS, "Linkrefid", false);
        query.addJoin(JoinType.Inner, ConferenceDbMap.MAP, CONFERENCE_ALIAS, "id", "ConferenceId", false);

        Criteria c = query.getCriteria();
        c.add(c.createBuilder().equal("GroupId", groupId));//$NON-NLS-1$
        c.add(c.createBuilder().equal("deleted", deleted));//$NON-NLS-1$
        c.add(c.createBuilder().equal("courseId", courseId));//$NON-NLS-1$
        
        return super.loadList(query, null);
    }
	
	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadByForumIdAndGradedForumDeletedStatus(blackboard.persist.Id, boolean)
	 */
	@Override
	public Forum loadByForumIdAndGradedForumDeletedStatus(Id forumId, boolean deleted)
		throws PersistenceException
	{
		// Single-forum form of the forum-graded join, with no conference join and no course
		// filter. The forum id and the deleted flag select the row.
		SimpleJoinQuery query = new SimpleJoinQuery(ForumDbMap.MAP, FORUM_ALIAS);
		query.setSingleObject(true);
		query.addJoin(JoinType.Inner, ForumRegistryEntryDbMap.MAP, FORUM_REGISTRY_ALIAS, "ForumId", "id", false);
		query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class),
					GRADEBOOK_MAIN_ALIAS, "linkId", FORUM_REGISTRY_ALIAS, "Value", false);
		
		Criteria c = query.getCriteria();
		c.add(c.createBuilder().equal("Key", "FORUM_GRADE_HANDLE"));//$NON-NLS-1$
		c.add(c.createBuilder().equal("ForumId", forumId));//$NON-NLS-1$
		c.add(c.createBuilder().equal("deleted", deleted));//$NON-NLS-1$
		
		return super.loadObject(query, null);
	}
	
	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadByForumIdsAndGradedForumDeletedStatus(blackboard.persist.Id, blackboard.persist.Id[], boolean)
	 */
	@Override
	public List<Forum> loadByForumIdsAndGradedForumDeletedStatus(Id courseId, Id[] forumIds, boolean deleted)
		throws PersistenceException
	{
		SimpleJoinQuery query = new SimpleJoinQuery(ForumDbMap.MAP, FORUM_ALIAS);
		query.setSingleObject(true);
		query.addJoin(JoinType.Inner, ForumRegistryEntryDbMap.MAP, FORUM_REGISTRY_ALIAS, "ForumId", "id", false);
		query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class),
					GRADEBOOK_MAIN_ALIAS, "linkId", FORUM_REGISTRY_ALIAS, "Value", false);
		
		Criteria c = query.getCriteria();
		c.add(c.createBuilder().equal("Key", "FORUM_GRADE_HANDLE"));//$NON-NLS-1$
		// The cast hands the id array to in(...) as an Object array of values for the IN list.
		c.add(c.createBuilder().in("ForumId", (Object[])forumIds));//$NON-NLS-1$
		c.add(c.createBuilder().equal("deleted", deleted));//$NON-NLS-1$
		c.add(c.createBuilder().equal("courseId", courseId));//$NON-NLS-1$
		
		return super.loadList(query, null);
	}

	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadByForumIdAndGradedThreadDeletedStatus(blackboard.persist.Id, boolean)
	 */
	@Override
	public Forum loadByForumIdAndGradedThreadDeletedStatus(Id forumId, boolean deleted)
		throws PersistenceException
	{
		// Single-forum form of the thread-graded join, filtered only by forum id and the deleted
		// flag.
		SimpleJoinQuery query = new SimpleJoinQuery(ForumDbMap.MAP, FORUM_ALIAS);
		query.setSingleObject(true);
		query.addJoin(JoinType.Inner, MessageDbMap.MAP, MESSAGE_ALIAS, "ForumId", "id", false);
		query.addJoin(JoinType.Inner,AnnotationMappingFactory.getMap(GradableItem.class),
						GRADEBOOK_MAIN_ALIAS, "linkId", MESSAGE_ALIAS, "Linkrefid", false);
		
		Criteria c = query.getCriteria();
		c.add(c.createBuilder().equal("ForumId", forumId));//$NON-NLS-1$
		c.add(c.createBuilder().equal("deleted", deleted));//$NON-NLS-1$
		
		return super.loadObject(query, null);
	}
	
	/**
	 * @see blackboard.persist.discussionboard.ForumDbLoader#loadByForumIdsAndGradedThreadDeletedStatus(blackboard.persist.Id[], boolean)
	 */
	@Override
	public List<Forum> loadByForumIdsAndGradedThreadDeletedStatus(Id[] forumIds, boolean deleted)
		throws PersistenceException
	{
		SimpleJoinQuery query = new SimpleJoinQuery(ForumDbMap.MAP, FORUM_ALIAS);
		query.setSingleObject(true);
		query.addJoin(JoinType.Inner, MessageDbMap.MAP, MESSAGE_ALIAS, "ForumId", "id", false);
		query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class),
					GRADEBOOK_MAIN_ALIAS, "linkId", MESSAGE_ALIAS, "Linkrefid", false);
		
		Criteria c = query.getCriteria();
		// Same thread-graded join, matching any of the given forum ids and with no course filter.
		c.add(c.createBuilder().in("ForumId", (Object[])forumIds));
		c.add(c.createBuilder().equal("deleted", deleted));
		
		return super.loadList(query, null);
	}

	@Override
	public DataList<Forum> loadAllByCourseId(Id courseId, boolean includeGroups,
			Connection con) throws PersistenceException
	{
		// Runs through _pm directly with the caller's connection rather than through the
		// privileged runQuery.
		LoadAllByCourseIdQuery query = new LoadAllByCourseIdQuery(courseId, includeGroups);
		_pm.runDbQuery(query, con);
		return query.getResults();
	}
	@Override
	public List<Id> loadSubscriberIdsWithoutTopPost(Id forumId, Id message_id, Id courseId)
	throws KeyNotFoundException, PersistenceException
	{
        return loadSubscriberIdsWithoutTopPost(forumId, message_id, courseId, null);
	}
	
	@Override
	public List<Id> loadSubscriberIdsWithoutTopPost(Id forumId, Id message_id, Id courseId, Connection con)
		throws KeyNotFoundException, PersistenceException
	{
		loadSubscriberIdsWithoutTopPostQuery  query = new loadSubscriberIdsWithoutTopPostQuery(forumId, message_id, courseId);
		// QueryLoader runs the query with this loader and the given connection and returns the
		// user ids that processRow collected.
		return new QueryLoader<>().loadList(this, query, con);
	}
	
	/**
	 * Loads every forum in the course's own conferences (groups_pk1 null) and, when includeGroups
	 * is set, in conferences of the course's groups whose set_ind is 'N'. Results are ordered by
	 * order_num.
	 */
	private static class LoadAllByCourseIdQuery extends DataListSelectQuery<Forum>
	{
		private Id _courseId = Id.UNSET_ID;
		private boolean _includeGroups = false;
		
		public LoadAllByCourseIdQuery(Id courseId, boolean includeGroups)
		{
			super(new DbBbObjectMapUnmarshaller(ForumDbMap.MAP));
			_courseId = courseId;
			_includeGroups = includeGroups;
		}
		
		@Override
		protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
		{
			StringBuilder sql = new StringBuilder();
			
			sql.append(" SELECT ");
            sql.append(ForumDbMap.MAP.getSelectColumnListSql());
            
            sql.append(" FROM ");
            sql.append(ForumDbMap.MAP.getTableName());
			sql.append(" WHERE confmain_pk1 in ( ");
            sql.append("   SELECT a.pk1 ");
            sql.append("   FROM conference_main a ");
            sql.append("   WHERE a.crsmain_pk1 = ? ");
            sql.append("       AND a.groups_pk1 IS NULL ");
            
            // With includeGroups false there is one placeholder. With true, a UNION ALL branch
            // adds two more, and all three receive the same course id.
            if ( _includeGroups )
            {
                sql.append(" UNION ALL ");
                sql.append(" SELECT a.pk1 ");
                sql.append("   FROM conference_main a ");
                sql.append("   WHERE a.crsmain_pk1 = ?");
                sql.append("       AND a.groups_pk1 in ( ");
                sql.append("         SELECT pk1 ");
                sql.append("           FROM groups ");
                sql.append("           WHERE crsmain_pk1 = ?");
                sql.append("               AND set_ind = 'N' )");
            }
            
            sql.append(")  ORDER BY order_num ASC");
            
            PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            Bb5Util.setId(stmt, 1, _courseId);
            if ( _includeGroups )
            {
                Bb5Util.setId(stmt, 2, _courseId);
                Bb5Util.setId(stmt, 3, _courseId);
            }
            
            return stmt;
		}
	}
	/**
	 * Collects the ids of course members who subscribed to the forum (user_forum_settings) or to
	 * the message (user_msg_state) and have no top-level message (msgmain_pk1 null) in that forum
	 * or with that message id. The available_ind and row_status checks sit inside the NOT EXISTS,
	 * so they narrow which members that exclusion applies to.
	 */
	private static class loadSubscriberIdsWithoutTopPostQuery extends SelectQuery
	{
		Id _forumId = null;
		Id _messageId = null; 
		Id _courseId = null;
		
		
		public loadSubscriberIdsWithoutTopPostQuery(Id forumId, Id message_id, Id courseId)
		{
			_forumId = forumId;
			_courseId= courseId;
			_messageId = message_id;
		}
		
		@Override
		protected void processRow(ResultSet rst) throws SQLException
		{
			// Each row adds one User Id read from column 1.
			addResult(Bb5Util.unmarshallId(rst, 1, User.DATA_TYPE, _container));
		}
		
		@Override
		protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
		{
			 StringBuilder sql = new StringBuilder();
			 
			 sql.append("SELECT distinct u.pk1 ");
			 sql.append(" FROM users u, course_users cu ");
			 sql.append(" WHERE cu.crsmain_pk1 = ? and cu.users_pk1 = u.pk1 and not exists ");
			 sql.append("  ( select 1 from msg_main mm where (mm.forummain_pk1 = ? or mm.pk1 = ? ) and mm.users_pk1 = cu.users_pk1 and mm.msgmain_pk1 is null and cu.available_ind = 'Y' and u.row_status = 0 ) ");
			 sql.append(" and u.pk1 in ");
			 sql.append(" ( select distinct uf.users_pk1 from user_forum_settings uf where uf.users_pk1 = u.pk1 and uf.subscribed_ind = 'Y' and uf.forummain_pk1 = ?  ");
			 sql.append(" union ");
			 sql.append(" select distinct um.users_pk1 from user_msg_state um where um.users_pk1 = u.pk1 and um.subscribed_ind = 'Y' and um.msgmain_pk1 = ?" +
                 "  )");
			 // The forum and course ids must be set before the statement is prepared, while the
			 // message id is bound as given.
			 _forumId.assertIsSet();
			 _courseId.assertIsSet();
			 PreparedStatement stmt = con.prepareStatement(sql.toString());
			 
			 // Indexes follow the SQL order: the course, then the forum and message in NOT EXISTS,
			 // then the forum in the forum-subscription branch, then the message in the
			 // message-subscription branch.
			 Bb5Util.setId(stmt, 1, _courseId);
			 Bb5Util.setId(stmt, 2, _forumId);
			 Bb5Util.setId(stmt, 3, _messageId);
			 Bb5Util.setId(stmt, 4, _forumId);
			 Bb5Util.setId(stmt, 5, _messageId);
			 return stmt;
		}
	}
	
	/**
	 * Asks FORUM_IS_ENABLED about one forum and one user and keeps the answer as a boolean.
	 */
	private static class IsForumAvailableByUserQuery extends SelectQuery
	{
		private Id _forumId = null;
		private Id _userId = null;
		private boolean _isForumAviliable;
		
		IsForumAvailableByUserQuery(Id forumId, Id userId)
		{
			_forumId = forumId;
			_userId = userId;
			// The answer stays false when no row matches, for example for an unknown forum id.
			_isForumAviliable = false;
		}

		@Override
        protected final Statement prepareStatement(Connection con) throws SQLException
        {
	    	StringBuilder sql = new StringBuilder();
    		sql.append("select ");
            DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
            if (functions.requiresSchemaNameForUserFunctions())
                sql.append(functions.getSchemaNameForUserFunctions()).append(".");
            // Unlike getForumIsEnabledFunction, both arguments are placeholders here, the forum
            // and then the user. The third placeholder selects the forum row.
            sql.append("FORUM_IS_ENABLED(?, ?)");
    		sql.append(" from forum_main where pk1=?");
			PreparedStatement stmt = con.prepareStatement(sql.toString());

	    	Bb5Util.setId(stmt, 1, _forumId);
			Bb5Util.setId(stmt, 2, _userId);
			Bb5Util.setId(stmt, 3, _forumId);
			return stmt;
        }
		@Override
		protected void processRow(ResultSet rst) throws SQLException, PersistenceException
		{
			// 'Y' in any case gives true, and any other value, including null, gives false.
			_isForumAviliable = "Y".equalsIgnoreCase(rst.getString(1));
		}
		@Override
		public Boolean getResult()
		{
			return _isForumAviliable;
		}
	}
	
	@Override
	public boolean isForumAvailableByUser(Id forumId, Id userId) throws PersistenceException
	{
		IsForumAvailableByUserQuery query = new IsForumAvailableByUserQuery(forumId, userId);
		// Runs the query itself without a caller connection.
		query.run();
		return query.getResult();
	}
	
	@Override
	public boolean existsWithUuid(String uuid)
	{
		// Delegates to the UUID DAO built over the forum map.
		return _uiDAO.existsWithUuid(uuid);
	}
	
	@Override
	public Forum loadByUuid(String uuid) throws KeyNotFoundException
	{
		return _uiDAO.loadByUuid(uuid);
	}
}
