package blackboard.platform.intl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named arguments of a bundle message such as "Plug-in {plugin} installed": each name is replaced
 * by the <code>MessageFormat</code> tag of its position, e.g. <code>{0}</code>.
 */
public class MessageArgList
{
  /**
   * LinkedHashMap keeps the order names were first put, and that order numbers the tags. Putting a
   * name again replaces its value but keeps its position.
   */
  private final Map<String, MessageArgument> _args = new LinkedHashMap<String, MessageArgument>();

  public void put( String name, MessageArgument arg )
  {
    _args.put( name, arg );
  }

  /**
   * @return the format tag of the named argument, e.g. <code>{0}</code>, or null if it is not set
   */
  public String get( String name )
  {
    // The tag is the name's position in put order: after put("plugin") then put("user"),
    // get("user") gives "{1}". Each call copies the keys, so lookup is linear.
    int i = new ArrayList<String>( _args.keySet() ).indexOf( name );
    return ( i < 0 ) ? null : "{" + i + "}";
  }

  /**
   * @return the argument values in the order of their tags
   */
  public Object[] getArgObjects()
  {
    List<Object> values = new ArrayList<Object>();
    // Values come in the same order get numbers the tags, so value i fills tag {i}.
    for ( MessageArgument arg : _args.values() )
    {
      values.add( arg.getValue() );
    }
    return values.toArray();
  }
}
