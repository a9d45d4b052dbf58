package blackboard.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Helper class for building relative path
 */
public class FilePath
{
  /**
   * Holds the base path split on "/", last element on top; the leading slash yields an empty first
   * element.
   */
  private Stack<String> _baseFilePathElementsStack = new Stack<String>();
  private String _baseFilePath = null;
  //Shared constant for ../ used for converting absolute to relative
  private static final String DOT_DOT_SLASH = "../";


  /**
   * 
   * Constructor
   * 
   * @param fullPath  The file path.
   */
  public FilePath(String fullPath)
  {
    _baseFilePath = appendLeadingSlashIfMissing(fullPath);
    // Split from the normalized path, so the base always has an empty first element, like paths
    // normalized later.
    _baseFilePathElementsStack = toFilePathStack(_baseFilePath);
  }
  
  /**
   * Converts the absolute file path to relativePath
   * @param absolutePath The absolute path to convert.
   * @return the convert file path.  
   */
  public String convertToRelativePath(String absolutePath)
  {
    String relativePath = absolutePath;  
    
    if(StringUtil.notEmpty(_baseFilePath) && StringUtil.notEmpty(absolutePath))
    {
      absolutePath = appendLeadingSlashIfMissing(absolutePath);
      // Prefix test on a folder boundary: base "/a/b" matches "/a/b/x" but not "/a/bc/x".
      if (absolutePath.startsWith(_baseFilePath)
          && (_baseFilePath.endsWith("/") || absolutePath.length() == _baseFilePath.length()
              || absolutePath.charAt(_baseFilePath.length()) == '/'))
      {
        relativePath = absolutePath.substring(_baseFilePath.length());
      }
      else
      {
        Stack<String> subDirectories = toFilePathStack(absolutePath);
        Stack<String> absoluteDirectories = copyBaseFilePathStack();
        StringBuilder resolvedPath = new StringBuilder();
        // The last element is treated as the file name, and the rest are the directories to
        // compare against the base.
        String fileName = subDirectories.pop();
        if(!subDirectories.empty())
        {
          // Reversing puts the root element on top so both stacks are compared from the root down.
          Collections.reverse(subDirectories);
          Collections.reverse(absoluteDirectories);
          boolean foundDifferentPath = false;
          while(!absoluteDirectories.empty())
          {
            String baseFolder = absoluteDirectories.pop();
            String inputFolder = "";
            if(!subDirectories.empty() && !foundDifferentPath)
              inputFolder = subDirectories.pop();
            if(!foundDifferentPath && StringUtil.isEqual(inputFolder, baseFolder))
              continue;
            else
            {
              // One "../" for every remaining base element after the first mismatch. Example: base
              // "/a/b/c", input "/a/x/f.txt" gives "../../x/f.txt". When the input runs out first,
              // the missing segment compares as "" and also counts as a mismatch.
              resolvedPath.append(DOT_DOT_SLASH);
              if(!foundDifferentPath)
              {
                foundDifferentPath = true;
                // The mismatching input folder is pushed back so it is still emitted below.
                subDirectories.push(inputFolder);
              }
            }
          }
          while(!subDirectories.empty())
          {
            String inputFolder = subDirectories.pop();
            if(StringUtil.notEmpty(inputFolder))
            {
              resolvedPath.append(inputFolder);
              resolvedPath.append("/");
            }
          }
        }
        resolvedPath.append(fileName);
        relativePath = resolvedPath.toString();
      }
    }
    relativePath = trimLeadingSlash(relativePath);
    return relativePath;
  }

  /**
   * Appends a leading slash if missing from the path
   * @param path The path of a file
   * @return The path with a leading slash added if not present
   */

  private String appendLeadingSlashIfMissing(String path)
  {
    String result = path;
    if(StringUtil.notEmpty(path) && !path.startsWith("/"))
      result = "/" + result;
    return result;

  }

  /**
   * Resolves a reference that begins with '../' against the base file path
   * @param relativePath The relative path to resolve
   * 
   * @return the path for the location referenced by '../' relative to the base file path
   */
  public String resolveUpwardsDirectoryTraversal(String relativePath)
  {
    return buildFilePath(relativePath);
  }

  /**
   * Identifies whether the url is 'root relative'ie begins with a '/'
   * @param attributeValue string to test for root-relative-ness
   * @return true if attributeValue is root-relative, otherwise false
   */
  public static boolean isRootRelative(String attributeValue)
  {
    // Throws NullPointerException on null; leading whitespace is ignored.
    return attributeValue.trim().startsWith("/");
  }

  /**
   * Strips the first portion of a root relative url ie begins with a '/' and strips off the first
   * portion of the url contained between the first and second '/'
   * @param relativeRootPath A 'root-relative' URL <div>/first-folder/rich_text/htmls/page</div>
   * @return The URL stripped of its leading slash and first folder <div>rich_text/htmls/page</div>
   */
  public static String stripRelativeRootFolder(String relativeRootPath)
  {
    if (StringUtil.isEmpty(relativeRootPath) || !isRootRelative(relativeRootPath))
      return relativeRootPath;
    
    relativeRootPath = relativeRootPath.trim();
    
    String leadingSlashRemovedPath = relativeRootPath.substring(1);

    final int indexOfNextSlashPath = leadingSlashRemovedPath.indexOf('/');
    // A single segment such as "/page" is returned trimmed but with its slash intact.
    if (indexOfNextSlashPath == -1)
      return relativeRootPath;
    
    return leadingSlashRemovedPath.substring(indexOfNextSlashPath + 1);
      
  }
    
  /**
   * Returns the a copy of file path elements stack 
   * @return the copied file path elements stack
   */
  private Stack<String> copyBaseFilePathStack()
  {
    Stack<String> copyBaseFilePathStack = new Stack<String>();
    copyBaseFilePathStack.addAll(_baseFilePathElementsStack);
    return copyBaseFilePathStack;
  }
  
  /**
   * Finds the relativePath of a file with respect to the current file based on the current file path internally maintained.
   * @param relativePath current file path in relative URL '../'
   * @return String The relative path of the file 
   */
  private String buildFilePath(String relativePath)
  {
    // Each ".." anywhere in the relative path drops one trailing base element, and extra ".."
    // beyond the base are ignored. Example: base "a/b/c", "../../d.html" gives "a/d.html".
    Stack<String> subDirectories = toFilePathStack(relativePath);
    Stack<String> absoluteDirectories = copyBaseFilePathStack();
    StringBuilder resolvedPath = new StringBuilder();
    while(!subDirectories.empty())
    {
      String x = subDirectories.pop();
      if("..".equals(x) && !absoluteDirectories.isEmpty())
      {
        absoluteDirectories.pop();
      }
    }
    Collections.reverse(absoluteDirectories);
    while(!absoluteDirectories.empty())
    {
      String filePathElemement = absoluteDirectories.pop();
      if(StringUtil.notEmpty(filePathElemement))
      {
        resolvedPath.append(filePathElemement);
        resolvedPath.append("/");
      }
    }
    resolvedPath.append(trimLeadingDotDotSlashes(relativePath));
    return resolvedPath.toString();
  }

  /**
   * returns the display path after stripping all leading '../' blocks
   * @param relativePath the path with leading '../'
   * @return display path after above mentioned string replacement
   */
  private String trimLeadingDotDotSlashes(String relativePath)
  {
    // Cuts at the last "../" rather than only leading ones, so "x/../y" becomes "y".
    int startingIndexOfLeadingDotDotSlashes = relativePath.lastIndexOf(DOT_DOT_SLASH);
    if(startingIndexOfLeadingDotDotSlashes == -1)
      return relativePath;
    else
      return relativePath.substring(startingIndexOfLeadingDotDotSlashes + DOT_DOT_SLASH.length());      
  }
  
  /**
   * Strips a leading slash if it exists on the path
   * @param relativePath The path of a file
   * @return The path with a leading slash removed if present
   */
  private String trimLeadingSlash(String relativePath)
  {
    String result = relativePath;
    if(StringUtil.notEmpty(relativePath) && relativePath.startsWith("/"))
      result = relativePath.replaceFirst("/", "");
    return result;
  }
  
  /**
   * converts the string to a Stack of file path elements separated by '/'
   * @param filePath the string to be split across '/'
   * @return A Stack of file path elements
   */
  private Stack<String> toFilePathStack(String filePath)
  {
    // String.split drops trailing empty strings, so "a/b/" yields [a, b].
    String[] pathElements = filePath.split("/");
    List<String> directories = Arrays.asList(pathElements);
    Stack<String> foldersStack = new Stack<String>();
    foldersStack.addAll(directories);
    return foldersStack;
  }
}
