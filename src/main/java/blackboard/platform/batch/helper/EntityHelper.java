/*
 * Declares what the batch importer needs from a per-entity helper: setup, header checking, key
 * lookup, translation between symbolic keys and Ids, attribute lists, form defaults, and load,
 * persist and remove for rows. BaseEntityHelper implements every method except
 * getUniqueAttributeKey, persist, remove and load.
 */
package blackboard.platform.batch.helper;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.batch.BatchException;
import blackboard.platform.batch.BatchSuccess;
import blackboard.platform.batch.feed.DataRow;

import java.util.List;
import java.util.Map;

public interface EntityHelper
{
    void init() throws BatchException;

    /**
     * Name of the attribute whose column identifies a row; processKeyColumn looks for it in the
     * header.
     */
    String getUniqueAttributeKey();

    boolean isUniqueAttributeKeyExists();

    int getKeyColumn();

    /**
     * Gives a label for a row, used where its key column is needed in text.
     */
    String getKeyColumnId(String[] line);

    boolean exists(String[] line, Object extras);

    Id mapFromSymbolicReference(String key, PropertyAttributeDefinition def);

    String mapToSymbolicReference(Id id, PropertyAttributeDefinition def);

    BatchSuccess persist(Object bean, Object extras) throws PersistenceException, ValidationException;

    BatchSuccess remove(String[] value, Object extras) throws PersistenceException;

    BatchSuccess previewRemove(String[] value, Object extras) throws PersistenceException;

    Object load(String[] line, Object extras) throws KeyNotFoundException, PersistenceException;
    
    List<PropertyAttributeDefinition> getSupportedAttributes();

    List<PropertyAttributeDefinition> getAttributeDefinitions();

    Map<String, PropertyAttributeDefinition> getAttributeDefinitionsMap();

    /**
     * Checks the header row against defMap and records which column holds the key.
     */
    void processKeyColumn(String[] header, Map<String, PropertyAttributeDefinition> defMap) throws BatchException;
    
    String[] getFixedHeaderRow();
    
    boolean variableLineLengthAllowed();
    
    int minimumColumns();
    
    /**
     * Gives the default for an attribute from the form named in the row, or null.
     */
    String getDefaultValue(DataRow row, PropertyAttributeDefinition def);
}
