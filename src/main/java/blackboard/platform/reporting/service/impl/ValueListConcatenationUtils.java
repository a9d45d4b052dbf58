package blackboard.platform.reporting.service.impl;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.Converter;

/**
 * A small utility class to handle the concatenation of multi-value parameter values
 * into a single string when they are being persisted into the database.
 * 
 * This also handles the unconcatenation of multi-value parameter values lists when 
 * they are brought out of the database.
 */
public class ValueListConcatenationUtils
{

  // when concatenating several values into a value list use this delimiter
  private static final String DELIMITER = "#@!";

  /**
   * Concatenates the given string values into a single string,
   * separating each with a given delimiter to indicate the value break.
   * 
   * @param stringList The value string values from the report param to 
   * concatenate.
   * @return A concatenated string with the given delimiter separating
   * the given values.
   */
  public static String concatenate(List<String> stringList)
  {
    
    // Copies into an array to reuse the array overload; a null list throws here rather than
    // returning null.
    String strings[] = new String[stringList.size()];
    int i = 0;
    for ( String string : stringList )
    {
      strings[i++] = string;
    }
    return concatenate(strings);
    
  }
  
  /**
   * Concatenates the given string values into a single string,
   * separating each with a given delimiter to indicate the value break.
   * 
   * @param stringArray The value string values from the report param to
   * concatenate.
   * @return A concatenated string with the given delimiter separating
   * the given values, or null if the array is null.
   */
  public static String concatenate(String stringArray[])
  {
    // Only null returns null; an empty array returns an empty string.
    if(stringArray == null) {
      return null;
    }
    StringBuilder concat = new StringBuilder();
    boolean first = true;
    for(String string : stringArray)
    {
      if(first)
      {
        first = false;
      }
      else
      {
        concat.append(DELIMITER);
      }
      // A null element is appended as the text "null".
      concat.append(string);
    }
    return concat.toString();
  }
  
  /**
   * Unconcatenates the concatenated parameter value string. 
   * 
   * @param concat The concatenated parameter value string to unconcatenate.
   * @return The split values, backed by a String array; an empty array
   * if the given string is null.
   */
  public static Object[] unconcatenate(String concat)
  {
    if(concat == null) {
      return new Object[0];
    }

    // split takes a regular expression; "#@!" has no special characters, so it splits literally.
    // Trailing empty values are dropped, so ["a", ""] joined as "a#@!" comes back as ["a"], and an
    // empty string returns one empty element.
    return concat.split(DELIMITER);
  }

  /**
   * Unconcatenates the concatenated parameter value string and converts each
   * value to the given java class with the given converter. String values are
   * returned unconverted.
   * 
   * @param converter The org.apache.commons.beanutils.Converter
   * @param javaClass The java class of the param values 
   * @param concat The concatenated parameter value string to use to build and 
   *      unconcatenated Object[].
   * @return The unconcatenated Object array; empty if the given string is empty.
   */
  public static Object[] unconcatenate(Converter converter, Class<?> javaClass, String concat)
  {
    // Unlike the one-argument form, an empty string here yields an empty array, not one empty
    // value.
    if ( StringUtil.isEmpty( concat ))
    {
      return new Object[0];
    }

    String[] strValues = concat.split(DELIMITER);
    if ( String.class.equals( javaClass ) )
    {
      // String values skip the converter entirely, so converter may be null for String.class.
      return strValues;
    }
    List<Object> objValueList = new ArrayList<Object>();
    for ( String value : strValues )
    {
      // Each value is converted separately; a conversion failure propagates and no partial result
      // is returned.
      objValueList.add( converter.convert( javaClass, value ));
    }
    return objValueList.toArray();
  }

}
