/*
 * Maintains the links between courses, organizations or users and the nodes of an institutional
 * hierarchy, writing one association row per domain on the target node's ancestry except the root.
 * Write paths load the target node, run blockOperationsOnNode on it, expand it to domain ids with
 * getDomainIdsToAssociate, and then insert, update or delete rows. They do this through named
 * external queries whose table and id column come from AssociatedObjectType. SIS inserts and all
 * deletes may then settle the primary node, either explicitly through
 * updateAssociationPrimaryStatus or through NodeDAO.autoAssignPrimaryAssociation. Primary node
 * lookups go through the shared PrimaryNodeIdCache, which updateAssociationPrimaryStatus flushes
 * after each change. SIS variants also tag rows with a data source id and keep a batch UID for the
 * target node's own domain.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.base.BbList;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.Organization;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.AssociatedNodeObject;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.PagedAssociatedNodeObject;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationBean;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManager;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.Domain;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.ContextCachingLoader;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NodeAssociationManagerImpl implements NodeAssociationManager, NodeAssociationManagerEx {

    /**
     * Group and key names under which enableContextCaching attaches Boolean.TRUE to the current
     * context.
     */
    private static final String NODE_ASSOCIATION_MANAGER_IMPL = "NODE_ASSOCIATION_MANAGER_IMPL";
    private static final String ENABLE_CONTEXT_CACHING = "ENABLE_CONTEXT_CACHING";

    /**
     * Single static NodeDAO shared by every instance, used for ancestry lookups and for automatic
     * primary selection.
     */
    private static final NodeDAO NODE_DAO = new NodeDAO();

    /**
     * Associates one object with each listed node in turn by calling associateToNode with a
     * one-element list, so every node gets its own lock and ancestor expansion. An empty nodeIds
     * list returns before objectId is validated, so an invalid objectId is rejected only when at
     * least one node is given.
     */
    @Override
    public void associateToNodes(final Id objectId, final ObjectType oType, final List<Id> nodeIds) throws InstitutionalHierarchyException, PersistenceException {
        if (CollectionUtils.isEmpty(nodeIds)) {
            return;
        }
        if (!Id.isValidPkId(objectId)) {
            throw new IllegalArgumentException("Valid object Id must be specified.");
        }

        for (Id nodeId : nodeIds) {
            associateToNode(Arrays.asList(objectId), oType, nodeId);
        }
    }

    /**
     * Loads the target node, locks it, and hands the node's non-root ancestry domains, with the
     * node's own domain as parent, to BatchAssociationQueryHelper. For a node B under A under the
     * root, the helper receives the domains of A and B.
     */
    @Override
    public void associateToNode(List<Id> objectIds, ObjectType oType, Id nodeId) throws InstitutionalHierarchyException, PersistenceException {
        if (CollectionUtils.isEmpty(objectIds)) {
            return;
        }

        NodeInternal targetNode = NodeManagerUtil.getNode(nodeId, false);
        // Locking happens before the ancestry is read and before any association row is written.
        blockOperationsOnNode(nodeId);
        List<Id> domainIds = getDomainIdsToAssociate(targetNode.getId());

        new BatchAssociationQueryHelper(domainIds, objectIds, targetNode.getDomainId(), AssociatedObjectType.fromObjectType(oType)).executeBatchAssociation();
    }

    @Override
    public void associateCourseToNodes(final Id courseId, final List<Id> nodeIds,
    		final Id primaryNodeId, final Id dataSrcId) throws InstitutionalHierarchyException, PersistenceException {
    	
    	ObjectType oType = ObjectType.Course;
    	
        if (CollectionUtils.isEmpty(nodeIds)) {
            return;
        }

        for (Id nodeId : nodeIds) {
        	// Because ?: binds looser than &&, the condition is (no valid primary and first in
        	// list). With no valid primaryNodeId, the node at index 0 gets null, which makes
        	// associateToNodeForSIS auto-assign a primary, and every other node gets FALSE.
        	// Example: nodeIds [N1, N2] and no primary gives N1 null and N2 FALSE. indexOf finds
        	// the first match, so a repeat of N1 later in the list also gets null.
        	Boolean isPrimary = !Id.isValidPkId(primaryNodeId) 
        					&& (nodeIds.indexOf(nodeId) == 0) ? null : Boolean.FALSE;
            // batchUID is null here, so persistAssociationBatchUID writes no UID for course
            // associations made through this method.
            associateToNodeForSIS(courseId, oType, nodeId, dataSrcId, null, isPrimary);
        }
        
        // With a valid primaryNodeId every node was added as non-primary, and the explicit update
        // runs last. It throws IllegalArgumentException if that node is not among the course's
        // associations, for example when it was not in nodeIds and was not already associated.
        if(Id.isValidPkId(primaryNodeId)) {
        	updatePrimaryNode(courseId, oType, primaryNodeId);
        }
    }

    /**
     * Validates type support and ids before touching the database, then writes one association row
     * per non-root domain of the target node's ancestry, each carrying dataSrcId and the target
     * node's domain as parent. isPrimary selects the follow-up: null asks NODE_DAO to pick a
     * primary automatically, TRUE makes this node primary through updatePrimaryNode, and FALSE
     * leaves the existing primary state alone.
     */
    @Override
    public void associateToNodeForSIS(Id objectId, ObjectType oType, Id nodeId, Id dataSrcId, String batchUID, Boolean isPrimary)
    		throws InstitutionalHierarchyException, PersistenceException {
    	
    	AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
    	// Type support is checked before the ids, so an unsupported type is reported even when the
    	// ids are also invalid.
    	if(!objectType.isSISSupported()) {
    		throw new IllegalArgumentException("SIS is not supported for this type - " + oType.name());
    	}
    	if(!Id.isValidPkId(objectId) || !Id.isValidPkId(dataSrcId)) {
    		throw new IllegalArgumentException("Valid Ids must be provided");
    	}

        NodeInternal targetNode = NodeManagerUtil.getNode(nodeId,false);
        blockOperationsOnNode(nodeId);

    	boolean supportPrimaryAssociation = objectType.isPrimaryAssociationSupported();
        List<Id> domainIds = getDomainIdsToAssociate(targetNode.getId());
        for(Id domainId : domainIds) {
            ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
                "institutional_hierarchy/institutional_hierarchy/associate.object.forSIS");
            // Only the row for the target node's own domain may be flagged primary; rows for its
            // ancestors always get false, as do all rows for types without primary support.
            query.setVariable("isPrimaryEnabled", supportPrimaryAssociation && domainId.equals(targetNode.getDomainId()));
            query.setVariable("collTable", objectType.getAssociationTableName());
            query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
            query.setValue("domainId", domainId);
            query.setValue("objectId", objectId);
            query.setValue("parentDomainId", targetNode.getDomainId());
            query.setValue("dataSrcId", dataSrcId);
            
            query.run();
            // Called for every domain, but it writes only for the target node's own domain and
            // only when batchUID is not empty.
            persistAssociationBatchUID(objectId, batchUID, objectType, targetNode, domainId);
        }

        if(supportPrimaryAssociation) {
        	if(null == isPrimary) {
        		NODE_DAO.autoAssignPrimaryAssociation(Arrays.asList(objectId),objectType.getObjectClass());
        	}
        	else if (isPrimary) {
        		updatePrimaryNode(objectId, objectType.toObjectType(), nodeId);
        	}
        }
    }
    
    /**
     * Reassigns dataSrcId on the object's rows for the target node and its non-root ancestors.
     * Each domain is read first with loadAssociation, and the update runs only where a row exists
     * and its data source differs, so domains without an association are skipped rather than
     * created.
     */
    @Override
    public void updateAssociationDataSourceKey(ObjectType oType, Id objectId, Id nodeId, Id dataSrcId)
    		throws PersistenceException, InstitutionalHierarchyException {
    	
    	NodeInternal targetNode = NodeManagerUtil.getNode(nodeId,false);
    	AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
    	List<Id> domainIds = getDomainIdsToAssociate(targetNode.getId());
    	for(Id domainId : domainIds) {
    		NodeAssociationBean association = loadAssociation(objectType, domainId, objectId, targetNode);
    		if(null != association && !dataSrcId.equals(association.getDataSourceId())) {
    			ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
    					"institutional_hierarchy/institutional_hierarchy/update.object.data_src_pk1.forSIS");
    			query.setVariable("collTable", objectType.getAssociationTableName());
    			query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
    			query.setValue("domainId", domainId);
    			query.setValue("objectId", objectId);
    			query.setValue("parentDomainId", targetNode.getDomainId());
    			query.setValue("dataSrcId", dataSrcId);

    			query.run();
    		}
    	}
    }
    
    /**
     * Reads the association row for one object, domain and parent domain, and builds a
     * NodeAssociationBean from the object id, domain, parent domain and data source columns. Only
     * the first row is returned; no row yields null, which updateAssociationDataSourceKey treats
     * as no association in that domain.
     */
    private NodeAssociationBean loadAssociation(final AssociatedObjectType objectType, Id domainId, Id objectId, NodeInternal targetNode) 
    		throws PersistenceException {
    	
    	ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
		"institutional_hierarchy/institutional_hierarchy/load.object");
		query.setVariable("collTable", objectType.getAssociationTableName());
		query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
		final DbObjectMap map = NodeAssociationDbMapping.getObjectMap(objectType.getObjectClass());
		query.addMap(map);
		query.setRowHandler(new RowHandler() {
			
			@Override
			public Object processRow(SelectQuery q, ResultSet rst)
					throws SQLException, PersistenceException {

				NodeAssociationBean na = new NodeAssociationBean();
				// The object id column depends on the object class, so its mapping comes from
				// NodeAssociationDbMapping instead of a fixed column name like the other three
				// fields.
				na.setObjectId((Id)NodeAssociationDbMapping.getObjectIdMapping(objectType.getObjectClass())
						  .unmarshall(q.getContainer(), rst, map.getAliasTableName()));
				na.setNodeId((Id)map.getMapping("domain_pk1").unmarshall(q.getContainer(), rst, map.getAliasTableName()));
				na.setParentNodeId((Id)map.getMapping("parent_domain_pk1").unmarshall(q.getContainer(), rst, map.getAliasTableName()));
				na.setDataSourceId((Id)map.getMapping("data_src_pk1").unmarshall(q.getContainer(), rst, map.getAliasTableName()));
				
				return na;
			}
		});
		query.setValue("domainId", domainId);
		query.setValue("objectId", objectId);
		query.setValue("parentDomainId", targetNode.getDomainId());
		
		query.run();
		BbList<NodeAssociationBean> resultList = new QueryLoader<NodeAssociationBean>().getResults(query);

		if(resultList.isEmpty()) {
			return null;
		}

    	return resultList.get(0);
    }

    /**
     * Public form with no data source filter and no removal from descendants.
     */
    @Override
    public void dissociateFromNode(List<Id> objectIds, ObjectType oType, Id nodeId) throws InstitutionalHierarchyException, PersistenceException {
        dissociateFromNode(objectIds, AssociatedObjectType.fromObjectType(oType), nodeId, null, false);
    }

    /**
     * Unlike associateToNodes, objectId is validated before the empty check, so an invalid id
     * throws even when nodeIds is empty. Each node goes through a separate private
     * dissociateFromNode call, so each gets its own lock and its own primary reassignment.
     */
    @Override
    public void dissociateFromNodes(Id objectId, ObjectType oType, List<Id> nodeIds) throws InstitutionalHierarchyException, PersistenceException {
        if (!Id.isValidPkId(objectId)) {
            throw new IllegalArgumentException("Valid object Id must be specified.");
        }

        if (CollectionUtils.isEmpty(nodeIds)) {
            return;
        }

        for (Id nodeId : nodeIds) {
        	dissociateFromNode(Arrays.asList(objectId), AssociatedObjectType.fromObjectType(oType), nodeId, null, false);
        }
    }
    
    @Override
    public void dissociateFromNodeForSIS(Id objectId, ObjectType oType, Id nodeId, Id dataSrcId) 
    	throws PersistenceException, InstitutionalHierarchyException {

    	AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
    	// The ids are checked before SIS support, so a bad id is reported first.
    	if(!Id.isValidPkId(objectId) || !Id.isValidPkId(dataSrcId)) {
    		throw new IllegalArgumentException("Valid object Id and dataSrcId must be specified");
    	}

    	if(!objectType.isSISSupported()) {
    		throw new IllegalArgumentException("SIS is not supported for this type of object:" + oType.name());
    	}

		// Passing a non-null dataSrcId switches on the hasDataSrcId flag of the delete query.
		dissociateFromNode(Arrays.asList(objectId), AssociatedObjectType.fromObjectType(oType), nodeId, dataSrcId, false);
    }

    @Override
	public void dissociateFromNode(List<Id> objectIds, ObjectType oType, Id nodeId, boolean removeFromDescendants)
			throws InstitutionalHierarchyException, PersistenceException {
    	dissociateFromNode(objectIds, AssociatedObjectType.fromObjectType(oType), nodeId, null, removeFromDescendants);
	}

    /**
     * Shared body of all dissociate calls. It locks the node once, then runs one delete per object
     * with the node id, the removeFromDescendants and hasDataSrcId flags and the optional
     * dataSrcId; a null dataSrcId sets hasDataSrcId to false. A null or empty objectIds list
     * returns before the node is even loaded.
     */
    private void dissociateFromNode(final List<Id> objectIds, final AssociatedObjectType oType, final Id nodeId, final Id dataSrcId, final boolean removeFromDescendants)
    	throws InstitutionalHierarchyException, PersistenceException {
    	
        if(null == objectIds || objectIds.isEmpty()) {
            return;
        }

        final NodeInternal node = NodeManagerUtil.getNode(nodeId, false);
        blockOperationsOnNode(node.getId());

        for (final Id objectId : objectIds) {
            ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
            		"institutional_hierarchy/institutional_hierarchy_db_specific/delete.object.from.node");
            query.setVariable("collTable", oType.getAssociationTableName());
            query.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
            query.setValue("objectId", objectId);
            query.setValue("nodeId", node.getId());
            query.setVariable("removeFromDescendants", removeFromDescendants);
            query.setVariable("hasDataSrcId", null != dataSrcId);
            query.setValue("dataSrcId", dataSrcId);
            query.run();

            // After each object's rows are deleted, a type with primary support has its primary
            // recomputed, since the removed row may have been the primary one. This runs once per
            // object, not once for the whole batch.
            if(oType.isPrimaryAssociationSupported()) {
            	NODE_DAO.autoAssignPrimaryAssociation(Arrays.asList(objectId), oType.getObjectClass());
            }
        }
    }

    /**
     * All entitlement checks run before any row changes, and dissociation runs before association.
     * checkEntitlement iterates both lists directly, so a null list fails with
     * NullPointerException there instead of being treated as empty.
     */
    @Override
    public void updateAssociations(Id objectId, ObjectType oType, List<Id> nodesToDissociate, List<Id> nodesToAssociate) throws PersistenceException , InstitutionalHierarchyException {

        AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
    	checkEntitlement(nodesToDissociate, nodesToAssociate, objectType);
        dissociateFromNodes(objectId, oType, nodesToDissociate);
        associateToNodes(objectId, oType, nodesToAssociate);
    }

    @Override
    public <T extends Identifiable> List<AssociatedNodeObject<T>> loadAssociations(Id nodeId, String[] propertyFilter,
            AssociationType assocType, Class<T> type) throws InstitutionalHierarchyException, PersistenceException {
        // Unpaged form: passes ascending order, -1 for page and page size and no sort column, and
        // returns only the object list from the paged result.
        return loadAssociations(nodeId, propertyFilter, assocType, type, true, -1, -1, null).getAssociateNodeObjects();
    }

    @Override
    public <T extends Identifiable> PagedAssociatedNodeObject<T> loadAssociations(Id nodeId, String[] propertyFilter,
            AssociationType association, Class<T> type, boolean ascending, int currentPage,
            int resultsPerPage, String sortColumn)
            throws InstitutionalHierarchyException, PersistenceException {

        AssociatedObjectType oType = AssociatedObjectType.fromObjectClass(type);
        // fromObjectClass yields null for a class with no association mapping, and that is turned
        // into IllegalArgumentException here.
        if(null == oType) {
        	throw new IllegalArgumentException(type.getCanonicalName() + " is not supported type for node association");
        }

        return new LoadNodeObjectQuery.LoadNodeObjectQueryHelper<T>().getAssociatedObjects(nodeId, propertyFilter,
                oType, association, ascending, currentPage, resultsPerPage, sortColumn);
    }

    @Override
    public List<Node> loadAssociatedNodes(Id objectId, ObjectType oType) throws PersistenceException {
        return loadAssociatedNodes(objectId, oType, false);
    }

    /**
     * Maps each returned row to NodeInternal and converts it with NodeInternal.parseNodeBean,
     * keeping query order. includeIndirectAssociations is passed to the query as a variable; the
     * two-argument overload passes false.
     */
    @Override
    public List<Node> loadAssociatedNodes(Id objectId, ObjectType oType, boolean includeIndirectAssociations) throws PersistenceException {
        AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
    	if(!Id.isValidPkId(objectId)) {
    		throw new IllegalArgumentException("Valid Id of object must be specified");
    	}
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "institutional_hierarchy/institutional_hierarchy/load.nodes.forobjectid");
        query.addMap(AnnotationMappingFactory.getMap(NodeInternal.class));
        query.setVariable("collTable", objectType.getAssociationTableName());
        query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
        query.setVariable("includeIndirectAssociations", includeIndirectAssociations);
        query.setValue("objectId", objectId);
        query.run();

        List<NodeInternal> nodes = new QueryLoader<NodeInternal>().getResults(query);
        List<Node> nodeBeans = new ArrayList<Node>(nodes.size());
        for (NodeInternal node : nodes) {
            nodeBeans.add(NodeInternal.parseNodeBean(node));
        }

        return nodeBeans;
    }

    /**
     * Marks the current context with Boolean.TRUE under this class's group and key constants.
     */
    public static void enableContextCaching() {
        ContextCachingLoader.attachObjectToContext(NODE_ASSOCIATION_MANAGER_IMPL, ENABLE_CONTEXT_CACHING, ENABLE_CONTEXT_CACHING, Boolean.TRUE);
    }

    /**
     * Looks up the primary node through PrimaryNodeIdCache, keyed by the object's external id, a
     * colon and the ObjectType string. A miss runs the query and caches either the found id or
     * Id.UNSET_ID. An object without a primary node is therefore cached too, and later hits turn
     * UNSET_ID back into null.
     */
    @Override
    public Id loadPrimaryNodeId(Id objectId, ObjectType oType)  throws PersistenceException {
    	
    	AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
    	if(!objectType.isPrimaryAssociationSupported()) {
    		throw new IllegalArgumentException("Primary association is not supported for this object type - " + oType.name());
    	}
    	if(!Id.isValidPkId(objectId)){
    		throw new IllegalArgumentException("Valid objectId must be specified");
    	}

    	PrimaryNodeIdCache cache = PrimaryNodeIdCache.getInstance();
    	String key = objectId.toExternalString() + ":" + oType.toString();
    	Id result = cache.getIdByKey(key);
    	if(result == null) {
    		try  {
	    		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
	    	            "institutional_hierarchy/institutional_hierarchy/load.primary.association.nodeId");
	    	    query.setVariable("collTable", objectType.getAssociationTableName());
	    	    query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
	    	    query.setValue("objectId", objectId);
	    	    query.setRowHandler(new RowHandler() {
	    	    	
	    	    	@Override
	    	    	public Object processRow(SelectQuery query, ResultSet rst) 
	    	    			throws SQLException, PersistenceException {
	    	    		
	    	    		return Bb5Util.unmarshallId(rst, "pk1", NodeInternal.DATA_TYPE, query.getContainer());
	    	    	}
	    		});
	    	    
	    	    query.run();
	    	    List<Id> results = new QueryLoader<Id>().getResults(query);
	    	    
				// At most one primary row per object is allowed. More than one raises a
				// RuntimeException, which the catch below does not handle, so nothing is cached.
				if(results.size() > 1) {
					throw new RuntimeException("Uh oh. Multiple primary association for the object have been found");
				}
				
				result = !results.isEmpty() ? results.get(0) : null;
				cache.putIdInCache(key, result == null ? Id.UNSET_ID : result);
    		} catch (PersistenceException e) {
    			LogServiceFactory.getInstance().logError("Error loading primary key: " + key, e);
    		}
    	} else {
    		result = result.isSet() ? result : null;
    	}
		
		return result;
    }

	@Override
	public void updatePrimaryNode(Id objectId, ObjectType oType, Id primaryNodeId) throws PersistenceException {
		// Making a node primary runs the update with no data source filter on the association
		// lookup.
		updateAssociationPrimaryStatus(objectId, AssociatedObjectType.fromObjectType(oType), primaryNodeId, null, true);
	}

	@Override
	public void updateAssociationForSIS(Id objectId, ObjectType oType, Id nodeId,
			Id dataSrcId, boolean isPrimary) throws PersistenceException {
		// A valid data source is required so the association lookup is limited to rows from that
		// source; isPrimary false marks the association secondary instead.
		if(!Id.isValidPkId(dataSrcId)) {
    		throw new IllegalArgumentException("Valid data source Id must be provided");
    	}
		updateAssociationPrimaryStatus(objectId, AssociatedObjectType.fromObjectType(oType), 
				nodeId, dataSrcId, isPrimary);
	}
	
	/**
	 * Finds the domain row linking the object to nodeId, optionally filtered by data source, and
	 * runs update.primary.association or mark.association.secondary on that domain. Afterwards the
	 * cache entry is flushed using the same key format that loadPrimaryNodeId builds, so the next
	 * lookup rereads the database.
	 */
	private void updateAssociationPrimaryStatus(Id objectId, AssociatedObjectType oType, 
			Id nodeId, Id dataSrcId, boolean isPrimary) throws PersistenceException {

		if(!oType.isPrimaryAssociationSupported()) {
    		throw new IllegalArgumentException("Primary association is not supported for this object type - " + oType.name());
    	}
    	if(!Id.isValidPkId(objectId) || !Id.isValidPkId(nodeId)) {
    		throw new IllegalArgumentException("Valid objectId and nodeId must be provided");
    	}
    	
    	Id domainId = loadAssociatedNodeDomainId(objectId, nodeId, dataSrcId, oType);
    	// No matching row means the object is not associated with the node, or not through that
    	// data source. This is reported as IllegalArgumentException before any write.
    	if(null == domainId) {
    		String errorMsg = "Object is not associated with the specified node: %s. " +
				"Review the ids associated with the given [%s] object, node and data source.";
    		throw new IllegalArgumentException(String.format(errorMsg, nodeId.getExternalString(), oType.name()));
    	}

    	String queyrName = isPrimary ? "update.primary.association" : "mark.association.secondary";
    	ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
		"institutional_hierarchy/institutional_hierarchy/" + queyrName);
		query.setVariable("collTable", oType.getAssociationTableName());
		query.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
		query.setValue("objectId", objectId);
		query.setValue("domainId", domainId);
    	
    	query.run();
    	PrimaryNodeIdCache.getInstance().flushIdByKey(objectId.toExternalString() + ":" + oType.toObjectType().toString());
	}

	@Override
	public <T extends Identifiable> List<AssociatedNodeObject<T>> loadOrphanedAssociatedObjects(ObjectType oType, String[] propertyFilter) 
			throws PersistenceException {
		// Only types with primary support pass the check. Each object returned by the orphan query
		// is paired with its direct nodes from loadAssociatedNodes, which costs one query per
		// object.
		AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
    	if(!objectType.isPrimaryAssociationSupported()) {
    		throw new IllegalArgumentException("Primary assocation is not supported for this object type - " + oType.name());
    	}

    	ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "institutional_hierarchy/institutional_hierarchy/load.orphaned.hierarchy.objects");
        query.addMap(objectType.getDbObjectMap(propertyFilter));
        query.setVariable("collTable", objectType.getAssociationTableName());
	    query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
		query.run();
		
		List<T> objects = new QueryLoader<T>().getResults(query);
		List<AssociatedNodeObject<T>> orphanedObjects = new ArrayList<AssociatedNodeObject<T>>();
		if(!objects.isEmpty()) {
			
			for(T object : objects) {
				
				// Only Course and Organization produce entries; User and any other type fall
				// through without one, so such objects are dropped from the result.
				switch(oType) {
				case Course:
				case Organization:
					List<Node> courseNodes = loadAssociatedNodes(object.getId(), oType, false);
					orphanedObjects.add(new AssociatedNodeObject<T>(object, courseNodes));
					break;
				case User:
				default:
					break;
				}
			}
		}
		return orphanedObjects;
	}

	/**
	 * Returns the domain id of the first row linking the object to nodeId, filtered by data source
	 * only when dataSrcId is not null, or null when no row matches.
	 */
	private Id loadAssociatedNodeDomainId(Id objectId, Id nodeId, Id dataSrcId, AssociatedObjectType oType) 
			throws PersistenceException {

		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
		"institutional_hierarchy/institutional_hierarchy/select.associated.node.domain.id");
		query.setVariable("collTable", oType.getAssociationTableName());
		query.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
		query.setValue("objectId", objectId);
		query.setValue("nodeId", nodeId);
		query.setVariable("includeDataSrc", dataSrcId != null);
		query.setValue("dataSrcId", dataSrcId);
		query.setRowHandler(new RowHandler() {

			@Override
			public Object processRow(SelectQuery query, ResultSet rst)
					throws SQLException, PersistenceException {

				return Bb5Util.unmarshallId(rst, "domain_pk1", Domain.DATA_TYPE, query.getContainer());
			}
		});

		query.run();
		List<Id> results = new QueryLoader<Id>().getResults(query);

		return !results.isEmpty() ? results.get(0) : null;
	}

	/**
     * Finds the domains of the given node and its ancestors to which an object is to be associated.
     * @param nodeId : Id of the node to which an object is to be associated
     * @return domain Ids of the given node and its ancestors (except root node)
     * @throws PersistenceException
     */
    private List<Id> getDomainIdsToAssociate(Id nodeId) throws PersistenceException {

        // Each non-root entry contributes its domain id in the order loadNodeAncestry returns. A
        // root-only ancestry yields an empty list, and the loops over it in this class then write
        // nothing.
        List<NodeInternal> nodes = NODE_DAO.loadNodeAncestry(nodeId);
        List<Id> domainIds = new ArrayList<Id>(nodes.size());
        for(NodeInternal ancestor : nodes){
            if(NodeManagerFactory.getHierarchyManager().isRootNode(ancestor.getId())){
                // skip root node
                continue;
            }
            domainIds.add(ancestor.getDomainId());
        }

        return domainIds;
    }

    /**
     * Blocks concurrent operations on the given node by updating the node with the same domain id.
     * @param nodeId : Id of the node to do a no-op update ONLY against (not on its ancestors).
     * @throws PersistenceException
     */
    private void blockOperationsOnNode(Id nodeId) throws PersistenceException {
        // Callers run this after loading the node and before any association row is written or
        // deleted.
        ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
                    "institutional_hierarchy/institutional_hierarchy/update.node.with.same.domain");
        query.setValue("nodeId", nodeId);
        query.run();
    }

    /**
     * Adding requires the type's create entitlement in each target node's context. Removing
     * requires both the modify and the delete-association entitlements in each node's context.
     */
    private static void checkEntitlement(List<Id> nodesToDelete, List<Id> nodesToAdd, AssociatedObjectType type) {

        for(Id id : nodesToAdd) {
            SecurityUtil.checkEntitlementInContext(type.getObjectCreateEntitlement().getEntitlementUid(), id);
        }

        for(Id id : nodesToDelete){
            SecurityUtil.checkEntitlementInContext(type.getObjectModifyEntitlement().getEntitlementUid(), id);
            SecurityUtil.checkEntitlementInContext(type.getNodeDeleteAssocEntitlement().getEntitlementUid(), id);
        }
    }

	@Override
	public void persistUserAssociationBatchUID(Id userId, String batchUID, Id nodeId) 
			throws PersistenceException, InstitutionalHierarchyException {

		// Walks the same domains as an association write so that persistAssociationBatchUID can
		// match the target node's own domain; the ancestor domains are passed but write nothing.
		NodeInternal targetNode = NodeManagerUtil.getNode(nodeId, false);
    	List<Id> domainIds = getDomainIdsToAssociate(targetNode.getId());
    	for(Id domainId : domainIds) {
			persistAssociationBatchUID(userId, batchUID, AssociatedObjectType.User, targetNode, domainId);
    	}
	}
	
	/**
	 * Both queries address the type's UID table, not the association table, and a null or empty
	 * batchUID writes nothing at all.
	 */
	private void persistAssociationBatchUID(Id objectId, String batchUID, AssociatedObjectType oType, 
			NodeInternal targetNode, Id domainId) throws PersistenceException {

		// UID for object association is created only for the target node's domain, not for its ancestors
		if(StringUtil.notEmpty(batchUID) && domainId.equals(targetNode.getDomainId())) {
			// Delete the existing UID if any for this object and node
			ExternalModificationQuery deleteUID = ExternalQueryFactory.getInstance().loadModify(
			"institutional_hierarchy/institutional_hierarchy/remove.uid.forSIS");
			deleteUID.setVariable("collTable", oType.getUIDTableName());
			deleteUID.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
			deleteUID.setValue("domainId", domainId);
			deleteUID.setValue("objectId", objectId);
			deleteUID.setValue("parentDomainId", targetNode.getDomainId());
			deleteUID.run();
			// Insert the UID for this object and node
			ExternalModificationQuery insertUID = ExternalQueryFactory.getInstance().loadModify(
			"institutional_hierarchy/institutional_hierarchy_db_specific/associate.objectuid.forSIS");
			insertUID.setVariable("collTable", oType.getUIDTableName());
			insertUID.setVariable("objectIdColumn", oType.getObjectIdMapping().getName());
			insertUID.setValue("domainId", domainId);
			insertUID.setValue("objectId", objectId);
			insertUID.setValue("parentDomainId", targetNode.getDomainId());
			insertUID.setValue("batchUID", new StringWrapper(batchUID, true));
			insertUID.run();
		}
	}
    
	@Override
	public NodeAssociationBean loadAssociationByBatchUID(String batchUID, ObjectType oType) {
		if(StringUtil.isEmpty(batchUID)) {
    		throw new IllegalArgumentException("Valid batchUID must be specified.");
    	}
		// The handler writes through this captured bean and returns null, so the bean itself is
		// the method's result.
		final NodeAssociationBean bean = new NodeAssociationBean();
		final AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
		
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
		"institutional_hierarchy/institutional_hierarchy/select.association.forSIS");
		query.setValue("batchUID", new StringWrapper(batchUID, true));
		query.setVariable("collTable", objectType.getAssociationTableName());
		query.setVariable("collTableUid", objectType.getUIDTableName());
		query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
		query.setResultHandler(new ResultHandler() {
			
			@Override
			public List<Object> processResults(SelectQuery q, ResultSet rst)
					throws SQLException, PersistenceException {
				// Only the first row is read; object, data source and node ids are rebuilt from
				// raw long columns with their data types. No row makes the handler throw
				// KeyNotFoundException.
				if(rst.next()) {
					IdMapping objectIdMapping = objectType.getObjectIdMapping();
					bean.setObjectId(PkId.generateId(objectIdMapping.getDataType(), 
							DbUtil.getLong(rst, objectIdMapping.getName())));
					bean.setDataSourceId(PkId.generateId(BbDataSource.DATA_TYPE, 
							DbUtil.getLong(rst, "data_src_pk1")));
					bean.setNodeId(PkId.generateId(NodeInternal.DATA_TYPE, 
							DbUtil.getLong(rst, "pk1")));
					return null;
				} else {
					throw new KeyNotFoundException("Mult-Institution Association could not be found: batchUID=" + batchUID + ", oType=" + oType);
				}
			}
		});
		// executeListQuery is used only to drive the handler; its returned list is discarded.
		new QueryLoader<String>().executeListQuery(query);
		
		return bean;
	}
	
	/**
	 * Returns the batch_uid of the first matching row in the type's UID table, or null when the
	 * object has no UID for that node.
	 */
	@Override
	public String loadAssociationBatchUID(Id objectId, ObjectType oType, Id nodeId) 
			throws PersistenceRuntimeException {
		if(!Id.isValidPkId(objectId) || !Id.isValidPkId(nodeId)) {
    		throw new IllegalArgumentException("Valid objectId and nodeId must be provided");
    	}
		AssociatedObjectType objectType = AssociatedObjectType.fromObjectType(oType);
		ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
		"institutional_hierarchy/institutional_hierarchy/select.objectuid.forSIS");
		query.setValue("objectId", objectId);
		query.setValue("nodeId", nodeId);
		query.setVariable("collTableUid", objectType.getUIDTableName());
		query.setVariable("objectIdColumn", objectType.getObjectIdMapping().getName());
		query.setResultHandler(new ResultHandler() {
			
			@Override
			public List<Object> processResults(SelectQuery q, ResultSet rst)
					throws SQLException, PersistenceException {
				List<Object> result = new ArrayList<Object>();
				if(rst.next()) {
					String batchUid = DbUtil.getString(rst, "batch_uid");
					result.add(batchUid);
            	}
				return result;
			}
		});

		List<String> result = new QueryLoader<String>().executeListQuery(query);

		return !result.isEmpty() ? result.get(0) : null;
	}

	/**
	 * The typed methods from here on fix the ObjectType or class and delegate to the generic
	 * methods above, so they share all of their validation, locking and primary handling.
	 */
	@Override
	public void associateCoursesToNode(List<Id> courseIds, Id nodeId)
			throws InstitutionalHierarchyException, PersistenceException {
		associateToNode(courseIds, ObjectType.Course, nodeId);
	}

	@Override
	public void associateCourseToNodes(Id courseId, List<Id> nodeIds)
			throws InstitutionalHierarchyException, PersistenceException {
		associateToNodes(courseId, ObjectType.Course, nodeIds);
	}

	@Override
	public void associateOrganizationsToNode(List<Id> orgIds, Id nodeId)
			throws InstitutionalHierarchyException, PersistenceException {
		associateToNode(orgIds, ObjectType.Organization, nodeId);
	}

	@Override
	public void associateOrganizationToNodes(Id orgId, List<Id> nodeIds)
			throws InstitutionalHierarchyException, PersistenceException {
		associateToNodes(orgId, ObjectType.Organization, nodeIds);
	}

	@Override
	public void associateUsersToNode(List<Id> userIds, Id nodeId)
			throws InstitutionalHierarchyException, PersistenceException {
		associateToNode(userIds, ObjectType.User, nodeId);
	}

	@Override
	public void associateUserToNodes(Id userId, List<Id> nodeIds)
			throws InstitutionalHierarchyException, PersistenceException {
		associateToNodes(userId, ObjectType.User, nodeIds);
	}

	@Override
	public void dissociateCoursesFromNode(List<Id> courseIds, Id nodeId)
			throws InstitutionalHierarchyException, PersistenceException {
		dissociateFromNode(courseIds, ObjectType.Course, nodeId);
	}

	@Override
	public void dissociateCourseFromNodes(Id courseId, List<Id> nodeIds)
			throws InstitutionalHierarchyException, PersistenceException {
		dissociateFromNodes(courseId, ObjectType.Course, nodeIds);
	}

	@Override
	public void dissociateOrganizationsFromNode(List<Id> orgIds, Id nodeId)
			throws InstitutionalHierarchyException, PersistenceException {
		dissociateFromNode(orgIds, ObjectType.Organization, nodeId);
	}

	@Override
	public void dissociateOrganizationFromNodes(Id orgId, List<Id> nodeIds)
			throws InstitutionalHierarchyException, PersistenceException {
		dissociateFromNodes(orgId, ObjectType.Organization, nodeIds);
	}

	@Override
	public void dissociateUsersFromNode(List<Id> userIds, Id nodeId)
			throws InstitutionalHierarchyException, PersistenceException {
		dissociateFromNode(userIds, ObjectType.User, nodeId);
	}

	@Override
	public void dissociateUserFromNodes(Id userId, List<Id> nodeIds)
			throws InstitutionalHierarchyException, PersistenceException {
		dissociateFromNodes(userId, ObjectType.User, nodeIds);
	}

	@Override
	public List<AssociatedNodeObject<Course>> loadCourseAssociations(
			Id nodeId, String[] propertyFilter, AssociationType assocType)
			throws InstitutionalHierarchyException, PersistenceException {
		return loadAssociations(nodeId, propertyFilter, assocType, Course.class);
	}

	@Override
	public List<AssociatedNodeObject<Organization>> loadOrganizationAssociations(
			Id nodeId, String[] propertyFilter, AssociationType assocType)
			throws InstitutionalHierarchyException, PersistenceException {
		return loadAssociations(nodeId, propertyFilter, assocType, Organization.class);
	}

	@Override
	public List<AssociatedNodeObject<User>> loadUserAssociations(Id nodeId,
			String[] propertyFilter, AssociationType assocType)
			throws InstitutionalHierarchyException, PersistenceException {
		return loadAssociations(nodeId, propertyFilter, assocType, User.class);
	}

	@Override
	public List<Node> loadCourseAssociatedNodes(Id courseId)
			throws PersistenceException {
		return loadAssociatedNodes(courseId, ObjectType.Course);
	}

	@Override
	public List<Node> loadOrganizationAssociatedNodes(Id orgId)
			throws PersistenceException {
		return loadAssociatedNodes(orgId, ObjectType.Organization);
	}

	@Override
	public List<Node> loadUserAssociatedNodes(Id userId)
			throws PersistenceException {
		return loadAssociatedNodes(userId, ObjectType.User);
	}

	/**
	 * The primary-node wrappers cover courses and organizations; loadPrimaryNodeId rejects any
	 * type without primary support.
	 */
	@Override
	public Id loadCoursePrimaryNodeId(Id courseId) throws PersistenceException {
		return loadPrimaryNodeId(courseId, ObjectType.Course);
	}

	@Override
	public Id loadOrganizationPrimaryNodeId(Id orgId)
			throws PersistenceException {
		return loadPrimaryNodeId(orgId, ObjectType.Organization);
	}

	@Override
	public void updateCoursePrimaryNode(Id courseId, Id primaryNodeId)
			throws PersistenceException {
		updatePrimaryNode(courseId, ObjectType.Course, primaryNodeId);
	}

	@Override
	public void updateOrganizationPrimaryNode(Id orgId, Id primaryNodeId)
			throws PersistenceException {
		updatePrimaryNode(orgId, ObjectType.Organization, primaryNodeId);
	}
}
