package blackboard.platform.nautilus.internal;

import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateFactory;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the Digest email message using the Velocity
 * template specified
 */
public class DistributionMessageDigestTemplateRenderer
{
  private TemplateFactory _templateFactory;
  private Map<String, SourceSection> _sourceSectionMap;

  /**
   * Class constructor
   */
  public DistributionMessageDigestTemplateRenderer()
  {
    _templateFactory = TemplateFactory.getInstance();
    // Sections are keyed by source name, so entries from the same source collect into one section.
    _sourceSectionMap = new HashMap<String, SourceSection>();
  }

  /**
   * Reset the digest renderer
   */
  public void startNewMessage()
  {
    // Must be called between messages; otherwise entries from the previous digest are rendered
    // again.
    _sourceSectionMap.clear();
  }
  
  /**
   * Add a source digest entry to the context
   * @param sourceName
   * @param body
   * @param iconPath
   */
  public void addDigestEntry(String sourceName, String body, String iconPath)
  {
    // Entries keep insertion order within a section, but section order follows the HashMap and is
    // not stable.
    SourceSection sourceSection = _sourceSectionMap.get(sourceName);
    
    if(sourceSection == null)
    {
      sourceSection = new SourceSection(sourceName);
      _sourceSectionMap.put(sourceName, sourceSection);
    }
    
    sourceSection._digestEntries.add(new DigestEntry(body, iconPath));
  }
  
  /**
   * Renders the current message
   * @return
   */
  public String renderCurrentMessage()
  {
    // The template is loaded on every render and receives the live map, not a snapshot.
    Template emailTemplate = _templateFactory.loadTemplate("notification/emailDigestTemplate.vm");
    emailTemplate.setParameter("sourceSectionMap", _sourceSectionMap);
    
    StringWriter writer = new StringWriter();

    emailTemplate.evaluate(writer);
    
    return writer.toString();
  }
  
  /**
   * Object containing a source digest section information
   */
  public static class SourceSection
  {
    private String _name;
    private List<DigestEntry> _digestEntries;

    SourceSection(String name)
    {
      _name = name;
      _digestEntries = new ArrayList<DigestEntry>();
    }
    
    public String getName()
    {
      return _name;
    }
    
    public List<DigestEntry> getDigestEntries()
    {
      return _digestEntries;
    }
  }
  
  /**
   * Digest entry containing the body and icon path
   */
  public static class DigestEntry
  {
    private String _body;
    private String _iconPath;

    DigestEntry(String body, String iconPath)
    {
      _body = body;
      // The icon path is resolved to a full URL once, when the entry is created.
      _iconPath = getIconPath(iconPath);
    }
    
    /**
     * Get the default icon if the one provided in the digest simple message
     * is empty
     * @param iconPath
     * @return
     */
    private String getIconPath(String iconPath)
    {
      if (StringUtil.isEmpty(iconPath))
      {
        // A blank icon path falls back to a default image so the template always has a URL.
        return UrlUtil.calculateFullUrl("/images/ci/misc/ultra/emails/test.svg");
      }
      else
      {
        return UrlUtil.calculateFullUrl(iconPath);
      }
    }
    
    public String getBody()
    {
      return _body;
    }
    
    public String getIconPath()
    {
      return _iconPath;
    }
  }
}
