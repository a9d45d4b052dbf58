/*
 * Loads and stores Theme records through the shared SimpleDAO support, kept as one eagerly built
 * singleton reached via get(). Themes can be fetched all at once, as the non-default subset, by
 * id, by extRef, or through the portal branding that points at them; inserts, updates and deletes
 * pass straight to the DAO support.
 */
package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.service.ThemeDAO;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.portal.persist.impl.PortalBrandingDAO;
import blackboard.portal.persist.impl.PortalBrandingDbMap;

import java.util.List;

public class ThemeDAOImpl extends SimpleDAO<Theme> implements ThemeDAO
{
    /**
     * Built when the class loads; the constructor is private, so get() is the only way to reach an
     * instance.
     */
    private static final ThemeDAOImpl _themeDAOImpl = new ThemeDAOImpl();

    public static ThemeDAOImpl get()
    {
        return _themeDAOImpl;
    }

    private ThemeDAOImpl()
    {
        super(Theme.class, "Theme");
        // Links this DAO's query cache to PortalBrandingDAO, because getThemeByBrandingId caches a
        // query whose result depends on branding rows.
        getDAOSupport().associateQueryCache(PortalBrandingDAO.get());
    }

    @Override
    public List<Theme> getAllThemes()
    {
        return getDAOSupport().loadAll();
    }
    
    @Override
    public List<Theme> getCustomThemes()
    {
    	SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    	// Custom themes are exactly the rows whose isDefault flag is false.
    	query.addWhere("isDefault", false);
    	return getDAOSupport().loadList(query);
    }

    @Override
    public Theme getThemeByThemeId(Id themeId) throws KeyNotFoundException, PersistenceRuntimeException
    {
        return getDAOSupport().loadById(themeId);
    }

    @Override
    public void createTheme(Theme theme) throws PersistenceRuntimeException
    {
        getDAOSupport().insert(theme);
    }

    @Override
    public void updateTheme(Theme theme) throws PersistenceRuntimeException
    {
        getDAOSupport().update(theme);
    }

    @Override
    public void deleteThemeByThemeId(Id themeId) throws PersistenceRuntimeException
    {
        getDAOSupport().deleteById(themeId);
    }

    @Override
    public Theme getThemeByBrandingId(Id brandingId) throws KeyNotFoundException, PersistenceRuntimeException
    {
        SimpleJoinQuery q = new SimpleJoinQuery(getDAOSupport().getMap(), "theme_a");
        q.setSingleObject(true);
        // Inner join of branding.ThemeId to the theme id, so a branding with no theme set matches
        // no row.
        SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, PortalBrandingDbMap.MAP, "branding", "ThemeId", "id", false);
        Criteria joinCriteria = j.getCriteria();
        CriterionBuilder m = joinCriteria.createBuilder("branding");
        // Narrows the join to the one branding whose id was given, giving at most that branding's
        // theme.
        joinCriteria.add(m.equal("id", brandingId));
        q.setCacheable(true);
        return getDAOSupport().load(q);
    }

    @Override
    public Theme getThemeByExtRef(String extRef) throws KeyNotFoundException, PersistenceRuntimeException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "theme");
        query.addWhere("extRef", extRef);
        query.setCacheable(true);
        return getDAOSupport().load(query);
    }
}
