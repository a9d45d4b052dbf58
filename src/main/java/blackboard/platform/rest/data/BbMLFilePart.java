/*
 * Models a BbML file link. The element constructor parses the data-bbfile JSON into ordered
 * settings, copies the href and id, and uses the link text as the name when the settings lack one.
 * toPersistenceString rebuilds an anchor from those values, and resetAttributes drops every
 * setting except the UUID and the name.
 */
package blackboard.platform.rest.data;

import blackboard.platform.rest.util.RawText;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

/**
 * A file in a BbML document: a link whose data-bbfile attribute holds the file's settings as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BbMLFilePart extends BbMLPart
{
  /**
   * The subtype name BbMLPart's JSON type info maps to this class.
   */
  public static final String TYPE_NAME = "file";

  /** Keys of the data-bbfile settings that name the file; the others are display settings. */
  private static final String UUID_KEY = "bbFileUuid";
  private static final String NAME_KEY = "linkName";

  /**
   * Shared by all instances for reading and writing the settings JSON.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Parsed into a LinkedHashMap, so the settings are written back in their original key order.
   */
  private Map<String, Object> _settings = new LinkedHashMap<String, Object>();
  private RawText _href;

  public BbMLFilePart()
  {
    // Sets the type property the JSON type info reads, so a new instance reports "file".
    _type = new RawText(TYPE_NAME);
  }

  @SuppressWarnings("unchecked")
  public BbMLFilePart(Element el) throws IOException
  {
    this();
    // Malformed JSON in the attribute makes the constructor throw IOException.
    _settings = MAPPER.readValue(el.attr(BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE), LinkedHashMap.class);
    _href = new RawText(el.attr("href"));
    setId(new RawText(el.attr(BbMLUtil.BBML_ID_ATTRIBUTE)));
    // A stored name wins over the visible text: settings with linkName "a.pdf" and link text
    // "Download" keep "a.pdf".
    if (!_settings.containsKey(NAME_KEY))
    {
      _settings.put(NAME_KEY, el.text());
    }
  }

  public RawText getBbFileUuid()
  {
    Object uuid = _settings.get(UUID_KEY);
    // A non-string UUID value is turned into text with toString.
    return null == uuid ? null : new RawText(uuid.toString());
  }

  public Map<String, Object> getSettings()
  {
    return _settings;
  }

  public void setSettings(Map<String, Object> settings)
  {
    _settings = settings;
  }

  public RawText getHref()
  {
    return _href;
  }

  public void setHref(RawText href)
  {
    _href = href;
  }

  /**
   * Drop the display settings, keeping only what names the file.
   */
  public void resetAttributes()
  {
    // Edits the settings map in place, so a map given to setSettings must allow removal.
    _settings.keySet().retainAll(java.util.Arrays.asList(UUID_KEY, NAME_KEY));
  }

  @Override
  public String toPersistenceString() throws JsonProcessingException
  {
    // A missing name is written as empty link text instead of "null".
    Object name = _settings.get(NAME_KEY);
    // The id attribute comes from getIdPersistenceString, which adds nothing when the id is empty.
    return "<a href=\"" + Entities.escape(RawText.safeGetRawText(_href)) + "\" " + BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE
           + "=\"" + Entities.escape(MAPPER.writeValueAsString(_settings)) + "\" " + getIdPersistenceString() + ">"
           + Entities.escape(null == name ? "" : name.toString()) + "</a>";
  }
}
