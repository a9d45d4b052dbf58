package blackboard.platform.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * Special values a bundled report definition can give a parameter instead of a value.
 */
public class BundleParameters
{
  /** Run the report once for each option of the parameter, or leave the value to the run. */
  public enum Type
  {
    AllValues("bundle#all_values"), Defer("bundle#defer");

    private final String _value;

    private Type(String value)
    {
      _value = value;
    }

    /** The special value given, or null for an ordinary value. */
    public static Type fromValue(Object value)
    {
      for (Type t : values())
      {
        // Called on the constant, so a null value matches nothing; only a String equal to a marker
        // matches.
        if (t._value.equals(value))
        {
          return t;
        }
      }
      return null;
    }
  }

  /** The parameters without those whose value is left to the run. */
  public static List<ParameterValue> filterDefer(List<ParameterValue> parameters)
  {
    List<ParameterValue> list = new ArrayList<ParameterValue>();
    for (ParameterValue p : parameters)
    {
      // Ordinary and AllValues parameters are kept; a new list is returned and the given one is
      // left unchanged.
      if (Type.fromValue(p.getValue()) != Type.Defer)
      {
        list.add(p);
      }
    }
    return list;
  }
}
