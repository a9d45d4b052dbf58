/*
 * Builds the database query that finds work context info rows for the current user, with the info
 * view under alias i. The constructor stores its inputs and then calls createQuery, which adds in
 * turn an OR over the owner-type filters (with a left outer membership join when a filter lacks
 * view entitlement), an AND over excluded ids, and an inner closure join limiting results to one
 * root. Instances come only from the getNewInstance overloads; callers may narrow results with
 * addSearchParameter and read the query with getQuery, both on the same query object.
 */
package blackboard.platform.workctx.service;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.workctx.service.impl.WorkContextDbMap;
import blackboard.platform.workctx.service.impl.WorkContextInfoDbMapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple search class of type SelectQuery.
 * 
 * @param membershipUserIdAttribute The name of the workcontext member table column which includes user id
 * @param membershipWorkContextIdAttribute The name of the workcontext member table column which includes workcontext id
 */
public final class WorkContextInfoSearch {
    
    /**
     * CAUTION: The name for this enum will be used as the key in Fully Qualified Field (FQF) <br>
     * The value for this enum will be used as attribute name in the query <br>
     * e.g. <br>
     * {@link SearchKey#Id Id} will be used to generate FQF i.batchUid <br>
     * where i is also alias used in the query and batchUid is attribute name of constant TYPE <br> 
     */
    public enum SearchKey{
        /**
         * Searching by Id matches the batch uid column, not the row's primary key.
         */
        Id("batchUid"),                // batch uid
        Name("title"),                // workspace name
        Description("description"),     // workspace description
        Type("ownerType"),               // workspace owner type
        ;
        
        private String _attributeKey;
        
        private SearchKey(String attributeKey) {
            // Rejects a missing attribute key when the enum constants are first created.
            if(null == attributeKey) throw new IllegalArgumentException();
            _attributeKey = attributeKey;
        }
        
        /**
         * Returns the constant's name, such as "Id", not the column it maps to.
         */
        public String getName(){ return this.name(); }
        
        /**
         * Used by addSearchParameter to turn a key into the column that is compared.
         */
        private String getAttributeKey(){ return _attributeKey; }
    }
    
    /**
     * Aliases for the info view, the membership join and the closure join; each join needs its own
     * alias so criteria can name its columns.
     */
    private static final String WORK_CTX_INFO_VIEW_ALIAS = "i";
    private static final String WORK_CONTEXT_MEMBERSHIP_ALIAS = "m";
    private static final String X_WORK_CTX_PRG_CRS_ALIAS = "x";
    
    private final SimpleJoinQuery _query;
    
    private final List<WorkContextInfoSearchFilter> _ownerTypeFilters;
    
    /**
     * When set, this one filter replaces the whole owner-type filter list.
     */
    private final WorkContextInfoSearchFilter _currentFilter;
    
    private final DbObjectMap _workContextMembershipDbMap;
    
    /**
     * Makes sure the membership join is added at most once, even when several filters lack view
     * entitlement.
     */
    private boolean _hasMembershipJoinBeenCreated;
    
    /**
     * Dereferenced only when some filter lacks view entitlement, to match membership rows to this
     * user.
     */
    private final User _user;
    
    private final String _membershipUserIdAttribute;
    
    private final String _membershipWorkContextIdAttribute;
    
    /**
     * Null or empty means no id is excluded.
     */
    private final List<Id> _excludedIds;
    
    /**
     * A null or invalid id means no root restriction and no closure join.
     */
    private final Id _rootWorkContextId;
    
    private WorkContextInfoSearch(DbObjectMap workContextMembershipDbMap,
                                  List<WorkContextInfoSearchFilter> ownerTypeFilters,
                                  WorkContextInfoSearchFilter currentFilter,
                                  String membershipUserIdAttribute,
                                  String membershipWorkContextIdAttribute,
                                  List<Id> excludedIds,
                                  Id rootWorkContextId){
        
        _workContextMembershipDbMap = workContextMembershipDbMap;
        _ownerTypeFilters = ownerTypeFilters;
        _currentFilter = currentFilter;
        _hasMembershipJoinBeenCreated = false;
        // The user is taken from the request context when the search is built, so later context
        // changes do not affect it.
        _user = ContextManagerFactory.getInstance().getContext().getUser();
        _membershipUserIdAttribute = membershipUserIdAttribute;
        _membershipWorkContextIdAttribute = membershipWorkContextIdAttribute;
        _excludedIds = excludedIds;
        _rootWorkContextId = rootWorkContextId;
        
        // Must come after every field is assigned, because createQuery and its helpers read those
        // fields.
        _query = createQuery();
    }
    
    public static WorkContextInfoSearch getNewInstance(DbObjectMap workContextMembershipDbMap,
                                                       List<WorkContextInfoSearchFilter> ownerTypeFilters,
                                                       WorkContextInfoSearchFilter currentFilter,
                                                       String membershipUserIdAttribute,
                                                       String membershipWorkContextIdAttribute){
        
        // Passing null for the excluded ids and root id turns both of those filters off.
        return new WorkContextInfoSearch(workContextMembershipDbMap, ownerTypeFilters, currentFilter,
                                         membershipUserIdAttribute, membershipWorkContextIdAttribute, null, null);
    }

    public static WorkContextInfoSearch getNewInstance(DbObjectMap workContextMembershipDbMap,
                                                       List<WorkContextInfoSearchFilter> ownerTypeFilters,
                                                       WorkContextInfoSearchFilter currentFilter,
                                                       String membershipUserIdAttribute,
                                                       String membershipWorkContextIdAttribute,
                                                       List<Id> excludedIds){
        
        // Leaves the root work context filter off.
        return new WorkContextInfoSearch(workContextMembershipDbMap, ownerTypeFilters, currentFilter,
                                         membershipUserIdAttribute, membershipWorkContextIdAttribute, excludedIds, null);
    }

    public static WorkContextInfoSearch getNewInstance(DbObjectMap workContextMembershipDbMap,
                                                       List<WorkContextInfoSearchFilter> ownerTypeFilters,
                                                       WorkContextInfoSearchFilter currentFilter,
                                                       String membershipUserIdAttribute,
                                                       String membershipWorkContextIdAttribute,
                                                       List<Id> excludedIds,
                                                       Id rootWorkContextId){
        
        return new WorkContextInfoSearch(workContextMembershipDbMap, ownerTypeFilters, currentFilter,
                                         membershipUserIdAttribute, membershipWorkContextIdAttribute,
                                         excludedIds, rootWorkContextId);
    }

    /**
     * Returns the same object that addSearchParameter changes, so parameters added after this call
     * still reach the returned query.
     */
    public SelectQuery getQuery(){ return _query; }
    
    private  SimpleJoinQuery createQuery() {
        SimpleJoinQuery query = new SimpleJoinQuery(WorkContextInfoDbMapFactory.getMap(),WORK_CTX_INFO_VIEW_ALIAS);
        query.setSingleObject(true);
        
        List<WorkContextInfoSearchFilter> filters = null;
        // Example: with owner-type filters for course and program and a current filter for
        // program, only the program filter is applied.
        if(null != _currentFilter) {
            filters = new ArrayList<WorkContextInfoSearchFilter>();
            filters.add(_currentFilter);
        }else{
            filters = _ownerTypeFilters;
        }
        
        this.addOwnerTypeFilters(query,filters);     // filters for owner types
        // Skipped when no ids are excluded, so no empty AND is added.
        if(_excludedIds != null && !_excludedIds.isEmpty()) {
            this.addIdFilters(query,_excludedIds);            // filter for excluded ids
        }
        // Adds nothing unless a valid root id was given.
        this.addRootWorkContextFilter(query);         // filter for root work context id
        
        return query;
    }
    
    /**
     * The key's column is compared with the value through the given operator, and the result joins
     * the criteria already built at construction.
     */
    public void addSearchParameter(SearchKey key, Object value, SearchOperator op) {
        Criteria c = _query.getCriteria();
        // The value is wrapped in a one-element array because the operator builder takes an array
        // of operands.
        c.add(op.buildCriteria(c, key.getAttributeKey(), new Object[] {value}));
    }
    
    /**
     * All filters end up in a single OR added once at the end. A filter with view entitlement only
     * needs a matching owner type; one without needs the owner type plus either membership or
     * public visibility. Example: filters blog (entitled) then course (not entitled) give ((course
     * and member) or (public and course)) or blog.
     */
    private void addOwnerTypeFilters(SimpleJoinQuery query, List<WorkContextInfoSearchFilter> filters){
        // Returning early here also ensures the OR criterion is non-null when it is added, since
        // each loop branch sets it.
        if((null == filters) || filters.isEmpty()) return;
        
        Criterion ORCriterion = null;
        SimpleJoinQuery.Join memberJoin = null;
        
        for(final WorkContextInfoSearchFilter filter : filters) {
            // Add entity view entitlement
            if(!filter.hasViewEntitlement()) {
                
                if(!_hasMembershipJoinBeenCreated) {
                    // The join links the membership table's work context column to the info view's
                    // id.
                    memberJoin = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter,_workContextMembershipDbMap,WORK_CONTEXT_MEMBERSHIP_ALIAS,
                                               _membershipWorkContextIdAttribute,"id",false);                        
                    // The user match sits in the join's own criteria, so the outer join keeps rows
                    // the user is not a member of, with the member columns empty.
                    Criteria m = memberJoin.getCriteria();
                    CriterionBuilder mb = m.createBuilder(WORK_CONTEXT_MEMBERSHIP_ALIAS);
                    Criterion m1 = mb.equal(_membershipUserIdAttribute, _user.getId());
                    m.add(m1);
                    _hasMembershipJoinBeenCreated = true;
                }
                
                Criteria c = query.getCriteria();
                Criterion c1 = c.createBuilder(WORK_CTX_INFO_VIEW_ALIAS).equal("ownerType",filter.getEntityType());
                // A non-null membership user column means the current user is a member of this
                // work context.
                Criterion c2 = c.createBuilder(WORK_CONTEXT_MEMBERSHIP_ALIAS).isNotNull(_membershipUserIdAttribute);
                Criterion isPublic = c.createBuilder(WORK_CTX_INFO_VIEW_ALIAS).equal("isPublic",true);
                Criterion isPublicAndOwnerType = c.and(isPublic,c1);
                Criterion ownerTypeAndMember = c.and(c1,c2);
                
                if(null == ORCriterion) {
                    ORCriterion = c.or(ownerTypeAndMember,isPublicAndOwnerType);
                }
                else {
                    // Each new filter's terms are OR-ed with everything built so far.
                    ORCriterion =  c.or(c.or(ownerTypeAndMember,isPublicAndOwnerType),ORCriterion);
                }
                
            } else {
                Criteria c = query.getCriteria();
                if(null == ORCriterion){
                    // Entitled filters compare the owner type without an alias prefix.
                    ORCriterion = c.equal("ownerType",filter.getEntityType());
                }
                else{
                    ORCriterion = c.or(c.equal("ownerType",filter.getEntityType()),ORCriterion);
                }
                
            }
            
        }
        query.getCriteria().add(ORCriterion);
    }
    
    /**
     * Example: excluded ids 5 and 9 give id <> 5 and id <> 9.
     */
    private void addIdFilters(SimpleJoinQuery query, List<Id> filters){
        if((null == filters) || filters.isEmpty()) return;
        
        Criteria c = query.getCriteria();
        Criterion ORCriterion = null;
        List<Criterion> cList = new ArrayList<Criterion>();
        try{
            for(final Id filter : filters) {
                cList.add(c.notEqual("id",filter));
            }
        }catch (Exception exc){
            // Any failure while building the comparisons is rethrown unchecked, since createQuery
            // declares no checked exceptions.
            throw new PersistenceRuntimeException(exc);
        }
        Criterion [] cArray = new Criterion[cList.size()];
        cList.toArray(cArray);
        // every excluded id must be left out, so the conditions are combined with AND
        ORCriterion = c.and(cArray);
        
        query.getCriteria().add(ORCriterion);
    }
    
    /**
     * The inner join on descendantId drops any work context that has no closure row whose
     * ancestorId is the root.
     */
    private void addRootWorkContextFilter(SimpleJoinQuery query) {
        if(Id.isValid(_rootWorkContextId)) {
            query.addJoin(SimpleJoinQuery.JoinType.Inner, WorkContextDbMap.getClosureWithProgramCourseMap(), X_WORK_CTX_PRG_CRS_ALIAS,
                          "descendantId","id",false);
            Criteria c = query.getCriteria();
            CriterionBuilder builder = c.createBuilder(X_WORK_CTX_PRG_CRS_ALIAS);
            c.add(builder.equal("ancestorId", _rootWorkContextId));
        }
    }
}
