/*
 * Builds a DbObjectMap for a class from its @Table annotation and its @Column-annotated fields,
 * and caches one map per Class object. getMap looks in the shared concurrent cache and calls
 * createMap on a miss. It returns a clone of the cached map, not the cached instance. createMap
 * turns each field into a MappingEntry through MappingEntryFactory, then preProcess adjusts
 * primary-key uses and Id targets, and createMapping picks a concrete Mapping subclass from the
 * field type, flags and column count. flushCache drops cached maps for classes defined by one
 * class loader.
 */
package blackboard.persist.impl.mapping.annotation;

import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.ClobMapping;
import blackboard.persist.impl.mapping.DataTypeMapping;
import blackboard.persist.impl.mapping.DateCreatedMapping;
import blackboard.persist.impl.mapping.DateModifiedMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DoubleMapping;
import blackboard.persist.impl.mapping.ExtendedDataMapping;
import blackboard.persist.impl.mapping.ExtendedDataSimpleMapping;
import blackboard.persist.impl.mapping.FieldObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.FormattedTextClobMapping;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.JoinColumnMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MoneyMapping;
import blackboard.persist.impl.mapping.RowVersionMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.persist.impl.mapping.TypedIdMapping;
import blackboard.persist.impl.mapping.annotation.MappingEntry.FieldType;
import blackboard.util.ReflectionUtil;
import blackboard.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory for creating annotation-based {@link DbObjectMap}s.
 */
public class AnnotationMappingFactory
{
  ////////////////////////////////////////////
  //Static initialization

  private static final Map<Class<?>,DbObjectMap> CACHE;
  private static final String PREFIX = "_";
  static
  {
    // The arguments are initial capacity 16, load factor 0.9 and an estimated concurrency level of
    // 1.
    CACHE = new ConcurrentHashMap<Class<?>, DbObjectMap>(16,0.9f,1);
  }

  /**
   * Get a map for the specified class. Maps are cached.
   * @param clazz
   * @return
   */
  public static DbObjectMap getMap(final Class<?> clazz)
  {
    // The cache is keyed by Class object, so two same-named classes from different loaders get
    // separate maps.
    DbObjectMap map = CACHE.get(clazz);
    if (map == null)
    {
      // If createMap throws, the put below is never reached and nothing is cached, so a later call
      // for the same class tries again.
      map = createMap(clazz);
      CACHE.put(clazz, map);
    }
    // Callers receive the result of clone() on the cached map, never the cached instance itself.
    return (DbObjectMap)map.clone();
  }

  /**
   * Remove the cached maps associated with a particular classloader.
   *
   * @param classLoader
   */
  public static void flushCache(ClassLoader classLoader)
  {
    // ConcurrentHashMap's key-set iterator tolerates removals during the loop, so removing here
    // does not throw ConcurrentModificationException.
    for (Class<?> key : CACHE.keySet()) {
      // The loader is compared by identity, so classes defined by a parent loader stay cached.
      // Passing null removes only classes whose getClassLoader() returns null.
      if (classLoader == key.getClassLoader()) {
        CACHE.remove(key);
      }
    }
  }

  /**
   * Create a map for the specified class.
   *
   * @param clazz
   * @return
   */
  private static final DbObjectMap createMap(final Class<?> clazz)
  {
    // Read the table mapping
    Table table = clazz.getAnnotation(Table.class);
    // The @Table check comes before any field is read, so a class without it fails at once and is
    // never cached.
    if (table == null)
    {
      throw new RuntimeException("The specified class must contain a @Table annotation");

    }
    String name = table.value();
    String alias = table.alias();
    String primarySequence = table.primarySequence();
    // The table name, alias and primary sequence come straight from @Table. Every field mapping
    // built below is added to this map.
    DbObjectMap map = new FieldObjectMap(clazz,name,alias,primarySequence);

    // Walk all of the fields of the class via reflection.
    // If a field has a @Column annotation, then we need to map it.
    List<Field> fields = ReflectionUtil.getAllFields(clazz,Object.class);

    // Mappings are added in the order ReflectionUtil.getAllFields returns the fields.
    for (Field field : fields)
    {
      MappingEntry entry = MappingEntryFactory.create(field);
      // MappingEntryFactory.create returns null for fields without @Column, and those fields are
      // skipped.
      if (entry != null)
      {
        // preProcess must run first: it fills in refersTo for primary-key Ids, which createMapping
        // turns into the IdMapping data type, and it overrides the insert and update uses of key
        // fields.
        Mapping mapping = createMapping(preProcess(entry,clazz));
        map.addMapping(mapping);
      }
    }
    return map;
  }

  /**
   * Preprocess some special cases on the mapping entry.
   * @param entry
   * @param clazz
   * @return 
   */
  private static MappingEntry preProcess(final MappingEntry entry, final Class<?> clazz)
  {
    // If it's a primary key, even of the db object type, then we don't want to insert or update it
    if (entry.isPrimaryKey())
    {
      // For a JoinColumnMappingEntry these two setters have no visible effect, because its getters
      // always return None.
      entry.setInsertUse(Use.Output);
      entry.setUpdateUse(Use.None);
    }
    
    // Config to properly map the Id field.
    // 1) if it's not a primary key, then it should be associated with a refersTo class
    // 1a) unless it's associated with a null refersTo
    // 1b) alternatively, if multiple columns are declared for the id, then it's
    //     assumed a dynamic BBID will be formed using a combination of the
    //     column values
    // 2) if it's the primary key, then it refers to the mapped class itself
    if (entry.getFieldType() == FieldType.Id && entry.getRefersTo() == null)
    {
      if (entry.isPrimaryKey()) 
        entry.setRefersTo(clazz);
      else if (!entry.hasNullRefersTo() && entry.getColumns().size() != 2)
      {
        // Reached only for a non-key Id with no RefersTo class, no @NullRefersTo and a column
        // count other than two. For example, a plain single-column Id field with no other
        // annotations fails here, and so does the map for its class.
        String msg = "Non-primary key fields of type Id must also include a RefersTo annotation or additional column for dynamic data type.";
        throw new RuntimeException(msg);
      }
    }
    return entry;
  }

  /**
   * Uses application of heuristics to create the final mapping object. The
   * overall goal is to minimize the number of annotations required to produce
   * a sane mapping object by making heavy assumptions.
   *
   * @param entry
   * @return
   */
  private static Mapping createMapping(final MappingEntry entry)
  {
    // first create the concrete mapping
    AbstractMapping mapping = null;
    FieldType fieldType = entry.getFieldType();
    // Only FieldType.Unsupported fails this check, as it is the only constant built with no
    // matching classes.
    if (!entry.getFieldType().isSupported())
      throw new RuntimeException("Entry has an unsupported field type");

    // If no def was explicity set as an annotation, then we need to determine the java field.
    // Strip prefix if present
    String javaName = entry.getDef();
    String physicalName = entry.getName();
    // def comes from @Column.def(), which defaults to an empty string, so the Java name is usually
    // derived from the field name.
    if (StringUtil.isEmpty(javaName))
    {
      // physicalName is the Java field name recorded by MappingEntryFactory, not a column name.
      // With def "courseTitle", that value is used unchanged and the prefix is never looked at.
      if (physicalName.startsWith(AnnotationMappingFactory.PREFIX))
        javaName = physicalName.substring(AnnotationMappingFactory.PREFIX.length());
      else
        javaName = physicalName;
    }

    // Create the mapping (the constructor calls parameters vary by field type too)
    switch (fieldType)
    {
      case String:
        // Only the first declared column is used. Any further columns are ignored for strings.
        if (entry.isLob())
          mapping = new ClobMapping(javaName,
                                    entry.getColumns().get(0),
                                    entry.getInsertUse().toDbMappingUse(),
                                    entry.getUpdateUse().toDbMappingUse(),
                                    entry.isPrimaryKey(),
                                    entry.isMultiByte());
        else
          mapping = new StringMapping(javaName,
                                      entry.getColumns().get(0),
                                      entry.getInsertUse().toDbMappingUse(),
                                      entry.getUpdateUse().toDbMappingUse(),
                                      entry.isPrimaryKey(),
                                      entry.isMultiByte());
        break;
      case Id:
        // A non-empty RefersTo name wins over the RefersTo class and over the two-column case. The
        // class is resolved by name here, not taken from getRefersTo().
        if (entry.getRefersToByName()!=null && entry.getRefersToByName().length()>0)
        {
          Class<?> refers = null;
          try
          {
            // Class.forName(String) uses the loader of this factory's class. If it throws, the
            // exception is dropped, refers stays null, and new DataType(null) is passed on.
            refers = Class.forName(entry.getRefersToByName());
          }catch(Exception e){}
          mapping = new IdMapping(javaName,
                                  new DataType(refers),
                                  entry.getColumns().get(0),
                                  entry.getInsertUse().toDbMappingUse(),
                                  entry.getUpdateUse().toDbMappingUse(),
                                  entry.isPrimaryKey());
        }
        else
        {
          // With exactly two columns, TypedIdMapping is chosen even if a RefersTo class is
          // present, and both columns are passed in declared order. Otherwise the first column
          // gets an IdMapping whose DataType comes from getDataType, which is NULL_DATA_TYPE for
          // @NullRefersTo fields.
          if (entry.getColumns().size() == 2)
            mapping = new TypedIdMapping(javaName,
                                         entry.getColumns().get(0),
                                         entry.getColumns().get(1),
                                         entry.getInsertUse().toDbMappingUse(),
                                         entry.getUpdateUse().toDbMappingUse(),
                                         entry.isPrimaryKey());
          else
            mapping = new IdMapping(javaName,
                                    getDataType(entry.getRefersTo()),
                                    entry.getColumns().get(0),
                                    entry.getInsertUse().toDbMappingUse(),
                                    entry.getUpdateUse().toDbMappingUse(),
                                    entry.isPrimaryKey());
        }
        break;
      case Boolean:
        mapping = new BooleanMapping(javaName,
                                     entry.getColumns().get(0),
                                     entry.getInsertUse().toDbMappingUse(),
                                     entry.getUpdateUse().toDbMappingUse(),
                                     entry.isPrimaryKey());
        break;
      case Calendar:
        {
          String colName = entry.getColumns().get(0);
          // The special types are chosen by the derived Java name, so a field "_createdDate" or
          // one with def "createdDate" both get DateCreatedMapping. Those two mappings take only
          // the column and ignore the insert use, the update use and the primary-key flag.
          if (javaName.equals("createdDate"))
            mapping = new DateCreatedMapping(colName);
          else if (javaName.equals("modifiedDate"))
            mapping = new DateModifiedMapping(colName);
          else
            mapping = new CalendarMapping(javaName,colName,
                                          entry.getInsertUse().toDbMappingUse(),
                                          entry.getUpdateUse().toDbMappingUse(),
                                          entry.isPrimaryKey());
        }
        break;
      case JavaEnum:
        // The constants come from the field's declared enum class, which fromClass matched because
        // Enum is assignable from any enum type. No primary-key flag is passed.
        mapping = new JavaEnumMapping(javaName, entry.getColumns().get(0),
                                      entry.getInsertUse().toDbMappingUse(),
                                      entry.getUpdateUse().toDbMappingUse(),
                                      (Enum[])entry.getFieldClass().getEnumConstants());
        break;
      case Integer:
        mapping = new IntegerMapping(javaName,
                                     entry.getColumns().get(0),
                                     entry.getInsertUse().toDbMappingUse(),
                                     entry.getUpdateUse().toDbMappingUse(),
                                     entry.isPrimaryKey());
        break;
      case Double:
        mapping = new DoubleMapping(javaName,
                                    entry.getColumns().get(0),
                                    entry.getInsertUse().toDbMappingUse(),
                                    entry.getUpdateUse().toDbMappingUse(),
                                    entry.isPrimaryKey());
        break;
      case Float:
        mapping = new FloatMapping(javaName,
                                   entry.getColumns().get(0),
                                   entry.getInsertUse().toDbMappingUse(),
                                   entry.getUpdateUse().toDbMappingUse(),
                                   entry.isPrimaryKey());
        break;
      case Long:
        mapping = new LongMapping(javaName,
                                  entry.getColumns().get(0),
                                  entry.getInsertUse().toDbMappingUse(),
                                  entry.getUpdateUse().toDbMappingUse(),
                                  entry.isPrimaryKey());
        break;
      case FormattedText:
        // FormattedText needs at least two columns. With one declared column, get(1) throws
        // IndexOutOfBoundsException.
        if (entry.isLob())
          mapping = new FormattedTextClobMapping(javaName,
                                                 entry.getColumns().get(0),
                                                 entry.getColumns().get(1),
                                                 entry.getInsertUse().toDbMappingUse(),
                                                 entry.getUpdateUse().toDbMappingUse(),
                                                 entry.isPrimaryKey(),
                                                 entry.isMultiByte());
        else
          mapping = new FormattedTextMapping(javaName,
                                             entry.getColumns().get(0),
                                             entry.getColumns().get(1),
                                             entry.getInsertUse().toDbMappingUse(),
                                             entry.getUpdateUse().toDbMappingUse(),
                                             entry.isPrimaryKey(),
                                             entry.isMultiByte());
        break;
      case RowVersion:
        // Only the column and the @Version flag are passed. The insert and update uses are not.
        mapping = new RowVersionMapping(javaName, entry.getColumns().get(0),
                                        entry.isVersioned());
        break;
      case ExtendedData:
        // Set by @Column(simple = true). It only matters for ExtendedData fields.
        if (entry.isSimple())
          mapping = new ExtendedDataSimpleMapping(javaName,
                                                  entry.getColumns().get(0),
                                                  entry.getInsertUse().toDbMappingUse(),
                                                  entry.getUpdateUse().toDbMappingUse());
        else
          mapping = new ExtendedDataMapping(javaName,
                                            entry.getColumns().get(0),
                                            entry.getInsertUse().toDbMappingUse(),
                                            entry.getUpdateUse().toDbMappingUse());
        break;
      case Money:
        {
          // One column or two columns select the two MoneyMapping constructors. Zero columns, or
          // three or more, throw.
          int numColumns = entry.getColumns().size();
          if (numColumns == 1)
            mapping = new MoneyMapping(javaName,
                                       entry.getColumns().get(0),
                                       entry.getInsertUse().toDbMappingUse(),
                                       entry.getUpdateUse().toDbMappingUse(),
                                       entry.isPrimaryKey());
          else if (numColumns == 2)
            mapping = new MoneyMapping(javaName,
                                       entry.getColumns().get(0),
                                       entry.getColumns().get(1),
                                       entry.getInsertUse().toDbMappingUse(),
                                       entry.getUpdateUse().toDbMappingUse(),
                                       entry.isPrimaryKey());
          else
            throw new RuntimeException("Too few/many columns declared for Money mapping");
        }
        break;
      case DataType:
        mapping = new DataTypeMapping(javaName,
                                      entry.getColumns().get(0),
                                      entry.getInsertUse().toDbMappingUse(),
                                      entry.getUpdateUse().toDbMappingUse(),
                                      entry.isPrimaryKey());
        break;
      case JoinEntity:
        // A List-typed @Column field without @JoinColumn arrives here as a plain MappingEntry with
        // type JoinEntity. The assert catches that only when assertions are enabled; otherwise the
        // cast below throws ClassCastException.
        assert (entry instanceof JoinColumnMappingEntry) : "@JoinColumn is required for joined entity";
        mapping = createJoinColumnMapping((JoinColumnMappingEntry)entry);
        break;
      default:
        // Every supported constant has a case above, and Unsupported was rejected before the
        // switch.
        throw new RuntimeException("Unrecognized field type encountered \""+fieldType+"\"");
    }

    // set the physical name
    mapping.setPhysicalName(physicalName);

    // set the db use if NONE, since not the default.
    if (entry.getDatabaseUse() == Use.None)
      mapping.setDatabaseUse(Mapping.Use.NONE);

    // pass back the mapping
    return mapping;
  }

  private static DataType getDataType(final Class<?> clazz)
  {
    if (clazz == null)
      return DataType.NULL_DATA_TYPE;
    else
      return new DataType(clazz);
  }
  
  private static JoinColumnMapping createJoinColumnMapping(final JoinColumnMappingEntry entry)
  {
    JoinColumn info = entry.getJoinColumn();
    DbObjectMap map = null;
    // With the default mapClass of Void, no map is looked up and null is passed to
    // JoinColumnMapping.
    if (!info.mapClass().equals(Void.class)) {
      try
      {
        // getDeclaredField finds only a field declared on mapClass itself, not an inherited one.
        // get(null) reads it as a static field. A non-DbObjectMap value fails the cast with
        // ClassCastException.
        map = (DbObjectMap)info.mapClass().getDeclaredField("MAP").get(null);
      } catch(IllegalArgumentException e) {
        // With assertions enabled, assert(false) throws an AssertionError carrying the exception
        // message. Without them, the exception is wrapped in a RuntimeException. The same pattern
        // repeats for each reflective failure below.
        assert (false): e.getMessage();
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        assert (false): e.getMessage();
        throw new RuntimeException(e);
     } catch (NoSuchFieldException e) {
        assert (false): e.getMessage();
        throw new RuntimeException(e);
      } catch (SecurityException e) {
        assert (false): e.getMessage();
        throw new RuntimeException(e);
      }
    }
    
    Field field = entry.getDeclaringField();
    Class<?> elementClass; 
    // Only a field declared exactly as List is unwrapped: List<Foo> gives Foo, while a field
    // declared ArrayList<Foo> gives ArrayList. A raw List fails the ParameterizedType cast, and a
    // wildcard or type-variable argument fails the Class cast.
    if (field.getType().equals(List.class)) {
      elementClass = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
    } else {
      elementClass = field.getType();
    }
    
    // The name passed is the raw field name, not the prefix-stripped or def-based Java name used
    // by the other mappings. The source columns from @Column and the target columns from
    // @JoinColumn were already checked to be equal in number by JoinColumnMappingEntry.setColumns.
    return new JoinColumnMapping(entry.getName(), 
                                 entry.getColumns().toArray(new String[0]), 
                                 info.value(), 
                                 entry.getCondition(), 
                                 map, 
                                 elementClass);
  }
  
}
