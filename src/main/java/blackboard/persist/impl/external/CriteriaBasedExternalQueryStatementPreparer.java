/*
 * Binds a list of Criteria parameters alongside the helper's own parameters on one statement. The
 * constructor flag picks which group takes the lower positions.
 */
package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CriteriaBasedExternalQueryStatementPreparer extends AbstractExternalQueryStatementPreparer
{

    private final Criteria[] _criteria;
    private final boolean _bindCriteriaLast;

    public CriteriaBasedExternalQueryStatementPreparer(ExternalQueryHelper helper, boolean bindCriteriaLast, Criteria... criteria)
    {
        super(helper);
        _criteria = criteria;
        _bindCriteriaLast = bindCriteriaLast;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int bind(PreparedStatement stmt, int idx) throws SQLException, PersistenceException
    {
        // When the flag is set, the helper's parameters go first, and the index it returns becomes
        // where the criteria start.
        if (_bindCriteriaLast)
        {
            idx = getHelper().bind(stmt, idx);
        }
        // The same BindIndex is handed to every criterion and read back afterwards to learn where
        // the criteria ended.
        BindIndex bi = new BindIndex(idx);
        if (_criteria != null && _criteria.length > 0)
        {
            for (Criteria criterion : _criteria)
            {
                // Null entries in the varargs array are skipped, not bound.
                if (null != criterion)
                    criterion.bind(stmt, bi);
            }
        }
        if (!_bindCriteriaLast)
        {
            idx = getHelper().bind(stmt, bi.getIndex());
        }
        // The result is always the index reported by whichever group was bound last.
        return _bindCriteriaLast ? bi.getIndex() : idx;
    }

    /**
     * Accessor
     * return _criteria the criteria used by the preparer
     */
    protected Criteria[] getCriteria()
    {
        return _criteria;
    }
}
