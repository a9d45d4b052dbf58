package blackboard.platform.user.mapping.service.impl;

import blackboard.data.user.User;
import blackboard.data.user.UserColumnMapping;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.GenericUpdateQuery;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.Join;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.EnumValueMappingHelper;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.user.mapping.service.MappingSupport;
import blackboard.platform.user.mapping.service.UserMap;
import blackboard.platform.user.mapping.service.UserMapping;
import blackboard.platform.user.mapping.service.UserMapping.MappingState;
import blackboard.platform.user.mapping.service.UserMapping.SynchStatus;
import blackboard.platform.user.mapping.service.UserMappingException;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * This class represents the data access for user mappings
 */
public class UserMappingDAO extends SimpleDAO<UserMapping> {
   /**
    * The alias used for the user mapping table
    */
   public static final String USER_MAPPING_ALIAS = "u";

   /**
    * The alias used for the user map table
    */
   public static final String USER_MAP_ALIAS = "um";

   public UserDbLoader _userLoader;

   /**
    * Create a user mapping DAO
    */
   public UserMappingDAO() {
      super(UserMapping.class, "UserMapping");
      try {
         // A failure to get the loader is rethrown as UserMappingException, so this DAO is never
         // built without a user loader.
         _userLoader = UserDbLoader.Default.getInstance();
      }
      catch (Exception e) {
         throw new UserMappingException("Could not instantiate the user loader", e);
      }
   }

   /**
    * Load the user mapping for the specified user on the specific mapping.
    *
    * @param userId
    * @param mapId
    * @return UserMapping
    */
   public UserMapping loadByUserId(Id userId, Id mapId) {
      try {
         SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap(), USER_MAPPING_ALIAS);
         q.getCriteria().add(q.getCriteria().equal("userId", userId));
         q.getCriteria().add(q.getCriteria().equal("userMapId", mapId));
         return getDAOSupport().load(q);
      }
      catch (KeyNotFoundException e) {
         return null;
      }
   }

   /**
    * Loads UserMapping for a given mapping key on a given mapping. Mapping key is an
    * externally meaningful key that is unique amongst other mappings.
    *
    * @param mappingKey A non-null mapping key to load for.
    * @param mapId mapping id on which the mapping is made
    * @return UserMapping if any available for given mapping Key else null
    */
   public UserMapping loadByMappingKey(String mappingKey, Id mapId) {
      try {
         SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap(), USER_MAPPING_ALIAS);
         q.getCriteria().add(q.getCriteria().equal("mappingKey", mappingKey));
         q.getCriteria().add(q.getCriteria().equal("userMapId", mapId));
         return getDAOSupport().load(q);
      }
      catch (KeyNotFoundException e) {
         return null;
      }
   }

   /**
    * Load all {@link UserMapping}s for a given map name.
    *
    * @param mapName mappers's name
    * @return List of UserMappings for the given mapname. Empty list if none available
    */
   public List<UserMapping> loadByMapName(String mapName) {
      SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), USER_MAPPING_ALIAS);
      buildJoin(query, mapName);
      // Only UserMapping objects are built from the rows; the joined map table is used for
      // filtering by name only.
      query.setSingleObject(true);
      return getDAOSupport().loadList(query);
   }

   /**
    * Load all the UserMappings for a given mapping id filtered by the mapping
    * states and synchStatus. Specify null to ignore synchStatus
    *
    * @param withStates
    * @param synchStatus
    * @param mapId
    * @return List of UserMappings for the given criteria or an empty list if none
    *         available
    */
   public List<UserMapping> loadByMappingState(MappingState[] withStates, SynchStatus synchStatus, Id mapId) {
      SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap(), USER_MAPPING_ALIAS);
      q.getCriteria().add(q.getCriteria().equal("userMapId", mapId));
      // The states are passed as an array to an IN condition, so withStates must name at least one
      // state.
      q.getCriteria().add(q.getCriteria().in("mappingState", (Object[]) withStates));
      if (synchStatus != null) {
         q.getCriteria().add(q.getCriteria().equal("synchStatus", synchStatus));
      }
      return getDAOSupport().loadList(q);
   }

   /**
    * Update the mapping state to a new value on all UserMappings filtered by map id,
    * user id and synch status.
    * <p/>
    * This method will execute the DB queries directly, not on the objects
    *
    * @param newState - if 'Deleted' then the userId will be set to null
    * @param mapId
    * @param forUserId Specify a user id to update for specific user. Null is acceptable
    * @param forSynchStatus Specify a synch status to choose on. Null is acceptable, which
    *           means ignore synch status.
    */
   public void updateMappingState(final MappingState newState, Id mapId, Id forUserId, SynchStatus forSynchStatus) {
      ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
            "connect/usermapping/update.mapping.state");
      // Enum values are bound as their mapped database codes; the flags below switch parts of the
      // externally defined update on or off.
      query.setValue("newState", new StringWrapper(EnumValueMappingHelper.getMapping(newState), false));
      query.setValue("forMapId", mapId);

      if (forUserId != null) {
         query.setVariable("given_user", true);
         query.setValue("forUserId", forUserId);
      }
      else {
         query.setVariable("given_user", false);
      }

      if (forSynchStatus != null) {
         query.setVariable("given_synch_status", true);
         query.setValue("forSynchStatus", new StringWrapper(EnumValueMappingHelper.getMapping(forSynchStatus), false));
      }
      else {
         query.setVariable("given_synch_status", false);
      }

      // Only the Deleted state also clears userId, so a deleted mapping no longer points at a
      // user.
      if (newState == MappingState.Deleted) {
         query.setVariable("set_userid_as_null", true);
      }
      else {
         query.setVariable("set_userid_as_null", false);
      }

      try {
         query.run();
      }
      catch (PersistenceException e) {
         throw new PersistenceRuntimeException(e);
      }
   }

   /**
    * Update the synch status of all mappings in a given map
    *
    * @param newStatus Null means {@link SynchStatus#None}
    * @param mapId
    * @param forUserId Specify a user id to update for specific user. Null is acceptable
    * @param forSynchStatus Specify a synch status to choose on. Null is acceptable, which
    *           means ignore synch status.
    */
   public void updateSynchStatus(SynchStatus newStatus, Id mapId, Id forUserId, SynchStatus forSynchStatus) {
      GenericUpdateQuery q = new GenericUpdateQuery(getDAOSupport().getMap());
      // A null new status is stored as None, never as a null column value.
      q.set("synchStatus", newStatus == null ? SynchStatus.None : newStatus);
      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();
      // This update is always limited to one map; the status and user filters are added only when
      // they are given.
      c.add(cb.equal("userMapId", mapId));
      if (forSynchStatus != null) {
         c.add(cb.equal("synchStatus", forSynchStatus));
      }
      if (forUserId != null) {
         c.add(cb.equal("userId", forUserId));
      }
      getDAOSupport().execute(q);
   }

   /**
    * Update the synch status on the mapping specified by the mappingKey
    *
    * @param newStatus Null means {@link SynchStatus#None}
    * @param mappingKey Specify a mappingKey to select. Null is acceptable
    * @param forSynchStatus Specify a synch status to choose on. Null is acceptable, which
    *           means ignore synch status.
    */
   public void updateSynchStatus(SynchStatus newStatus, String mappingKey, SynchStatus forSynchStatus) {
      GenericUpdateQuery q = new GenericUpdateQuery(getDAOSupport().getMap());
      q.set("synchStatus", newStatus == null ? SynchStatus.None : newStatus);
      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();
      // No map filter is applied here, so with a null key and a null status filter every mapping
      // in every map is updated.
      if (forSynchStatus != null) {
         c.add(cb.equal("synchStatus", forSynchStatus));
      }
      if (mappingKey != null) {
         c.add(cb.equal("mappingKey", mappingKey));
      }
      getDAOSupport().execute(q);
   }

   /**
    * This method will update the synch status on the given list of user mappings.
    *
    * @param mappings A list of mappings whose synch status should be updated. No
    *           change to mappings in the list
    * @param newStatus either a real status or null (effectively SynchStatus#None)
    */
   public void updateSyncStatus(List<UserMapping> mappings, SynchStatus newStatus) {
      // An empty id list would give an empty IN clause, so null or empty input returns without
      // running a query.
      if (mappings == null || mappings.isEmpty()) {
         return;
      }

      // Perform update
      GenericUpdateQuery q = new GenericUpdateQuery(getDAOSupport().getMap());
      q.set("synchStatus", newStatus == null ? SynchStatus.None : newStatus);

      // prepare the list of ids
      Object[] ids = new Object[mappings.size()];
      for (int i = 0, l = mappings.size(); i < l; i++) {
         ids[i] = mappings.get(i).getId();
      }

      // Add the criteria
      Criteria c = q.getCriteria();
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.in("id", ids));
      getDAOSupport().execute(q);
   }

   /**
    * Delete all UserMappings for the given key
    *
    * @param mappingKey
    * @param mapId
    */
   public void deleteByMappingKey(String mappingKey, Id mapId) {
      DeleteQuery q = new DeleteQuery(getDAOSupport().getMap());
      q.getCriteria().add(q.getCriteria().equal("mappingKey", mappingKey));
      q.getCriteria().add(q.getCriteria().equal("userMapId", mapId));
      getDAOSupport().delete(q);
   }

   /**
    * Delete all UserMappings for the given mapping state and/or synch status
    *
    * @param mappingState Can be null
    * @param synchStatus Can be null
    * @param mapId
    */
   public void deleteByState(MappingState mappingState, SynchStatus synchStatus, Id mapId) {
      // Requiring at least one filter keeps this from deleting every mapping of the map.
      if (mappingState == null && synchStatus == null) {
         throw new IllegalArgumentException("Either mappingState or synchStatus must be specified");
      }

      DeleteQuery q = new DeleteQuery(getDAOSupport().getMap());
      q.getCriteria().add(q.getCriteria().equal("userMapId", mapId));
      if (mappingState != null) {
         q.getCriteria().add(q.getCriteria().equal("mappingState", mappingState));
      }
      if (synchStatus != null) {
         q.getCriteria().add(q.getCriteria().equal("synchStatus", synchStatus));
      }
      getDAOSupport().delete(q);
   }

   @Override
   public UserMapping loadById(Id id) {
      try {
         return super.loadById(id);
      }
      catch (KeyNotFoundException e) {
         // Missing mapping is reported as null
         return null;
      }
   }

   /**
    * Performs the initial seed mapping requirements
    *
    * @param mapId - for which map
    * @param mappingSupport - can be null
    * @param includeUnavailableUsers - should this also map the unavailable users
    * @param initialSynchStatus - initial synch status of all mappings
    * @throws PersistenceRuntimeException
    */
   public void createInitialMap(Id mapId, MappingSupport mappingSupport, boolean includeUnavailableUsers,
         final SynchStatus initialSynchStatus) throws PersistenceRuntimeException {
      // Step #1 - seed mappings
      SeedMapQuery seedQuery = new SeedMapQuery(mapId, mappingSupport, includeUnavailableUsers);
      getDAOSupport().execute(seedQuery);

      // Step #2 - Mark any invalid mappings for deletion
      if (mappingSupport != null
            && mappingSupport.getInitialMappingFieldRestrictions(seedQuery.getBbDatabase().getAppVersion()) != null) {
         MarkInvalidMappingsForDeletionQuery markQuery = new MarkInvalidMappingsForDeletionQuery(mapId, mappingSupport);
         getDAOSupport().execute(markQuery);
      }

      // Step #3 - Set the seeded mappings to the initial synch status
      updateSynchStatus(initialSynchStatus, mapId, null, null);
   }

   /**
    * Returns all users in the system who share the same mapping key but are eligible for mapping.
    *
    * @param mapId
    * @param mappingSupport
    * @param includeUnavailableUsers
    * @return List of Users who are eligible for mapping but will have the same mapping key if mapped. Empty list
    *         if no such user exists.
    * @throws PersistenceRuntimeException
    */
   public List<User> getUsersWithDuplicatedMappingKey(Id mapId, MappingSupport mappingSupport,
         boolean includeUnavailableUsers) throws PersistenceRuntimeException {
      LoadUserWithDupMappingKeyQuery query = new LoadUserWithDupMappingKeyQuery(mapId, mappingSupport,
            includeUnavailableUsers);
      getDAOSupport().execute(query);

      // Let's return all users who have a duplicate mapping key
      return new QueryLoader<User>().getResults(query);
   }

   /**
    * This method alters the inherit persist method of the DAO by checking if the User id set in it
    * is valid before saving
    *
    * @param mapping
    * @throws PersistenceRuntimeException
    */
   @Override
   public void persist(UserMapping mapping) throws PersistenceRuntimeException {
      if (mapping.getUserId() != null) {
         try {
            // The load is used only to check that the user exists; any failure, including a
            // missing user, rejects the persist. A null user id skips this check.
            _userLoader.loadById(mapping.getUserId());
         }
         catch (Exception e) {
            throw new PersistenceRuntimeException("Invalid user id", e);
         }
      }

      super.persist(mapping);
   }

   /**
    * Implements the query that marks for deletion the mappings of a given map whose
    * users do not satisfy the field restrictions given by the mapping support
    */
   private static class MarkInvalidMappingsForDeletionQuery extends ModificationQuery {
      private final Id _mapId;
      private final MappingSupport _mappingSupport;

      /**
       * Creates this query
       *
       * @param mapId
       * @param mappingSupport
       */
      public MarkInvalidMappingsForDeletionQuery(Id mapId, MappingSupport mappingSupport) {
         _mapId = mapId;
         _mappingSupport = mappingSupport;
      }

      private String getSql() {
         StringBuilder sql = new StringBuilder();
         sql.append("update user_mapping set mapping_state = 'DE' ");
         sql.append("  where user_map_pk1 = ? and exists ");

         // A mapping is marked 'DE' only when its user fails the support's field restrictions;
         // users matching the restriction are left untouched.
         sql.append("          (select 1 from users u where user_mapping.users_pk1 = u.pk1 and not ( ");
         String mappingSupportCriteria = _mappingSupport.getInitialMappingFieldRestrictions(getBbDatabase()
               .getAppVersion());
         // With an empty restriction this produces "not ( )", which is not valid SQL; callers only
         // run this query after checking that the restriction is non-null.
         if (StringUtil.notEmpty(mappingSupportCriteria)) {
            sql.append(mappingSupportCriteria);
         }
         sql.append(") ) ");

         return sql.toString();
      }

      @Override
      protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
         String sql = getSql();
         PreparedStatement stmt = con.prepareStatement(sql);

         Bb5Util.setId(stmt, 1, _mapId); // user_map_pk1 = ?
         return stmt;
      }
   }

   /**
    * Implements the query to seed the user mapping table for all available users
    * for a given map and mapping support
    * <p/>
    * A user can be mapped if:
    * <ul>
    * <li>Not already mapped
    * <li>No duplication in CMD generated mapping key
    * <li>Other criteria given by the mapping support (which can be null, in which case it will be
    * ignored)
    * </ul>
    */
   private static class SeedMapQuery extends ModificationQuery {
      private final Id _mapId;
      private final boolean _includeUnavailableUsers;
      private final MappingSupport _mappingSupport;

      /**
       * Creates this query
       *
       * @param mapId
       * @param mappingSupport
       * @param includeUnavailableUsers
       */
      public SeedMapQuery(Id mapId, MappingSupport mappingSupport, boolean includeUnavailableUsers) {
         _mapId = mapId;
         _includeUnavailableUsers = includeUnavailableUsers;
         _mappingSupport = mappingSupport;
      }

      private String getSql() throws PersistenceException {
         StringBuilder sql = new StringBuilder();

         String mappingKeyGenerationSnippet = _mappingSupport == null ? "" : _mappingSupport
               .getInitialMappingKeyGenerator(this);
         // Make sure mappingKeyGenerator doesn't build unique constraints
         if (StringUtil.isEmpty(mappingKeyGenerationSnippet)
               || StringUtil.isEqual(mappingKeyGenerationSnippet, UserColumnMapping.pk1.name())) {
            // An empty snippet or the bare pk1 column name is replaced by u1.pk1 so the generated
            // key is unique and qualified against the users alias.
            mappingKeyGenerationSnippet = "u1.pk1"; // This is a unique int column and hence can safely be used
            // w/o any transformations
         }

         DbType dbType = getBbDatabase().getType();

         // With auto-increment keys the database fills pk1, so it is left out of the column list;
         // otherwise the next sequence value is selected as pk1.
         if (dbType.getProperties().usesAutoIncrementPrimaryKeys()) {
            sql.append("INSERT INTO user_mapping (users_pk1, user_map_pk1, mapping_key)"); // pk1 column
            // will be
            // filled during execution
            sql.append(" (SELECT ");
         }
         else {
            sql.append("INSERT INTO user_mapping (pk1, users_pk1, user_map_pk1, mapping_key)");
            sql.append(" (SELECT ");
            sql.append(dbType.getDML().sequenceNextVal("user_mapping"));
            sql.append(", ");
         }
         // The select list order must match the insert column list: user pk1 goes to users_pk1,
         // the first bound parameter to user_map_pk1, and the generated key to mapping_key.
         sql.append("pk1, ?, mapping_key "); // pk1 will refer to users_pk1
         sql.append(" FROM ( "); // Row selection begins
         // Get the user and its mapping_key
         sql.append(" SELECT u1.pk1 pk1, " + mappingKeyGenerationSnippet + " mapping_key ");
         // Now calculate a count of occurrence of this mapping key per the CMD Grouping Mapping Key
         if (StringUtil.isEqual(mappingKeyGenerationSnippet, UserColumnMapping.pk1.name())) {
            sql.append(", 1 cnt "); // pk1 is unique
         }
         else {
            // Users are grouped by the generated key, so with keys a, a and b the counts are 2, 2
            // and 1 and only the user keyed b is seeded.
            sql.append(", COUNT(*) OVER ( PARTITION BY " + mappingKeyGenerationSnippet + " ) cnt ");
         }

         // Add from
         sql.append(" FROM users u1");
         // LEFT JOIN is critical, so that all users not in user_mapping are returned
         sql.append(" LEFT JOIN user_mapping um ON (um.user_map_pk1 = ? and um.users_pk1 = u1.pk1)");
         // Add where criteria
         String whereClause = generateWhereClause(this, _mappingSupport, _includeUnavailableUsers);
         sql.append(whereClause);

         // Outer select filters out duplicates
         sql.append(" ) u "); // Row selection in u
         // Only keys held by exactly one eligible user are inserted, so no user in the seed gets a
         // key that another seeded user also has.
         sql.append(" WHERE cnt = 1 )");

         return sql.toString();
      }

      @Override
      protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
         String sql = getSql();
         PreparedStatement stmt = con.prepareStatement(sql);

         // The parameter order follows the SQL text: the inserted map id comes before the map id
         // in the left join condition, so both positions get the same id.
         Bb5Util.setId(stmt, 1, _mapId); // inserted user_map_pk1 value
         Bb5Util.setId(stmt, 2, _mapId); // um.user_map_pk1 = ?
         return stmt;
      }
   }

   /**
    * Implements the query to load users with duplicate mapping key for
    * a given map and mapping support
    * <p/>
    * A user is a duplicated if:
    * <ul>
    * <li>Other criteria given by the mapping support (which can be null, in which case it will be
    * ignored)
    * <li>There is another user who is eligible for for mapping with the same mapping key
    * </ul>
    */
   private static class LoadUserWithDupMappingKeyQuery extends UnmarshallSelectQuery {

      private final Id _mapId;
      private final boolean _includeUnavailableUsers;
      private final MappingSupport _mappingSupport;

      /**
       * Creates an instance of this class
       *
       * @param mapId
       * @param mappingSupport
       * @param includeUnavailableUsers
       */
      private LoadUserWithDupMappingKeyQuery(Id mapId, MappingSupport mappingSupport, boolean includeUnavailableUsers) {
         super();
         _mapId = mapId;
         _includeUnavailableUsers = includeUnavailableUsers;
         _mappingSupport = mappingSupport;
      }

      @Override
      protected DbUnmarshaller createUnmarshaller() {
         // Rows are read with the user map under alias "u", which must match the select column
         // list and the alias of the outer query.
         return new DbBbObjectMapUnmarshaller(UserDbMap.MAP, "u");
      }

      private String getSql() throws PersistenceException {
         StringBuilder sql = new StringBuilder();

         String mappingKeyGenerationSnippet = _mappingSupport == null ? "" : _mappingSupport
               .getInitialMappingKeyGenerator(this);
         // Unlike the seed query, the fallback here is the bare pk1, which the check below
         // matches, so the count is 0 and no user is returned.
         if (StringUtil.isEmpty(mappingKeyGenerationSnippet)) {
            mappingKeyGenerationSnippet = "pk1"; // This is a unique int column and hence can safely be used w/o any
            // transformations
         }

         sql.append("SELECT " + UserDbMap.MAP.getSelectColumnListSql("u")); // Select all user's information

         sql.append(" FROM ( "); // Row selection begins
         // Get the user and its mapping_key
         sql.append("SELECT u1.*");
         // Now calculate a count of occurrence of this mapping key per the CMD Grouping Mapping Key
         if (StringUtil.isEqual(mappingKeyGenerationSnippet, UserColumnMapping.pk1.name())) {
            // A count of 0 never passes the cnt > 1 filter, so a unique key yields an empty list.
            sql.append(" , 0 cnt "); // no chance of duplication
         }
         else {
            sql.append(" , COUNT(*) OVER ( PARTITION BY " + mappingKeyGenerationSnippet + " ) cnt ");
         }

         // Add from
         sql.append(" FROM users u1");
         // LEFT JOIN is critical, so that all users not in user_mapping are returned
         sql.append(" LEFT JOIN user_mapping um ON (um.user_map_pk1 = ? and um.users_pk1 = u1.pk1)");
         // Add where criteria
         String whereClause = generateWhereClause(this, _mappingSupport, _includeUnavailableUsers);
         sql.append(whereClause);

         // Outer select filters out users that are not duplicated
         sql.append(" ) u "); // Row selection in u
         // Only users whose key is shared by at least two eligible users are returned, sorted by
         // key so users that share a key are listed together.
         sql.append(" WHERE cnt > 1 ");
         sql.append(" ORDER BY " + mappingKeyGenerationSnippet);

         return sql.toString();
      }

      @Override
      protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
         String sql = getSql();
         PreparedStatement stmt = con.prepareStatement(sql);

         Bb5Util.setId(stmt, 1, _mapId); // um.user_map_pk1 = ?
         return stmt;
      }
   }

   /**
    * Helper method to build the join on User mapping
    *
    * @param query
    * @param mapName
    * @return the join
    */
   private Join buildJoin(SimpleJoinQuery query, String mapName) {
      // An inner join on the map's id and the mapping's userMapId, so mappings whose map has a
      // different name are left out.
      Join j = query.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(UserMap.class),
            USER_MAP_ALIAS, "id", "userMapId", false);
      CriterionBuilder userMapBuilder = j.getCriteria().createBuilder(USER_MAP_ALIAS);
      j.getCriteria().add(userMapBuilder.equal("name", mapName));

      return j;
   }

   /**
    * Generates the where clause for guiding user mapping
    *
    * @param query - For getting BbDb
    * @param mappingSupport - wrapper's specified initial support
    * @param includeUnavailableUsers - whether to also consider unavailable or deleted users
    * @return where clause
    */
   private static String generateWhereClause(Query query, MappingSupport mappingSupport,
         boolean includeUnavailableUsers) {
      StringBuilder sql = new StringBuilder();
      sql.append(" where ");

      // Mapping support criteria
      String mappingSupportCriteria = mappingSupport == null ? null : mappingSupport
            .getInitialMappingFieldRestrictions(query.getBbDatabase().getAppVersion());
      // The restriction from the mapping support is inserted as raw SQL text and joined with
      // "and"; an empty or null restriction adds no condition.
      if (StringUtil.notEmpty(mappingSupportCriteria)) {
         sql.append(mappingSupportCriteria);
         sql.append(" and ");
      }

      // User has not been mapped yet.
      sql.append(" um.users_pk1 IS NULL ");

      // Unavailable User criteria
      if (!includeUnavailableUsers) {
         // row_status should be user's row_status == 0
         sql.append(" and row_status = 0 and available_ind = 'Y' ");
      }

      return sql.toString();
   }
}
