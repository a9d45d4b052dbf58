package blackboard.db;

/**
 * SQL Function
 */
public interface SQLFunction
  {
  /**
   * Return the function name.  The returned value can be expected to have already accounted for any
   * {@link DbType} specific requirements.
   * 
   * @return The function name
   */
  public String getName();

  /**
   * The {@code render} method is used to render the SQL function with arguments if any.
   * 
   * @param arguments any arguments that need to be passed into the function
   * @return The rendered string
   * @throws IllegalArgumentException if an arguments contradicts the requirements. 
   */
  public String render(Object...arguments)
    throws IllegalArgumentException;
  }
