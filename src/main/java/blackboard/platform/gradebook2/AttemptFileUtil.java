package blackboard.platform.gradebook2;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.TextFormat;
import blackboard.util.XSSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helpers for storing student attempt files.
 */
public class AttemptFileUtil
{
  /**
   * Filters an uploaded file for xss and mark it using HTML markup.
   *
   * @param inputStream Stream to filter.
   * @param filteredFile File to filter to.
   * @return True if the file was filtered, false otherwise.
   * @throws IOException Thrown on IO errors.
   */
  public static boolean xssFilterFileAndMarkFilteredText(InputStream inputStream, File filteredFile) throws IOException
  {
    boolean isModified = false;
    BufferedReader reader = null;
    BufferedWriter bw = null;
    String line = null;
    try {
      // Decodes with the platform default charset, and FileWriter writes with it too.
      reader = new BufferedReader(new InputStreamReader(inputStream));
      bw = new BufferedWriter(new FileWriter(filteredFile));
      while ((line = reader.readLine()) != null) {
        String output = XSSUtil.filter(line, true);
        // Lines are compared before and after filtering. Each line is always written HTML-escaped,
        // and the span marks the lines the filter changed.
        if (!line.equals(output)) {
          isModified = true;
          bw.write("<span class='filteredText'>" + TextFormat.escape(line) + "</span>" + FileUtil.getSystemLineSeparator());
        } else {
          bw.write(TextFormat.escape(line) + FileUtil.getSystemLineSeparator());
        }
      }
      // Closed here so write errors reach the caller. The silent close in finally covers the
      // exception path only; the input stream is left open.
      bw.close();
    } finally {
      if (bw != null) {
        IOUtil.silentClose(bw);
      }
    }
    return isModified;
  }

  /***
   * Static method used to create and save a link attempt file
   *      
   * @param attemptId the attempt detail id
   * @param linkName the name of the link
   * @param fileName the name of the file
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static AttemptFile saveStudentAttemptFile(Id attemptId, String linkName, String fileName)
      throws PersistenceException, ValidationException
  {
    // Create the attemptFile
    AttemptFile attemptFile = new AttemptFile();
    attemptFile.setAction(AttemptFile.Action.LINK);
    attemptFile.setAttemptId(attemptId);
    attemptFile.setFileType(AttemptFile.FileType.STUDENT);
    attemptFile.setLinkName(linkName);
    attemptFile.setName(fileName);
    // A link entry has no stored content, so its size is zero.
    attemptFile.setSize(0L);
    attemptFile.persist();
    
    return attemptFile;
  }

}
