/*
 * Turns a file's path into a link relative to the course folder: it finds the course id among the
 * parent directories, keeps what follows it with backslashes turned into forward slashes, and adds
 * the file name if asked. If the course id is not found, the full path is returned.
 */
package blackboard.platform.filesystem;

import blackboard.util.StringUtil;

import java.io.File;

public class LocationUtil
{
  public static String getRelativeLink(String strCourseId, File path)
  {
    // The default finds the first occurrence of the course id and appends the file name.
    return getRelativeLink(strCourseId, path, false, true);
  }

  public static String getRelativeLink(String strCourseId, File path, boolean lookForLastIndexOfCourseId, boolean includeFileName)
  {
    String strLink = null;
    String strPath = path.getParent();
    int pos = -1;
    int offset = 1;

    if (lookForLastIndexOfCourseId == false)
    {
      pos = strPath.indexOf("\\" + strCourseId);
      if (pos == -1)
      {
        pos = strPath.indexOf("/" + strCourseId);
      }
    }
    else
    {
      if (strPath.endsWith("\\" + strCourseId))
      {
        pos = strPath.lastIndexOf("\\" + strCourseId);
      }
      else if (strPath.endsWith("/" + strCourseId))
      {
        pos = strPath.lastIndexOf("/" + strCourseId);
      }
      else
      {
        pos = strPath.lastIndexOf("\\" + strCourseId + "\\");
        if (pos == -1)
        {
          pos = strPath.lastIndexOf("/" + strCourseId + "/");
        }
        offset = 2;
      }
    }
    if (pos != -1)
    {
      // For parent "C:\d\ABC\sub" and id "ABC", pos is 4, so offset 1 gives substring(8) = "\sub"
      // and the link is "/sub/name". Offset 2 also skips the following separator, giving
      // "sub/name".
      String location = strPath.substring(pos + strCourseId.length() + offset);

      // replace back slashes if appears
      StringBuilder sb = new StringBuilder(StringUtil.replace(location, "\\", "/"));
      if (includeFileName)
      {
        sb.append("/");
        sb.append(path.getName());
      }
      strLink = sb.toString();
    }
    // should not be! but just in case..
    else
    {
      strLink = path.getPath();
    }

    return strLink;
  }

}
