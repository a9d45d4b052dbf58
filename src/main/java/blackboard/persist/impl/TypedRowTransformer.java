package blackboard.persist.impl;

import blackboard.base.TypedArrayList;

import java.util.List;

/**
 * Specialized {@code RowTransformer} which maps a "row" object to a type,
 * as opposed to the default {@code Object} that is used in the base interface.
 * 
 * @param <T> the type to which to map the row object
 * 
 */
public abstract class TypedRowTransformer<T> implements RowTransformer {
    /**
    
        * Creates an "element" object to hold the row data.
        * In turn, these element objects may be format by subsequent (formatRow) call
        *
        * @param row The "row" object from the RowHandler
        * @return A "row" object.
           */
    @SuppressWarnings("unchecked")
    @Override
    public T transformRow(List<Object> row) {
        // The unchecked wrap lets subclasses read typed columns while still meeting the untyped
        // RowTransformer contract.
        return transformRow(new TypedArrayList(row));
    }

    /**
    
        * Creates an "element" object to hold the row data.
        * In turn, these element objects may be format by subsequent (formatRow) call
        *
        * @param row The "row" object from the RowHandler
        * @return A "row" object.
           */
    public abstract T transformRow(TypedArrayList row);
}
