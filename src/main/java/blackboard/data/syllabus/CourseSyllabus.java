/*
 * Holds one syllabus as a mutable bean: a page style, three section titles with their formatted
 * texts, the colour and background settings, and an ordered list of lessons. Every field starts
 * non-null (empty strings, empty default-type formatted text, an empty list), so a freshly built
 * syllabus can be read without null checks. Setters store whatever they are given, including null.
 * The lesson count is derived from the list on each call rather than stored.
 */
package blackboard.data.syllabus;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;

import java.util.ArrayList;
import java.util.List;

/**
 * A course syllabus as the syllabus builder keeps it in its XML file: titles, texts, colours and
 * lessons.
 */
public class CourseSyllabus
{
  /**
   * The page style; its external string names the XSL file that renders the syllabus.
   */
  public static final class Style extends BbEnum
  {
    /**
     * Private, so the only styles are the constants declared here; fromExternalString finds them
     * by name.
     */
    private Style( String name )
    {
      super( name );
    }

    /**
     * The cast is needed because defineDefault hands back the base enum type; a new syllabus
     * starts with this style.
     */
    public static final Style DEFAULT = (Style) defineDefault( new Style( "DEFAULT" ) );

    public static Style fromExternalString( String externalString )
    {
      // Lookup is delegated to BbEnum, restricted to the Style class.
      return (Style) BbEnum.fromExternalString( externalString, Style.class );
    }
  }

  private Style _style = Style.DEFAULT;
  private String _title = "";
  private String _descriptionTitle = "";
  private String _learningObjectivesTitle = "";
  private String _requiredMaterialsTitle = "";
  /**
   * Each text starts as its own empty FormattedText, so the three sections never share one
   * instance.
   */
  private FormattedText _description = new FormattedText( "", FormattedText.Type.DEFAULT );
  private FormattedText _learningObjectives = new FormattedText( "", FormattedText.Type.DEFAULT );
  private FormattedText _requiredMaterials = new FormattedText( "", FormattedText.Type.DEFAULT );
  private String _headerColor = "";
  private String _textColor = "";
  private String _backgroundColor = "";
  private String _background = "";
  private String _patternDesign = "";
  private String _frameColor = "";
  /**
   * getNumberOfLessons reads the size of this list on every call, so the count follows any change
   * to it.
   */
  private List<SyllabusLesson> _lessonList = new ArrayList<SyllabusLesson>();

  public Style getStyle()
  {
    return _style;
  }

  public void setStyle( Style style )
  {
    _style = style;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle( String title )
  {
    _title = title;
  }

  public String getDescriptionTitle()
  {
    return _descriptionTitle;
  }

  public void setDescriptionTitle( String descriptionTitle )
  {
    _descriptionTitle = descriptionTitle;
  }

  public String getLearningObjectivesTitle()
  {
    return _learningObjectivesTitle;
  }

  public void setLearningObjectivesTitle( String learningObjectivesTitle )
  {
    _learningObjectivesTitle = learningObjectivesTitle;
  }

  public String getRequiredMaterialsTitle()
  {
    return _requiredMaterialsTitle;
  }

  public void setRequiredMaterialsTitle( String requiredMaterialsTitle )
  {
    _requiredMaterialsTitle = requiredMaterialsTitle;
  }

  public FormattedText getDescription()
  {
    return _description;
  }

  public void setDescription( FormattedText description )
  {
    _description = description;
  }

  public FormattedText getLearningObjectives()
  {
    return _learningObjectives;
  }

  public void setLearningObjectives( FormattedText learningObjectives )
  {
    _learningObjectives = learningObjectives;
  }

  public FormattedText getRequiredMaterials()
  {
    return _requiredMaterials;
  }

  public void setRequiredMaterials( FormattedText requiredMaterials )
  {
    _requiredMaterials = requiredMaterials;
  }

  public String getHeaderColor()
  {
    return _headerColor;
  }

  public void setHeaderColor( String headerColor )
  {
    _headerColor = headerColor;
  }

  public String getTextColor()
  {
    return _textColor;
  }

  public void setTextColor( String textColor )
  {
    _textColor = textColor;
  }

  public String getBackgroundColor()
  {
    return _backgroundColor;
  }

  public void setBackgroundColor( String backgroundColor )
  {
    _backgroundColor = backgroundColor;
  }

  /** @param background which background is used: "bgColor" or "bgPattern" */
  public void setBackground( String background )
  {
    _background = background;
  }

  public String getPatternDesign()
  {
    return _patternDesign;
  }

  public void setPatternDesign( String patternDesign )
  {
    _patternDesign = patternDesign;
  }

  public String getFrameColor()
  {
    return _frameColor;
  }

  public void setFrameColor( String frameColor )
  {
    _frameColor = frameColor;
  }

  public List<SyllabusLesson> getLessonList()
  {
    // Returns the held list itself, so adding or removing lessons through it changes this
    // syllabus.
    return _lessonList;
  }

  public void setLessonList( List<SyllabusLesson> lessonList )
  {
    // Stores the given list without copying; passing null makes getNumberOfLessons throw a
    // NullPointerException.
    _lessonList = lessonList;
  }

  public String getNumberOfLessons()
  {
    // Count as text, e.g. three lessons give "3".
    return Integer.toString( _lessonList.size() );
  }
}
