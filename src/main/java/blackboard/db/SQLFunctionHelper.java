package blackboard.db;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import javax.annotation.Nullable;

/**
 * This is a special helper class that can used to render functions that combine static and variable
 * text.
 * 
 */
public final class SQLFunctionHelper
  {
  /** Left parentheses character */
  private static final char LEFT_PAREN = '(';

  /** Right parentheses character */
  private static final char RIGHT_PAREN = ')';

  /** The single quote character */
  private static final char QUOTE = '\'';

  /** The double quote character */
  private static final char DQUOTE = '"';

  /** Suffix to use when an error occurrs */
  private static final String FUNCTION_ERROR = "_function_error";

  /** Error if non-matching parens are passed to splitFunctionArguments */
  private static final String NON_MATCHING_ERROR = "Non matching parentheses for function arguments '%s'. Left: %s Right: %s";

  /**
   * Type of function to render
   */
  private static enum FunctionType
    {
    SYSTEM, USER;
    }

  private final DbType _type;

  /**
   * @param type The database type whose functions are rendered
   */
  public SQLFunctionHelper(DbType type)
    {
    _type = Preconditions.checkNotNull(type);
    }

  public String renderSystem(String functionName, String args)
    {
    return renderFunction(functionName, FunctionType.SYSTEM, false, splitFunctionArguments(args));
    }

  public String renderUser(String functionName, String args)
    {
    return renderUser(functionName, false, args);
    }

  public String renderUser(String functionName, boolean omitParentheses, String args)
    {
    return renderFunction(functionName, FunctionType.USER, omitParentheses,
        splitFunctionArguments(args));
    }

  /**
   * Provide the ability to provide single steps that allow for function rendering to prevent top
   * level exceptions without halting execution.
   * 
   * @param functionName The name of the function to render.
   * @param functionType The type of the function to be rendered
   * @param args optional arguments to include
   * @return The rendered results of the function
   */
  private String renderFunction(String functionName, FunctionType functionType,
      boolean omitParentheses, String... args)
    {
    // functionName.trim() runs before the null check, so a null name throws NullPointerException
    // outside the try, and no error function is rendered.
    String renderedFunction = functionName.trim() + FUNCTION_ERROR;
    try
      {
      Preconditions.checkNotNull(functionName);
      Preconditions.checkNotNull(functionType);
      Preconditions.checkNotNull(args);

      switch (functionType)
        {
        case SYSTEM:
          renderedFunction = renderSystemFunction(functionName, args);
          break;
        case USER:
          renderedFunction = renderUserFunction(functionName, omitParentheses, args);
          break;
        default:
          throw new UnsupportedOperationException("Unimplemented function type " + functionType);
        }
      }
    catch (Exception e)
      {
      // construct a function syntax that will generate an error compatible with the database from
      // which the exception came
      renderedFunction = String.format("%s('%s')", renderedFunction,
          e.getMessage().replace("'", "''"));
      }
    return renderedFunction;
    }

  /**
   * Render a system function
   * 
   * @param functionName The name of the function to render.
   * @param args optional arguments to include
   * @throws IllegalArgumentException if the method fails to find or properly handle arguments for a
   *           function
   */
  private String renderSystemFunction(String functionName, String... args)
    {
    SQLFunction function = _type.getFunctions().getFunction(functionName);
    return function.render((Object[])args);
    }

  /**
   * Render a user function
   * 
   * @param functionName The name of the function to render.
   * @param omitParentheses If {@code true}, the function will be rendered without parentheses (in
   *          which case the {@code args} parameter must be null or not specified)
   * @param args optional arguments to include
   * @throws IllegalArgumentException if the method fails to find or properly handle arguments for a
   *           function
   */
  private String renderUserFunction(String functionName, boolean omitParentheses, String... args)
    {
    // Parentheses may be omitted only when there are no arguments.
    Preconditions.checkArgument(args.length <= 0 || !omitParentheses,
        "Cannot omit parentheses when there are parameters");
    DbTypeFunctions typeFunctions = _type.getFunctions();
    functionName = typeFunctions.requiresSchemaNameForUserFunctions() ? String.format(
        "%s.%s", typeFunctions.getSchemaNameForUserFunctions(), functionName) : functionName;
    return omitParentheses ? functionName : String.format("%s(%s)", functionName, Joiner.on(", ")
        .join(args));
    }

  /**
   * Helps split a comma separated string into an array of parameters. If strings or parentheses
   * are found, it ignores commas inside of either.
   * 
   * @param functionArgs A comma separated string (without the opening and closing parentheses)
   * @return An array of strings
   */
  @SuppressFBWarnings(value = "DefaultPackage", 
                      justification = "Default package visibility required for unit test")
  /* default */String[] splitFunctionArguments(String functionArgs)
    {
    Preconditions.checkNotNull(functionArgs);
    List<String> arguments = Lists.newArrayList();
    int nextStart = 0;
    int leftCount = 0;
    int rightCount = 0;
    boolean insideQuote = false;
    char openingQuote = 0;
    for (int i = 0; i < functionArgs.length(); i++)
      {
      char c = functionArgs.charAt(i);
      switch (c)
        {
        case LEFT_PAREN:
          ++leftCount;
          break;
        case RIGHT_PAREN:
          ++rightCount;
          // A closing paren seen before its opening paren fails at once. For example, "a), (b"
          // fails at the first ')'.
          Preconditions.checkArgument(leftCount >= rightCount, NON_MATCHING_ERROR, functionArgs,
              leftCount, rightCount);
          break;
        case DQUOTE:
        case QUOTE:
          // A quote closes a string only when it matches the quote that opened it. For example, a
          // single quote inside a double-quoted string does not close that string.
          if (insideQuote && c == openingQuote)
            {
            openingQuote = 0;
            insideQuote = false;
            break;
            }

          // don't mistake a quote inside doesn't begin a string
          if (!insideQuote)
            {
            openingQuote = c;
            insideQuote = true;
            }
        // A quote that opens a string falls through to default, which does nothing.
        default:
          // do nothing, but eliminate the warning
          break;
        }

      // might not have a comma at the end of the string
      if (leftCount == rightCount && functionArgs.charAt(i) == ',' && insideQuote == false)
        {
        arguments.add(functionArgs.substring(nextStart, i).trim());
        nextStart = i + 1;
        }
      else if (i == functionArgs.length() - 1)
        {
        arguments.add(functionArgs.substring(nextStart).trim());
        }
      }

    // Fail on mismatched parentheses so they can be found and corrected
    Preconditions.checkArgument(leftCount == rightCount, NON_MATCHING_ERROR, functionArgs,
        leftCount, rightCount);

    FluentIterable<String> iterable = FluentIterable.from(arguments);
    return iterable.transform(new Function<String, String>()
      {
        /**
         * Strip surrounding double quotes
         */
        @Override
        @Nullable
        public String apply(@Nullable String input)
          {
          String dQuote = String.valueOf(DQUOTE);
          // Only double quotes are stripped from the ends of an argument. Single-quoted SQL
          // literals are kept as written.
          if (input.startsWith(dQuote) && input.endsWith(dQuote))
            {
            input = input.substring(1, input.length() - 1);
            }
          return input;
          }
      }).toArray(String.class);
    }
  }
