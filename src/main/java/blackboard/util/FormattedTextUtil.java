package blackboard.util;

import blackboard.base.FormattedText;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * <p>Utility class to help manage FormattedText objects</p>
 */
public class FormattedTextUtil
{

  /**
   * <p>Compares two FormattedText objects</p>
   * 
   * @param source FormattedText A
   * @param target FormattedText B
   * @return boolean <code>true</code> if, and only if, the string of FormattedText A and the type
   *         of FormattedText is equal to FormattedText B
   */
  public static boolean isEqual(FormattedText source, FormattedText target)
  {
    if (source == null)
    {
      if (target == null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else if (target == null)
    {
      return false;
    }
    else
    {
      // Beyond the null checks, equality is defined by FormattedText.equals.
      return source.equals(target);
    }
  }
  
  /**
   * <p>Compares two FormattedText objects</p>
   * 
   * @param source FormattedText A
   * @param target FormattedText B
   * @return boolean <code>true</code> if the string of FormattedText A and the type
   *         of FormattedText is <b>not</b> equal to FormattedText B; <code>false</code>
   *         otherwise
   */
  public static boolean notEqual(FormattedText source, FormattedText target)
  {
    return !isEqual(source, target);
  }

  /**
   * This utility method will ensure that a <code>FormattedText</code> object has its
   * underlying text truncated to the specified max length. Any text longer than this will be
   * removed.  If {@link FormattedText#getType()} is plain text, the string is truncated
   * directly.  Otherwise HTML tags do not count towards the length and are kept intact
   * so that no tag is cut in the middle.
   *   
   * @param formattedText A <code>FormattedText</code> containing potentially unchecked 
   *   HTML elements
   * @param maxLength The maximum length of the string (a truncated
   *   UNPROCESSED representation of <code>formattedText</code>).
   * @param includeEllipsis if <code>true</code>, an ellipsis will be appended to the end of 
   *   the truncated content.  Otherwise, it will not.
   * @return A <code>FormattedText</code> containing the truncated text, else
   *   <code>formattedText</code> if its text is shorter than <code>maxLength</code>.
   *   If <code>formattedText</code> is empty, an empty <code>FormattedText</code>
   *   object is returned.
   */
  public static FormattedText truncate(FormattedText formattedText, 
    int maxLength, boolean includeEllipsis)
  {
    if (StringUtil.isEmpty(formattedText))
    {
      return new FormattedText();
    }
    
    // Text shorter than maxLength is returned as the same object, not a copy. HTML markup counts
    // toward this check, so tagged text may be processed even when its visible text is short.
    if (formattedText.getFormattedText().length() < maxLength)
    {
      return formattedText;
    }
    
    // PlainText
    if (formattedText.getType().equals(FormattedText.Type.PLAIN_TEXT))
    {
      return new FormattedText(StringUtil.truncate(formattedText.getFormattedText(), 
        maxLength, includeEllipsis), FormattedText.Type.PLAIN_TEXT);
    }
    else // HTML
    {
      return truncateHtmlFormattedText(formattedText, maxLength, includeEllipsis);
    }
    
  }

  /**
   * Truncates htmlFormattedText with HTML tags in a safe way such that any HTML tags don't get
   * broken and messed up in the HTML
   * 
   * @param formattedText the text to truncate
   * @param maxLength the maximum number of text characters outside of tags
   * @param includeEllipsis if <code>true</code>, an ellipsis is appended
   * @return the truncated <code>FormattedText</code>
   */
  public static FormattedText truncateHtmlFormattedText(FormattedText formattedText,
      int maxLength, boolean includeEllipsis)
  {
    int currentLength = 0;
    StringBuilder sb = new StringBuilder();
    boolean insideTag = false;
    int i = 0;
    
    // Copy characters from the text into sb, counting only characters outside of tags
    char[] chars = formattedText.getFormattedText().toCharArray();
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
    String ellipsis = bundle.getString("common.ellipsis", "");
    
    if(includeEllipsis)
    {
      // Room is kept for the ellipsis so that text plus ellipsis stays within maxLength visible
      // characters. An ellipsis longer than maxLength makes the limit zero or negative, and no
      // text is copied.
      maxLength -= ellipsis.length();
    }
    
    // Finds the characters up to the maxLength of actual text.
    while (currentLength < maxLength && i < chars.length)
    {
      sb.append(chars[i]);
      
      // If we are inside html tag, tags don't count towards length.
      if (chars[i] == '<' || insideTag)
      {
        // Only '<' opens a tag and '>' closes one. A literal '<' in text, or '>' inside an
        // attribute value, shifts the tag tracking.
        if (chars[i] == '<')
        {
          insideTag = true;
        }
        else if (insideTag == true && chars[i] == '>')
        {
          insideTag = false;
        }
      }
      else // We aren't inside a tag and we didn't just find one, so increment the count.
      {
        currentLength++;
      }
      
      i++;
    }
    
    
    // Now i is the index of the next character we need to process

    // If not inside a tag, append the next complete tag, skipping text before it.
    if(!insideTag)
    {
      // Text characters after the cutoff are skipped, and only the first whole tag that follows is
      // appended. For example, "ab<b>c</b>" with maxLength 1 gives "a<b>" plus the ellipsis.
      // Closing tags beyond that first one are dropped.
      while( i < chars.length )
      {
        // If we hit a new tag, find it's end and append to our string.
        if( chars[i] == '<' )
        {
          // Append this char and set inside tag to true
          sb.append(chars[i]);
          insideTag = true;
        }
        // We are inside a tag, so we need to get its little end.
        else if( insideTag )
        {
          sb.append(chars[i]);
          
          // We found the ending.
          if(chars[i] == '>')
          {
            break;
          }
        }
        
        i++;
      }
    }

    if(includeEllipsis)
    {
      sb.append(ellipsis);
    }

    String output = sb.toString();
    
    // The original type is kept, so the result stays HTML.
    return new FormattedText(output, formattedText.getType());
  }
}
