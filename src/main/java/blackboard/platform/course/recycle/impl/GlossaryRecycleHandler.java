/*
 * Moves the course's four glossary files into the recycle area; no database rows are changed.
 */
package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.platform.filesystem.FileSystemException;

import java.io.IOException;

public class GlossaryRecycleHandler extends AbstractRecycleHandler {
  private static final String[] GLOSSARY_FILES = {"glossary.properties", "glossary_export.xls", "glossary_r7.html", 
                                       								 "gloss_panel.html"};

  public GlossaryRecycleHandler(Course course) {
    super(course);
  }

  @Override
  public void execute() {
    try {
    	// Files are moved one by one, so a failure on one stops the rest, while files already
    	// moved stay recycled.
    	for (String file : GLOSSARY_FILES)
    		recycleFile(file);
    } catch (FileSystemException | IOException e) {
      throw new RuntimeException(e);
    }
  }
}
