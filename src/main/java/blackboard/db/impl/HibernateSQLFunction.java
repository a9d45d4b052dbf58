package blackboard.db.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.db.SQLFunction;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps.EntryTransformer;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.hibernate.QueryException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StringType;

/**
 * A {@link SQLFunction} implemented in terms of {@link org.hibernate.dialect.function.SQLFunction}.
 */
public final class HibernateSQLFunction implements SQLFunction
{
  /** List of supported SQL functions */
  public static final List<String> SUPPORTED_FUNCTIONS = ImmutableList.of("atan", "lower", "second", "count", "cos", "round", "abs",
      "substring", "year", "avg", "coalesce", "mod", "log", "extract", "sign", "exp", "cast", "str", "floor",
      "current_date", "month", "day", "tan", "asin", "sum", "ascii", "minute", "upper", "nullif", "length",
      "trim", "locate", "acos", "min", "max", "sqrt", "current_time", "bit_length", "hour", "concat",
      "current_timestamp", "sin", "user");

  /** The function name */
  private final String _name;

  /** The Hibernate SQLFunction */
  private final org.hibernate.dialect.function.SQLFunction _function;

  /**
   * The session factory, which is required for rendering functions, although we do not actually perform any query.
   */
  private final SessionFactoryImplementor _sessionFactory;

  /**
   * Constructor.
   * 
   * @param functionName
   *          non-null function name
   * @param function
   *          non-null function
   * @param sessionFactory
   *          non-null session factory
   */
  public HibernateSQLFunction(String functionName, org.hibernate.dialect.function.SQLFunction function,
      SessionFactoryImplementor sessionFactory)
  {
    // All three arguments are checked at construction, so the transformer below fails fast on a
    // null function name or function from the source map.
    _name = checkNotNull(functionName);
    _function = checkNotNull(function);
    _sessionFactory = checkNotNull(sessionFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return _name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    ToStringHelper helper = MoreObjects.toStringHelper(getClass());
    return helper.add("name", _name)
        .add("function", _function).toString();
  }

  /**
   * {@inheritDoc}
   * 
   * @see #hashCode()
   */
  @Override
  public boolean equals(@Nullable Object obj)
  {
    // Equality uses the name and the class of the Hibernate function, not its instance, so two
    // entries for the same name built from separate but same-typed function objects are equal.
    if (obj instanceof HibernateSQLFunction)
    {
      HibernateSQLFunction that = (HibernateSQLFunction)obj;
      return Objects.equals(_name, that._name) &&
          Objects.equals(_function.getClass(), that._function.getClass());
    }
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see #equals(Object)
   */
  @Override
  public int hashCode()
  {
    // Hashes the same two values that equals compares, keeping the equals/hashCode contract.
    return Objects.hash(_name, _function.getClass());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String render(Object... args) throws IllegalArgumentException
  {
    checkNotNull(args);
    // Every argument becomes text through String.valueOf, so a null argument renders as the
    // literal word null rather than failing.
    List<String> argList = Lists.newArrayList();
    for (Object arg : args)
    {
      argList.add(String.valueOf(arg));
    }
    String functionString = null;
    try
    {
      // Rendering needs the session factory only for the dialect; StringType is passed as the
      // first-argument type and no query runs.
      functionString = _function.render(StringType.INSTANCE, argList, _sessionFactory);
      // A null render result is reported as IllegalArgumentException, the same exception a
      // Hibernate QueryException is turned into below, so callers handle one type.
      checkArgument(functionString != null, "Null string returned for function '%s' with arguments %s", _name, argList);
      return functionString;
    }
    catch (QueryException e)
    {
      throw new IllegalArgumentException(String.format("Hibernate error for function '%s' with arguments %s: %s", _name, argList, e.getMessage()), e);
    }
  }

  /**
   * Transforms a Map.Entry containing a {@link String} function name and a
   * non-null {@link org.hibernate.dialect.function.SQLFunction}, storing the resulting
   * Map.Entry in a Map with {@link #getName() name} as the key and
   * {@link HibernateSQLFunction} as the value.
   * 
   * @param sessionFactory
   *          non-null session factory
   * @return non-null EntryTransformer
   */
  public static EntryTransformer<String, org.hibernate.dialect.function.SQLFunction, SQLFunction> entryTransformer(final SessionFactoryImplementor sessionFactory)
  {
    checkNotNull(sessionFactory);
    return new EntryTransformer<String, org.hibernate.dialect.function.SQLFunction, SQLFunction>()
    {
      @Override
      public SQLFunction transformEntry(@Nullable String functionName,
          @Nullable org.hibernate.dialect.function.SQLFunction function)
      {
        // The captured session factory is shared by every function this transformer produces.
        return new HibernateSQLFunction(functionName, function, sessionFactory);
      }
    };
  }

  /**
   * Returns a predicate that evaluates whether a Hibernate function name is
   * supported.
   * 
   * @return non-null predicate
   */
  public static Predicate<String> supportedFunctions()
  {
    return new Predicate<String>()
    {
      @Override
      public boolean apply(@Nullable String functionName)
      {
        // A null name is simply reported as unsupported, since the list holds no null.
        return SUPPORTED_FUNCTIONS.contains(functionName);
      }
    };
  }
}
