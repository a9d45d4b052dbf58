package blackboard.platform.filesystem;

import blackboard.base.FormattedText;

/**
 * Wysiwyg text after its embedded links to local files were processed: the formatted text and
 * whether every embedded link could be processed.
 */
public class CoreWysiwygText
{
  private final FormattedText _text;
  private final boolean _allLinksProcessed;

  public CoreWysiwygText( FormattedText text, boolean allLinksProcessed )
  {
    _text = text;
    _allLinksProcessed = allLinksProcessed;
  }

  public FormattedText getFormattedText()
  {
    return _text;
  }

  /**
   * False when at least one embedded link could not be processed; the formatted text is kept all
   * the same.
   */
  public boolean isAllLinksProcessed()
  {
    return _allLinksProcessed;
  }
}
