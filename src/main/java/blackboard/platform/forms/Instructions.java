package blackboard.platform.forms;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

/**
 * Class represents the datapoints that exist on an instructions element.  
 * As with all <code>StepElement</code> objects, access to this class should
 * flow through the step abstraction.
 */
public class Instructions extends StepElement
{
  private static final long serialVersionUID = -3706134977087565541L;
  public static final String RESOURCE_BUNDLE = "field";
  
  /**
   * Constructs an instance of a persistable <code>Instructions</code> object
   */
  public Instructions()
  {
    // A new instance starts unattached, with an unset step id and no text.
    _bbAttributes.setId("StepId", Id.UNSET_ID);
    _bbAttributes.setFormattedText("Text", null);
  }

  /**
   * Returns the persisted text datapoint including the text string itself and its 
   * formatting type.
   * @return a <code>blackboard.base.FormattedText</code> object containing text to be displayed.
   */
  public FormattedText getPersistentText()
  {
    return _bbAttributes.getSafeFormattedText("Text");
  }

  /**
   * Returns the text of the instructions object, localized through the resource bundle,
   * keeping the formatting type of the persisted text.
   * @return a <code>FormattedText</code> containing text to be displayed
   */
  public FormattedText getText()
  {
    FormattedText value = getPersistentText();
    // The persisted text is used as the bundle key, so a stored key shows as its localized string.
    String localizedText = LocalizationUtil.getBundleString(RESOURCE_BUNDLE, value.getText());
    // The localized string keeps the formatting type of the persisted text.
    FormattedText localized = new FormattedText(localizedText, value.getType());
    return localized;
  }
  
  /**
   * Sets the text on the instructions object.  If the given text equals the current
   * localized text, the persisted text is kept; otherwise the given text is stored.
   * The text's length is not checked here.
   * @param text - text to be set on the instructions object.
   */
  public void setText(FormattedText text)
  {
    // Only store overrides.
    FormattedText currentText = getText();
    // Passing the same text that getText shows keeps the stored key instead of saving the
    // localized string. This lets the text follow later localization changes. Any other value,
    // including null, is stored as an override.
    if (currentText != null && currentText.equals(text))
    {
      // Writes back the persisted value, leaving the stored key as it was.
      _bbAttributes.setFormattedText("Text", getPersistentText());
    }
    else
    {
      _bbAttributes.setFormattedText("Text", text);      
    }
  }
  
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  public static final DataType DATA_TYPE = new DataType(Instructions.class);

  @Override
  public String getType()
  {
    return "INSTRUCTIONS";
  }

}
