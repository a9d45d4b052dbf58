/*
 * Declares reading colour palettes, all of them or one by palette id, branding id or external
 * reference, and creating, updating and deleting them. Single lookups declare KeyNotFoundException
 * beside the unchecked PersistenceRuntimeException. The DEFAULT factory wraps one
 * ColorPaletteDAOImpl made when the interface loads.
 */
package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.impl.ColorPaletteDAOImpl;

import java.util.List;

/**
 * DAO for colour palettes.
 */
public interface ColorPaletteDAO
{
  IFactory<ColorPaletteDAO> DEFAULT = SingletonFactory.getFactory(new ColorPaletteDAOImpl());

  List<ColorPalette> getAllColorPalettes();

  ColorPalette getColorPaletteByColorPaletteId(Id colorPaletteId) throws KeyNotFoundException, PersistenceRuntimeException;

  void createColorPalette(ColorPalette colorPalette) throws PersistenceRuntimeException;

  void updateColorPalette(ColorPalette colorPalette) throws PersistenceRuntimeException;

  void deleteColorPaletteByColorPaletteId(Id colorPaletteId) throws PersistenceRuntimeException;

  ColorPalette getColorPaletteByBrandingId(Id brandingId) throws KeyNotFoundException, PersistenceRuntimeException;

  ColorPalette getColorPaletteByExtRef(String extRef) throws KeyNotFoundException, PersistenceRuntimeException;
}
