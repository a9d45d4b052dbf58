package blackboard.platform.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The metadata of a BbML document, kept as JSON in a comment before the markup.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BbMLMetadata
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * A null version is left out of the JSON, so empty metadata writes "{}".
   */
  private Integer _bbMLEditorVersion;

  public Integer getBbMLEditorVersion()
  {
    return _bbMLEditorVersion;
  }

  public void setBbMLEditorVersion(Integer bbMLEditorVersion)
  {
    _bbMLEditorVersion = bbMLEditorVersion;
  }

  public String toJSON() throws JsonProcessingException
  {
    return MAPPER.writeValueAsString(this);
  }

  public static BbMLMetadata fromJSON(String json) throws IOException
  {
    // Surrounding whitespace is trimmed before parsing. Unknown properties are ignored.
    return MAPPER.readValue(json.trim(), BbMLMetadata.class);
  }

  /**
   * @return true if the metadata is null or holds nothing.
   */
  public static boolean isEmpty(BbMLMetadata metadata)
  {
    // Only the editor version is checked; it is the one field this class holds.
    return null == metadata || null == metadata.getBbMLEditorVersion();
  }
}
