/*
 * Declares reading themes, all of them, only custom ones, or one by theme id, branding id or
 * external reference, and creating, updating and deleting them. The DEFAULT factory wraps the
 * instance ThemeDAOImpl.get() returns when the interface loads.
 */
package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.branding.common.Theme;
import blackboard.platform.branding.impl.ThemeDAOImpl;

import java.util.List;

/**
 * DAO for themes.
 */
public interface ThemeDAO
{
  IFactory<ThemeDAO> DEFAULT = SingletonFactory.getFactory(ThemeDAOImpl.get());

  List<Theme> getAllThemes();

  List<Theme> getCustomThemes();

  Theme getThemeByThemeId(Id themeId) throws KeyNotFoundException, PersistenceRuntimeException;

  void createTheme(Theme theme) throws PersistenceRuntimeException;

  void updateTheme(Theme theme) throws PersistenceRuntimeException;

  void deleteThemeByThemeId(Id themeId) throws PersistenceRuntimeException;

  Theme getThemeByBrandingId(Id brandingId) throws KeyNotFoundException, PersistenceRuntimeException;

  Theme getThemeByExtRef(String extRef) throws KeyNotFoundException, PersistenceRuntimeException;
}
