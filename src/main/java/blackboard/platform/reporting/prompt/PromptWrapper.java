/*
 * Wraps another Prompt and forwards each call to it, while also exposing getOptions through
 * MultiOptionPrompt. getDelegateType reports the wrapped prompt's concrete class.
 */
package blackboard.platform.reporting.prompt;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.prompt.impl.MultiOptionPrompt;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class PromptWrapper implements Prompt, MultiOptionPrompt
{
  private Prompt _delegate = null;

  public PromptWrapper(Prompt delegate)
  {
    this._delegate = delegate;
  }

  @Override
  public String getName()
  {
    return _delegate.getName();
  }

  @Override
  public ParameterInfo getParameterInfo()
  {
    return _delegate.getParameterInfo();
  }

  @Override
  public String getLabel()
  {
    return _delegate.getLabel();
  }

  @Override
  public String getHelpText()
  {
    return _delegate.getHelpText();
  }

  @Override
  public boolean isMultiOption()
  {
    // Reflects the delegate, not the wrapper, even though the wrapper itself implements
    // MultiOptionPrompt.
    return _delegate.isMultiOption();
  }

  @Override
  public void render(PageContext context, RenderHelper helper) throws IOException
  {
    _delegate.render(context, helper);
  }

  @Override
  public final String getHtmlId()
  {
    return _delegate.getHtmlId();
  }

  @Override
  public Id getReportDefId()
  {
    return _delegate.getReportDefId();
  }

  @Override
  public Map<String, String> getOptions()
  {
    // Precondition: the delegate must implement MultiOptionPrompt, or this cast throws
    // ClassCastException.
    return ((MultiOptionPrompt) _delegate).getOptions();
  }

  @Override
  public Map<String, String> getCascadingPromptValues(String fieldName, Map<String, String> resultMap)
  {
    return _delegate.getCascadingPromptValues(fieldName, resultMap);
  }

  @Override
  public Class<?> getDelegateType()
  {
    // Returns the delegate's runtime class rather than forwarding to the delegate's own
    // getDelegateType.
    return _delegate.getClass();
  }
}
