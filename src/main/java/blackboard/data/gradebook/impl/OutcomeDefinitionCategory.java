/*
 * Models a gradebook category as a set of named attributes held in the inherited _bbAttributes
 * store. The constructor seeds every attribute, and each getter and setter pair reads and writes
 * one of those keys. Title and description are kept as stored strings. getTitle and getDescription
 * pass those strings as keys to the "gradebook_type" bundle, while the Persistent getters return
 * the raw stored values.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

import java.util.Calendar;

/**
 * @deprecated
 */
@Deprecated public class OutcomeDefinitionCategory extends BbObject
{
  private static final long serialVersionUID = -4376344590870515428L;

  /**
   * One DataType is shared by every instance and returned by getDataType.
   */
  public static final DataType DATA_TYPE = new DataType(OutcomeDefinitionCategory.class);
  
  /**
   * A single shared instance: because the class has public setters, calling one on this constant
   * changes it for every caller. Its title still goes through the bundle lookup in getTitle like
   * any other.
   */
  public static final OutcomeDefinitionCategory UNCATEGORIZED =
    new OutcomeDefinitionCategory("Uncategorized");

  public static final String TEST = "Test.name";
  public static final String DISCUSSION = "Discussion.name";
  public static final String BLOG = "Blog.name";
  public static final String ASSIGNMENT = "Assignment.name";
  public static final String ULTRA_ASSIGNMENT = "Ultra.Assignment.name";
  public static final String ATTENDANCE = "Attendance.name";
  public static final String ESSAY = "Essay.name";
  public static final String EXAM = "Exam.name";
  public static final String EXTRA_CREDIT = "ExtraCredit.name";
  public static final String FINAL_EXAM = "FinalExam.name";
  public static final String GROUP_PROJECT = "GroupProject.name";
  public static final String HOMEWORK = "Homework.name";
  public static final String JOURNAL = "Journal.name";
  public static final String LAB = "Lab.name";
  public static final String MIDTERM_EXAM = "MidtermExam.name";
  public static final String OTHER = "Other.name";
  public static final String PAPER = "Paper.name";
  public static final String PRESENTATION = "Presentation.name";
  public static final String PROBLEM_SET = "ProblemSet.name";
  public static final String QUIZ = "Quiz.name";
  public static final String SURVEY = "Survey.name";
  public static final String SCORM = "SCORM";
  public static final String WIKI = "Wiki.name";

  /**
   * Bundle name that getTitle and getDescription use to turn stored keys into localized text.
   */
  public static final String RESOURCE_BUNDLE = "gradebook_type";

  public OutcomeDefinitionCategory()
  {
    // Delegates with a null title so that all defaults are set in one constructor.
    this(null);
  }

  public OutcomeDefinitionCategory(String title)
  {
    // The clock is read once, so dateCreated and dateModified start at the same instant.
    Calendar now = Calendar.getInstance();
    
    // A new category has no course (Id.UNSET_ID) until setCourseId is called, a weight of 0 and
    // all three flags false.
    _bbAttributes.setId("courseId", Id.UNSET_ID);
    _bbAttributes.setString("title", title);
    _bbAttributes.setString("description", null); //$NON-NLS-1$
    _bbAttributes.setFloat("weight", 0f);         //$NON-NLS-1$
    _bbAttributes.setBoolean("isUserDefined", false);  //$NON-NLS-1$
    _bbAttributes.setBoolean("isCalculated", false);  //$NON-NLS-1$
    _bbAttributes.setBoolean("isScorable", false); //$NON-NLS-1$
    _bbAttributes.setCalendar("dateCreated", now); //$NON-NLS-1$
    _bbAttributes.setCalendar("dateModified", now); //$NON-NLS-1$
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getExternalId()
  {
    // getId comes from BbObject; this returns that id in its external string form.
    return getId().toExternalString();
  }

  public Id getCourseId()
  {
    return _bbAttributes.getId("courseId"); //$NON-NLS-1$
  }

  public void setCourseId(Id courseId)
  {
    _bbAttributes.setId("courseId", courseId); //$NON-NLS-1$
  }

  public String getPersistentTitle()
  {
    // Returns the raw stored key, read with getSafeString, as opposed to the localized text from
    // getTitle.
    return _bbAttributes.getSafeString("title"); //$NON-NLS-1$
  }

  public String getTitle()
  {
    // The stored title is used as a bundle key. For example, a category stored with TEST's value
    // "Test.name" is looked up under "Test.name" in "gradebook_type".
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentTitle()); 
  }

  public void setTitle(String title)
  {
    _bbAttributes.setString("title", title); //$NON-NLS-1$
  }

  public String getDescription()
  {
    // Localized the same way as the title, using the stored description as the key.
    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentDescription());
  }
  
  public String getPersistentDescription()
  {
    // Uses getString rather than the getSafeString call used for the title, so this returns
    // whatever is stored, including the null set by the constructor.
    return _bbAttributes.getString("description");
  }
  
  public void setDescription(String description)
  {
    _bbAttributes.setString("description", description); //$NON-NLS-1$
  }

  public float getWeight()
  {
    // The attribute is read as an object and may be null. Returning it directly as a float would
    // unbox it and throw, so a missing weight reads as 0 instead.
    if (null == _bbAttributes.getFloat("weight")) { //$NON-NLS-1$
      return 0;
    } else {
      return _bbAttributes.getFloat("weight"); //$NON-NLS-1$
    }
  }

  public void setWeight(float weight)
  {
    _bbAttributes.setFloat("weight", weight); //$NON-NLS-1$
  }

  public Calendar getDateCreated()
  {
    return _bbAttributes.getCalendar("dateCreated"); //$NON-NLS-1$
  }

  public void setDateCreated(Calendar dateCreated)
  {
    _bbAttributes.setCalendar("dateCreated", dateCreated); //$NON-NLS-1$
  }

  public Calendar getDateModified()
  {
    return _bbAttributes.getCalendar("dateModified"); //$NON-NLS-1$
  }

  public void setDateModified(Calendar dateModified)
  {
    _bbAttributes.setCalendar("dateModified", dateModified); //$NON-NLS-1$
  }

  public boolean isUserDefined()
  {
    // The flag is read through getSafeBoolean. The matching setters take a primitive, so they can
    // only store true or false.
    return _bbAttributes.getSafeBoolean("isUserDefined"); //$NON-NLS-1$
  }

  public void setUserDefined(boolean userDefined)
  {
    _bbAttributes.setBoolean("isUserDefined", userDefined); //$NON-NLS-1$
  }
  
  /* Get whether there's a grade associated with this objecttype. */
  public boolean isScorable()
  {
    return _bbAttributes.getSafeBoolean("isScorable"); //$NON-NLS-1$
  }
  
  /* Set whether there's a grade associated with this objecttype. */
  public void setScorable(boolean isScorable)
  {
    _bbAttributes.setBoolean("isScorable", isScorable); //$NON-NLS-1$
  }
  
  public boolean isCalculated()
  {
    return _bbAttributes.getSafeBoolean("isCalculated"); //$NON-NLS-1$
  }

  public void setCalculated(boolean isCalculated)
  {
    _bbAttributes.setBoolean("isCalculated", isCalculated); //$NON-NLS-1$
  }
}
