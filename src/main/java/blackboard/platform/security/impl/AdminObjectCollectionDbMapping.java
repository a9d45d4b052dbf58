package blackboard.platform.security.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.security.DomainCollection;

/**
 * Database mapping for admin object collections.
 */

public abstract class AdminObjectCollectionDbMapping
    extends DomainCollectionDbMapping
{
    /**
     * Maps a name to a domain object collection.
     *
     * @param name The name of the mapping
     * @param type The domain entity type
     */
    public AdminObjectCollectionDbMapping(String name, DomainCollection.Type type)
    {
        super(name, type);

        // Adds three columns named from the parent's prefix to the mapping list built by the
        // superclass constructor. That constructor must run first so that _prefix and _mappingList
        // exist.
        _mappingList.add(new BooleanMapping("checkRowStatus", _prefix+"_check_row_status_ind",
                                            Mapping.Use.INPUT, Mapping.Use.INPUT, false));


        // The row status value is stored next to its check flag.
        _mappingList.add(new IntegerMapping("rowStatusValue", _prefix+"_check_row_status_val",
             Mapping.Use.INPUT, Mapping.Use.INPUT, false));

        _mappingList.add( new BooleanMapping("checkDataSource", _prefix + "_check_data_source_ind",
             Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    }

}
