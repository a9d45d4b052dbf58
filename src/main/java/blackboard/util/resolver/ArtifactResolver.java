package blackboard.util.resolver;

import blackboard.platform.contentsystem.data.artifact.ArtifactFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is for loading the Content Artifact data for one Learning Object.
 * 
 */
public class ArtifactResolver implements ResolverComponent
{
  /**
   * The regular expression pattern for detecting a document's parent id from attributes
   */
  private final static Pattern PID_PATTERN = Pattern.compile("(pid-)(\\d+)(-dt-)(\\w+)(-rid-)(\\d+_\\d+)-?(\\d*)?");

  /**
   * The format of the keys
   */
  static final String ARTIFACT_KEY = "artifact";

  /**
   * Returns a new array on each call, so a caller that changes the result cannot alter the key
   * this resolver is registered under.
   */
  public String[] getKeys()
  {
    return new String[]
    { ARTIFACT_KEY };
  }

  /**
   * Resolves only the rebuilt token. The token, not the content, is what is checked and loaded, so
   * the result is either the token itself or the artifact's content. Failures are logged and the
   * token is returned.
   */
  public String resolve(String method, String[] attributes)
  {
    // rebuild the template token, e.g. @X@artifact_<method>@X@
    StringBuilder sb = new StringBuilder("@X@");
    sb.append(ARTIFACT_KEY).append("_").append(method).append("@X@");
    String strHTMLData = sb.toString();

    String strResult = strHTMLData;

    // call the method if there is data
    if (!StringUtil.isEmpty(strHTMLData))
    {
      // if it is not stored as artifact then no need to get the artifact data
      if (!ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager().getIsStoredAsArtifact(strHTMLData))
      {
        // A token not stored as an artifact is returned unchanged, so the template keeps its
        // placeholder.
        return strResult;
      }
    }
    else
    {
      return strResult;
    }

    try
    {
      // find the parent id among the attributes
      String parentId = null;
      // Uses the first attribute that contains a pid pattern, and passes the whole attribute
      // rather than the matched part. If no attribute matches, the parent id stays null.
      if ((attributes != null) && (attributes.length > 0))
      {
        for (String attr : attributes)
        {
          Matcher pidMatcher = PID_PATTERN.matcher(attr);
          // find() rather than matches() lets the pid sequence appear anywhere inside the
          // attribute.
          if (pidMatcher.find())
          {
            parentId = attr;
            break;
          }
        }
      }
      ArtifactFile artifact = ContentSystemServiceExFactory.getInstance().getArtifactDocumentManager()
          .getArtifactContentForLearningObject(strHTMLData, true, parentId);
      if (artifact != null)
      {
        // set the content getting from DB to the result
        strResult = artifact.getContent();
      }
    }
    catch (Exception e)
    {
      // Only a warning is logged. The caller still gets the unresolved token, so a load failure
      // never reaches the template engine.
      LogServiceFactory.getInstance().log(
          "Error in loading Content Artifact file associated with " + "Learning Object with content " + strHTMLData
              + ", and exception message: " + e.getMessage(), LogService.Verbosity.WARNING);
    }

    return strResult;
  }
}
