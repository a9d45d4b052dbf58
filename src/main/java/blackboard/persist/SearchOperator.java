package blackboard.persist;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Operators used in searching, used in conjunction with a 'key' field name.
 */
@PublicAPI
public enum SearchOperator
{
  /**
   * The second argument records whether the operator needs a value; only IsNull, IsNotNull and
   * NotBlank take none.
   */
  GreaterThan("searchoperator.greaterthan", true), GreaterOrEquals("searchoperator.greaterorequals",
    true), LessThan("searchoperator.lessthan", true), LessOrEquals("searchoperator.lessorequals", true), Equals(
    "searchoperator.equals", true), NotEquals("searchoperator.notequals", true), Contains("searchoperator.contains",
    true), NotContains("searchoperator.notcontains", true), StartsWith("searchoperator.startswith", true), Like(
    "searchoperator.like", true), Between("searchoperator.between", true), In("searchoperator.in", true), IsNull(
    "searchoperator.isnull", false), IsNotNull("searchoperator.isnotnull", false), NotBlank("searchoperator.notblank",
    false);

  private final String _labelBundleKey;
  private final boolean _requiresInput;

  private SearchOperator(String label, boolean requiresInput)
  {
    _labelBundleKey = label;
    _requiresInput = requiresInput;
  }


  /**
   * @return the localized label of this operator
   */
  public String getLabel()
  {
    // Labels come from the "common" bundle, so each key must exist there.
    return LocalizationUtil.getBundleString("common", _labelBundleKey);
  }


  /**
   * Convenience method to get a list of operators appropriate for a common search bar.
   *
   * @return List<SearchOperator>
   */
  public static List<SearchOperator> getDefaultSearchBarOperators()
  {
    // A new list is built on each call, so callers may modify it.
    final List<SearchOperator> defaults = new ArrayList<>();
    defaults.add(Contains);
    defaults.add(Equals);
    defaults.add(StartsWith);
    defaults.add(NotBlank);

    return defaults;
  }


  /**
   * Utility function to format a search value pre-db search based on the current operator.
   * <p>
   * For example, 'Like' requires the '[query]%' format.
   *
   * @param in the value to format
   * @return formatted value
   */
  public String formatValue(String in)
  {
    // Only the pattern operators add wildcards, e.g. "abc" becomes "abc%" for StartsWith and
    // "%abc%" for Contains; every other operator returns the value unchanged. A null input becomes
    // "null%".
    switch (this)
    {
    case Like:
    case StartsWith:
      return in + "%";
    case Contains:
    case NotContains:
      return "%" + in + "%";
    case Between:
    case In:
    case NotBlank:
    case IsNull:
    case IsNotNull:
    case Equals:
    case NotEquals:
    case GreaterThan:
    case GreaterOrEquals:
    case LessThan:
    case LessOrEquals:
      break;

    }
    return in;
  }


  /**
   * Provide a method for checking if a provided SearchOperator applies to a String.
   *
   * @return True if valid text operator, false otherwise.
   */
  public boolean textOperator()
  {
    // Between and In are excluded because they take more than one value.
    switch (this)
    {
    case Like:
    case StartsWith:
    case Contains:
    case NotContains:
    case NotBlank:
    case IsNull:
    case IsNotNull:
    case Equals:
    case NotEquals:
    case GreaterThan:
    case GreaterOrEquals:
    case LessThan:
    case LessOrEquals:
      return true;
    default:
      return false;
    }
  }


  /**
   * Provide a method for checking if a provided SearchOperator applies to a Clob.
   *
   * @return True if valid clob operator, false otherwise.
   */
  public boolean clobOperator()
  {
    switch (this)
    {
    case Like:
    case StartsWith:
    case Contains:
    case NotContains:
    case NotBlank:
    case IsNull:
    case IsNotNull:
      return true;
    default:
      return false;
    }
  }


  /**
   * Provide a method for checking if a provided SearchOperator applies to a date.
   *
   * @return True if valid date operator, false otherwise.
   */
  public boolean dateOperator()
  {
    // Text-pattern operators are excluded; NotBlank is not a date operator, so callers cannot pass
    // it as dateOp.
    switch (this)
    {
    case IsNull:
    case IsNotNull:
    case Equals:
    case NotEquals:
    case GreaterThan:
    case GreaterOrEquals:
    case LessThan:
    case LessOrEquals:
      return true;
    default:
      return false;
    }
  }


  /**
   * Provide a method for checking if a provided SearchOperator applies to booleans.
   *
   * @return True if valid boolean operator, false otherwise.
   */
  public boolean booleanOperator()
  {
    switch (this)
    {
    case IsNull:
    case IsNotNull:
    case Equals:
    case NotEquals:
      return true;
    default:
      return false;
    }
  }


  /**
   * Provide a method for checking if a provided SearchOperator applies to a number.
   *
   * @return True if valid number operator, false otherwise.
   */
  public boolean numericOperator()
  {
    switch (this)
    {
    case IsNull:
    case IsNotNull:
    case Equals:
    case NotEquals:
    case GreaterThan:
    case GreaterOrEquals:
    case LessThan:
    case LessOrEquals:
      return true;
    default:
      return false;
    }
  }


  /**
   * Used to generate a criterion from the the SearchOperator to be used in a where clause or criteria search.
   *
   * @param builder CriterionBuilder
   * @param name Name of SearchParameter
   * @param values Search value(s)
   * @return Criterion
   */
  public Criterion buildCriteria(CriterionBuilder builder, String name, Object... values)
  {
    return buildCriteria(builder, name,false, values);
  }


  /**
   * Used to generate a criterion from the the SearchOperator to be used in a where clause or criteria search.
   *
   * @param builder CriterionBuilder
   * @param name Name of SearchParameter
   * @param onClob Is search value is a clob
   * @param values Search value(s)
   * @return Criterion
   */
  public Criterion buildCriteria(CriterionBuilder builder, String name, boolean onClob, Object... values)
  {
    // values[0] is read without a length check, so every operator that requires input needs at
    // least one value or an ArrayIndexOutOfBoundsException follows; Between needs two.
    switch (this)
    {
    case Like:
    case StartsWith:
    case Contains:
      // The value must be a String here; any other type fails with ClassCastException.
      return builder.like(name, formatValue((String)values[0]), true, onClob);

    case NotContains:
      final Criterion e = builder.like(name, formatValue((String)values[0]), true, onClob);
      return builder.not(e);

    case NotBlank:
      // not blank is not null AND not equal to a single space
      if(onClob) {
        // On a clob only nullness is checked; the single-space comparison is skipped.
        return builder.clobIsNotNull(name);
      } else {
        final Criterion c = builder.isNotNull(name);
        final Criterion d = builder.notEqual(name, " ");
        return builder.and(c, d);
      }

    case IsNull:
      return builder.isNull(name);

    case IsNotNull:
      return builder.isNotNull(name);

    case Equals:
    case NotEquals:
      Criterion equals;
      if(onClob) {
        // Equality on a clob is done with like and the raw value, with no wildcards added.
        equals = builder.like(name, (String)values[0], true, onClob);
      } else {
        equals = builder.equal(name, values[0]);
      }
      if (NotEquals == this)
      {
        return builder.not(equals);
      }
      else
      {
        return equals;
      }

    case GreaterThan:
      return builder.greaterThan(name, values[0]);

    case GreaterOrEquals:
      return builder.greaterThanEqual(name, values[0]);

    case LessThan:
      return builder.lessThan(name, values[0]);

    case LessOrEquals:
      return builder.lessThanEqual(name, values[0]);

    case Between:
      return builder.between(name, values[0], values[1]);

    case In:
      // In passes the whole varargs array as its set of values.
      return builder.in(name, values);

    default:
      throw new RuntimeException("Unrecognized SearchOperator.");
    }
  }


  /**
   * @return true if a input value is required
   */
  public boolean requiresInput()
  {
    return _requiresInput;
  }
}
