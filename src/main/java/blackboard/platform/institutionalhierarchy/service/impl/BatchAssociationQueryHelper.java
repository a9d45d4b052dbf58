package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbTypeDML;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.security.impl.DomainDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inserts object-to-domain association rows for every pair of domain and object, sending at most
 * BATCH_LIMIT rows per JDBC batch execute.
 */
public final class BatchAssociationQueryHelper {
    private final List<Id> _domainIds;
    private final List<Id> _objectIds;
    private final Id _parentDomainId;

    private final AssociatedObjectType _oType;
    private final boolean _supportPrimaryAssociation;

    /**
     * Caps the number of rows held in one JDBC batch before it is executed.
     */
    private static final int BATCH_LIMIT = 1000;

    BatchAssociationQueryHelper(final List<Id> domainIds, final List<Id> objectIds, final Id parentDomainId,
            final AssociatedObjectType oType) {
        _domainIds = domainIds;
        _objectIds = objectIds;
        _parentDomainId = parentDomainId;
        _oType = oType;
        _supportPrimaryAssociation = _oType.isPrimaryAssociationSupported();
    }

    /**
     * Inserts the association of every object to every domain. When the object type supports primary associations,
     * the associations to the parent domain are inserted separately with a primary indicator, and primary
     * associations are then assigned automatically.
     * 
     * @throws PersistenceException
     */
    void executeBatchAssociation() throws PersistenceException {
        // Copied because the remove below must not change the caller's list.
        final List<Id> domainIds = new ArrayList<Id>(_domainIds);
        if (_supportPrimaryAssociation) {
            // for the parent domain, set primary ind to N before auto-assigning the primary association
            domainIds.remove(_parentDomainId);
            executeAssociationBatch(Arrays.asList(_parentDomainId), true);
            // Runs after the parent rows exist and before the other domains are inserted, so
            // auto-assignment sees the parent associations.
            new NodeDAO().autoAssignPrimaryAssociation(_objectIds, _oType.getObjectClass());
        }
        executeAssociationBatch(domainIds, false);
        // Clear the domain cache
        DomainDAO.get().clearCache();
    }

    private void executeAssociationBatch(final List<Id> domainIds, final boolean isPrimaryEnabledDirectOnly)
            throws PersistenceException {
        // The statement binds six parameters: three for the insert values and three repeated in
        // the NOT EXISTS subquery, in the same order of domain, object and parent.
        final JdbcQueryHelper helper = new JdbcQueryHelper(getAssociationQuery(_oType, isPrimaryEnabledDirectOnly));
        try {
            int counter = 0;
            for (final Id domainId : domainIds) {
                for (final Id objectId : _objectIds) {
                    helper.setId(1, domainId);
                    helper.setId(2, objectId);
                    helper.setId(3, _parentDomainId);
                    helper.setId(4, domainId);
                    helper.setId(5, objectId);
                    helper.setId(6, _parentDomainId);
                    helper.addBatch();
                    counter++;
                    // Example: 2500 pairs execute at counts 1000 and 2000, and the remaining 500
                    // are sent by the final executeBatch.
                    if ((counter % BATCH_LIMIT) == 0) {
                        try {
                            helper.executeAndClearBatch();
                        } catch (final Exception e) {
                            throw new PersistenceException("Error has occured while insert object association records",
                                    e);
                        }
                    }
                }
            }
            // Skipped when the count is an exact multiple of 1000, since those rows were already
            // executed inside the loop; zero pairs execute nothing.
            if ((counter % BATCH_LIMIT) > 0) {
                try {
                    helper.executeBatch();
                } catch (final Exception e) {
                    throw new PersistenceException("Error has occured while insert object association records", e);
                }
            }
        } finally {
            helper.close();
        }
    }

    /**
     * Builds the insert statement for the association table of the given type. The PRIMARY_IND column is only set
     * for primary-enabled direct associations.
     * 
     * @param oType
     * @param isPrimaryEnabledDirectAssoc
     * @return the insert statement
     */
    private String getAssociationQuery(final AssociatedObjectType oType, final boolean isPrimaryEnabledDirectAssoc) {

        final DbTypeDML typeDml = BbDatabase.getDefaultInstance().getType().getDML();
        final StringBuilder query = new StringBuilder();
        // %1$s is the association table and %2$s is the object id column; both are filled in by
        // String.format at the end.
        query.append("  INSERT INTO %1$s ( domain_pk1, %2$s, parent_domain_pk1 ");
        if (isPrimaryEnabledDirectAssoc) {
            query.append(" , primary_ind ");
        }
        query.append(")");
        // Oracle does not support SELECT without FROM clause
        query.append(" SELECT ?, ?, ? ");
        if (isPrimaryEnabledDirectAssoc) {
            query.append(" , 'N' ");
        }
        // Some databases need a dummy table in the FROM clause for a SELECT of constants.
        if (typeDml.requiresTableNameForPseudocolumnSelect()) {
            query.append(" FROM ");
            query.append(typeDml.getPseudocolumnSelectTable());
        }
        // skip associations that already exist
        query.append(" WHERE NOT EXISTS ");
        // Makes a repeated insert a no-op for a row that already exists, so rerunning the batch
        // does not duplicate rows.
        query.append(" (SELECT 1 FROM %1$s WHERE domain_pk1 = ? AND %2$s = ? AND parent_domain_pk1 = ?) ");

        return String.format(query.toString(), oType.getAssociationTableName(), oType.getObjectIdMapping().getName());
    }
}
