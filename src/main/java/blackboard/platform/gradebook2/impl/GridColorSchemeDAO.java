/*
 * Loads a course's gradebook grid color scheme row, optionally limited to rows newer than a known
 * book version and to enabled schemes. The constructor is private, so instances come only from
 * get(), which builds a new DAO on every call.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.RowVersion;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.gradebook2.GridColorScheme;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

@SuppressWarnings("unchecked")
public class GridColorSchemeDAO extends SimpleDAO<GridColorScheme> {

    /**
     * Constructor.
     */
    private GridColorSchemeDAO() {
        super(GridColorScheme.class, "GridColorScheme");
    }

    /**
     * Returns an instance of GridColorSchemeDAO.
     *
     * @return An instance of GridColorSchemeDAO.
     */
    public static GridColorSchemeDAO get()
    {
        return new GridColorSchemeDAO();
    }

    /**
     * Returns the DbObjectMap associated with this DAO.
     *
     * @return dbObjectMap    The DbObjectMap associated with this DAO.
     */
    public DbObjectMap getMap() {
        return getDAOSupport().getMap();
    }

    public GridColorScheme loadGridColorSchemeByCourseId(Id courseId, long bookVersionNumber, boolean onlyIfEnabled) {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria crit = query.getCriteria();
        CriterionBuilder critBuilder = crit.createBuilder();
        // The criteria are ANDed. With bookVersionNumber 5, the row is returned only if its
        // version is above 5; with 0 or a negative value, no version filter is applied.
        crit.add(critBuilder.equal("courseId", courseId));
        if (bookVersionNumber>0)
        {
             crit.add(critBuilder.greaterThan("bookVersionNumber", new RowVersion(bookVersionNumber)) );
        }

        if(onlyIfEnabled)
        {
            crit.add(critBuilder.equal("enabled", true));
        }

        // A missing row, or one excluded by the version or enabled filter, surfaces as
        // KeyNotFoundException and is returned as null, so callers must check for null.
        try {
            return getDAOSupport().load(query);
        } catch(KeyNotFoundException e) {
            return null;
        }
    }

}
