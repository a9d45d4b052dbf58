/*
 * Saves a recipient list together with its recipients, and deletes a list row by id. persist hands
 * the work to PersistHeavyTransaction, whose run decides between insert and update. On update it
 * replaces the stored recipient rows, then writes the list row through RecipientListDbMap and each
 * recipient with its parent list id set. Recipient rows go through the RecipientDbPersister
 * default instance on the same connection.
 */
package blackboard.platform.listmanager.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.listmanager.Recipient;
import blackboard.platform.listmanager.RecipientList;
import blackboard.platform.listmanager.service.RecipientDbPersister;
import blackboard.platform.listmanager.service.RecipientImpl;
import blackboard.platform.listmanager.service.RecipientListDbPersister;

import java.sql.Connection;

public class RecipientListDbPersisterImpl extends NewBaseDbPersister<RecipientList> implements RecipientListDbPersister {

    public RecipientListDbPersisterImpl() {
        super(false);
    }

    @Override
    public void deleteById(Id id, Connection con) throws PersistenceException {
        // Removes the materialized_list row whose mapped id matches, using the caller's
        // connection.
        SimpleDeleteQuery query = new SimpleDeleteQuery(RecipientListDbMap.MAP);
        query.addWhere("id", id);
        super.runQuery(query, con);
    }

    @Override
    public void persist(RecipientList list, Connection con) throws ValidationException, PersistenceException {
        // The connection manager runs the transaction's run method with the caller's connection,
        // so the list and recipient writes go through one DatabaseTransaction.
        PersistHeavyTransaction transaction = new PersistHeavyTransaction(list);
        _bbDatabase.getConnectionManager().performTransaction(transaction, con);
    }

    private void persistList(RecipientList list, Connection con) throws ValidationException, PersistenceException {
        super.doPersist(RecipientListDbMap.MAP, list, con);
    }

    private class PersistHeavyTransaction extends DatabaseTransaction {
        private final RecipientList _list;
        private final RecipientDbPersister _recipientPersister;

        public PersistHeavyTransaction(RecipientList list) throws PersistenceException{
            super("Persist Recipient List");
            _list = list;
            _recipientPersister = RecipientDbPersister.Default.getInstance();
        }

        @Override
        public void run(Connection con) throws PersistenceException, ValidationException {
            // A list counts as existing only when it has an id whose container accepts that id as
            // valid. A null id, or an id without a container, means a new list.
            Container container = _list.getId() == null ? null : _list.getId().getContainer();
            boolean isUpdate = container == null ? false : container.isValidId(_list.getId());
            // On update all stored recipients of the list are removed first. The recipients the
            // list now holds then replace them rather than being merged with them.
            if (isUpdate) {
                deleteRecipients(con);
            }
            // The list row is written before the recipients, so each recipient's parent id is read
            // from the list only after the list has been persisted.
            persistList(_list, con);
            persistRecipients(con);
        }

        private void persistRecipients(Connection con) throws PersistenceException, ValidationException {
            for (Recipient recipient : _list.getRecipients()) {
                // Each recipient must be a RecipientImpl; any other Recipient implementation fails
                // here with a ClassCastException.
                RecipientImpl internalRecipient = (RecipientImpl)recipient;
                internalRecipient.setParentListId(_list.getId());
                _recipientPersister.persist(internalRecipient, con);
            }
        }

        private void deleteRecipients(Connection con) throws KeyNotFoundException, PersistenceException {
            // Rows are deleted by parent list id, which also removes rows for recipients no longer
            // in the list.
            _recipientPersister.deleteByListId(_list.getId(), con);
            for (Recipient recipient : _list.getRecipients()) {
                RecipientImpl internalRecipient = (RecipientImpl)recipient;
                // Resetting the ids makes persistRecipients treat every recipient as unsaved,
                // instead of pointing at rows that were just deleted.
                internalRecipient.setId(Id.UNSET_ID);
            }
        }
    }

}
