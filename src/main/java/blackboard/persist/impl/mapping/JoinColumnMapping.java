package blackboard.persist.impl.mapping;

import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Container;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Suppliers;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A read-only one-to-many mapping: the source column values select matching target rows in a
 * lazily filled list, and writing through it is unsupported.
 */
public class JoinColumnMapping
  extends AbstractMapping
{
  /**
   * Note that this column should  be read into a LinkedList.
   * @param strName name of the column
   * @param strSourceColumns array of columns names for this mapping
   * @param strTargetColumns array of columns in the target table
   * @param targetMap map for the target table (if left null, it looks it up)
   * @param targetClazz optional actual class to instantiate when mapping.
   *  Needed if targetMap isn't set and the column is Object or an interface
   * needed if targetMap isn't set
   */
  public JoinColumnMapping(String strName, final String[] strSourceColumns,
                           final String[] strTargetColumns,
                           final DbObjectMap targetMap,
                           final Class<?> targetClazz)
  {
    // A null targetMap is resolved from targetClazz on first use and not at construction.
    this(strName,
        strSourceColumns,
        strTargetColumns,
        new String[0],
        () -> targetMap == null ?
            AnnotationMappingFactory.getMap(targetClazz) :
            targetMap,
        () -> targetClazz);
  }

  /**
   * Note that this column should  be read into a LinkedList.
   * @param strName name of the column
   * @param strSourceColumns array of columns names for this mapping
   * @param strTargetColumns array of columns in the target table
   * @param targetConditions conditions to apply to the target SQL query
   * @param targetMap map for the target table (if left null, it looks it up)
   * @param targetClazz optional actual class to instantiate when mapping.
   *  Needed if targetMap isn't set and the column is Object or an interface
   * needed if targetMap isn't set
   */
  public JoinColumnMapping(String strName, final String[] strSourceColumns,
                           final String[] strTargetColumns,
                           final String[] targetConditions,
                           final DbObjectMap targetMap,
                           final Class<?> targetClazz)
  {
    this(strName,
        strSourceColumns,
        strTargetColumns,
        targetConditions,
        () -> targetMap == null ?
            AnnotationMappingFactory.getMap(targetClazz) :
            targetMap,
        () -> targetClazz);
  }
  /**
   * Note that this column should  be read into a LinkedList.
   * @param strName name of the column
   * @param strSourceColumns array of columns names for this mapping
   * @param strTargetColumns array of columns in the target table
   * @param targetMap Supplier for the map for the target table
   * @param targetClazz optional Supplier for the actual class to instantiate when mapping.
   *  Needed if targetMap isn't set and the column is Object or an interface
   *  needed if targetMap isn't set
   */
  public JoinColumnMapping(String strName, final String[] strSourceColumns,
                           final String[] strTargetColumns,
                           final Supplier<DbObjectMap> targetMap,
                           final Supplier<Class<?>> targetClazz)
  {
    this(strName,
        strSourceColumns,
        strTargetColumns,
        new String[0],
        targetMap,
        targetClazz);
  }

  /**
   * Note that this column should  be read into a LinkedList.
   * @param strName name of the column
   * @param strSourceColumns array of columns names for this mapping
   * @param strTargetColumns array of columns in the target table
   * @param targetConditions conditions to apply to the target SQL
   * @param targetMap Supplier for the map for the target table
   * @param targetClazz optional Supplier for the actual class to instantiate when mapping.
   *  Needed if targetMap isn't set and the column is Object or an interface
   *  needed if targetMap isn't set
   */
  public JoinColumnMapping(String strName, final String[] strSourceColumns,
                           final String[] strTargetColumns,
                           final String[] targetConditions,
                           final Supplier<DbObjectMap> targetMap,
                           final Supplier<Class<?>> targetClazz)
  {
    super(strName, Use.NONE, Use.NONE, false);
    _sourceColumns = strSourceColumns;
    _targetColumns = strTargetColumns;
    _targetConditions = targetConditions;
    // Both suppliers are memoized, so the class and map are looked up once and then reused.
    this._actualTypeSupplier = Suppliers.memoize(() -> targetClazz.get());
    this._mapSupplier = Suppliers.memoize(() -> targetMap.get());
  }

  public Class<?> getTargetClass() {
    return _actualTypeSupplier.get();
  }

  public DbObjectMap getDbObjectMap() {
    return _mapSupplier.get();
  }

  /**
   * This loads the target map, which may trigger the annotation lookup.
   */
  public boolean hasNestedJoinColumns() {
    return getDbObjectMap().getMappingList().stream()
    		.anyMatch(p -> p instanceof JoinColumnMapping);
  }

  public String[] getTargetColumns()
  {
    return _targetColumns;
  }

  @Override
  public String[] getColumns()
  {
    return _sourceColumns;
  }

  /**
   * Each condition has its first context user id token and first context course id token replaced
   * with the current context's key, e.g. "user_id = {CONTEXT_USER_ID}" becomes "user_id = 42" for
   * key 42.
   */
  public String[] getTargetConditions() {
    return Arrays.asList(_targetConditions).stream().map(
        c -> {
          String result = c;
          Iterator<Pattern> patterns = CONDITION_PATTERNS.iterator();
          Iterator<Supplier<String>> values = CONDITION_PROVIDERS.iterator();
          // Patterns and providers are paired by position, so both lists must stay the same length
          // and in the same order.
          while(patterns.hasNext() && values.hasNext()) {
            Pattern p = patterns.next();
            Supplier<String> v = values.next();
            Matcher m = p.matcher(result);
            if (m.find()) {
              // Only the first match of each token is replaced; a second occurrence stays as
              // literal text.
              result = m.replaceFirst(v.get());
            }
          }
          return result;
        }
    ).collect(Collectors.toList()).toArray(new String[0]);
  }

  /**
   * Unmarshalls the given result set following the target columns specified in this mapping..
   *
   * @param container
   * @param rst
   * @param parentTableAlias either the table alias or null.
   * @return null if the container is not a database container, otherwise a lazily
   *  loaded list of objects of the target type matching the source column values.
   * @throws SQLException
   * @throws PersistenceException
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String parentTableAlias)
      throws SQLException, PersistenceException
  {
    if (container instanceof DatabaseContainer) {
      // Source values are captured now, while the result set row is current, since the query
      // itself runs later.
      List<Object> sourceValues = new ArrayList<>(getColumns().length);
      for(String column : this.getColumns()) {
        sourceValues.add(rst.getObject(MappingUtils.buildColumnAlias(parentTableAlias, column)));
      }
      final String[] targetColumns = getTargetColumns();
      List<Object> list = new JoinColumnMappingList<Object>(
          thisList -> {
            // The query runs only on first access to the list, against the container's database at
            // that time.
            SimpleSelectQuery query = new SimpleSelectQuery(getDbObjectMap(),
                "J") {

              @Override
              protected void prepareWhereClause(StringBuilder sql) {
                sql.append(" WHERE ");
                List conditions = new LinkedList<>();
                for(String column : targetColumns) {
                  // Target columns and source columns are paired by index, so both arrays must
                  // have the same length and order.
                  conditions.add(column + " = ?");
                }
                for(String targetCondition : JoinColumnMapping.this.getTargetConditions()) {
                  conditions.add(targetCondition);
                }
                sql.append(StringUtil.join(conditions, " AND "));
              }

              @Override
              protected int bindParametersInWhereClause(PreparedStatement stmt, int startAt)
                  throws SQLException, PersistenceException {
                // JDBC positions start at startAt, with one position for each target column.
                for (int i = 0; i < targetColumns.length; i++) {
                  stmt.setObject(startAt + i, sourceValues.get(i));
                }
                return targetColumns.length;
              }
            };
            query.init(((DatabaseContainer) container).getBbDatabase(), container);
            try {
              query.executeQuery(((DatabaseContainer) container).getBbDatabase().getConnectionManager().getConnection());
            } catch (ConnectionNotAvailableException | PersistenceException | SQLException e) {
              // Checked failures are wrapped, because the lazy initializer runs inside list
              // methods that cannot throw them.
              throw new PersistenceRuntimeException(e);
            }
            thisList.addAll(query.getResults());
          });

      return list;
    }
    // Containers other than DatabaseContainer get null rather than a list.
    return null;
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
      throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void registerOutParameter(java.sql.CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException
  {
    throw new UnsupportedOperationException();
  }

  private String[] _sourceColumns;
  private String[] _targetColumns;
  private String[] _targetConditions;
  private com.google.common.base.Supplier<Class<?>> _actualTypeSupplier;
  private com.google.common.base.Supplier<DbObjectMap> _mapSupplier;

  private static List<Pattern> CONDITION_PATTERNS = Arrays.asList(
      Pattern.compile(Pattern.quote("{CONTEXT_USER_ID}")),
      Pattern.compile(Pattern.quote("{CONTEXT_COURSE_ID}"))
  );
  /**
   * Each provider casts the context id to PkId, and a null context user or course fails when the
   * condition is expanded.
   */
  private static List<Supplier<String>> CONDITION_PROVIDERS = Arrays.asList(
      () -> "" + ((PkId)ContextManagerFactory.getInstance().getContext().getUserId()).getKey(),
      () -> "" + ((PkId)ContextManagerFactory.getInstance().getContext().getCourseId()).getKey()
  );

  /**
   * Only the overridden read methods trigger loading; other LinkedList methods such as isEmpty,
   * contains or add act on the still empty list until one of them is called.
   */
  public static class JoinColumnMappingList<T> extends LinkedList<T> {

    private static final long serialVersionUID = 1L;
    private com.google.common.base.Supplier<Boolean> _initializer;

    public JoinColumnMappingList(final Consumer<List<T>> initializer) {
     // Memoizing makes the query run only once, even though several methods call the initializer.
     this._initializer = Suppliers.memoize(() -> {
       initializer.accept(this);
       return true;
     });
    }

    @Override
    public int size() {
      this._initializer.get();
      return super.size();
    }

    @Override
    public Iterator<T> iterator() {
      this._initializer.get();
      return super.iterator();
    }

    @Override
    public T get(int index) {
      this._initializer.get();
      return super.get(index);
    }

    @Override
    public Stream<T> stream() {
      this._initializer.get();
      return super.stream();
    }

    @Override
    public Stream<T> parallelStream() {
      this._initializer.get();
      return super.parallelStream();
    }

    @Override
    public void forEach(Consumer<? super T> action) {
      this._initializer.get();
      super.forEach(action);
    }

    @Override
    public Object[] toArray() {
      this._initializer.get();
      return super.toArray();
    }

    @Override
    public <R> R[] toArray(R[] a) {
      this._initializer.get();
      return super.toArray(a);
    }
  }
}
