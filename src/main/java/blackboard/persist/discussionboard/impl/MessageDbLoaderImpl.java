/*
 * Loads discussion board messages from msg_main and related tables, along with their per-user
 * status, counts, tags and thread structure. The database is reached by several routes: a
 * SimpleSelectQuery or SimpleJoinQuery built from MessageDbMap, a named external SQL template
 * filled with bound values and template variables, a private query class that writes its own SQL
 * and binds parameters by position, a stored procedure, or JdbcQueryHelper with literal SQL. Most
 * overloads only supply a null Connection or default flags and hand off to one variant that does
 * the work. Status loads attach a MessageStatus to each Message in a row handler. Some then run a
 * second count query whose rows are merged into the already loaded messages by id, and tags and
 * thread topics are filled in afterwards over the finished list.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageGroupByUserIdWhereColumnEquals;
import blackboard.data.discussionboard.MessageStatus;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.db.SQLFunction;
import blackboard.persist.DataList;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.CountResultHandler;
import blackboard.persist.impl.CursorResultStoredProcedureQuery;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.rest.util.ISODate;
import blackboard.platform.tagging.Tag;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the implementation for loaders for Forum Messages.
 *
 */
public class MessageDbLoaderImpl extends NewBaseDbLoader<Message> implements MessageDbLoader {
	/**
	 * Table aliases for the two grade-column join queries. The criteria builders name joined
	 * tables by these same strings, so an alias and every builder that uses it must change
	 * together.
	 */
	private static final String MESSAGE_ALIAS = "m";
	private static final String FORUM_ALIAS = "f";
	private static final String CONFERENCE_ALIAS = "c";
	private static final String GRADEBOOK_MAIN_ALIAS = "g";

	/**
	 * Tail of the inner select built in LoadTopThreadByIdQuery. It supplies the FROM and WHERE of
	 * that subquery and the closing parenthesis that 'pk1 = (SELECT ' opened. Its placeholder is
	 * the second one bound there.
	 */
	private static final String THREAD_PK1_CLAUSE = " FROM msg_main child WHERE child.pk1 = ?)";

	/**
	 * Note: this does NOT load descendants!
	 */
	@Override
	public final Message loadById(Id id) throws KeyNotFoundException, PersistenceException {
		// Defaults to the light, shallow form further down the chain: no attachment join and no
		// responses.
		return loadById(id, null);
	}

	/**
	 * Note: this does NOT load descendants!
	 */
	@Override
	public final Message loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
		return loadById(id, con, false);
	}

	/**
	 * Loads a Message with the given id.
	 */
	@Override
	public final Message loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
		// Keeps bHeavy as given and turns bDeep off.
		return loadById(id, con, bHeavy, false);
	}

	/**
	 * Loads a Message with the given id, with the option to "deeply load" the
	 * descendants and the option to load all associated attachments
	 */
	@Override
	public final Message loadById(Id id, Connection con, boolean bHeavy, boolean bDeep) throws KeyNotFoundException, PersistenceException {
		// A heavy load left-joins the attachment table through HeavyLoadByIdQuery. A light load
		// reads only msg_main columns matched on the primary key.
		SelectQuery query;

		if (bHeavy) {
			query = new HeavyLoadByIdQuery(id);
		} else {
			SimpleSelectQuery squery = new SimpleSelectQuery(MessageDbMap.MAP);
			squery.addWhere("id", id);

			query = squery;
		}

		Message msg = super.loadObject(query, con);

		// If the call did not specify that the responses should be loaded
		// then short circuit the rest of this.
		if ((bDeep) && (msg != null)) {
			// Despite the word deep, only one level is loaded here. loadResponsesById selects rows
			// whose parent is this message, ordered by creation time, so replies to those replies
			// are not attached.
			BbList<Message> responses = loadResponsesById(msg.getId(), con);

			msg.setResponses(responses);
		}

		return (msg);
	}

	@Override
	public Message loadTopThreadById(Id id) throws KeyNotFoundException, PersistenceException {
		return loadTopThreadById(id, null);
	}

	@Override
	public Message loadTopThreadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
		// The query resolves the thread root for the given message. The key comes from the
		// message's stored thread_pk1 or, when that column is null, from the msg_ancestor_pk1
		// database function, so passing a reply yields the message at the top of its thread.
		SelectQuery query = new LoadTopThreadByIdQuery(id);

		return super.loadObject(query, con);
	}

	/**
	 * Loads the direct responses to the Message with the given id.
	 * 
	 * @param id
	 *            the id of the parent message.
	 * @return A list of loaded messages.
	 * @throws KeyNotFoundException
	 *             if data does not exist in the database for one of the
	 *             messages
	 * @throws PersistenceException
	 *             if database error
	 */
	public final BbList<Message> loadResponsesById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
		// Returns the direct replies only, in dtcreated order, read through the plain MessageDbMap
		// without attachments.
		SelectQuery query = new LoadResponsesByIdQuery(id);

		return super.loadList(query, con);
	}

	/**
	 * Load all top level DISCUSSION MESSAGE in a forum (ForumId refers to an
	 * existing forum).
	 * 
	 * @see blackboard.persist.discussionboard.MessageDbLoader#loadByForumId(blackboard.persist.Id)
	 */
	@Override
	public final BbList<Message> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException {
		return loadByForumId(forumId, null);
	}

	/**
	 * Load all top level DISCUSSION MESSAGE in a forum (ForumId refers to an
	 * existing forum).
	 * 
	 * @see blackboard.persist.discussionboard.MessageDbLoader#loadByForumId(blackboard.persist.Id,
	 *      java.sql.Connection)
	 */
	@Override
	public final BbList<Message> loadByForumId(Id forumId, Connection con) throws KeyNotFoundException, PersistenceException {
		// Light and shallow by default: top-level messages ordered by PostDate, with no tags or
		// attachments.
		return loadByForumId(forumId, con, false, false);
	}

	/**
	 * Load all responses belonging to a forum with the given lifecycle
	 */
	@Override
	public final BbList<Message> loadByForumIdAndLifeCycle(Id forumId, final Message.MessageLifecycle ml) throws KeyNotFoundException, PersistenceException {
		return loadByForumIdAndLifeCycle(forumId, ml, null);
	}

	/**
	 * Load all responses belonging to a forum with the given lifecycle
	 */
	@Override
	public final BbList<Message> loadByForumIdAndLifeCycle(Id forumId, final Message.MessageLifecycle ml, Connection con) throws KeyNotFoundException,
			PersistenceException {
		// No parent filter is added, so replies carrying the lifecycle are returned as well as
		// top-level messages. Results are sorted by subject rather than by date.
		SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
		query.addWhere("ForumId", forumId);
		query.addWhere("Lifecycle", ml);
		query.addOrderBy("Subject");

		return super.loadList(query, con);
	}

	/**
	 * Load all immediate Children Messages belonging to a Message.
	 * 
	 * @param parentId
	 *            The universal id of the parent message
	 * @return A list of loaded messages.
	 * @throws KeyNotFoundException
	 *             if data does not exist in the database for one of the
	 *             messages
	 * @throws PersistenceException
	 *             if database error
	 */
	@Override
	public List<Message> loadImmediateChildrenByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException {
		return loadImmediateChildrenByMessageId(parentId, null);
	}

	@Override
	public List<Message> loadImmediateChildrenByMessageId(Id parentId, Connection con) throws PersistenceException, KeyNotFoundException {
		// Matches ParentId only, so the result is exactly one level below parentId, with no
		// ordering requested.
		SimpleSelectQuery squery = new SimpleSelectQuery(MessageDbMap.MAP);
		squery.addWhere("ParentId", parentId);

		return this.loadList(squery, con);

	}

	@Override
	public Map<Id, Id> loadImmediateChildrenIdsWithUserIdsByMessageId(Id parentId, Connection con) throws PersistenceException, KeyNotFoundException {
		// Reads keys only. Each direct reply's primary key becomes a map key and its author's user
		// key the value, so the map has one entry per reply.
		String querySql = "SELECT mm.pk1, mm.users_pk1 " + "FROM msg_main mm " + "WHERE mm.msgmain_pk1 = ?";

		JdbcQueryHelper query = null;
		Map<Id, Id> results = new HashMap<Id, Id>();
		try {
			query = new JdbcQueryHelper(querySql);
			query.setId(1, parentId);

			// JdbcQueryHelper.next is called without an explicit executeQuery here, unlike the
			// count methods further down.
			while (query.next()) {
				results.put(query.getId(1, Message.DATA_TYPE), query.getId(2, User.DATA_TYPE));
			}
		} catch (Exception e) {
			// Any failure, including one partway through the rows, is logged and not rethrown. The
			// caller gets the entries read so far, possibly an empty map, and cannot tell this
			// apart from a message with fewer replies.
			LogServiceFactory.getInstance().logError("Failed to retrieve child messages for message id: " + parentId, e);
		} finally {
			// The helper is closed even after a failure. The null check covers a constructor that
			// threw before query was assigned.
			if (query != null) {
				query.close();
			}
		}

		return results;
	}

	/**
	 * Load all descendants Messages belonging to a Message. First it selects
	 * all the immediate children then it looks for their immediate children.
	 * This continues until there are no immediate children. Note: this does not
	 * include the given message.
	 *
	 * @param parentId
	 *            The universal id of the parent message
	 * @return A map of descendant message ids to their user ids.
	 * @throws KeyNotFoundException
	 *             if data does not exist in the database for one of the
	 *             messages
	 * @throws PersistenceException
	 *             if database error
	 */
	@Override
	public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException {
		return loadAllChildrenIdsWithUserIdsByMessageId(parentId, null);
	}

	@Override
	public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId, Connection con) throws PersistenceException, KeyNotFoundException {
		// Breadth-first walk over the reply tree, one generation per pass. Example: root R has
		// replies A and B, and A has reply C. Pass one adds {A, B}, then queries A (gives {C}) and
		// B (gives {}). Pass two adds {C}, then queries C (gives {}). The loop stops with {A, B,
		// C}; R itself is never included.
		Map<Id, Id> listToReturn = new HashMap<Id, Id>();

		Map<Id, Id> listToLoadChildrenOf = loadImmediateChildrenIdsWithUserIdsByMessageId(parentId, con);

		// The loop ends on the first generation with no children. Because the child lookup logs
		// and swallows errors, a failed level also ends the walk early instead of throwing.
		while (listToLoadChildrenOf.size() > 0) {
			listToReturn.putAll(listToLoadChildrenOf);
			listToLoadChildrenOf = loadAllChildrenByMessageIdHelper(listToLoadChildrenOf, con);
		}

		return listToReturn;
	}

	/*
	 * Given a list of parent messages, iterate over the list building another
	 * list of the children of the parent messages. This method is used by
	 * loadAllChildrenIdsWithUserIdsByMessageId.
	 */
	private Map<Id, Id> loadAllChildrenByMessageIdHelper(Map<Id, Id> parentMessages, Connection con) throws PersistenceException, KeyNotFoundException {
		// One query per parent in this generation. Results merge into a single map keyed by
		// message id, so a child reached twice appears once.
		Map<Id, Id> listToReturn = new HashMap<Id, Id>();
		Iterator<Id> i = parentMessages.keySet().iterator();

		while (i.hasNext()) {
			Id messageId = i.next();
			listToReturn.putAll(loadImmediateChildrenIdsWithUserIdsByMessageId(messageId, con));
		}

		return listToReturn;
	}

	@Override
	public Id loadThreadIdByLinkRefId(final Id courseId, final String linkRefId) throws PersistenceException {
		// The template finds a message key by course and link reference.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/load_message_id_by_linkrefid");
		query.addMap(MessageDbMap.MAP);
		query.setValue("courseId", courseId);
		query.setValue("linkrefid", new StringWrapper(linkRefId, false));

		// The handler reads only the first column of the first row and ignores any later rows.
		// With no row it returns an empty list.
		query.setResultHandler(new ResultHandler() {
			@Override
			public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
				if (rst.next()) {
					return Collections.singletonList((Object) Id.generateId(Forum.DATA_TYPE, rst.getLong(1)));
				}
				return Collections.<Object> emptyList();
			}

		});

		query.run((Connection) null);

		return (Id) query.getResult();
	}

	@Override
	public List<Message> loadAllPotentialMessageListByCourseId(Id courseId) throws PersistenceException {
		// Maps each row returned by the named template with MessageDbMap. Which messages the
		// template treats as potential is decided in its SQL, not here.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/load_potential_message_list_by_course_id");
		query.addMap(MessageDbMap.MAP);
		query.setValue("courseId", courseId);
		return loadList(query, (Connection) null);
	}

	@Override
	public Message loadThreadByLinkRefId(final Id courseId, final String linkRefId) throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/load_message_by_linkrefid");
		query.addMap(MessageDbMap.MAP);
		query.setValue("courseId", courseId);
		query.setValue("linkrefid", new StringWrapper(linkRefId, false));

		// A KeyNotFoundException from loadObject is turned into null, so callers test the result
		// for null instead of catching.
		try {
			return loadObject(query, (Connection) null);
		} catch (KeyNotFoundException e) {
			return (null);
		}
	}

	/**
	 * This version of loadByLinkRefId does not take a courseId and instead
	 * attempts to search for the course id from application context. If no
	 * course context is available, the message is looked up by its linkRefId
	 * alone.
	 *
	 * @param linkRefId
	 *            the link reference id that we are searching for.
	 * @return the thread that contains the given linkRefId or null if no such
	 *         message exists
	 * @throws PersistenceException
	 *             a persistence error
	 */
	@Override
	public Message loadThreadByLinkRefId(String linkRefId) throws PersistenceException {
		boolean validCourseContext = false;
		Id courseId = null;

		// An exception while reading the course id, including one caused by a null context, leaves
		// validCourseContext false instead of propagating.
		try {
			courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
			validCourseContext = true;
		} catch (Exception e) {
			validCourseContext = false;
		}

		// The course-scoped lookup needs both a readable context and a valid course id. Otherwise
		// the lookup is by link reference alone across all courses.
		if (validCourseContext && Id.isValid(courseId)) {
			return loadThreadByLinkRefId(courseId, linkRefId);
		} else {
			SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
			query.addWhere("Linkrefid", linkRefId);

			BbList<Message> msgList = loadList(query, null);

			// When several messages share the link reference, the first one in the list's order is
			// returned. No ordering is requested, so which one comes first is up to the database.
			if (msgList.size() > 0) {
				return msgList.get(0);
			} else {
				return (null);
			}
		}
	}

	/**
	 * Retrieves all messages given a forum id and heavy loads nested objects.
	 *
	 * @see blackboard.persist.discussionboard.MessageDbLoader#loadAllByForumId(blackboard.persist.Id)
	 */
	@Override
	public final BbList<Message> loadAllByForumId(Id forumId) throws KeyNotFoundException, PersistenceException {
		// Deep and heavy: every message in the forum arranged into threads, with tags and
		// attachments set.
		return loadByForumId(forumId, null, true, true);
	}

	/**
	 * Retrieves all messages given a forum id and heavy loads nested objects.
	 *
	 * @see blackboard.persist.discussionboard.MessageDbLoader#loadAllByForumId(blackboard.persist.Id,
	 *      java.sql.Connection)
	 */
	@Override
	public final BbList<Message> loadAllByForumId(Id forumId, Connection con) throws KeyNotFoundException, PersistenceException {
		return loadByForumId(forumId, con, true, true);
	}

	/**
	 * Loads all of the messages for a given Forum. You can load heavy nested
	 * objects and un-nest the messages into threads.
	 *
	 * @param forumId
	 *            Universal Id of a Forum
	 * @param con
	 *            Database connection
	 * @param bDeep
	 *            This flag tells the persistence layer to organize the messages
	 *            into their discussion threads
	 * @param bHeavy
	 *            Load all the nested objects of the messages.
	 * @return A list of messages (in forum order if bDeep is false, or in
	 *         threads if bDeep is true)
	 * @throws KeyNotFoundException
	 *             thrown if the given forum id does not correspond to an actual
	 *             forum
	 * @throws PersistenceException
	 *             thrown if retrieval fails
	 */
	@Override
	public final BbList<Message> loadByForumId(Id forumId, Connection con, boolean bDeep, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
		// Does the calling method want results in the order that
		// they would display in the forum (by time)?
		if (bDeep == false) {
			// The shallow branch returns top-level messages only (no parent). The heavy query
			// orders by dtcreated, while the light one orders by PostDate.
			SelectQuery query;

			if (bHeavy) {
				query = new HeavyNotDeepLoadByForumIdQuery(forumId);
			} else {
				SimpleSelectQuery squery = new SimpleSelectQuery(MessageDbMap.MAP);
				squery.addWhere("ForumId", forumId);
				squery.addNullWhere("ParentId");
				squery.addOrderBy("PostDate");

				query = squery;
			}
			BbList<Message> result = super.loadList(query, con);

			// Tags for the whole list come from one extra DAO call after the messages are loaded.
			// The plain tag list is used, not the tag cloud.
			if (bHeavy) {
				result = loadTagsIntoMessages(result, false);
			}
			return (result);
		} else {
			// We need to load all the messages, then convert those
			// messages to a proper thread hierarchy.
			SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
			// Loads every message of the forum at any depth, in PostDate order. sortIntoThreads
			// then links replies to parents, so the responses within each thread keep this order.
			query.addWhere("ForumId", forumId);
			query.addOrderBy("PostDate");
			BbList<Message> list = super.loadList(query, con);

			if (bHeavy) {
				list = loadTagsIntoMessages(list, false);
			}

			List<MessageAttachment> attachments = null;
			if (bHeavy) {
				// Attachments come from a separate loader call for the whole forum and are matched
				// to messages by parent message id inside sortIntoThreads. In a light load the
				// list stays null and no attachments are set.
				MessageAttachmentDbLoader loader = (MessageAttachmentDbLoader) this.getLoader("MessageAttachmentDbLoader");
				attachments = loader.loadByForumId(forumId);
			}

			return (sortIntoThreads(list, attachments));
		}
	}

	/**
	 * This method loads the number of messages modified (add, or update) by a
	 * course after the specified date time. This return the number of messages
	 * for enabled forum accessible for the specified user.
	 *
	 * @param courseId
	 *            The course universal id
	 * @param time
	 *            The last date time
	 * @param userId
	 *            The user whos accessible forum will count
	 * @return The count of messages
	 * @throws PersistenceException
	 */
	public Integer loadModifiedSinceCountByCourse(Id courseId, Calendar time, Id userId) throws PersistenceException {
		// Only forums the forum loader reports as enabled and reachable for userId are counted.
		ForumDbLoader forumLoader = (ForumDbLoader) this.getLoader("ForumDbLoader");
		List<Forum> enabled_forums = forumLoader.loadEnabledByCourseIdAndUserId(courseId, userId);

		// With no such forums, 0 is returned without querying msg_main.
		if ((enabled_forums != null) && (enabled_forums.size() > 0)) {
			// Counts PUBLISHED messages in those forums whose last edit is strictly after time.
			LoadModifiedSinceCountQuery query = new LoadModifiedSinceCountQuery(enabled_forums, time);
			return (Integer) new QueryLoader<>().loadObject(this, query, (Connection) null);
		}
		return (0);
	}

	/**
	 * This method loads the messages modified (add, or update) by a course
	 * after the specified date time. This return messages from enabled forum
	 * accessible for the specified user.
	 * 
	 * @param courseId
	 *            The course universal id
	 * @param time
	 *            The last date time
	 * @param userId
	 *            The user whos accessible forum message will be retrieved
	 * @return A List of messages
	 * @throws PersistenceException
	 */
	public List<Message> loadModifiedSinceByCourse(Id courseId, Calendar time, Id userId) throws PersistenceException {
		ForumDbLoader forumLoader = (ForumDbLoader) this.getLoader("ForumDbLoader");
		// Uses the same forum restriction as the count method above.
		List<Forum> enabled_forums = forumLoader.loadEnabledByCourseIdAndUserId(courseId, userId);

		if ((enabled_forums != null) && (enabled_forums.size() > 0)) {
			LoadModifiedSinceQuery query = new LoadModifiedSinceQuery(enabled_forums, time);
			return (super.loadList(query, null));
		}
		// Returns null, not an empty list, when the user has no enabled forums, so callers must
		// check for null.
		return (null);
	}

	@Override
	public List<Message> loadTreeWithStatus(Id messageId, Id userId) throws PersistenceException {
		return loadTreeWithStatus(messageId, userId, null);
	}

	@Override
	public List<Message> loadTreeWithStatus(Id messageId, Id userId, Connection con) throws PersistenceException {
		List<Message> child_list;
		List<Message> top_list = null;
		// First call of the get_parent_msg_by_pid procedure, with replies false, fetches the
		// message itself. Exactly one row is required here, otherwise a PersistenceException is
		// thrown.
		LoadMessagesAndStatusQuery query_top = new LoadMessagesAndStatusQuery(messageId, userId, false);
		this.runQuery(query_top);
		top_list = query_top.getResult();
		// Since we only select by ID, it makes no sense try to find,
		// we will only find zero or one!
		if (top_list == null || top_list.size() != 1) {
			throw new PersistenceException("No top level thread or more than one top level thread was found");
		}

		// The second call, with replies true, fetches the rows below the message. They are
		// appended after it, so index 0 of the result holds the requested message whenever replies
		// exist.
		LoadMessagesAndStatusQuery query = new LoadMessagesAndStatusQuery(messageId, userId, true);
		this.runQuery(query);
		child_list = query.getResult();
		// No replies (null or empty) returns the one-element list from the first call.
		if (child_list == null || child_list.size() <= 0) {
			return (top_list);
		}
		top_list.addAll(child_list);

		return (top_list);
	}

	@Override
	public Message loadWithStatusByIdAndUserId(Id messageId, Id userId) throws PersistenceException {

		return loadWithStatusByIdAndUserId(messageId, userId, null);
	}

	@Override
	public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws PersistenceException {
		return findPreviousAndNextThreadIdsInForum(forumId, threadId, userId, null);
	}

	@Override
	public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId, Connection con) throws PersistenceException {
		// The constructor rejects a null or unset forum, thread or user id with
		// IllegalArgumentException before any database work.
		LoadPreviousAndNextThreadIdsInForumQuery query = new LoadPreviousAndNextThreadIdsInForumQuery(forumId, threadId, userId);
		this.runQuery(query, con);
		// Index 0 holds the previous thread id and index 1 the next. Each is whatever
		// Bb5Util.unmarshallId produced from the procedure's output parameter.
		Id[] prevAndNextIds = new Id[] { query.getPreviousId(), query.getNextId() };
		return prevAndNextIds;

	}

	@Override
	public Message loadWithStatusByIdAndUserId(Id messageId, Id userId, Connection con) throws PersistenceException {
		// The useUser variable and the users_pk1 value are set together. Without a valid user, the
		// per-user columns are neither bound in the template nor read by the handler.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessageWithStatus.byMsgId");
		query.addMap(MessageDbMap.MAP);
		query.setValue("msgmain_pk1", messageId);
		final boolean hasUser = Id.isValid(userId);
		query.setVariable("useUser", hasUser);
		if (hasUser) {
			query.setValue("users_pk1", userId);
		}

		query.setRowHandler(new RowHandler() {
			@Override
			public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
				// The external query's own unmarshaller builds the Message from the current row.
				// The handler then adds a MessageStatus filled from extra columns that
				// MessageDbMap does not map.
				DbUnmarshaller um = ((ExternalSelectQuery) query).getUnmarshaller();
				Object row = um.unmarshall();
				Message msg = (Message) row;

				MessageStatus ms = new MessageStatus();
				// Aggregate fields with defaults: a null rating reads as 0, and null child,
				// no-draft child and view counts read as 0. The ancestor key is read without a
				// default.
				ms.setAverageRating(DbUtil.getFloat(rst, "averageRating", 0));
				ms.setAncestorPK(DbUtil.getInteger(rst, "ancestor"));
				ms.setNumberOfChildren(DbUtil.getInteger(rst, "numberOfChildren", 0));
				ms.setNumberOfChildrenNoDraft(DbUtil.getInteger(rst, "numberOfChildrenNodraft", 0));
				ms.setHasAttachment(DbUtil.getBoolean(rst, "hasAttachment"));
				ms.setTotalViews(DbUtil.getInteger(rst, "totalViews", 0));
				if (hasUser) {
					ms.setIsFlagged(DbUtil.getBoolean(rst, "hasFlag", false));
					ms.setHasSubscription(DbUtil.getBoolean(rst, "hasSubscription", false));
					ms.setReadCount(DbUtil.getInteger(rst, "readCount", 0));

					// If no UMS row, then it's not read.
					ms.setIsRead(DbUtil.getBoolean(rst, "isRead", false));
					// wasNull refers to the isRead column just read. When that column is SQL NULL,
					// the read flag falls back to the read count set just above: a readCount of 2
					// gives true, and 0 gives false.
					if (rst.wasNull()) {
						ms.setIsRead((ms.getReadCount() > 0) ? true : false);
					}
				}
				msg.setMessageStatus(ms);
				return msg;
			}
		});
		return loadObject(query, con);
	}

	@Override
	public List<Message> collectMessagesByIds(String ids) throws PersistenceException, KeyNotFoundException {
		return (collectMessagesByIds(ids, null));
	}

	@Override
	public List<Message> collectMessagesByIds(String ids, Connection con) throws PersistenceException, KeyNotFoundException {
		// ids is a comma-separated string of numeric keys. CollectMessageQuery parses each entry
		// and rejects a non-numeric one with SQLException while preparing the statement.
		CollectMessageQuery query = new CollectMessageQuery(ids, null, null, null);

		return super.loadList(query, con);
	}

	@Override
	public List<Message> collectMessagesByUserIdAndForumId(Id user_id, Id forum_id) throws PersistenceException, KeyNotFoundException {
		return (collectMessagesByUserIdAndForumId(user_id, forum_id, null));
	}

	@Override
	public List<Message> collectMessagesByUserIdAndForumId(Id user_id, Id forum_id, Connection con) throws PersistenceException, KeyNotFoundException {
		// User plus forum selects that user's PUBLISHED messages in the forum inside
		// CollectMessageQuery.
		CollectMessageQuery query = new CollectMessageQuery(null, user_id, null, forum_id);

		return super.loadList(query, con);
	}

	@Override
	public List<Message> collectMessagesByUserIdAndThreadId(Id user_id, Id thread_id) throws PersistenceException, KeyNotFoundException {
		return (collectMessagesByUserIdAndThreadId(user_id, thread_id, null));
	}

	@Override
	public List<Message> collectMessagesByUserIdAndThreadId(Id user_id, Id thread_id, Connection con) throws PersistenceException, KeyNotFoundException {
		// User plus thread selects the user's PUBLISHED messages whose msg_ancestor_pk1 equals
		// thread_id.
		CollectMessageQuery query = new CollectMessageQuery(null, user_id, thread_id, null);

		return super.loadList(query, con);
	}

	@Override
	public List<Message> collectMessagesByThreadId(Id thread_id) throws PersistenceException, KeyNotFoundException {
		return (collectMessagesByThreadId(thread_id, null));
	}

	@Override
	public List<Message> collectMessagesByThreadId(Id thread_id, Connection con) throws PersistenceException, KeyNotFoundException {
		// Thread alone goes through the recursive thread_msgs CTE, so the thread message and every
		// message below it are returned.
		CollectMessageQuery query = new CollectMessageQuery(null, null, thread_id, null);

		return super.loadList(query, con);
	}

	@Override
	public List<Message> collectMessagesBySearch(Id user_id, String key_word, String start_date, String end_date, String scope_level, Id scope_pk1)
			throws PersistenceException, KeyNotFoundException {

		return (collectMessagesBySearch(user_id, key_word, start_date, end_date, scope_level, scope_pk1, null));
	}

	@Override
	public List<Message> collectMessagesBySearch(Id user_id, String key_word, String start_date, String end_date, String scope_level, Id scope_pk1,
			Connection con) throws PersistenceException, KeyNotFoundException {
		// The search constructor lowercases key_word at once, so key_word must not be null.
		// scope_level chooses thread, forum, conference or course scoping for scope_pk1.
		CollectMessageQuery query = new CollectMessageQuery(user_id, key_word, start_date, end_date, scope_level, scope_pk1);

		return super.loadList(query, con);
	}

	@Override
	public List<?> loadThreadWithStatus(Id forumId, Id userId) throws PersistenceException {
		return loadThreadWithStatus(forumId, userId, null);
	}

	@Override
	public List<?> loadThreadWithStatus(Id forumId, Id userId, Connection con) throws PersistenceException {
		// Returns the forum's top-level threads with per-user total, read and view counts from
		// LoadTopThreadAndStatusQuery, oldest first.
		LoadTopThreadAndStatusQuery query = new LoadTopThreadAndStatusQuery(forumId, userId);

		return super.loadList(query, con);
	}

	@Override
	public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean unreadRepliesToMeOnly, boolean heavyAttachment,
			boolean includeTopic, boolean loadTags) throws PersistenceException {
		return loadMessagesByForumIdWithStatus(forumId, userId, unreadOnly, unreadRepliesToMeOnly, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags) throws PersistenceException {
		return loadMessagesByForumIdWithStatus(forumId, userId, unreadOnly, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags, Connection con) throws PersistenceException {
		return loadMessagesByForumIdWithStatus(forumId, userId, unreadOnly, false, heavyAttachment, includeTopic, loadTags, con);
	}

	@Override
	public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean unreadRepliesToMeOnly, boolean heavyAttachment,
			boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException {
		// The author and tag variants below share this template. Here authorOnly and tagOnly are
		// both false, so only the unreadOnly and unreadRepliesToMeOnly switches narrow the rows.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessagesWithStatus.byForumId");

		query.addMap(MessageDbMap.MAP);
		// The row handler accepts a single Message or a list of objects per row. With the user map
		// and, when heavyAttachment is set, the attachment map added, the User and
		// MessageAttachment found in that list are set onto the message.
		query.addMap(getFilteredUserMap());
		if (heavyAttachment) {
			query.addMap(MessageAttachmentDbMap.MAP);
		}
		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);

		query.setVariable("unreadOnly", unreadOnly);
		query.setVariable("unreadRepliesToMeOnly", unreadRepliesToMeOnly);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeTopic", includeTopic);
		query.setVariable("authorOnly", false);
		query.setVariable("tagOnly", false);
		// The handler's topic flag mirrors the includeTopic template variable, so threadTopic is
		// read only when the template was asked to supply it.
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));

		BbList<Message> msgs = this.loadList(query, con);

		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		} else {
			return (msgs);
		}
	}

	@Override
	public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags) throws PersistenceException {
		return loadMessagesByThreadIdWithStatus(topMsgId, userId, unreadOnly, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean repliesToMeOnly, boolean heavyAttachment,
			boolean includeTopic, boolean loadTags) throws PersistenceException {
		return loadMessagesByThreadIdWithStatus(topMsgId, userId, unreadOnly, repliesToMeOnly, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean repliesToMeOnly, boolean heavyAttachment,
			boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException {
		// This row handler is told not to read a topic column. When includeTopic is set, the topic
		// is filled afterwards by loadTopicInfoIntoMessages from the subject of the thread's top
		// message.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message_db_specific/loadMessagesWithStatus.byThreadId");
		query.addMap(MessageDbMap.MAP);
		query.addMap(getFilteredUserMap());
		if (heavyAttachment) {
			query.addMap(MessageAttachmentDbMap.MAP);
		}
		query.setValue("msgmain_pk1", topMsgId);
		query.setValue("users_pk1", userId);
		query.setVariable("unreadOnly", unreadOnly);
		query.setVariable("repliesToMeOnly", repliesToMeOnly);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeParentInfo", false);
		query.setVariable("authorOnly", false);
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false));

		BbList<Message> msgs = this.loadList(query, con);

		// Topic filling needs the status objects the row handler attached, so it has to run after
		// loadList.
		if (includeTopic) {
			loadTopicInfoIntoMessages(msgs, topMsgId, con);
		}

		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		} else {
			return (msgs);
		}

	}

	@Override
	public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags, Connection con) throws PersistenceException {
		// Keeps repliesToMeOnly false for callers of the older signature.
		return loadMessagesByThreadIdWithStatus(topMsgId, userId, unreadOnly, false, heavyAttachment, includeTopic, loadTags, con);
	}

	@Override
	public List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags) throws PersistenceException {

		return loadMessagesByThreadIdsWithStatus(threadIds, forumId, userId, heavyAttachment, includeTopic, loadTags, null);

	}

	@Override
	public List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags, Connection con) throws PersistenceException {
		// build in clause containing threadIds
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message_db_specific/loadMessagesWithStatus.byThreadIds");
		// The clause is built from literal numbers, opening a new 'or pk1 in (' group every 1000
		// ids so that no single IN list holds more than 1000 entries. For 2500 ids, ids 0-999 fill
		// the first group, 1000-1999 the second and 2000-2499 the third.
		StringBuilder threadIdInClause = new StringBuilder("pk1 in (");

		int i = 0;
		for (Id id : threadIds) {
			if (i != 0) {
				// i counts ids already written. A multiple of 1000 closes the current group
				// instead of adding a comma.
				if (i % 1000 == 0) {
					threadIdInClause.append(" ) or pk1 in ( ");
				} else {
					threadIdInClause.append(", ");
				}
			}

			// Each id must be a PkId, or the cast fails. getPk1 returns an int, so only digits
			// (and a sign) reach the SQL text.
			int pk1 = ((PkId) id).getPk1();
			threadIdInClause.append(pk1);
			i++;
		}
		threadIdInClause.append(")");

		query.addMap(MessageDbMap.MAP);
		query.addMap(getFilteredUserMap());
		if (heavyAttachment) {
			query.addMap(MessageAttachmentDbMap.MAP);
		}
		query.setValue("users_pk1", userId);
		query.setValue("forummain_pk1", forumId);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeTopic", includeTopic);
		query.setVariable("threadIdInClause", threadIdInClause);
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));

		BbList<Message> msgs = this.loadList(query, con);

		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		} else {
			return (msgs);
		}

	}

	@Override
	public List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags) throws PersistenceException {
		return loadMessagesByForumIdAndAuthorIdWithStatus(forumId, userId, authorId, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags, Connection con) throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessagesWithStatus.byForumId");
		query.addMap(MessageDbMap.MAP);
		query.addMap(getFilteredUserMap());
		if (heavyAttachment) {
			query.addMap(MessageAttachmentDbMap.MAP);
		}

		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);
		query.setValue("author_pk1", authorId);

		query.setVariable("unreadOnly", false);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeTopic", includeTopic);
		query.setVariable("authorOnly", true);
		query.setVariable("tagOnly", false);
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));

		BbList<Message> msgs = this.loadList(query, con);

		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		} else {
			return (msgs);
		}
	}

	@Override
	public List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags) throws PersistenceException {
		return loadMessagesByForumIdAndTagIdWithStatus(forumId, userId, tagId, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags, Connection con) throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessagesWithStatus.byForumId");
		query.addMap(MessageDbMap.MAP);
		query.addMap(getFilteredUserMap());
		if (heavyAttachment) {
			query.addMap(MessageAttachmentDbMap.MAP);
		}

		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);
		query.setValue("tag_pk1", tagId);

		query.setVariable("unreadOnly", false);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeTopic", includeTopic);
		query.setVariable("authorOnly", false);
		query.setVariable("tagOnly", true);
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));

		BbList<Message> msgs = this.loadList(query, con);

		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		} else {
			return (msgs);
		}
	}

	@Override
	public List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id topMsgId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags) throws PersistenceException {
		return loadMessagesByThreadIdAndAuthorIdWithStatus(topMsgId, userId, authorId, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id topMsgId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic,
			boolean loadTags, Connection con) throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message_db_specific/loadMessagesWithStatus.byThreadId");
		query.addMap(MessageDbMap.MAP);
		query.addMap(getFilteredUserMap());
		if (heavyAttachment) {
			query.addMap(MessageAttachmentDbMap.MAP);
		}
		query.setValue("msgmain_pk1", topMsgId);
		query.setValue("users_pk1", userId);
		query.setValue("author_pk1", authorId);

		query.setVariable("unreadOnly", false);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeParentInfo", false);
		query.setVariable("authorOnly", true);
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false));

		BbList<Message> msgs = this.loadList(query, con);

		if (includeTopic) {
			loadTopicInfoIntoMessages(msgs, topMsgId, con);
		}

		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		} else {
			return (msgs);
		}
	}

	@Override
	public List<Message> loadMessagesByMsgIdsWithStatus(List<Id> msgIds, Id userId, boolean heavyAttachment, boolean includeTopic, boolean loadTags)
			throws PersistenceException {
		return loadMessagesByMsgIdsWithStatus(msgIds, userId, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesByMsgIdsWithStatus(List<Id> msgIds, Id userId, boolean heavyAttachment, boolean includeTopic, boolean loadTags,
			Connection con) throws PersistenceException {
		// Ids are split into groups no larger than the dialect's IN-expression parameter limit.
		// Each group runs one template query, and results are appended in group order. For
		// example, with a limit of 1000, 2300 ids run three queries of 1000, 1000 and 300.
		BbList<Message> result = new BbList<Message>();
		DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
		final int batchSize = dml.getDefaultInExpressionParameterLimit();

		final List<List<Id>> sublists = CollectionUtils.splitListIntoGroups(msgIds, batchSize);

		for (final List<Id> sublist : sublists) {
			ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessagesWithStatus.byMsgIds");

			query.addMap(MessageDbMap.MAP);
			query.addMap(getFilteredUserMap());
			if (heavyAttachment) {
				query.addMap(MessageAttachmentDbMap.MAP);
			}
			query.setValue("users_pk1", userId);
			query.setVariable("includeAttachment", heavyAttachment);
			query.setVariable("includeTopic", includeTopic);
			query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));
			// buildIdsList renders the group as a comma-separated list of pk1 SQL strings for the
			// template's msg_ids variable.
			query.setVariable("msg_ids", buildIdsList(sublist));

			result.addAll(this.loadList(query, con));
		}

		// Tags are loaded once over the combined list rather than per group.
		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(result, false));
		} else {
			return result;
		}
	}

	@Override
	public List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeType, Id scopeId, String keyword, String startDate, String endDate,
			boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException {
		return loadMessagesBySearchWithStatus(userId, scopeType, scopeId, keyword, startDate, endDate, heavyAttachment, includeTopic, loadTags, null);
	}

	@Override
	public List<Message> loadMessagesBySearchWithStatus(final Id userId, final String scopeType, final Id scopeId, String keyword, String startDate,
			String endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException {
		// Date strings are converted with DbUtil.stringToCalendar. A null Calendar in the overload
		// below removes that side of the date range.
		Calendar startDateCal = DbUtil.stringToCalendar(startDate);
		Calendar endDateCal = DbUtil.stringToCalendar(endDate);
		return loadMessagesBySearchWithStatus(userId, scopeType, scopeId, keyword, startDateCal, endDateCal, heavyAttachment, includeTopic, loadTags, con);
	}

	@Override
	public List<Message> loadMessagesBySearchWithStatus(final Id userId, final String scopeType, final Id scopeId, String keyword, Calendar startDate,
			Calendar endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException {

		// refresh the user's calculated grades in the current course before searching
		Context ctx = ContextManagerFactory.getInstance().getContext();
		if (null != ctx && Id.isValid(ctx.getCourseId())) {
			AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, ctx.getCourseId());
		}

		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessagesWithStatus.bySearch");

		query.addMap(MessageDbMap.MAP);
		query.addMap(getFilteredUserMap());
		// The attachment map is added whatever heavyAttachment is set to. Only the
		// includeAttachment template variable follows the flag.
		query.addMap(MessageAttachmentDbMap.MAP);

		query.setValue("users_pk1", userId);
		query.setValue("scope_pk1", scopeId);

		query.setVariable("scope_type", scopeType);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeTopic", includeTopic);

		// A null or empty keyword turns off both the keyword filter and the escape flag.
		if (StringUtil.isEmpty(keyword)) {
			query.setVariable("hasKeyword", false);
			query.setVariable("escapeKeyword", false);
		} else {
			// flag keywords containing multibyte characters for the query
			try {
				// hasMultibyteChars is only ever set to true here. For a keyword without multibyte
				// characters the variable is left unset.
				if (StringUtil.hasMultibyteCharacters(keyword)) {
					query.setVariable("hasMultibyteChars", true);
				}
			} catch (UnsupportedEncodingException e) {
				throw new PersistenceException(e);
			}

			keyword = keyword.toLowerCase();

			// (?s) lets the dot match line breaks, so !, % or _ anywhere in the keyword triggers
			// escaping by the dialect's escapeLikeWildcards. escapeKeyword tells the template an
			// escape is in use. Example: '50%' is already lowercase, matches, and is escaped
			// before the wrapping below.
			if (keyword.matches("(?s).*[!%_].*")) {
				DbType dbType = _bbDatabase.getType();
				DbTypeDML dml = dbType.getDML();
				keyword = dml.escapeLikeWildcards(keyword);
				query.setVariable("escapeKeyword", true);
			} else {
				query.setVariable("escapeKeyword", false);
			}

			// The wrapping turns the keyword into a contains-match. It has to follow the escaping
			// step so that these two % signs stay wildcards while any % typed by the user does
			// not.
			keyword = "%" + keyword + "%";

			query.setValue("keyword", new StringWrapper(keyword, true));
			query.setVariable("hasKeyword", true);
		}

		// Each date bound is optional. A null date sets its has-flag to false and binds no value.
		if (startDate == null) {
			query.setVariable("hasStartDate", false);
		} else {
			query.setValue("startDate", startDate);
			query.setVariable("hasStartDate", true);
		}

		if (endDate == null) {
			query.setVariable("hasEndDate", false);
		} else {
			query.setValue("endDate", endDate);
			query.setVariable("hasEndDate", true);
		}

		// The two-argument row handler reads rating and attachment flag, and reads threadTopic
		// only when includeTopic is set.
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));

		BbList<Message> msgs = this.loadList(query, con);

		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		} else {
			return (msgs);
		}
	}

	@Override
	public List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean loadAttachments, boolean loadTags, boolean flagRollup)
			throws PersistenceException {
		return loadTopThreadsWithStatusAndCountsByForumId(forumId, userId, loadAttachments, loadTags, flagRollup, null);
	}

	@Override
	public List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean loadAttachments, boolean loadTags, boolean flagRollup,
			Connection con) throws PersistenceException {
		// Two queries. The message part loads top-level messages with per-user status through the
		// row handler. The count part then yields per-thread child counts, which are merged into
		// those messages by id.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");

		// The filtered map keeps BodyLength but not Body, so message text is not fetched for
		// thread listings.
		FilteredDbObjectMap messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, new String[] { "id", "createdDate", "modifiedDate", "PostDate",
				"EditDate", "UserId", "ForumId", "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName", "Subject",
				"BodyLength", "Linkrefid", "Lifecycle" });
		query.addMap(messageMap);

		query.addMap(getFilteredUserMap());

		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);

		query.setVariable("onlyTopLevelMessages", true);
		query.setVariable("onlyImmediateChildren", false);
		query.setVariable("includeAttachment", loadAttachments);

		// Average rating is not read, and the attachment flag is read only when attachments are
		// requested.
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, loadAttachments));

		BbList<Message> msgs = this.loadList(query, con);

		// Filled as a side effect of the count rows. The list that loadList returns for countQuery
		// is not used.
		final Map<Id, MessageStatus> countsMap = new HashMap<Id, MessageStatus>();
		ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message_db_specific/loadMessagesWithStatusAndCounts.byForumId.countPart");

		countQuery.addMap(MessageStatusDbMap.MAP);

		countQuery.setValue("forummain_pk1", forumId);
		countQuery.setValue("users_pk1", userId);

		countQuery.setVariable("onlyTopLevelMessages", true);
		countQuery.setVariable("onlyImmediateChildren", false);

		countQuery.setRowHandler(new RowHandler() {
			@Override
			public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
				// The row key is read with getInteger and turned into a Message id, matching the
				// ids of the messages loaded above.
				Id messageId = Id.generateId(Message.DATA_TYPE, DbUtil.getInteger(rst, "pk1"));

				// set message status
				MessageStatus messageStatus = new MessageStatus();

				messageStatus.setTotalCount(DbUtil.getInteger(rst, "totalChildCount", 0));
				messageStatus.setReadCount(DbUtil.getInteger(rst, "readChildCount", 0));
				// Any flagged reply marks the child-level flag. For example, 2 flagged replies
				// gives true and 0 gives false.
				messageStatus.setIsFlagged((DbUtil.getInteger(rst, "flaggedChildCount", 0) > 0));
				messageStatus.setUnreadRepliesToMeCount(DbUtil.getInteger(rst, "unreadRepliesToMeChildCount", 0));

				countsMap.put(messageId, messageStatus);
				return messageStatus;
			}
		});

		this.loadList(countQuery, con);

		// Every message here got a status from LoadMessagesWithStatusRowHandler, so messageMs is
		// not null.
		for (Message msg : msgs) {
			MessageStatus ms = countsMap.get(msg.getId());
			MessageStatus messageMs = msg.getMessageStatus();
			if (null != ms) {
				messageMs.setTotalCount(ms.getTotalCount());
				messageMs.setReadCount(ms.getReadCount());
				messageMs.setUnreadRepliesToMeCount(ms.getUnreadRepliesToMeCount());
				// With flagRollup, a thread shows as flagged when its top message or any reply is
				// flagged. Without it, the top message keeps only its own flag.
				if (flagRollup) {
					messageMs.setIsFlagged(messageMs.getIsFlagged() || ms.getIsFlagged());
				} else {
					messageMs.setIsFlagged(messageMs.getIsFlagged());
				}
			} else {
				// A thread with no count row gets zero totals, zero read count and zero
				// unread-replies-to-me count.
				messageMs.setTotalCount(0);
				messageMs.setReadCount(0);
				messageMs.setUnreadRepliesToMeCount(0);
			}
		}

		// Top-level threads get the tag cloud from loadTagCloudForMessages rather than the plain
		// tag list used elsewhere.
		if (loadTags) {
			// Construct and load tags for the messages.
			return (loadTagsIntoMessages(msgs, true));
		} else {
			return (msgs);
		}
	}

	@Override
	public List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId) throws PersistenceException {
		return loadMessagesWithStatusAndCountsByForumId(forumId, userId, null);
	}

	@Override
	public List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId, Connection con) throws PersistenceException {
		// Loads all messages of the forum, not only top-level ones, with attachment flags. The
		// count query then writes child counts straight onto these Message objects through a map
		// keyed by id, so the messages must be loaded before the count query runs.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");

		FilteredDbObjectMap messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, new String[] { "id", "createdDate", "modifiedDate", "PostDate",
				"EditDate", "UserId", "ForumId", "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName", "Subject",
				"BodyLength", "Linkrefid", "Lifecycle" });
		query.addMap(messageMap);

		query.addMap(getFilteredUserMap());

		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);

		// The two onlyTopLevelMessages and onlyImmediateChildren variables are set to the same
		// values for both parts, so both parts cover the same set of messages.
		query.setVariable("onlyTopLevelMessages", false);
		query.setVariable("onlyImmediateChildren", false);
		query.setVariable("includeAttachment", true);

		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, true));

		List<Message> msgs = this.loadList(query, con);

		ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message_db_specific/loadMessagesWithStatusAndCounts.byForumId.countPart");

		countQuery.addMap(MessageStatusDbMap.MAP);
		countQuery.setValue("forummain_pk1", forumId);
		countQuery.setValue("users_pk1", userId);
		countQuery.setVariable("onlyTopLevelMessages", false);
		countQuery.setVariable("onlyImmediateChildren", false);
		// getMessageMap is built from msgs at this point. Count rows for messages not in that map
		// are read but attached to nothing.
		countQuery.setRowHandler(new LoadMessagesWithStatusAndCountsRowHandler(getMessageMap(msgs)));

		this.loadList(countQuery, con);
		return (msgs);
	}

	@Override
	public List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(Id messageId, Id forumId, Id userId) throws PersistenceException {
		return loadImmediateChildrenWithStatusAndCountsByMessageId(messageId, forumId, userId, null);
	}

	@Override
	public List<Message> loadImmediateChildrenWithStatusAndCounts(Id messageId, Id forumId, Id userId) throws PersistenceException {
		// Differs from the ByMessageId variant: it uses the full message map, reads no attachment
		// flag, passes a null connection, and its count part leaves onlyImmediateChildren false
		// while binding msgmain_pk1.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");

		query.addMap(MessageDbMap.MAP);

		query.addMap(getFilteredUserMap());

		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);
		query.setValue("msgmain_pk1", messageId);

		query.setVariable("onlyTopLevelMessages", false);
		query.setVariable("onlyImmediateChildren", true);
		query.setVariable("includeAttachment", false);

		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, false));

		List<Message> msgs = this.loadList(query, null);

		ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message_db_specific/loadMessagesWithStatusAndCounts.byForumId.countPart");

		countQuery.addMap(MessageStatusDbMap.MAP);
		countQuery.setValue("forummain_pk1", forumId);
		countQuery.setValue("users_pk1", userId);
		countQuery.setValue("msgmain_pk1", messageId);
		countQuery.setVariable("onlyTopLevelMessages", false);
		// The value false here, unlike the true used for the message part, is what separates this
		// method's count part from the ByMessageId variant.
		countQuery.setVariable("onlyImmediateChildren", false);

		countQuery.setRowHandler(new LoadMessagesWithStatusAndCountsRowHandler(getMessageMap(msgs)));

		this.loadList(countQuery, null);
		return (msgs);

	}

	@Override
	public List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(Id messageId, Id forumId, Id userId, Connection con) throws PersistenceException {

		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");

		// Body is left out and BodyLength kept, and both parts are limited to the immediate
		// children of messageId.
		FilteredDbObjectMap messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, new String[] { "id", "createdDate", "modifiedDate", "PostDate",
				"EditDate", "UserId", "ForumId", "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName", "Subject",
				"BodyLength", "Linkrefid", "Lifecycle" });
		query.addMap(messageMap);

		query.addMap(getFilteredUserMap());

		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);
		query.setValue("msgmain_pk1", messageId);

		query.setVariable("onlyTopLevelMessages", false);
		query.setVariable("onlyImmediateChildren", true);
		query.setVariable("includeAttachment", true);

		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, true));

		List<Message> msgs = this.loadList(query, con);

		ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message_db_specific/loadMessagesWithStatusAndCounts.byForumId.countPart");

		countQuery.addMap(MessageStatusDbMap.MAP);
		countQuery.setValue("forummain_pk1", forumId);
		countQuery.setValue("users_pk1", userId);
		countQuery.setValue("msgmain_pk1", messageId);
		countQuery.setVariable("onlyTopLevelMessages", false);
		// Both parts set onlyImmediateChildren true, so the count rows line up with the loaded
		// children, and the counts are written onto them by id.
		countQuery.setVariable("onlyImmediateChildren", true);
		countQuery.setRowHandler(new LoadMessagesWithStatusAndCountsRowHandler(getMessageMap(msgs)));

		this.loadList(countQuery, con);
		return (msgs);
	}

	private Map<Id, Message> getMessageMap(List<Message> messages) {
		// Keys are message ids. If two messages share an id, the later one in the list wins.
		Map<Id, Message> messageMap = new HashMap<Id, Message>();

		messages.forEach(msg -> {
			Message message = messageMap.put(msg.getId(), msg);
		});

		return messageMap;
	}

	/*
	 * @see
	 * blackboard.persist.discussionboard.MessageDbLoader#loadMessageThreadWithStatusAndTags(blackboard.persist
	 * .Id, blackboard.persist.Id, boolean, boolean, boolean)
	 */
	@Override
	public List<Message> loadMessageThreadWithStatusAndTags(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic)
			throws PersistenceException {
		return loadMessageThreadWithStatusAndTags(msgId, userId, heavyAttachment, loadBody, includeTopic, null);
	}

	public List<Message> loadMessageThreadWithStatusAndTags(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic,
			Connection con) throws PersistenceException {
		// Same as loadMessageThreadWithStatus, except that includeTags is true, so plain tags are
		// loaded after the thread.
		return loadMessageThreadWithStatus(msgId, userId, heavyAttachment, loadBody, includeTopic, true, con);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * blackboard.persist.discussionboard.MessageDbLoader#loadMessageThreadWithStatus(blackboard.persist
	 * .Id, blackboard.persist.Id, boolean, boolean, boolean)
	 */
	@Override
	public List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic)
			throws PersistenceException {
		return loadMessageThreadWithStatus(msgId, userId, heavyAttachment, loadBody, includeTopic, (Connection) null);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * blackboard.persist.discussionboard.MessageDbLoader#loadMessageThreadWithStatus(blackboard.persist
	 * .Id, blackboard.persist.Id, boolean, boolean, boolean,
	 * java.sql.Connection)
	 */
	@Override
	public List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic, Connection con)
			throws PersistenceException {
		return loadMessageThreadWithStatus(msgId, userId, heavyAttachment, loadBody, includeTopic, false, con);
	}

	/**
	 * Loads a whole thread from the top message id msgId with per-user status. The other public
	 * thread methods end here with their own flag values.
	 */
	private List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic,
			boolean includeTags, Connection con) throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message_db_specific/loadMessagesWithStatus.byThreadId");

		// When loadBody is false, a filtered map that keeps BodyLength but leaves out Body is used
		// instead.
		if (loadBody) {
			query.addMap(MessageDbMap.MAP);
		} else {
			FilteredDbObjectMap messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, new String[] { "id", "createdDate", "modifiedDate", "PostDate",
					"EditDate", "UserId", "ForumId", "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName",
					"Subject", "BodyLength", "Linkrefid", "Lifecycle" });
			query.addMap(messageMap);
		}
		query.addMap(getFilteredUserMap());
		if (heavyAttachment) {
			query.addMap(MessageAttachmentDbMap.MAP);
		}
		query.setValue("msgmain_pk1", msgId);
		query.setValue("users_pk1", userId);

		query.setVariable("unreadOnly", false);
		query.setVariable("includeAttachment", heavyAttachment);
		query.setVariable("includeParentInfo", true);
		query.setVariable("authorOnly", false);
		// true asks the handler for parentPosition and ancestorDistance. The template's
		// includeParentInfo variable is set to true just above so that those columns are supplied.
		query.setRowHandler(new LoadMessagesWithStatusRowHandler(true, false));

		BbList<Message> msgs = this.loadList(query, con);

		// The topic is taken from the loaded top message, or from a separate loadById when the
		// rows do not include it.
		if (includeTopic) {
			loadTopicInfoIntoMessages(msgs, msgId, con);
		}

		if (!includeTags) {
			return (msgs);
		} else {
			// load tags for the messages.
			return (loadTagsIntoMessages(msgs, false));
		}
	}

	/**
	 * Row handler for the count part of the status-and-counts loads. Instead of building messages,
	 * it writes counts into messages already loaded by the message part, looked up by pk1 in the
	 * supplied map.
	 */
	public static class LoadMessagesWithStatusAndCountsRowHandler implements RowHandler {
		// an entry for the total child count for each unique message
		private static final String ENTRY_TOTAL_CHILD_COUNT = "totalChildCount";
		private static final String COUNT_READ_CHILD = "readChildCount";

		private final Map<Id, Message> _messageMap;

		public LoadMessagesWithStatusAndCountsRowHandler(Map<Id, Message> messageMap) {
			_messageMap = messageMap;
		}

		@Override
		public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
			// pk1 is read as a long to build the lookup id. A row whose message is absent from the
			// map gets a new status that is returned but attached to no message.
			Id messageId = Id.generateId(Message.DATA_TYPE, DbUtil.getLong(rst, "pk1"));

			Message message = _messageMap.get(messageId);

			// set message status
			MessageStatus messageStatus = new MessageStatus();

			if (message != null) {
				// Get unread fields set earlier first
				if (message.getMessageStatus() != null) {
					// Reusing the existing status keeps the flags and read state set by the
					// message-part handler. Only the count fields below are overwritten.
					messageStatus = message.getMessageStatus();
				}

				// get number of children for each message and total counts
				messageStatus.setNumberOfChildren(DbUtil.getInteger(rst, ENTRY_TOTAL_CHILD_COUNT, 0));
				messageStatus.setTotalCount(DbUtil.getInteger(rst, ENTRY_TOTAL_CHILD_COUNT, 0));
				messageStatus.setReadCount(DbUtil.getInteger(rst, COUNT_READ_CHILD, 0));
				message.setMessageStatus(messageStatus);
			}

			return messageStatus;
		}
	}

	/**
	 * Shared row handler for the status queries. It builds the Message (with author and attachment
	 * when those maps are in the query) and attaches a fresh MessageStatus built from per-user
	 * columns. The four flags choose which optional columns are read; the two-argument constructor
	 * reads rating and attachment flag.
	 */
	private static class LoadMessagesWithStatusRowHandler implements RowHandler {
		private final boolean _includeParentStatusFields;
		private final boolean _includeThreadTopicStatusField;
		private final boolean _includeAverageRating;
		private final boolean _includeAttachmentFlag;

		public LoadMessagesWithStatusRowHandler(boolean includeParentStatusFields, boolean includeThreadTopicStatusField) {
			this(includeParentStatusFields, includeThreadTopicStatusField, true, true);
		}

		public LoadMessagesWithStatusRowHandler(boolean includeParentStatusFields, boolean includeThreadTopicStatusField, boolean includeAverageRating,
				boolean includeAttachmentFlag) {
			_includeParentStatusFields = includeParentStatusFields;
			_includeThreadTopicStatusField = includeThreadTopicStatusField;
			_includeAverageRating = includeAverageRating;
			_includeAttachmentFlag = includeAttachmentFlag;
		}

		@Override
		public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
			DbUnmarshaller um = ((ExternalSelectQuery) query).getUnmarshaller();
			Object row = um.unmarshall();
			Message msg = null;

			// A multi-map query hands back a list for each row. The Message must come before the
			// User and MessageAttachment in that list, because they are set onto msg as they are
			// met.
			if (row instanceof List<?>) {
				List<Object> list = (List<Object>) row;
				for (Object obj : list) {
					if (obj instanceof Message) {
						msg = (Message) obj;
					} else if (obj instanceof User) {
						User user = (User) obj;
						msg.setUser(user);
					} else if (obj instanceof MessageAttachment) {
						msg.setAttachment((MessageAttachment) obj);
					}
				}
			} else {
				msg = (Message) row;
			}

			MessageStatus ms = new MessageStatus();

			if (_includeAverageRating) {
				ms.setAverageRating(DbUtil.getFloat(rst, "averageRating", 0));
			}
			if (_includeAttachmentFlag) {
				ms.setHasAttachment(DbUtil.getBoolean(rst, "hasAttachment"));
			}
			// hasFlag and hasSubscription read as false when their column is null.
			ms.setIsFlagged(DbUtil.getBoolean(rst, "hasFlag", false));
			ms.setHasSubscription(DbUtil.getBoolean(rst, "hasSubscription", false));

			// If no UMS row, then it's not read.
			ms.setIsRead(DbUtil.getBoolean(rst, "isRead", false));
			if (rst.wasNull()) {
				ms.setIsRead((ms.getReadCount() > 0) ? true : false);
			}
			if (_includeParentStatusFields) {
				// getInt returns 0 for SQL NULL, so wasNull tells a real position of 0 from no
				// position. A NULL becomes a null Integer on the status; the ancestor distance
				// below works the same way.
				int parentPosition = rst.getInt("parentPosition");
				if (rst.wasNull()) {
					ms.setParentPosition(null);
				} else {
					ms.setParentPosition(parentPosition);
				}

				int ancestorDistance = rst.getInt("ancestorDistance");
				if (rst.wasNull()) {
					ms.setAncestorDistance(null);
				} else {
					ms.setAncestorDistance(ancestorDistance);
				}
			}

			// Read only when the template was asked for threadTopic. Otherwise the topic may be
			// set later by loadTopicInfoIntoMessages.
			if (_includeThreadTopicStatusField) {
				ms.setTopic(DbUtil.getString(rst, "threadTopic"));
			}

			// These three reads go through fetchInteger, so a template that does not select one of
			// these columns still works; the count then reads as 0.
			ms.setNumberOfChildren(fetchInteger(rst, "numberOfChildren", 0));
			ms.setTotalCount(fetchInteger(rst, "totalChildCount", 0));
			ms.setReadCount(fetchInteger(rst, "readChildCount", 0));
			msg.setMessageStatus(ms);

			return (msg);
		}
	}

	/**
	 * Wraps DbUtil.getInteger and returns defaultValue on any exception, such as a column name
	 * missing from the result set.
	 */
	private static Integer fetchInteger(ResultSet rst, String columnName, Integer defaultValue) {
		try {
			return DbUtil.getInteger(rst, columnName, defaultValue);
		} catch (Exception e) {
			return (defaultValue);
		}
	}

	@Override
	public MessageCounts loadMessageCountsByConferenceId(Id conferenceId, Id userId) throws PersistenceException {
		return loadMessageCountsByConferenceId(conferenceId, userId, null);
	}

	@Override
	public MessageCounts loadMessageCountsByConferenceId(Id conferenceId, Id userId, Connection con) throws PersistenceException {
		// The single result row is mapped onto MessageCounts through its annotation mapping and
		// loaded with QueryLoader.loadObject.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessageCounts.byConferenceId",
				AnnotationMappingFactory.getMap(MessageCounts.class));

		query.setValue("confmain_pk1", conferenceId);
		query.setValue("users_pk1", userId);
		query.setVariable("readCount", "readCount");
		query.setVariable("totalCount", "totalCount");

		MessageCounts counts = new QueryLoader<MessageCounts>().loadObject(this, query, con);
		return (counts);
	}

	@Override
	public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId) throws PersistenceException {
		return loadMessageCountsByForumId(forumId, userId, null);
	}

	@Override
	public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId, Connection con) throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessageCounts.byForumId",
				AnnotationMappingFactory.getMap(MessageCounts.class));

		query.setValue("forummain_pk1", forumId);
		query.setValue("users_pk1", userId);
		query.setVariable("readCount", "readCount");
		query.setVariable("totalCount", "totalCount");

		MessageCounts counts = new QueryLoader<MessageCounts>().loadObject(this, query, con);
		return (counts);
	}

	@Override
	public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId) throws PersistenceException {

		return loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(forumId, groupId, null);
	}

	@Override
	public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId, Connection con)
			throws PersistenceException {

		// Counts replies of a group in a forum, split into first-level and deeper-level replies,
		// and maps them onto FirstAndOtherLevelReplyCounts.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message/loadFirstAndOtherReplyMessageCounts.byForumIdAndGroupId",
				AnnotationMappingFactory.getMap(FirstAndOtherLevelReplyCounts.class));

		query.setValue("forummain_pk1", forumId);
		query.setValue("group_pk1", groupId);
		query.setVariable("firstLevelReplyCount", "firstLevelReplyCount");
		query.setVariable("otherLevelReplyCount", "otherLevelReplyCount");

		FirstAndOtherLevelReplyCounts counts = new QueryLoader<FirstAndOtherLevelReplyCounts>().loadObject(this, query, con);

		return counts;
	}

	@Override
	public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id forumId, Id userId) throws PersistenceException {
		return loadFirstAndOtherLevelReplyMessageCountsByForumId(forumId, userId, null);
	}

	@Override
	public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id forumId, Id userId, Connection con)
			throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message/loadFirstAndOtherReplyMessageCounts.byForumId",
				AnnotationMappingFactory.getMap(FirstAndOtherLevelReplyCounts.class));

		query.setValue("forummain_pk1", forumId);
		// filterUser tells the template whether users_pk1 was bound. With a null userId it stays
		// false and no user value is supplied.
		boolean filterUser = false;
		if (userId != null) {
			query.setValue("users_pk1", userId);
			filterUser = true;
		}
		query.setVariable("filterUser", filterUser);
		query.setVariable("firstLevelReplyCount", "firstLevelReplyCount");
		query.setVariable("otherLevelReplyCount", "otherLevelReplyCount");

		FirstAndOtherLevelReplyCounts counts = new QueryLoader<FirstAndOtherLevelReplyCounts>().loadObject(this, query, con);
		return (counts);
	}

	@Override
	public MessageCounts loadMessageCountsByMsgIds(String msgIds, Id userId) throws PersistenceException {
		return loadMessageCountsByMsgIds(msgIds, userId, null);
	}

	@Override
	public MessageCounts loadMessageCountsByMsgIds(String msgIds, Id userId, Connection con) throws PersistenceException {
		// The string is turned into ids first, so the batching in the list overload applies to
		// string input too.
		return loadMessageCountsByMsgIds(convertToIdsList(msgIds), userId, con);
	}

	@Override
	public MessageCounts loadMessageCountsByMsgIds(List<Id> msgIds, Id userId) throws PersistenceException {
		return loadMessageCountsByMsgIds(msgIds, userId, null);
	}

	@Override
	public MessageCounts loadMessageCountsByMsgIds(List<Id> msgIds, Id userId, Connection con) throws PersistenceException {
		// Counts are summed over batches sized by the dialect's IN-expression limit. For example,
		// two batches returning read 3 of 10 and read 1 of 4 give read 4 of 14.
		int readCount = 0;
		int totalCount = 0;
		DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
		final int batchSize = dml.getDefaultInExpressionParameterLimit();

		final List<List<Id>> sublists = CollectionUtils.splitListIntoGroups(msgIds, batchSize);

		for (final List<Id> sublist : sublists) {

			ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessageCounts.byMsgIds",
					AnnotationMappingFactory.getMap(MessageCounts.class));

			query.setValue("users_pk1", userId);
			query.setVariable("msg_ids", buildIdsList(sublist));
			query.setVariable("readCount", "readCount");
			query.setVariable("totalCount", "totalCount");

			// Each batch must produce a MessageCounts object, since its getters are called right
			// away.
			final MessageCounts sublistCounts = new QueryLoader<MessageCounts>().loadObject(this, query, con);
			readCount += sublistCounts.getReadCount();
			totalCount += sublistCounts.getTotalCount();
		}
		// A fresh object carries the sums, so no batch's own result is handed back.
		final MessageCounts result = new MessageCounts();
		result.setReadCount(readCount);
		result.setTotalCount(totalCount);

		return result;
	}

	@Override
	public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId) throws PersistenceException {
		return loadMessageCountsByThreadId(threadId, userId, null);
	}

	@Override
	public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId, Connection con) throws PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message_db_specific/loadMessageCounts.byThreadId",
				AnnotationMappingFactory.getMap(MessageCounts.class));

		query.setValue("msgmain_pk1", threadId);
		query.setValue("users_pk1", userId);
		query.setVariable("readCount", "readCount");
		query.setVariable("totalCount", "totalCount");

		MessageCounts counts = new QueryLoader<MessageCounts>().loadObject(this, query, con);
		return (counts);
	}

	@Override
	public List<MessageGroupByUserIdWhereColumnEquals> loadMessageGroupByUserIdWhereColumnEquals(String groupByColumn, Id groupByValue, String q,
			ISODate dueDate, List<Id> userList, Id courseId) throws KeyNotFoundException, PersistenceException {
		// groupByColumn and both pk1 strings are passed as template variables, while the search
		// text and the due date are passed as bound values.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
				"discussionboard/message/loadMessageCounts.groupByUserIdWhereColumnEquals",
				AnnotationMappingFactory.getMap(MessageGroupByUserIdWhereColumnEquals.class));

		query.setVariable("groupByColumn", groupByColumn);

		query.setVariable("groupByValue", IdWrapper.getPk1AsSqlString(groupByValue));

		boolean needSearch = false;
		// Search text is lowercased and wrapped in % for a contains-match, bound only when q is
		// not empty.
		if (!StringUtil.isEmpty(q)) {
			needSearch = true;
			query.setValue("q", new StringWrapper("%" + q.toLowerCase() + "%", true));
		}
		query.setVariable("needSearch", needSearch);

		// dueDateBefore is set only when a due date is given; otherwise the variable is left
		// unset.
		if (dueDate != null) {
			query.setVariable("dueDateBefore", true);
			query.setValue("dueDate", dueDate.getCalendar());
		}

		// A null or empty userList leaves filterUser false and user_ids unset.
		boolean filterUser = false;
		if (userList != null && userList.size() != 0) {
			query.setVariable("user_ids", buildIdsList(userList));
			filterUser = true;
		}
		query.setVariable("filterUser", filterUser);

		query.setVariable("course_id", IdWrapper.getPk1AsSqlString(courseId));

		return new QueryLoader<MessageGroupByUserIdWhereColumnEquals>().loadList(this, query, null);
	}

	/**
	 * Parse a list of messages into a proper discussion board thread presentation.
	 *
	 * @param list
	 *            The list of messages to parse into threads.
	 * @param attachments
	 *            The attachments to set into their messages, may be null.
	 * @return a thread hierarchy
	 */
	private BbList<Message> sortIntoThreads(List<Message> list, List<MessageAttachment> attachments) {
		// Works in two passes over the list. The first pass indexes every message by id and
		// collects those without a set parent as thread roots. The second pass appends each reply
		// to its parent. The index must be complete before linking, because a reply can come
		// before its parent in the list.
		Iterator<Message> i;
		Map<Id, Message> messageMap = new HashMap<Id, Message>();
		BbList<Message> topLevelThreadList = new BbList<Message>();

		// A null or empty list returns an empty thread list, and the attachments are then ignored.
		if ((list != null) && (list.size() > 0)) {
			i = list.iterator();
			while (i.hasNext()) {
				Message message = i.next();
				Id parentId = message.getParentId();
				if ((null == parentId) || !parentId.isSet()) {
					topLevelThreadList.add(message);
				}
				messageMap.put(message.getId(), message);
			}

			i = list.iterator();
			while (i.hasNext()) {
				Message message = i.next();
				Id parentId = message.getParentId();
				if ((null != parentId) && (parentId.isSet())) {
					Message parentMsg = messageMap.get(parentId);
					// Replies are appended in list order, so responses keep the caller's load
					// order. A reply whose parent is not in the list is logged and is left out of
					// every thread.
					if (parentMsg != null) {
						parentMsg.appendResponse(message);
					} else {
						String msg = "Possible incorrect forum thread loader. List of forum messages is corrupt/incomplete. Message "
								+ message.getId().toExternalString() + " has parent " + parentId.toExternalString() + ",but is not in passed list.";
						LogServiceFactory.getInstance().logError(msg);
					}
				}
			}

			// Each attachment goes onto the message whose id matches its parent message id. An
			// attachment without a loaded parent is logged and dropped.
			if ((attachments != null) && (attachments.size() > 0)) {
				for (MessageAttachment attach : attachments) {
					Message parentMsg = messageMap.get(attach.getParentMsgId());
					if (parentMsg != null) {
						parentMsg.setAttachment(attach);
					} else {
						String msg = "Possible incorrect forum thread loader. List of forum messages is corrupt/incomplete. Message attachment "
								+ attach.getId().toExternalString() + " has parent " + attach.getParentMsgId().toExternalString()
								+ ",but is not in passed list.";
						LogServiceFactory.getInstance().logError(msg);
					}
				}
			}
		}

		return (topLevelThreadList);
	}

	/**
	 * Helper method to load tags for the provided messages. Note that the
	 * messages that will be returned are the same as the messages that
	 * parameter messages.
	 *
	 * @param messages
	 *            The messages that we will load tags into.
	 * @param isCloud
	 *            whether to load the tag cloud instead of the plain tags
	 * @return the given messages with their tags set.
	 */
	private BbList<Message> loadTagsIntoMessages(BbList<Message> messages, boolean isCloud) {
		// An empty list skips the DAO and is returned unchanged. Otherwise one DAO call covers all
		// messages, and the same list instance is returned with tags set in place.
		if (messages.size() > 0) {
			MessageTagDAO msgTagDAO = new MessageTagDAO();

			// Construct and load tags for the messages.
			List<Id> messageIds = new ArrayList<Id>();
			for (Message msg : messages) {
				messageIds.add(msg.getId());
			}
			Map<Id, List<Tag>> tags;
			if (isCloud) {
				tags = msgTagDAO.loadTagCloudForMessages(messageIds);
			} else {
				tags = msgTagDAO.loadTagsByMessageIds(messageIds);
			}

			// Set the tags into their corresponding messages.
			for (Message msg : messages) {
				// A message with no entry in the returned map gets null tags, since Map.get
				// returns null for an absent key.
				msg.setTags(tags.get(msg.getId()));
			}
		}
		return (messages);
	}

	private void loadTopicInfoIntoMessages(List<Message> messages, Id threadId, Connection con) throws PersistenceException {
		// The thread's top message is the first loaded message whose parent id is not valid. When
		// the rows do not include it, for example under an author filter, it is fetched by
		// threadId through the light, shallow loadById.
		Message topMsg = null;
		for (Message msg : messages) {
			if (!Id.isValid(msg.getParentId())) {
				topMsg = msg;
				break;
			}
		}

		if (topMsg == null) { // top message not found, load by messag id
			topMsg = loadById(threadId, con);
		}

		// Every message must already carry a status, which the status row handler provides. The
		// topic is the top message's subject.
		for (Message msg : messages) {
			msg.getMessageStatus().setTopic(topMsg.getSubject());
		}
	}

	/**
	 * Small inner class that executes the stored procedure to get previous and
	 * next thread Id in a forum
	 *
	 */
	private static class LoadPreviousAndNextThreadIdsInForumQuery extends StoredProcedureQuery {
		/**
		 * The two result ids stay Id.UNSET_ID until processResults runs.
		 */
		Id _forumId = Id.UNSET_ID;
		Id _msgId = Id.UNSET_ID;
		Id _userId = Id.UNSET_ID;
		Id _previous_id = Id.UNSET_ID;
		Id _next_id = Id.UNSET_ID;

		public LoadPreviousAndNextThreadIdsInForumQuery(Id forumId, Id threadId, Id userId) {
			super("get_prev_nxt_threads_in_forum");
			// Validates all three inputs before _init registers any parameters, so a bad id fails
			// without touching the database.
			if (null == forumId || (!forumId.isSet())) {
				throw new IllegalArgumentException("forum_id can not be null or empty");
			}
			if (null == threadId || !threadId.isSet()) {
				throw new IllegalArgumentException("threadId can not be null or empty");
			}
			if (null == userId || !userId.isSet()) {
				throw new IllegalArgumentException("user_id can not be null or empty");
			}
			_forumId = forumId;
			_msgId = threadId;
			_userId = userId;
			_init();
		}

		public Id getPreviousId() {
			return _previous_id;
		}

		public Id getNextId() {
			return _next_id;
		}

		/**
		 * Registers three inputs, then two outputs, in this order. marshallParams binds the inputs
		 * at positions 1 to 3 and finds the outputs through getColumnPosition, so this order fixes
		 * those positions.
		 */
		private void _init() {
			this.addInputParameter("forum_pk1");
			addInputParameter("thread_pk1");
			addInputParameter("users_pk1");
			addOutputParameter("previous_pk1");
			addOutputParameter("next_pk1");

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * blackboard.persist.impl.StoredProcedureQuery#marshallParams(java.sql
		 * .CallableStatement)
		 */
		@Override
		protected void marshallParams(CallableStatement stmt) throws SQLException {
			// getKey gives the long key of each id. All three ids must be PkId instances for the
			// casts to succeed.
			stmt.setLong(1, ((PkId) _forumId).getKey());
			stmt.setLong(2, ((PkId) _msgId).getKey());
			stmt.setLong(3, ((PkId) _userId).getKey());

			// Both outputs are registered as BIGINT, matching the long keys read back in
			// processResults.
			stmt.registerOutParameter(this.getColumnPosition("previous_pk1"), Types.BIGINT);
			stmt.registerOutParameter(this.getColumnPosition("next_pk1"), Types.BIGINT);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * blackboard.persist.impl.StoredProcedureQuery#processResults(java.sql
		 * .CallableStatement)
		 */
		@Override
		public void processResults(CallableStatement stmt) throws SQLException {
			_previous_id = Bb5Util.unmarshallId(stmt, getColumnPosition("previous_pk1"), Message.DATA_TYPE, getContainer());
			_next_id = Bb5Util.unmarshallId(stmt, getColumnPosition("next_pk1"), Message.DATA_TYPE, getContainer());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * blackboard.persist.impl.StoredProcedureQuery#getUseResultSet()
		 */
		@Override
		public boolean getUseResultSet() {
			// false means the results come from the output parameters through processResults, not
			// from a result set.
			return (false);
		}

	}

	/**
	 * Small inner class that simply returns a simple count.
	 *
	 */
	private static class LoadModifiedSinceCountQuery extends SelectQuery {
		/**
		 * Forums arrive already filtered by the loader's enabled-for-user lookup. Entries with a
		 * null or unset id are skipped when the SQL is built.
		 */
		List<Forum> _forums;
		Calendar _calendar;

		/**
		 * Constructor.
		 *
		 * @param forums
		 *            The list of enabled forums to count messages in
		 * @param calendar
		 *            The time in which to count after this date.
		 */
		public LoadModifiedSinceCountQuery(List<Forum> forums, Calendar calendar) {
			_forums = forums;
			_calendar = calendar;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * blackboard.persist.impl.SelectQuery#processRow(java.sql.ResultSet)
		 */
		@Override
		@SuppressWarnings("boxing")
		protected void processRow(ResultSet rst) throws SQLException {
			// An aggregate count without GROUP BY returns exactly one row. Its value becomes the
			// single result that QueryLoader.loadObject hands back.
			this.addResult(rst.getInt(1));
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
		 */
		@Override
		@SuppressWarnings("boxing")
		protected Statement prepareStatement(Connection con) throws SQLException {
			StringBuilder sql = new StringBuilder();

			sql.append("select count(pk1) ").append(" from msg_main m");

			// Adds one placeholder per forum with a set id and removes the trailing comma.
			// Example: forums A, null and B give 'in ( ?,? )', with A bound at 1, B at 2 and the
			// time at 3.
			sql.append(" where forummain_pk1 in ( ");
			int index = 1;
			List<Id> forumIds = new ArrayList<Id>(_forums.size());
			for (Forum forum : _forums) {
				if ((forum != null) && (forum.getId() != null) && (forum.getId().isSet())) {
					sql.append("?,");
					forumIds.add(forum.getId());
				}
			}
			// With no usable forum, the list becomes the literal 0 so that the IN clause is still
			// valid SQL.
			if (forumIds.isEmpty()) {
				sql.append("0");
			} else {
				sql.deleteCharAt(sql.length() - 1);
			}
			sql.append(" ) and ");
			sql.append("m.lifecycle = 'PUBLISHED' and ");
			// Strictly greater than: a message edited exactly at the given time is not counted.
			sql.append("m.last_edit_date > ? ");

			// Forum ids are bound in the same order their placeholders were written, and the
			// calendar takes the next index after them.
			PreparedStatement stmt = con.prepareStatement(sql.toString());
			for (Id id : forumIds) {
				Bb5Util.setId(stmt, index++, id);
			}
			DbUtil.setCalendar(stmt, index++, _calendar);

			return (stmt);
		}
	}

	/**
	 * Small inner class that simply finds all the messages that has been
	 * modified or added.
	 *
	 */
	private static class LoadModifiedSinceQuery extends UnmarshallSelectQuery {
		/**
		 * Uses the same forum and time filter as the count query but returns messages. Only
		 * Subject, id and EditDate are selected, through a filtered map under alias mm.
		 */
		private final List<Forum> _forums;
		private final DbObjectMap _map;
		private final Calendar _calendar;

		private final static String MODIFIED_ALIAS = "mm";
		private static final String[] FIELDS = new String[] { "Subject", "id", "EditDate" };

		LoadModifiedSinceQuery(List<Forum> forums, Calendar calendar) {
			_map = new FilteredDbObjectMap(MessageDbMap.MAP, FIELDS);
			_forums = forums;
			_calendar = calendar;
		}

		@Override
		protected DbUnmarshaller createUnmarshaller() {
			return new DbBbObjectMapUnmarshaller(_map, MODIFIED_ALIAS);
		}

		@Override
		@SuppressWarnings("boxing")
		protected Statement prepareStatement(Connection con) throws SQLException {
			StringBuilder sql = new StringBuilder();

			// Column list and unmarshaller both use the mm alias, so the selected names line up
			// with what DbBbObjectMapUnmarshaller reads.
			sql.append("select ").append(_map.getSelectColumnListSql(MODIFIED_ALIAS));
			sql.append(" from msg_main ").append(MODIFIED_ALIAS);

			sql.append(" where forummain_pk1 in ( ");
			int index = 1;
			List<Id> forumIds = new ArrayList<Id>(_forums.size());
			for (Forum forum : _forums) {
				if ((forum != null) && (forum.getId() != null) && (forum.getId().isSet())) {
					sql.append("?,");
					forumIds.add(forum.getId());
				}
			}
			if (forumIds.isEmpty()) {
				sql.append("0");
			} else {
				sql.deleteCharAt(sql.length() - 1);
			}
			sql.append(" ) and ");
			sql.append(MODIFIED_ALIAS).append(".lifecycle = 'PUBLISHED' and ");
			sql.append(MODIFIED_ALIAS).append(".last_edit_date > ? ");

			PreparedStatement stmt = con.prepareStatement(sql.toString());
			for (Id id : forumIds) {
				Bb5Util.setId(stmt, index++, id);
			}
			DbUtil.setCalendar(stmt, index++, _calendar);

			return (stmt);
		}
	}

	/**
	 * Inner class that executes a query to heavy load a message with its
	 * attachment for a given message id.
	 *
	 */
	private static class HeavyLoadByIdQuery extends UnmarshallSelectQuery {
		Id _id = null;

		/**
		 * Constructor.
		 * 
		 * @param id
		 *            The message's universal id.
		 */
		public HeavyLoadByIdQuery(Id id) {
			_id = id;
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
		 */
		@Override
		protected DbUnmarshaller createUnmarshaller() {
			// Attachment columns are read under alias a and set into the message's Attachment
			// property.
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "m");
			um.addNestedMapping("Attachment", MessageAttachmentDbMap.MAP, "a");
			return um;
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#prepareStatement(java.sql.Connection)
		 */
		@Override
		protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql("m")).append(",");
			sql.append("       ").append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("a"));
			sql.append(" FROM ").append(MessageDbMap.MAP.getTableName()).append(" m");
			// A LEFT JOIN keeps a message that has no attachment; its attachment columns come back
			// null.
			sql.append("      LEFT JOIN ").append(MessageAttachmentDbMap.MAP.getTableName());
			sql.append(" a ON m.pk1 = a.msgmain_pk1");

			sql.append(" WHERE m.pk1 = ?");

			// The id is checked before the statement is prepared, so an unset id fails before the
			// connection is used.
			_id.assertIsSet();

			PreparedStatement stmt = con.prepareStatement(sql.toString());

			Bb5Util.setId(stmt, 1, _id);

			return (stmt);
		}

	}

	/**
	 * Inner class that executes a query to heavy load the top level messages
	 * with their attachments for a given forum id, ordered by creation date.
	 *
	 */
	private static class HeavyNotDeepLoadByForumIdQuery extends UnmarshallSelectQuery {
		/**
		 * Same shape as HeavyLoadByIdQuery, but filtered on forum and null parent instead of on
		 * the message key.
		 */
		Id _forumId = null;

		/**
		 * Constructor.
		 * 
		 * @param forumId
		 *            The forum's universal id.
		 */
		public HeavyNotDeepLoadByForumIdQuery(Id forumId) {
			_forumId = forumId;
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
		 */
		@Override
		protected DbUnmarshaller createUnmarshaller() {
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "m");
			um.addNestedMapping("Attachment", MessageAttachmentDbMap.MAP, "a");
			return um;
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#prepareStatement(java.sql.Connection)
		 */
		@Override
		protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql("m")).append(",");
			sql.append("       ").append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("a"));
			sql.append(" FROM ").append(MessageDbMap.MAP.getTableName()).append(" m");
			sql.append("      LEFT JOIN ").append(MessageAttachmentDbMap.MAP.getTableName());
			sql.append(" a ON m.pk1 = a.msgmain_pk1");

			sql.append(" WHERE m.forummain_pk1 = ?");
			sql.append("       AND m.msgmain_pk1 IS NULL");
			sql.append(" ORDER BY m.dtcreated");

			_forumId.assertIsSet();

			PreparedStatement stmt = con.prepareStatement(sql.toString());

			Bb5Util.setId(stmt, 1, _forumId);

			return (stmt);
		}
	}

	/**
	 * Selects the direct replies (msgmain_pk1 equal to the given id) ordered by creation time,
	 * with no table alias and no attachments.
	 */
	private static class LoadResponsesByIdQuery extends UnmarshallSelectQuery {
		Id _msgId = null;

		/**
		 * Constructor.
		 * 
		 * @param msgId
		 *            The parent message's universal id.
		 */
		public LoadResponsesByIdQuery(Id msgId) {
			_msgId = msgId;
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
		 */
		@Override
		protected DbUnmarshaller createUnmarshaller() {
			return new DbBbObjectMapUnmarshaller(MessageDbMap.MAP);
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#prepareStatement(java.sql.Connection)
		 */
		@Override
		protected Statement prepareStatement(Connection con) throws SQLException {
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql());
			sql.append(" FROM ").append(MessageDbMap.MAP.getTableName());

			sql.append(" WHERE msgmain_pk1 = ?");
			sql.append(" ORDER BY dtcreated");

			PreparedStatement stmt = con.prepareStatement(sql.toString());

			Bb5Util.setId(stmt, 1, _msgId);

			return (stmt);
		}

	}

	/**
	 * Finds the top message of the thread that a given message belongs to, through the subquery
	 * built below.
	 */
	private static class LoadTopThreadByIdQuery extends UnmarshallSelectQuery {
		Id _msgId = null;

		/**
		 * Constructor.
		 *
		 * @param msgId
		 *            The message's universal id.
		 */
		public LoadTopThreadByIdQuery(Id msgId) {
			_msgId = msgId;
		}

		/**
		 *
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
		 */
		@Override
		protected DbUnmarshaller createUnmarshaller() {
			return new DbBbObjectMapUnmarshaller(MessageDbMap.MAP);
		}

		/**
		 *
		 * @see
		 * blackboard.persist.impl.UnmarshallSelectQuery#prepareStatement(java.sql.Connection)
		 */
		@Override
		protected Statement prepareStatement(Connection con) throws SQLException {
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql());
			sql.append(" FROM ").append(MessageDbMap.MAP.getTableName());

			sql.append(" WHERE pk1 = (SELECT ");
			DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
			// The inner select takes the message's stored thread_pk1, falling back to
			// msg_ancestor_pk1 of the same id when that is null, through the dialect's isNull
			// rendering. Both placeholders therefore receive _msgId: first the function argument,
			// then child.pk1.
			sql.append(functions.isNull().render("child.thread_pk1", MessageDbLoaderImpl.getFunction(_bbDatabase, "msg_ancestor_pk1", "?")));
			sql.append(THREAD_PK1_CLAUSE);
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			Bb5Util.setId(stmt, 1, _msgId);
			Bb5Util.setId(stmt, 2, _msgId);

			return (stmt);
		}
	}

	/**
	 * Inner class that executes a stored procedure to find the messages for a
	 * given parent message and create an array of all of these messages.
	 */
	@Deprecated
	private static class LoadMessagesAndStatusQuery extends CursorResultStoredProcedureQuery {
		/**
		 * Collects one Message per cursor row, each with a nested Status built from the same row.
		 */
		private final List<Message> _messList = new ArrayList<Message>();
		final String _messageFields[] = new String[] { "id", "Subject", "EditDate", "PostedName", "PostAsAnonymous", "ParentId", "Lifecycle", "UserId" };
		final String _statusFields[] = new String[] { "Ancestor_Distance", "Parent_Position", "Read_Ind", "Important_Ind", "Attachment_Ind" };

		Id _msgId = Id.UNSET_ID;
		Id _user_id = Id.UNSET_ID;
		boolean _replies = false;
		FilteredDbObjectMap _messageMap;
		FilteredDbObjectMap _statusMap;

		/**
		 * Constructor.
		 * 
		 * @param msg_id
		 *            The parent message's universal id.
		 * @param replies
		 *            true for the replies below the message, false for the message itself.
		 */
		public LoadMessagesAndStatusQuery(Id msg_id, Id user_id, boolean replies) {
			super("get_parent_msg_by_pid", "msg_cursor");
			_msgId = msg_id;
			_user_id = user_id;
			_replies = replies;
			_init();
		}

		private void _init() {
			// The name of the first input parameter depends on _replies: pid when loading replies,
			// p1 when loading the message itself.
			addInputParameter(_replies ? "pid" : "p1");
			addInputParameter("users_pk1");

			_messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);
			_statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
			_statusMap.setMarshallPrimaryKeys(false);
		}

		private DbUnmarshaller createUnmarshaller() {
			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_messageMap);
			// Status fields are read without a prefix from the same row and stored as the
			// message's Status.
			um.addNestedMapping("Status", _statusMap, "");
			return um;
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.CursorResultStoredProcedureQuery#marshallInputParams(java.sql.CallableStatement)
		 */
		@Override
		protected void marshallInputParams(CallableStatement stmt) throws SQLException {
			stmt.setInt(1, ((PkId) _msgId).getPk1());

			// A null or unset user binds SQL NULL. The check compares against the UNSET_ID
			// instance by reference.
			if ((_user_id != Id.UNSET_ID) && (_user_id != null)) {
				stmt.setInt(2, ((PkId) _user_id).getPk1());
			} else {
				stmt.setNull(2, Types.NULL);
			}
		}

		/**
		 * 
		 * @see
		 * blackboard.persist.impl.CursorResultStoredProcedureQuery#processResults(java.sql.ResultSet)
		 */
		@Override
		public void processResults(ResultSet rst) throws SQLException, PersistenceException {
			DbUnmarshaller um = createUnmarshaller();
			um.init(getContainer(), rst);
			// The do/while unmarshalls the current row before advancing, so the result set must
			// already be on its first row when this method is called.
			do {
				_messList.add((Message) um.unmarshall());
			} while (rst.next());
		}

		public List<Message> getResult() {
			return (_messList);
		}
	}

	/**
	 * Inner class that selects messages by ids, by user and forum or thread,
	 * by thread, or by search criteria.
	 */
	@Deprecated
	private static class CollectMessageQuery extends UnmarshallSelectQuery {
		/**
		 * Which fields are set decides the SQL branch: message ids, user with forum, user with
		 * thread, thread alone, or search keyword and scope.
		 */
		Id _thread_id = Id.UNSET_ID;
		Id _user_id = Id.UNSET_ID;
		Id _forum_id = Id.UNSET_ID;
		Id _scope_pk1 = Id.UNSET_ID;
		String _msg_ids = null;
		String _key_word = null;
		String _start_date = null;
		String _end_date = null;
		String _scope_level = null;
		FilteredDbObjectMap _messageMap;
		FilteredDbObjectMap _statusMap;
		/**
		 * Start and end strings are parsed with this pattern (year-month-day, 24-hour time with
		 * seconds). A parse failure becomes KeyNotFoundException in prepareStatement.
		 */
		SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		final String _messageFields[] = new String[] { "id", "Subject", "PostDate", "PostedName", "Body", "Lifecycle", "ForumId" };
		final String _statusFields[] = new String[] { "topic", "Average_Rating" };

		public CollectMessageQuery(String msg_ids, Id user_id, Id thread_id, Id forum_id) {
			_msg_ids = msg_ids;
			_user_id = user_id;
			_forum_id = forum_id;
			_thread_id = thread_id;
			_messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);
			_statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
			_statusMap.setMarshallPrimaryKeys(false);
		}

		public CollectMessageQuery(Id user_id, String key_word, String start_date, String end_date, String scope_level, Id scope_pk1) {
			_user_id = user_id;
			_key_word = key_word.toLowerCase();
			_start_date = start_date;
			_end_date = end_date;
			_scope_level = scope_level;
			_scope_pk1 = scope_pk1;
			_messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);
			_statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
			_statusMap.setMarshallPrimaryKeys(false);
		}

		@Override
		protected DbUnmarshaller createUnmarshaller() {

			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_messageMap, "m");
			um.addNestedMapping("Status", _statusMap, "");
			return um;
		}

		@Override
		protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
			PreparedStatement stmt = null;
			// Two passes over the same builder. The first, with stmt null, only assembles and
			// prepares the SQL. The second walks the same branches and binds values with a running
			// index. A clause added in one pass must be matched by its binds in the same order in
			// the other, or placeholders and values fall out of step.
			try {
				stmt = prepareStatement(con, null);
				return (prepareStatement(con, stmt));
			} catch (ParseException pe) {
				throw new KeyNotFoundException(pe);
			}

		}

		/**
		 * Rebuilds a comma separated list of message pks from the parsed
		 * numbers so that only numeric values are placed into the SQL text.
		 */
		private static String toNumericIdList(String msgIds) throws SQLException {
			// Example: ' 12,7 ' gives '12, 7', while 'abc' throws SQLException, so no raw text
			// from the caller is placed in the SQL.
			StringBuilder ids = new StringBuilder();
			for (String id : msgIds.split(",")) {
				if (ids.length() > 0) {
					ids.append(", ");
				}
				try {
					ids.append(Long.parseLong(id.trim()));
				} catch (NumberFormatException e) {
					throw new SQLException("Invalid message id: " + id, e);
				}
			}
			return ids.toString();
		}

		@SuppressWarnings("boxing")
		private PreparedStatement prepareStatement(Connection con, PreparedStatement stmt) throws ParseException, SQLException {
			StringBuilder sql = new StringBuilder();
			StringBuilder sub_sql = new StringBuilder();
			int bind_var = 0;
			DbType dbType = _bbDatabase.getType();
			DbTypeDML dbDML = dbType.getDML();
			// Thread without user: a recursive CTE gathers the thread message and every
			// descendant. The CTE comes first in the SQL, so the thread id is the first bind.
			if ((_thread_id != null) && (_thread_id.isSet()) && ((_user_id == null) || !_user_id.isSet())) {
				sql.append(dbDML.getRecursiveCTEWithStatement());
				sql.append(" thread_msgs(pk1, msgmain_pk1) as ( ");
				sql.append(" select pk1, msgmain_pk1 from msg_main where pk1 = ?");
				sql.append(" union all");
				sql.append(" select m.pk1, m.msgmain_pk1 from msg_main m inner join thread_msgs t on t.pk1 = m.msgmain_pk1");
				sql.append(" )");
				if (null != stmt) {
					bind_var++;
					Bb5Util.setId(stmt, bind_var, _thread_id);
				}
			}
			sql.append("SELECT ").append(_messageMap.getSelectColumnListSql("m"));
			sql.append(", ");
			// The rating comes from the msg_rating function. The topic is the subject of row a,
			// which the WHERE clause ties to msg_ancestor_pk1 of the message.
			sql.append(MessageDbLoaderImpl.getFunction(_bbDatabase, "msg_rating", "m.pk1"));
			sql.append(" AS ").append("Average_Rating");
			sql.append(", a.subject as topic");
			sql.append(" from  msg_main m, msg_main a where ");

			// Search branch, entered when a keyword is present or a scope level is given. Each
			// condition ends in 'and' so that the later 'a.pk1 = ...' completes the chain. The
			// keyword is matched against text, posted name and subject, with the same %keyword%
			// bound three times.
			if (((_key_word != null) && (!_key_word.equals(""))) || (_scope_level != null)) {
				if ((_key_word != null) && (!_key_word.equals(""))) {
					sql.append(" (LOWER(m.MSG_TEXT) LIKE ").append("?");
					sql.append(" OR LOWER(m.POSTED_NAME) LIKE ").append("?");
					sql.append(" OR LOWER(m.SUBJECT) LIKE ").append("?").append(" ) and ");
					String keyword_lower = _key_word.toLowerCase();

					if (null != stmt) {
						bind_var++;
						DbUtil.setString(stmt, bind_var, "%" + keyword_lower + "%");
						bind_var++;
						DbUtil.setString(stmt, bind_var, "%" + keyword_lower + "%");
						bind_var++;
						DbUtil.setString(stmt, bind_var, "%" + keyword_lower + "%");
					}
				}

				// Date bounds are inclusive on both ends. An empty string is treated like null and
				// adds no bound.
				if ((_start_date != null) && (!"".equals(_start_date))) {
					sql.append(" m.posted_date >= ? and ");
					if (null != stmt) {
						Calendar startDate = Calendar.getInstance();
						startDate.setTime(_dateFormat.parse(_start_date));
						bind_var++;
						DbUtil.setCalendar(stmt, bind_var, startDate);
					}
				}

				if ((_end_date != null) && (!"".equals(_end_date))) {
					sql.append(" m.posted_date <= ? and ");
					if (null != stmt) {
						Calendar endDate = Calendar.getInstance();
						endDate.setTime(_dateFormat.parse(_end_date));
						bind_var++;
						DbUtil.setCalendar(stmt, bind_var, endDate);
					}
				}
			} else if (_msg_ids != null) {
				// Used only when not searching. The numeric list is held in sub_sql and appended
				// after the ancestor join condition.
				sub_sql.append(" and m.pk1 in ( ").append(toNumericIdList(_msg_ids)).append(" ) ");
			}

			sql.append(" a.pk1 = ");
			sql.append(MessageDbLoaderImpl.getFunction(_bbDatabase, "msg_ancestor_pk1", "m.pk1"));

			if (sub_sql.length() > 0) {
				sql.append(sub_sql);
			}

			StringBuilder scope_sql = new StringBuilder();

			// In search mode the scope conditions are: thread compares the ancestor key, forum
			// compares the forum key, and conference and course go through forum_main and
			// conference_main subqueries. Each takes one bind for _scope_pk1.
			if (((_key_word != null) && (!_key_word.equals(""))) || (_scope_level != null)) {
				if (_scope_level.equals("thread")) {
					scope_sql.append(" ");
					scope_sql.append(MessageDbLoaderImpl.getFunction(_bbDatabase, "msg_ancestor_pk1", "m.pk1"));
					scope_sql.append(" = ? ");

				} else if (_scope_level.equals("forum")) {
					scope_sql.append(" m.forummain_pk1 = ? ");
				} else if (_scope_level.equals("conference")) {
					scope_sql.append(" m.forummain_pk1 in (select pk1 from forum_main where confmain_pk1 = ?)");
				} else if (_scope_level.equals("course")) {
					scope_sql.append(" m.forummain_pk1 in (select fm.pk1 from forum_main fm inner join conference_main cm on fm.confmain_pk1 = cm.pk1 where cm.crsmain_pk1 = ?)");
				}
				if (null != stmt) {
					bind_var++;
					Bb5Util.setId(stmt, bind_var, _scope_pk1);
				}
			} else if ((_msg_ids == null) && (_user_id != null) && (_user_id.isSet()) && (_forum_id != null) && (_forum_id.isSet())) {
				// User plus forum applies only without message ids. It binds user, then forum, in
				// text order.
				scope_sql.append(" m.users_pk1 = ? and m.lifecycle = 'PUBLISHED' and m.forummain_pk1 = ?");
				if (null != stmt) {
					bind_var++;
					Bb5Util.setId(stmt, bind_var, _user_id);
					bind_var++;
					Bb5Util.setId(stmt, bind_var, _forum_id);
				}
			} else if ((_user_id != null) && (_user_id.isSet()) && (_thread_id != null) && (_thread_id.isSet())) {
				// User plus thread binds user, then thread, matching the order of the two
				// placeholders.
				scope_sql.append(" m.users_pk1 = ? and m.lifecycle = 'PUBLISHED' and  ");
				scope_sql.append(MessageDbLoaderImpl.getFunction(_bbDatabase, "msg_ancestor_pk1", "m.pk1"));
				scope_sql.append(" = ? ");
				if (null != stmt) {
					bind_var++;
					Bb5Util.setId(stmt, bind_var, _user_id);
					bind_var++;
					Bb5Util.setId(stmt, bind_var, _thread_id);
				}
			} else if ((_thread_id != null) && (_thread_id.isSet())) {
				// Thread alone reuses the CTE built at the start, so no further bind is needed.
				scope_sql.append(" m.pk1 in ( select pk1 from thread_msgs )");
			}

			// A scope condition, when present, is joined with ' and ' after the ancestor clause
			// and any id list.
			if (scope_sql.length() > 0) {
				sql.append(" and " + scope_sql);
			}

			sql.append(" order by m__pk1 desc");

			// The first pass prepares the statement. The second returns the same statement after
			// binding, and the SQL it rebuilt is discarded.
			if (null == stmt) {
				return (con.prepareStatement(sql.toString()));
			} else {
				return stmt;
			}
		}
	}

	/**
	 * Inner class that selects the top level threads of a given forum together
	 * with their total, read and view counts.
	 */
	@Deprecated
	private static class LoadTopThreadAndStatusQuery extends UnmarshallSelectQuery {
		/**
		 * The three status fields are read without a prefix from the count subqueries. Message
		 * fields come from alias m.
		 */
		Id _forum_id = Id.UNSET_ID;
		Id _user_id = Id.UNSET_ID;
		FilteredDbObjectMap _statusMap;
		FilteredDbObjectMap _messageMap;

		final String _statusFields[] = new String[] { "TotalCount", "ReadCount", "Total_Views" };
		final String _messageFields[] = new String[] { "id", "ForumId", "UserId", "Lifecycle", "Subject", "IsThreadLocked", "PostedName", "EditDate",
				"PostAsAnonymous" };

		public LoadTopThreadAndStatusQuery(Id forum_id, Id user_id) {
			_forum_id = forum_id;
			_user_id = user_id;

			_statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
			_statusMap.setMarshallPrimaryKeys(false);
			_messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);
		}

		@Override
		protected DbUnmarshaller createUnmarshaller() {

			DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_messageMap, "m");
			um.addNestedMapping("Status", _statusMap, "");
			return um;
		}

		@SuppressWarnings("boxing")
		@Override
		protected Statement prepareStatement(Connection con) throws SQLException {
			StringBuilder sql = new StringBuilder();
			DbType dbType = _bbDatabase.getType();
			DbTypeDML dbDML = dbType.getDML();
			// The recursive CTE tags every message in the forum's threads with its root's pk1 as
			// thread_pk1, starting from the top-level messages.
			sql.append(dbDML.getRecursiveCTEWithStatement());
			sql.append(" thread_msgs(pk1, thread_pk1, lifecycle, users_pk1) as ( ");
			sql.append(" select pk1, pk1 as thread_pk1, lifecycle, users_pk1 from msg_main where forummain_pk1 = ? and msgmain_pk1 is null");
			sql.append(" union all");
			sql.append(" select m.pk1, t.thread_pk1, m.lifecycle, m.users_pk1 from msg_main m inner join thread_msgs t on t.pk1 = m.msgmain_pk1");
			sql.append(" )");
			sql.append("SELECT cq1.TotalCount, cq2.ReadCount, cq3.Total_Views, ");
			sql.append(_messageMap.getSelectColumnListSql("m"));
			sql.append(" from  msg_main m ");

			sql.append(" left join ( ");
			// TotalCount counts a thread's replies, meaning rows whose thread_pk1 differs from
			// their own pk1. It counts published, hidden and unavailable replies plus the user's
			// own drafts.
			sql.append("  select t.thread_pk1, count( t.pk1 ) as TotalCount from thread_msgs t ");
			sql.append("  where t.thread_pk1 != t.pk1 and (( t.lifecycle = 'DRAFT' and t.users_pk1 = ? ) or t.lifecycle in ('PUBLISHED', 'HIDDEN', 'UNAVAILABLE'))");
			sql.append("  group by t.thread_pk1 ) cq1 on ( cq1.thread_pk1 = m.pk1 ) ");

			sql.append(" left join ( ");
			// ReadCount counts those same visible replies for which the user has a user_msg_state
			// row with a positive read count.
			sql.append("  select t.thread_pk1, count( u.pk1 ) as ReadCount from thread_msgs t ");
			sql.append("  left join user_msg_state u on ( u.msgmain_pk1 = t.pk1 ) ");
			sql.append("  where t.thread_pk1 != t.pk1 and (( t.lifecycle = 'DRAFT' and t.users_pk1 = ? ) or t.lifecycle in ('PUBLISHED', 'HIDDEN', 'UNAVAILABLE'))");
			sql.append("   and u.users_pk1 = ? and u.msg_read_count is not null and u.msg_read_count > 0 ");
			sql.append("  group by t.thread_pk1 ) cq2 on ( cq2.thread_pk1 = m.pk1  )");

			// Total_Views is the user's own msg_read_count on the top message itself, not a sum
			// over the replies.
			sql.append("LEFT JOIN (select m4.pk1, u.msg_read_count as Total_Views from msg_main m4 left join user_msg_state ");
			sql.append("u on u.msgmain_pk1 = m4.pk1 where  m4.forummain_pk1= ?  AND u.users_pk1 = ? AND m4.msgmain_pk1 IS NULL ");
			sql.append("and (m4.lifecycle in ('PUBLISHED','HIDDEN','UNAVAILABLE') OR (m4.lifecycle = 'DRAFT' AND m4.users_pk1 = ? )) and u.msg_read_count is not null) cq3 on m.pk1=cq3.pk1 ");
			// Top messages the user may see: published, hidden or unavailable ones, plus the
			// user's own DRAFT or REJECTED ones.
			sql.append("where m.forummain_pk1= ?  ");
			sql.append("AND m.msgmain_pk1 IS NULL and ( m.lifecycle in ('PUBLISHED','HIDDEN','UNAVAILABLE') OR (m.lifecycle in ('DRAFT', 'REJECTED') AND m.users_pk1 = ? ))  ORDER BY m.dtcreated");

			PreparedStatement stmt = con.prepareStatement(sql.toString());
			// Nine placeholders in text order: forum (CTE); user (TotalCount draft); user and user
			// (ReadCount draft and reader); forum, user, user (Total_Views); forum and user (outer
			// filter).
			int bindCount = 1;
			Bb5Util.setId(stmt, bindCount++, _forum_id);
			Bb5Util.setId(stmt, bindCount++, _user_id);
			Bb5Util.setId(stmt, bindCount++, _user_id);
			Bb5Util.setId(stmt, bindCount++, _user_id);
			Bb5Util.setId(stmt, bindCount++, _forum_id);
			Bb5Util.setId(stmt, bindCount++, _user_id);
			Bb5Util.setId(stmt, bindCount++, _user_id);
			Bb5Util.setId(stmt, bindCount++, _forum_id);
			Bb5Util.setId(stmt, bindCount++, _user_id);

			return (stmt);
		}
	}

	/**
	 * Runs query without a specified connection.
	 * 
	 * @param query
	 *            The query to run.
	 * @throws PersistenceException
	 *             if database error.
	 */
	private void runQuery(Query query) throws PersistenceException {
		runQuery(query, null);
	}

	/**
	 * Runs query with specified connection.
	 * 
	 * @param query
	 *            The query to run.
	 * @param con
	 *            The connection to use to run the query.
	 * @throws PersistenceException
	 *             if database error.
	 */
	private void runQuery(final Query query, final Connection con) throws PersistenceException {
		try {
			// Runs the query inside AccessController.doPrivileged, so permission checks stop at
			// this code's protection domain.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws Exception {
					_pm.runDbQuery(query, con);
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			// A checked failure arrives wrapped in PrivilegedActionException and is rethrown with
			// its cause as a PersistenceException.
			throw new PersistenceException(e.getCause());
		}
	}

	public static FilteredDbObjectMap getFilteredUserMap() {
		// Returns a new filtered map on each call, holding only the user id and the name fields.
		String[] fields = new String[] { "id", "Title", "FamilyName", "MiddleName", "GivenName", "OtherName", "Suffix" };
		return (new FilteredDbObjectMap(UserDbMap.MAP, fields));
	}

	/**
	 * Flattens a list of Message PKs into String
	 *
	 * @param msgIds
	 * @return a formatted string from a list of Message PKs
	 */
	private String buildIdsList(List<Id> msgIds) {

		// Each id is rendered by IdWrapper.getPk1AsSqlString and joined with ', '. An empty list
		// gives an empty string.
		StringBuilder msgIdString = new StringBuilder();
		int i = 0;
		for (Id id : msgIds) {
			if (i > 0) {
				msgIdString.append(", ");
			}
			msgIdString.append(IdWrapper.getPk1AsSqlString(id));
			i++;
		}

		return msgIdString.toString();
	}

	/**
	 * Convert a comma separated string of PKs into Ids list
	 *
	 * @param msgIds
	 * @return a list of Ids
	 * @throws PersistenceException
	 */
	private List<Id> convertToIdsList(String msgIds) throws PersistenceException {

		List<Id> result = new ArrayList<Id>();
		// The pattern allows spaces around commas, so '12, 34 ,56' gives three ids. A non-numeric
		// or empty entry makes Long.valueOf throw NumberFormatException, which is not wrapped.
		String[] ids = msgIds.split("\\s*,\\s*");
		for (String id : ids) {
			// The ids carry NULL_DATA_TYPE. Only their keys are used afterwards, by buildIdsList.
			result.add(PkId.generateId(DataType.NULL_DATA_TYPE, Long.valueOf(id).longValue()));
		}

		return result;
	}

	@Override
	public Message loadByForumIdAndLinkRefId(Id forumId, String linkRefId) throws PersistenceException {
		// Both conditions must match. loadObject decides what happens when no row matches.
		SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
		query.addWhere("ForumId", forumId);
		query.addWhere("Linkrefid", linkRefId);
		return super.loadObject(query, null);
	}

	@Override
	public List<Message> loadByForumIdAndGradeColumnDeletedStatus(Id forumId, boolean deleted) throws PersistenceException {
		// Joins each message to its gradable item by link reference, then to its forum and
		// conference, and to gradable items by course.
		SimpleJoinQuery query = new SimpleJoinQuery(MessageDbMap.MAP, MESSAGE_ALIAS);
		query.setSingleObject(true);
		query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class), GRADEBOOK_MAIN_ALIAS,
				"linkId", "Linkrefid", false);
		query.addJoin(SimpleJoinQuery.JoinType.Inner, ForumDbMap.MAP, FORUM_ALIAS, "id", "ForumId", false);
		query.addJoin(SimpleJoinQuery.JoinType.Inner, ConferenceDbMap.MAP, CONFERENCE_ALIAS, "id", FORUM_ALIAS, "ConferenceId", false);
		query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class), GRADEBOOK_MAIN_ALIAS,
				"courseId", CONFERENCE_ALIAS, "CourseId", false);

		Criteria c = query.getCriteria();
		// Restricts to the forum, to conferences with a course and no group, and to gradable items
		// whose deleted flag equals the argument.
		c.add(c.createBuilder(MESSAGE_ALIAS).equal("ForumId", forumId));
		c.add(c.createBuilder(CONFERENCE_ALIAS).isNotNull("CourseId"));
		c.add(c.createBuilder(CONFERENCE_ALIAS).isNull("GroupId"));
		c.add(c.createBuilder().equal("deleted", Boolean.valueOf(deleted)));

		return super.loadList(query, null);
	}

	@Override
	public List<Message> loadByMessageIdsAndGradeColumnDeletedStatus(Id courseId, Id[] messageIds, boolean deleted) throws PersistenceException {
		// Joins each message to its gradable item through the link reference only; course and
		// deletion are filtered on the gradable item.
		SimpleJoinQuery query = new SimpleJoinQuery(MessageDbMap.MAP, MESSAGE_ALIAS);
		query.setSingleObject(true);
		query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class), GRADEBOOK_MAIN_ALIAS,
				"linkId", "Linkrefid", false);

		Criteria c = query.getCriteria();
		c.add(c.createBuilder().in("id", (Object[]) messageIds));
		c.add(c.createBuilder().equal("deleted", Boolean.valueOf(deleted)));
		c.add(c.createBuilder().equal("courseId", courseId));

		return super.loadList(query, null);
	}

	@Override
	public DataList<Message> loadMessageTreeByForumId(Id forumId, Connection con) throws PersistenceException {
		// The assertion only fires when assertions are enabled. The connection is handed straight
		// to _pm.runDbQuery.
		assert con != null : "loadMessageTree requires a non-null connection to be passed in";
		LoadMessageTreeQuery query = new LoadMessageTreeQuery(forumId);
		_pm.runDbQuery(query, con);
		return query.getResults();
	}

	private static class LoadMessageTreeQuery extends DataListSelectQuery<Message> {

		private Id _forumId = Id.UNSET_ID;

		public LoadMessageTreeQuery(Id forumId) {
			// Message columns are read under alias ts and attachment columns under ma, set into
			// the Attachment property.
			super(new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "ts"), "Attachment", MessageAttachmentDbMap.MAP, "ma");
			_forumId = forumId;
		}

		/**
		 * Get the PreparedStatement to use to retrieve this Message tree.
		 *
		 * @param con
		 *            - SQL connection
		 * @return - PreparedStatement to use to retrieve the Message tree
		 * @throws SQLException
		 *             - database error
		 */
		@Override
		protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
			StringBuilder sql = new StringBuilder();
			DbTypeFunctions functions = this.getBbDatabase().getType().getFunctions();
			SQLFunction concatFunction = functions.getFunction("concat");
			SQLFunction castFunction = functions.getFunction("cast");
			DbType dbType = _bbDatabase.getType();
			DbTypeDML dbDML = dbType.getDML();
			sql.append(dbDML.getRecursiveCTEWithStatement());
			sql.append(" thread_msgs( ");
			sql.append(MessageDbMap.MAP.getSelectColumnListSql()).append(", path )");
			// The anchor rows are the forum's top-level messages, each with a path holding its own
			// pk1 as a string.
			sql.append(" AS").append(" ( ").append("  SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql());
			sql.append("  , ").append(castFunction.render("pk1", "string")).append(" as path");
			sql.append("  FROM ").append(MessageDbMap.MAP.getTableName()).append("  WHERE forummain_pk1 = ? ");
			sql.append("  AND msgmain_pk1 IS NULL").append("  UNION ALL").append("  SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql("m"));
			sql.append("  , ");
			// Each reply's path is its parent's path plus '>' and its own pk1, cast back to
			// string. For example, a reply 12 under thread 5 gets '5>12'.
			String pathString = concatFunction.render("path", "'>'", castFunction.render("m.pk1", "string"));
			pathString = castFunction.render(pathString, "string");
			sql.append(pathString);
			sql.append("  FROM ").append(MessageDbMap.MAP.getTableName("m"));
			sql.append("  INNER JOIN thread_msgs t ON t.pk1 = m.msgmain_pk1 ").append(" ) ").append(" SELECT ");
			// A LEFT JOIN keeps messages without attachments.
			sql.append(MessageDbMap.MAP.getSelectColumnListSql("ts")).append(" , ").append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("ma"));
			sql.append(" FROM thread_msgs ts ");
			sql.append(" LEFT JOIN ");
			sql.append(MessageAttachmentDbMap.MAP.getTableName("ma"));
			sql.append(" ON ts.pk1 = ma.msgmain_pk1 ");
			// Ordering is by path text, so every message follows its ancestors and each thread
			// stays together. Siblings sort by the text of their keys, so '5>12' comes before
			// '5>9'.
			sql.append(" ORDER BY path ");
			// The statement is forward-only and read-only, with a fetch size of 128 rows per round
			// trip.
			PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(128);
			// The JDBC query timeout is in seconds, so the limit is 1200 seconds, twenty minutes.
			stmt.setQueryTimeout(1200);
			Bb5Util.setId(stmt, 1, _forumId);
			return stmt;
		}
	}

	@Override
	public DataList<Message> loadTopThreadsByForumId(Id forumId, Connection con) throws PersistenceException {
		// The caller must pass an open connection, as in loadMessageTreeByForumId.
		assert con != null : "loadTopThreadsByForumId requires a non-null connection to be passed in";
		LoadTopThreadsQuery query = new LoadTopThreadsQuery(forumId);
		_pm.runDbQuery(query, con);
		return query.getResults();
	}

	private static class LoadTopThreadsQuery extends DataListSelectQuery<Message> {

		Id _forumId = null;

		public LoadTopThreadsQuery(Id forumId) {
			// The SQL matches HeavyNotDeepLoadByForumIdQuery, but results come back as a DataList
			// read forward-only.
			super(new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "m"), "Attachment", MessageAttachmentDbMap.MAP, "a");
			_forumId = forumId;
		}

		@Override
		protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql("m")).append(",");
			sql.append("       ").append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("a"));
			sql.append(" FROM ").append(MessageDbMap.MAP.getTableName()).append(" m");
			sql.append("      LEFT JOIN ").append(MessageAttachmentDbMap.MAP.getTableName());
			sql.append(" a ON m.pk1 = a.msgmain_pk1");

			sql.append(" WHERE m.forummain_pk1 = ?");
			sql.append("       AND m.msgmain_pk1 IS NULL");
			sql.append(" ORDER BY m.dtcreated");

			// Rows are fetched 128 at a time, with a timeout of 600 seconds.
			PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(128);
			stmt.setQueryTimeout(600);
			Bb5Util.setId(stmt, 1, _forumId);

			return (stmt);
		}
	}

	@Override
	public List<Message> loadTopByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId, List<Message.MessageLifecycle> mls) throws KeyNotFoundException,
			PersistenceException {
		return loadTopByForumIdAndUsrIdAndLifeCycle(forumId, userId, mls, (Connection) null);
	}

	@Override
	public List<Message> loadTopByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId, List<Message.MessageLifecycle> mls, Connection con)
			throws KeyNotFoundException, PersistenceException {
		loadTopByForumIdAndUsrIdAndLifeCycleQuery query = new loadTopByForumIdAndUsrIdAndLifeCycleQuery(forumId, userId, mls);
		return (super.loadList(query, con));
	}

	private static class loadTopByForumIdAndUsrIdAndLifeCycleQuery extends UnmarshallSelectQuery {

		/**
		 * Every column of MessageDbMap is read, with no table alias.
		 */
		private static final DbObjectMap MAP = MessageDbMap.MAP;
		private final List<Message.MessageLifecycle> _mls;
		private final Id _forumId;
		private final Id _userId;

		loadTopByForumIdAndUsrIdAndLifeCycleQuery(Id forumId, Id userId, List<Message.MessageLifecycle> mls) {
			_mls = mls;
			_forumId = forumId;
			_userId = userId;

		}

		@Override
		protected DbUnmarshaller createUnmarshaller() {
			return (new DbBbObjectMapUnmarshaller(MAP));
		}

		@Override
		protected Statement prepareStatement(Connection con) throws SQLException {
			StringBuilder sql = new StringBuilder();

			sql.append("select ").append(MAP.getSelectColumnListSql()).append(" from msg_main ");
			sql.append(" where forummain_pk1 = ? ");
			sql.append(" and users_pk1 = ? ");
			sql.append(" and msgmain_pk1 is null ");

			// set lifecycle starting from 3rd Preparedstements

			if ((null != _mls) && (_mls.size() > 0)) {
				// One lifecycle gives '= ?'. With n lifecycles the loop adds n-1 ' , ?' after the
				// first '?'. For example, three give 'in (? , ? , ?)', bound at positions 3, 4 and
				// 5.
				if (_mls.size() == 1) {
					sql.append(" and lifecycle = ? ");
				} else {
					sql.append(" and lifecycle in (? ");
					int i = 1;
					for (Iterator<Message.MessageLifecycle> itr = _mls.iterator(); itr.hasNext(); ++i) {
						if (i >= _mls.size()) {
							break;
						}
						sql.append(" , ?");
					}
					sql.append(") ");
				}
			}
			PreparedStatement stmt = con.prepareStatement(sql.toString());
			Bb5Util.setId(stmt, 1, _forumId);
			Bb5Util.setId(stmt, 2, _userId);
			// Lifecycles start at bind position 3, after forum and user. A null or empty list adds
			// no lifecycle filter and binds nothing.
			int mlPosition = 3;

			if (null != _mls) {
				for (Message.MessageLifecycle ml : _mls) {
					DbUtil.setString(stmt, mlPosition, ml.getFieldName());
					mlPosition++;
				}
			}

			return (stmt);
		}
	}

	@Override
	public int loadTopCountByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId, Message.MessageLifecycle ml) {
		JdbcQueryHelper query = null;
		try {
			// Counts the user's top-level messages in the forum that have exactly one lifecycle.
			String sql = "select count(1) from msg_main where forummain_pk1 = ? and users_pk1 = ? and lifecycle = ? and msgmain_pk1 is null";
			query = new JdbcQueryHelper(sql);
			query.setId(1, forumId);
			query.setId(2, userId);
			query.setString(3, ml.getFieldName());

			query.executeQuery();
			// An aggregate count without GROUP BY returns one row, so the result of next() is not
			// checked before reading.
			query.next();

			return query.getInt(1);
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	@Override
	public int loadThreadCountsByForumId(Id forumId, Connection con) throws PersistenceException {
		// CountResultHandler turns the template's result into the Integer read below.
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadThreadCounts.byForumId");

		query.setValue("forummain_pk1", forumId);
		query.setResultHandler(new CountResultHandler());
		query.run();
		return (Integer) query.getResult();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * blackboard.persist.discussionboard.MessageDbLoader#loadThreadCountsByForumId(blackboard.persist.Id)
	 */
	@Override
	public int loadThreadCountsByForumId(Id forumId) throws PersistenceException {
		return loadThreadCountsByForumId(forumId, null);
	}

	@Override
	public boolean hasDeAnonymizableThreads(Id courseId) throws PersistenceException {
		ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message_db_specific/hasDeAnonymizedThreads");

		countQuery.setValue("courseId", courseId);
		countQuery.setResultHandler(new CountResultHandler());
		countQuery.run();

		// Returns true when the count result is non-null.
		Integer count = (Integer) countQuery.getResult();
		return count != null;
	}

	/**
	 * Return the result of calling database function and add database schema name if required.
	 *
	 * @param bbDatabase
	 *            The database to fetch function from.
	 * @param functionName
	 *            The database function name.
	 * @param params
	 *            Parameters for the database function.
	 * @return Result of calling database function as a string.
	 */
	private static String getFunction(BbDatabase bbDatabase, String functionName, Object... params) {
		// Prefixes the function with the schema name when the dialect requires it. Example:
		// getFunction(db, "msg_rating", "m.pk1") renders "msg_rating(m.pk1)", or
		// "<schema>.msg_rating(m.pk1)" when a schema is required.
		DbTypeFunctions functions = bbDatabase.getType().getFunctions();
		String renderedFunctionName = (functions.requiresSchemaNameForUserFunctions()) ? String.format("%s.%s",
				functions.getSchemaNameForUserFunctions(), functionName) : functionName;
		// Parameters are joined with ', ' as raw SQL text, so callers pass column names or '?'
		// placeholders, not values.
		return String.format("%s(%s)", renderedFunctionName, Joiner.on(", ").join(params));
	}

	@Override
	public long loadCountByMessageId(Id messageId) throws PersistenceException {
		// getFirstLong returns 0 when the template yields no value.
		ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/load.totalCount.by.messageId");
		countQuery.setValue("msgmain_pk1", messageId);
		return ExternalQueryPatterns.getFirstLong(countQuery, 0L);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * blackboard.persist.discussionboard.MessageDbLoader#loadChildrenByForumIdMessageIdAndUserId(blackboard.persist
	 * .Id, blackboard.persist.Id, blackboard.persist.Id)
	 */
	@Override
	public List<Message> loadChildrenByForumIdMessageIdAndUserId(Id forumId, Id msgId, Id userId) throws KeyNotFoundException, PersistenceException {
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessages.byForumIdMessageIdAndUserId");
		// The user map lets the row handler set each message's author. Rating and attachment flag
		// are not read.
		query.addMap(MessageDbMap.MAP);
		query.addMap(getFilteredUserMap());
		query.setValue("forummain_pk1", forumId);
		query.setValue("msgmain_pk1", msgId);
		query.setValue("users_pk1", userId);

		query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, false));

		return (super.loadList(query, null));
	}

	@Override
	public List<Id> loadSubThreeLevelMessageIdsFromMessageId(Id messageId) throws PersistenceException {
		final List<Id> messageIdList = new ArrayList<Id>();
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessages.subThreeLevelByMessageId");
		query.setValue("msgmain_pk1", messageId);
		// The handler puts ids into messageIdList as a side effect and returns an empty list, so
		// the query's own result is not used.
		query.setResultHandler(new ResultHandler() {
			@Override
			public List<Object> processResults(SelectQuery sq, ResultSet rst) throws SQLException, PersistenceException {
				while (rst.next()) {
					messageIdList.add(Id.generateId(Message.DATA_TYPE, rst.getString(1)));
				}
				return Collections.<Object> emptyList();
			}

		});
		query.run();
		return messageIdList;
	}

	@Override
	public Id getCourseId(Id messageId) {
		assert messageId != null;
		// Walks from message to forum to conference to reach the course key.
		JdbcQueryHelper getCourseIdQuery = new JdbcQueryHelper(
				"select cm.crsmain_pk1 from conference_main cm join forum_main f on f.confmain_pk1 = cm.pk1 join msg_main m on m.forummain_pk1 = f.pk1 where m.pk1 =?");
		getCourseIdQuery.setId(1, messageId);
		try {
			getCourseIdQuery.executeQuery();
			// Returns null when the message has no row. The helper is closed in every case.
			if (!getCourseIdQuery.next()) {
				return (null);
			}
			return (getCourseIdQuery.getId(1, Course.DATA_TYPE));
		} finally {
			getCourseIdQuery.close();
		}
	}

	@Override
	public int loadCountByForumId(Id forumId, boolean excludeThreads) throws PersistenceException {
		// DELETED messages are never counted.
		String sql = "select count(1) from msg_main where forummain_pk1 = ? and lifecycle not in ('DELETED')";
		if (excludeThreads) {
			// With excludeThreads, only replies (rows with a parent) are counted, which leaves out
			// top-level thread messages.
			sql += " and msgmain_pk1 is not null";
		}
		JdbcQueryHelper getCountQuery = new JdbcQueryHelper(sql);
		getCountQuery.setId(1, forumId);
		try {
			getCountQuery.executeQuery();
			getCountQuery.next();
			return (getCountQuery.getInt(1));
		} finally {
			getCountQuery.close();
		}
	}
}
