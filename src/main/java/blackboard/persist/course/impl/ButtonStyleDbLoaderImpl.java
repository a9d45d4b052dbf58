package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.CacheKey;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.course.ButtonStyleDbLoader;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The loader implementation for the ButtonStyle data
 * 
 * @see blackboard.persist.course.ButtonStyleDbLoader
 */
public class ButtonStyleDbLoaderImpl extends NewBaseDbLoader<ButtonStyle> implements ButtonStyleDbLoader
{

  /**
   * Load a single instance of the ButtonStyle object by its id
   * 
   * @param id
   *          The id of the ButtonStyle data to load.
   * 
   * @return an instance of the ButtonStyle represented by <code>id</code>
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public final ButtonStyle loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * Load a single instance of the ButtonStyle data by its id
   * 
   * @param id
   *          The id of the ButtonStyle object to load.
   * 
   * @param con
   *          An existing database connection to use for the load. If <code>null</code>, a new connection is used.
   * 
   * 
   * @return an instance of the ButtonStyle represented by <code>id</code>
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public final ButtonStyle loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    query.addWhere("id", id);
    // setComplete dereferences the loaded object, so this relies on loadObject returning a style
    // or throwing.
    return setComplete(super.loadObject(query, con));
  }

  @Override
  public ButtonStyle loadByNameAndShape(String strName, ButtonStyle.Shape eShape) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByNameAndShape(strName, eShape, null);
  }

  /**
   * Load an instance of the ButtonStyle using its name and shape.
   * 
   * @param strName
   *          The name.
   * 
   * @param eShape
   *          The shape.
   * 
   * @param con
   *          An existing database connection to use for the load. If <code>null</code>, a new connection is used.
   * 
   * @return an instance of the ButtonStyle represented by <code>strName</code> and <code>eShape</code>
   * 
   * @exception KeyNotFoundException
   *              if an object with this name and shape does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public ButtonStyle loadByNameAndShape(String strName, ButtonStyle.Shape eShape, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    query.addWhere("Name", strName);
    query.addWhere("Shape", eShape);
    return setComplete(super.loadObject(query, con));
  }

  @Override
  public ButtonStyle loadByNameAndShapeAndType(String strName, ButtonStyle.Shape eShape, ButtonStyle.Type eType)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByNameAndShapeAndType(strName, eShape, eType, null);
  }

  /**
   * Load the current instance of the ButtonStyle using its name, type, and shape
   * 
   * @param strName
   *          The name.
   * 
   * @param eShape
   *          The shape.
   * 
   * @param eType
   *          The type.
   * 
   * @param con
   *          An existing database connection to use for the load. If <code>null</code>, a new connection is used.
   * 
   * 
   * @return an instance of the ButtonStyle represented by <code>strName</code>, <code>eShape</code> and <code>eType</code>
   * 
   * @exception KeyNotFoundException
   *              if an object with this name, shape and type does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public ButtonStyle loadByNameAndShapeAndType(String strName, ButtonStyle.Shape eShape, ButtonStyle.Type eType,
      Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    // All three criteria must match; the order they are added in does not change which rows match.
    query.addWhere("Type", eType);
    query.addWhere("Shape", eShape);
    query.addWhere("Name", strName);
    return setComplete(super.loadObject(query, con));
  }
  
  
  /**
   * load a list of button styles by type and shape
   * 
   * @param eType
   *          The type
   * 
   * @param eShape
   *          The shape of the border
   * 
   * @return an list of ButtonStyle objects of the type and shape specified
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type eType, ButtonStyle.Shape eShape)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByTypeAndShape(eType, eShape, null);
  }
  
  /**
   * Load a list of ButtonStyle data by its type and shape
   * 
   * @param eType
   *          The type
   * 
   * @param eShape
   *          The shape of the border
   *          
   * @param con
   *          An existing database connection to use for the load. If <code>null</code>, a new connection is used.
   * @return  a list of ButtonStyle objects of the type and shape specified
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type eType, ButtonStyle.Shape eShape, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    List<ButtonStyle> value;
    // The key joins type and shape names, so each pair gets its own cache entry; a null type or
    // shape throws before any query runs.
    CacheKey ck = new CacheKey("ButtonStyleDbLoader", "loadByTypeAndShape" + eType.toString() + eShape.toString());
    CoreCache cache = CoreCache.getInstance();

    // A cached list is returned as is, so callers share one list instance.
    value = (List<ButtonStyle>) cache.getValue(ck);
    if (value != null) {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);

    query.addWhere("Type", eType);
    query.addWhere("Shape", eShape);

    value = super.loadList(query, con);

    // The loaded list is cached even when it is empty, so later calls skip the database.
    cache.addEntry(ck, value);

    return value;
  }
  
  @Override
  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type eType, ButtonStyle.Shape eShape, String descriptionFilter)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByTypeAndShapeAndDescriptionFilter(eType, eShape, descriptionFilter, null);
  }
  
  /**
   * Load a list of ButtonStyle data by its type, shape and description filter string
   * 
   * @param eType
   *          The type
   * 
   * @param eShape
   *          The shape of the border
   *  
   * @param descriptionFilter
   *          Description filter string to select buttons from the specified set
   * 
   * @param con
   *          An existing database connection to use for the load. If <code>null</code>, a new connection is used.
   * @return  a list of ButtonStyle objects of the type and shape specified and the description filter string
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type eType, ButtonStyle.Shape eShape, String descriptionFilter, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    //No caching done, loading from database every time
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    query.addWhere("Type", eType);
    query.addWhere("Shape", eShape);

    List<ButtonStyle> buttonList = super.loadList(query, con);
    
    // An empty or null filter returns every style of that type and shape.
    if (StringUtil.notEmpty(descriptionFilter)) {
      List<ButtonStyle> filteredList = new ArrayList<>();
      // Matching ignores case and surrounding spaces: filter " Blue " matches a description "Dark
      // blue".
      descriptionFilter = descriptionFilter.trim().toLowerCase();
      for(ButtonStyle button : buttonList){
        // A style with a null description would throw here.
        String buttonDesc = button.getDescription().toLowerCase();
        if (buttonDesc.contains(descriptionFilter)) {
          filteredList.add(button);
        }
      }
      //Copy the filtered list with only buttons whose description contains the filter string
      buttonList = filteredList;
    }

    return buttonList;
  }
  
  /**
   * Load the solid, rectangular ButtonStyle objects
   * 
   *     
   * @return an list of ButtonStyle objects
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public List<ButtonStyle> loadButtonStyles() throws KeyNotFoundException, PersistenceException
  {
    return loadButtonStyles(null);
  }
  
  /**
   * Load the solid, rectangular ButtonStyle objects
   * 
   * @param con
   *          An existing database connection to use for the load. If <code>null</code>, a new connection is used.      
   * @return an list of ButtonStyle objects
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  public List<ButtonStyle> loadButtonStyles(Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<ButtonStyle> value;
    CacheKey ck = new CacheKey("ButtonStyleDbLoader", "loadButtonStyles");
    CoreCache cache = CoreCache.getInstance();

    // This only reads the "loadButtonStyles" entry and does not add to it, so the result comes
    // from the database unless the entry is already there.
    value = (List<ButtonStyle>) cache.getValue(ck);
    if (value != null) {
      return value;
    }
    
    LoadButtonStyleQuery query = new LoadButtonStyleQuery();
    return super.loadList(query, con);
  }

  /**
   * Load a list of all instances of the ButtonStyle data
   * 
   * @return A list of all ButtonStyle objects
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<ButtonStyle> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  /**
   * Load a list of all instances of the ButtonStyle data
   * 
   * @param con
   *          An existing database connection to use for the load. If <code>null</code>, a new connection is used.
   * 
   * @return A list of all ButtonStyle objects
   * 
   * @exception KeyNotFoundException
   *              if an object with the this id does not exist.
   * @exception PersistenceException
   *              if an underlying error occurs while loading the object
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<ButtonStyle> loadAll(Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<ButtonStyle> value;
    // One shared cache entry holds the full list of styles.
    CacheKey ck = new CacheKey("ButtonStyleDbLoader", "loadAll");
    CoreCache cache = CoreCache.getInstance();

    value = (List<ButtonStyle>) cache.getValue(ck);
    if (value != null) {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);

    value = super.loadList(query, con);

    cache.addEntry(ck, value);

    return value;
  }

  /*
   * Marks the loaded button style as complete.
   */
  private ButtonStyle setComplete(ButtonStyle bstyle)
  {
    bstyle.setComplete();
    return bstyle;
  }
 
  @SuppressWarnings("serial")
  private static class LoadButtonStyleQuery extends UnmarshallSelectQuery
  {
    /**
     * Creates a new LoadButtonStyleQuery
     */
    public LoadButtonStyleQuery()
    {
      
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.UnmarshallSelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ButtonStyleDbMap.MAP);
      return um;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.UnmarshallSelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {

      StringBuilder sql = new StringBuilder();
      // Uses the map's own column list and table name so the unmarshaller can read every mapped
      // column.
      sql.append("SELECT " + ButtonStyleDbMap.MAP.getSelectColumnListSql());
      sql.append(" FROM " + ButtonStyleDbMap.MAP.getTableName());
      //The where clause type='solid' and shape='sq' is to ensure that only Sharp buttons are returned.
      sql.append(" WHERE BTTNSTYLS_TYPE= 'solid' ");
      sql.append(" AND SHAPE = 'sq' ");
      
      PreparedStatement stmt = con.prepareStatement(sql.toString());

      return stmt;
    }
  }
}
