/*
 * Declares the button-style loader: lookups by id, by name and shape, by name, shape and type, by
 * type and shape with an optional description filter, and full lists. Every lookup has a second
 * form that also takes a caller's Connection. The nested Default class fetches the registered
 * implementation from the database persistence manager by TYPE.
 */
package blackboard.persist.course;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.course.impl.ButtonStyleDbLoaderImpl}.
 */
public interface ButtonStyleDbLoader extends Loader
{
  /**
   * Key that Default.getInstance passes to getLoader.
   */
  public static final String TYPE = "ButtonStyleDbLoader";

  public ButtonStyle loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Looks up one style by its name together with its shape, where the shape is an enum of
   * ButtonStyle.
   */
  public ButtonStyle loadByNameAndShape(String strName, ButtonStyle.Shape eShape) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadByNameAndShape(String strName, ButtonStyle.Shape eShape, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Narrows the name and shape lookup further by the style's type.
   */
  public ButtonStyle loadByNameAndShapeAndType(String strName, ButtonStyle.Shape eShape, ButtonStyle.Type eType) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadByNameAndShapeAndType(String strName, ButtonStyle.Shape eShape, ButtonStyle.Type eType, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type eType, ButtonStyle.Shape eShape) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type eType, ButtonStyle.Shape eShape, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Adds a description filter to the type and shape lookup.
   */
  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type eType, ButtonStyle.Shape eShape, String descriptionFilter) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type eType, ButtonStyle.Shape eShape, String descriptionFilter, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares KeyNotFoundException even though a list is returned.
   */
  public List<ButtonStyle> loadButtonStyles() throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadButtonStyles(Connection con) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadAll() throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadAll(Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Holder for the lookup method; it keeps no state of its own.
   */
  public static final class Default
  {
    /**
     * Resolves the loader on each call, with no caching in this method.
     */
    public static ButtonStyleDbLoader getInstance()
      throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes whatever the manager registered under TYPE implements this interface;
      // anything else fails with ClassCastException.
      return (ButtonStyleDbLoader)pm.getLoader(TYPE);
    }
  }
}
