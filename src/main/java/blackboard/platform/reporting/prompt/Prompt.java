package blackboard.platform.reporting.prompt;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * A prompt is the UI component rendering the field for data entry for a given report definition parameter. Prompts are templates
 * that are used to define a UI for entering specific types of data values. Each Prompt instance is only valid in the
 * context of a given report definition, but a Prompt implementation may be shared and reused across multiple parameters
 * of the same or of different report definitions.
 * <p>
 * Prompt instances must be unique within a report definition, i.e. reusing a Prompt implementation for a parameter requieres
 * creating a new Prompt instance for each parameter using it.
 * 
 *
 */
public interface Prompt
{
  /**
   * Gets the name of this prompt. By default this is also the name of the underlying parameter and used to get/set the
   * parameter's value.
   * @return the name of this prompt
   */
  public String getName();
  
  /**
   * Gets the ID of the report definition this Prompt belongs to.
   * @return the ID of the report definition this Prompt belongs to
   */
  public Id getReportDefId();
  
  /**
   * Gets the ParameterInfo instance the prompt is associated with.
   * @return the ParameterInfo the prompt is associated with
   */
  public ParameterInfo getParameterInfo();  
  
  /**
   * Gets the label for display to the user. By default this is the same as the param name.
   * @return the label for display to the user.
   */
  public String getLabel();
  
  /**
   * Gets the ID of the HTML element associated with the prompt display for an application wishing to enhance prompt
   * user experience using client-side scripts. This is unique for the combination of parameter name (= prompt name)
   * and report definition ID and changes for different reports using a prompt that is being shared for the same parameter
   * across multiple report defs to reduce name conflicts.
   * 
   * @return the ID of the HTML element
   */
  public String getHtmlId();
  
  /**
   * Gets the help text for display to the user. By default this is the same as the parameter description as
   * specified in the report definition XML.
   * @return the help text for display to the user
   */
  public String getHelpText();
  
  /**
   * Determines if this parameter allows entry of multiple values, e.g. if the underlying parameter is of
   * type Collection<String> and thus can store multiple values, e.g. to allow entry of multiple options which
   * are converted into multiple parameter values when submitting the prompts associated with the wizard.
   * @return {@code true} if the prompt allows entry of multiple values, {@code false} otherwise
   */
  public boolean isMultiOption();

  /**
   * Renders this prompt into HTML using the requesting page context {@code pageContext}.
   * 
   * @param pageContext the current page context
   * @throws IOException if an error occurs writing content to the client
   */
  public void render(PageContext pageContext, RenderHelper renderHelper) throws IOException;
  
  /**
   * Builds a map of cascading parameter dependencies possibly using the given result map to contain the
   * map data.  Non-cascading parameters will return null from this method.
   * 
   * @param fieldName the name of the field the cascading parameter is based on
   * 
   * @return a map of cascading parameter values using parent/child values as key/value pairs
   */
  public Map<String, String> getCascadingPromptValues(String fieldName, Map<String, String> map);
  
  /**
   * Returns the (final) class responsible for rendering information about {@link Prompt}s.
   * @return The (final) class responsible for rendering info about prompts.
   */
  public Class<?> getDelegateType();
}
