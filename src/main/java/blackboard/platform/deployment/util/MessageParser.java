/*
 * Checks and normalizes variable tokens in message text. parseMessage lists the tokens found by
 * the resolver's new-delimiter pattern whose names are not in a given set. replaceOldDelimiter
 * rewrites @X@ tokens for each VariableContext.VariableName into the uppercase [__ __] form.
 */
package blackboard.platform.deployment.util;

import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageParser
{
  /**
   * Names are compared case-insensitively; the result is null, not an empty list, when every token
   * is known, and repeated unknown tokens are each listed in order.
   */
  public static List<String> parseMessage(String message, Set<? extends MessageVariable> variableList)
  {
    List<String> brokenVariableList = null;
    List<String> vNames = new ArrayList<String>();
    
    for (MessageVariable messageVariable : variableList)
    {
      vNames.add(messageVariable.vName().toLowerCase());
    }

    Matcher m = Resolver.PATTERN_NEW.matcher(message);

    while(m.find())
    {
      String strOrigGroup = m.group();
      // Strips three characters from each end, the length of each delimiter in MessageVariable,
      // leaving the name as written.
      String insidePart = strOrigGroup.substring(3, strOrigGroup.length() - 3);
      
      if (!vNames.contains(insidePart.toLowerCase()))
      {
        if (brokenVariableList == null)
        {
          brokenVariableList = new ArrayList<String>();
          brokenVariableList.add(insidePart);
        }
        else
        {
          brokenVariableList.add(insidePart);
        }
      }
    }
    return brokenVariableList;
  }
  

  /**
   * Replace all @X@variable@X@ with [__variable__]
   */
  public static String replaceOldDelimiter(String message)
  {

    for (MessageVariable variable : VariableContext.VariableName.values())
    {
      String oldVariable = "@X@" + variable.vName() + "@X@";
      String newVariable = "[__" + variable.vName().toUpperCase() + "__]";
      Pattern pattern = Pattern.compile(oldVariable, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(message);
      message = matcher.replaceAll(newVariable);
      
      // The replaced variables might be in the wrong case, so make sure they are all uppercase.
      pattern = Pattern.compile(Pattern.quote(newVariable), Pattern.CASE_INSENSITIVE);
      matcher = pattern.matcher(message);
      message = matcher.replaceAll(newVariable);
    }
    return message;
  }

}
