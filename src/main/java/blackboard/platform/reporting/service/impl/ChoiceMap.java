package blackboard.platform.reporting.service.impl;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;

/**
 * The choices of a BIRT selection parameter, value to label, in the design's order.
 */
public class ChoiceMap extends LinkedHashMap<String, String>
{
  private static final long serialVersionUID = 1L;

  public ChoiceMap(Collection<?> selectionList)
  {
    // A null list gives an empty map.
    if (selectionList != null)
    {
      for (Object o : selectionList)
      {
        IParameterSelectionChoice choice = (IParameterSelectionChoice) o;
        // A null value becomes the key "null"; a duplicate value overwrites the earlier label but
        // keeps the first position.
        String value = String.valueOf(choice.getValue());
        String label = choice.getLabel();
        // A choice without a label is shown by its value.
        put(value, label == null ? value : label);
      }
    }
  }
}
