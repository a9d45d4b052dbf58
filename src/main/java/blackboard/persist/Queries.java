package blackboard.persist;

import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Helper methods for getting external query instances.
 */
public final class Queries
{

  /**
   * Disallow instantiation.
   */
  private Queries()
  {
    // Do nothing.
  }

  /**
   * Creates a new external select query with the variable mappings specified in
   * the external query XML file and the default value object.
   *
   * @param qrylType
   *          the name of the external query to load
   * @return the new external select query instance.
   */
  public static <T> TypedExternalSelectQuery<T> createSelect(String qrylType)
  {
    // Only the query name is null-checked; the mapping and the default value are left absent.
    return ExternalQueryFactory.getInstance().loadTypedSelect(
        Preconditions.checkNotNull(qrylType),
        Optional.<DbObjectMap> absent(), Optional.absent());
  }

  /**
   * Creates a new external select query using the specified mapping and the
   * default value object.
   *
   * @param qrylType
   *          the name of the external query to load
   * @param map
   *          the mapping to use for this query
   * @return the new external select query instance.
   */
  public static <T> TypedExternalSelectQuery<T> createSelect(String qrylType,
      DbObjectMap map)
  {
    Preconditions.checkNotNull(qrylType);
    // Optional.of would also reject null, but checking first gives a clear failure before the
    // factory is reached.
    Preconditions.checkNotNull(map);
    return ExternalQueryFactory.getInstance().loadTypedSelect(qrylType,
        Optional.of(map), Optional.absent());
  }

  /**
   * Creates a new external select query using the specified mapping and the
   * specified default value object.
   *
   * @param qrylType
   *          the name of the external query to load
   * @param map
   *          the mapping to use for this query
   * @param value
   *          the new default value object for the external query
   * @return the new external query instance.
   */
  public static <T> TypedExternalSelectQuery<T> createSelect(String qrylType,
      DbObjectMap map, Object value)
  {
    Preconditions.checkNotNull(qrylType);
    // The map and value are not checked here, but Optional.of throws NullPointerException if
    // either is null.
    return ExternalQueryFactory.getInstance().loadTypedSelect(qrylType,
        Optional.of(map), Optional.of(value));
  }

  /**
   * Creates a new external modification query with the variable mappings
   * specified in the external query XML file and the default value object for
   * the external query.
   *
   * @param qrylType
   *          the name of the external query to load
   * @return the new external modification query instance.
   */
  public static ExternalModificationQuery createModify(String qrylType)
  {
    // checkNotNull returns its argument, so the check happens inline as the name is passed on.
    return ExternalQueryFactory.getInstance().loadModify(
        Preconditions.checkNotNull(qrylType));
  }

  /**
   * Creates a new external modification query using the specified mapping and
   * the default value object specified in the external query XML file.
   *
   * @param qrylType
   *          the name of the external query to load
   * @param map
   *          the mapping to use for this query
   * @return the new external modification query instance.
   */
  public static ExternalModificationQuery createModify(String qrylType,
      DbObjectMap map)
  {
    return ExternalQueryFactory.getInstance().loadModify(
        Preconditions.checkNotNull(qrylType), Preconditions.checkNotNull(map));
  }

  /**
   * Creates a new external modification query using specified mapping and
   * default value object for this external query.
   *
   * @param qrylType
   *          the name of the external query to load
   * @param map
   *          the mapping to use for this query
   * @param value
   *          the new default value object for the external query
   * @return the new external modification query instance.
   */
  public static ExternalModificationQuery createModify(String qrylType,
      DbObjectMap map, Object value)
  {
    // All three arguments are required here, unlike the select overload with a value.
    return ExternalQueryFactory.getInstance().loadModify(
        Preconditions.checkNotNull(qrylType), Preconditions.checkNotNull(map),
        Preconditions.checkNotNull(value));
  }

}
