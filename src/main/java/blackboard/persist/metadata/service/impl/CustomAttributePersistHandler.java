/*
 * Creates, rolls back and removes a custom attribute definition by running chains of persistence
 * steps over one shared definition object. The constructor builds a creation chain and a deletion
 * chain, and each gets a step that saves or deletes the definition's own row. Enumerated
 * definitions also get a step that creates or deletes their enumerated type. That step goes at the
 * end of the creation chain and at the front of the deletion chain, so the type link is set after
 * the definition is saved and cleared before the definition row is deleted. The inner handlers
 * change the definition's type link as they run.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;
import blackboard.persist.metadata.impl.EnumeratedAttributeType;
import blackboard.persist.metadata.service.AttributeModificationHandler;
import blackboard.persist.metadata.service.EnumeratedAttributeTypeDbPersister;
import blackboard.persist.metadata.service.FatalRollbackException;
import blackboard.persist.metadata.service.PropertyAttributeDefinitionDbPersister;

public class CustomAttributePersistHandler implements AttributeModificationHandler {

    /**
     * Shared by every inner handler instance. Enum steps set or clear its type link, and the
     * persist steps save or delete it, so each step sees the changes of the steps before it.
     */
    private final BasePropertyDefinition _definition;
    private final ChainedAttributeCreationHandler _createHandler;
    private final ChainedAttributeDeletionHandler _deletionHandler;

    public CustomAttributePersistHandler(PropertyAttributeDefinition definition) {
        // Any definition that is not a BasePropertyDefinition fails here with a
        // ClassCastException, before either chain is built.
        _definition = (BasePropertyDefinition)definition;
        _createHandler = new ChainedAttributeCreationHandler();
        _deletionHandler = new ChainedAttributeDeletionHandler();
        _createHandler.add(new PersistHandler());
        _deletionHandler.add(new PersistHandler());
        // Only enumerated definitions get the extra step that creates or deletes the enumerated
        // type.
        if (definition instanceof EnumeratedAttributeDefinitionImpl) {
            _createHandler.addLast(new EnumTypeHandler());
            // Putting this step first on removal lets it clear the type link and save the
            // definition while the definition row still exists.
            _deletionHandler.addFirst(new EnumTypeHandler());
        }
    }


    /**
     * {@inheritDoc}
     */
    public void handleCreate() throws Exception
    {
        _createHandler.handleCreate();
    }

    /**
     * {@inheritDoc}
     */
    public void rollbackCreate() throws FatalRollbackException
    {
        _createHandler.rollbackCreate();
    }
    
    /**
     * {@inheritDoc}
     */
    public void handleRemove() throws Exception
    {
        _deletionHandler.handleRemove();
    }
    /**
     * Keeps the enumerated type that backs an enumerated definition in step with that definition.
     */
    private class EnumTypeHandler implements AttributeModificationHandler {

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleRemove() throws Exception
        {
            EnumeratedAttributeType enumType = _definition.getEnumeratedAttributeType();
            
            // The link is cleared and the definition saved before the type is deleted, so the
            // stored definition no longer refers to the type when it goes. The step needs the
            // definition to carry a type, because its id is read after the save.
            _definition.setEnumeratedAttributeType(null);
            PropertyAttributeDefinitionDbPersister.Default.getInstance().persist(_definition);
            EnumeratedAttributeTypeDbPersister.Default.getInstance().deleteById(enumType.getId());
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void handleCreate() throws Exception
        {
            // The type takes its name, value type and entity data type from the definition. It is
            // persisted before it is attached, so the definition is saved pointing at a type that
            // is already stored.
            EnumeratedAttributeType _enumType = new EnumeratedAttributeType(_definition.getName(), _definition.getValueType(), _definition.getEntityDataType());
            EnumeratedAttributeTypeDbPersister.Default.getInstance().persist(_enumType);
            _definition.setEnumeratedAttributeType(_enumType);
            PropertyAttributeDefinitionDbPersister.Default.getInstance().persist(_definition);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void rollbackCreate() throws FatalRollbackException
        {
            try
            {
                EnumeratedAttributeType enumType = _definition.getEnumeratedAttributeType();
                
                _definition.setEnumeratedAttributeType(null);
                PropertyAttributeDefinitionDbPersister.Default.getInstance().persist(_definition);
                // Same steps as removal, in the same order: unlink, save the definition, then
                // delete the type.
                EnumeratedAttributeTypeDbPersister.Default.getInstance().deleteById(enumType.getId());
            }
            catch (PersistenceException | ValidationException e)
            {
                // Only persistence and validation failures become FatalRollbackException, with the
                // cause kept; other runtime exceptions pass through unchanged.
                throw new FatalRollbackException("Unable to rollback create: ", e);
            }
            
        }
        
    }
    
    /**
     * Saves or deletes the definition row itself.
     */
    private class PersistHandler implements AttributeModificationHandler {

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleRemove() throws Exception
        {
            
            // Deletes only a definition that has a valid primary key, so removing a definition
            // that was never stored does nothing.
            if (_definition != null && Id.isValidPkId(_definition.getId())) {
                PropertyAttributeDefinitionDbPersister.Default.getInstance().deleteById(_definition.getId());
            }
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void handleCreate() throws Exception
        {
            PropertyAttributeDefinitionDbPersister.Default.getInstance().persist(_definition); 
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void rollbackCreate() throws FatalRollbackException
        {
            // Nothing to undo unless the create got far enough for the definition to get a valid
            // key. A failed delete is reported as FatalRollbackException.
            if (Id.isValidPkId(_definition.getId()))
            {
                try
                {
                    PropertyAttributeDefinitionDbPersister.Default.getInstance().deleteById(_definition.getId());
                }
                catch (PersistenceException e)
                {
                    throw new FatalRollbackException("Unable to delete definition: ", e);
                }
            }

        }
        
    }
}
