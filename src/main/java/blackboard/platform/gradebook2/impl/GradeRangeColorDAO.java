/*
 * Loads and deletes GradeRangeColor rows through SimpleDAO; both operations are keyed on the
 * owning gradebook color scheme id.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.gradebook2.GradeRangeColor;

import java.util.List;

public class GradeRangeColorDAO extends SimpleDAO<GradeRangeColor>
{
    private GradeRangeColorDAO()
    {
        super(GradeRangeColor.class, "GradeRangeColor");
    }

    /**
     * Returns a new DAO on each call rather than a shared instance; since the constructor is
     * private, this is the entry point.
     */
    public static GradeRangeColorDAO get()
    {
        return new GradeRangeColorDAO();
    }

    public DbObjectMap getMap()
    {
        return getDAOSupport().getMap();
    }

    public List<GradeRangeColor> loadGradeRangeColorsByGbColorSchemeId(Id gradebookColorSchemeId)
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        // Filters on the mapped gradebookColorSchemeId property, so every color of that scheme is
        // returned.
        query.addWhere("gradebookColorSchemeId", gradebookColorSchemeId);
        return getDAOSupport().loadList(query);
    }    
    
    public void deleteGradeRangeColorsByGbColorSchemeId(Id gradebookColorSchemeId)
    {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        // Removes every color row of the scheme in one delete.
        query.addWhere("gradebookColorSchemeId", gradebookColorSchemeId);
        getDAOSupport().delete(query);
    }
}
