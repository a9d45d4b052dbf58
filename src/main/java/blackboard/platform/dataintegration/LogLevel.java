/*
 * Four logging levels for an integration, stored as the integers 0 to 3, with converters from a
 * log service verbosity and from an int.
 */
package blackboard.platform.dataintegration;

import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogService;

@EnumValueMapping(values={"0", "1", "2", "3"}, integer=true)
@PublicAPI
public enum LogLevel
{

  DEBUG,
  INFORMATION,
  WARNING,
  ERROR;


  public static LogLevel fromVerbosity(LogService.Verbosity verbosity)
  {
    // Matches on the external name; any other name falls back to DEBUG, and a null verbosity
    // throws NullPointerException.
    if(verbosity.toExternalString().equals("debug"))
    {
      return DEBUG;
    }
    else if(verbosity.toExternalString().equals("information"))
    {
      return INFORMATION;
    }
    else if(verbosity.toExternalString().equals("warning"))
    {
      return WARNING;
    }
    else if(verbosity.toExternalString().equals("error"))
    {
      return ERROR;
    }
    else
    {
      return DEBUG;
    }
  }

  // Outside 0 to 3, e.g. 4 or -1, this returns null instead of throwing.
  public static LogLevel fromOrdinal(int ordinal)
  {
    switch (ordinal)
    {
      case 0:
        return DEBUG;
      case 1:
        return INFORMATION;
      case 2:
        return WARNING;
      case 3:
        return ERROR;
    }

    return null;
  }

}
