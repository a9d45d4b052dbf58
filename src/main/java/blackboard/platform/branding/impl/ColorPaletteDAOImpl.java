/*
 * Data access for ColorPalette records on top of SimpleDAO. The plain create, read, update and
 * delete methods hand off to the DAO support. Two queries find a palette through the branding
 * table or by its extRef.
 */
package blackboard.platform.branding.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.service.ColorPaletteDAO;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.portal.persist.impl.PortalBrandingDbMap;

import java.util.List;

public class ColorPaletteDAOImpl extends SimpleDAO<ColorPalette> implements ColorPaletteDAO {
   public ColorPaletteDAOImpl() {
      super(ColorPalette.class, "ColorPalette");
   }

   public List<ColorPalette> getAllColorPalettes() {
      return this.getDAOSupport().loadAll();
   }

   public ColorPalette getColorPaletteByColorPaletteId(Id colorPaletteId) throws KeyNotFoundException, PersistenceRuntimeException {
      return this.getDAOSupport().loadById(colorPaletteId);
   }

   public void createColorPalette(ColorPalette colorPalette) throws PersistenceRuntimeException {
      this.getDAOSupport().insert(colorPalette);
   }

   public void updateColorPalette(ColorPalette colorPalette) throws PersistenceRuntimeException {
      this.getDAOSupport().update(colorPalette);
   }

   public void deleteColorPaletteByColorPaletteId(Id colorPaletteId) throws PersistenceRuntimeException {
      this.getDAOSupport().deleteById(colorPaletteId);
   }

   /**
    * Joins palettes to the branding map through the ColorPaletteId and id columns and filters to
    * the given branding id. A single row is expected. When nothing matches, the method returns
    * null instead of throwing, unlike getColorPaletteByExtRef.
    */
   public ColorPalette getColorPaletteByBrandingId(Id brandingId) throws PersistenceRuntimeException {
      SimpleJoinQuery q = new SimpleJoinQuery(this.getDAOSupport().getMap(), "cp_a");
      q.setSingleObject(true);
      SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, PortalBrandingDbMap.MAP, "branding", "ColorPaletteId", "id", false);
      Criteria joinCriteria = j.getCriteria();
      CriterionBuilder m = joinCriteria.createBuilder("branding");
      joinCriteria.add(m.equal("id", brandingId));

      ColorPalette colorPalette;
      try {
         colorPalette = this.getDAOSupport().load(q);
      } catch (KeyNotFoundException e) {
         colorPalette = null;
      }

      return colorPalette;
   }

   /**
    * The query is marked cacheable. When no palette has this extRef, a KeyNotFoundException is
    * declared, and BrandingManagerImpl.getLatestDate turns any such failure into a null date.
    */
   public ColorPalette getColorPaletteByExtRef(String extRef) throws KeyNotFoundException, PersistenceRuntimeException {
      SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap(), "cp");
      query.addWhere("extRef", extRef);
      query.setCacheable(true);
      return this.getDAOSupport().load(query);
   }
}
