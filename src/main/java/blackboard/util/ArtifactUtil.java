/*
 * Builds the disabled HTML input elements that stand in for embedded artifacts in editor text, and
 * holds the regular expressions used to find artifact links and these inputs again in HTML. Both
 * getEmbeddedHtml overloads append to the caller's StringBuffer, or to a new one when it is null,
 * and return that buffer so calls can be chained.
 */
package blackboard.util;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.text.html.EmbeddedObject;

import java.util.regex.Pattern;

public class ArtifactUtil
{
    static public final String BB_ARTIFACT_TAG = "bb_artifact";
    static public final String ARTIFACT_FILE_ID = "file_id";
    static public final String ARTIFACT_TYPE = "type";

    static public final String ARTIFACT_CSS_CLASS = "embedded_artifact_name";
    private static final String ARTIFACT_HTML_STYLE = "border:none;border-left:3px solid #657CA3;border-bottom:1px solid #657CA3;background:#ffffff;padding:1px 4px; color:#233759; font-size:90%;";
    /**
     * Matching is case-insensitive: group 1 is the whole anchor, group 2 the optional pid segment,
     * group 3 the word characters after xid-, and group 4 the link text.
     */
    static public final Pattern ARTIFACT_PATTERN = Pattern.compile("(<\\s*a\\s*[^>]+bbcswebdav/(pid-\\d+-dt-\\w+-rid-\\d+_\\d+/)?xid-(\\w+)\"[^>]*>([^<]+)</a>)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds the file id written after the artifact_ prefix of the input's id.
     */
    static public final Pattern ARTIFACT_90_ID_PATTERN = Pattern.compile("(<\\s*input\\s*[^>]*\\sid\\s*=\\s*\"artifact_(\\w+)\"[^>]*>)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 holds the value text after its first colon.
     */
    static public final Pattern ARTIFACT_90_NAME_PATTERN = Pattern.compile("(<\\s*input\\s*[^>]*\\svalue\\s*=\"[^:]+:([^\"]+)\"[^>]*>)",Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 takes, non-greedily, the id text after the metadataArtifact_ prefix.
     */
    static public final Pattern METADATA_ARTIFACT_PATTERN = Pattern.compile("(<\\s*input[^>]*\\sid\\s*=\\s*\"metadataArtifact_(.*?)\".*?>)",Pattern.CASE_INSENSITIVE);

    public static StringBuffer getEmbeddedHtml(String strLinkName, String strArtifactFileId, StringBuffer sb)
    {
        if (null == sb)
        {
            sb = new StringBuffer();
        }
        
        // check the name and id
        if (StringUtil.notEmpty(strLinkName) &&  StringUtil.notEmpty(strArtifactFileId))
        {
            // the name must be escaped
            String strName = TextFormat.escape(strLinkName);

            // generate the length and set the length
            BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("js_wysiwyg"); // from js_wysiwyg.properties
            String strDisplayValue = bundle.getString("artifact.name") + ' ' + strName;     // from js_wysiwyg.properties
            // The size attribute is the character length of the whole display string, so a
            // 5-character label plus a space plus a 4-character name gives size 10.
            int length = strDisplayValue.length(); // use the overall length

            sb.append(" <input ");
            EmbeddedObject.add("class", ARTIFACT_CSS_CLASS, sb);
            EmbeddedObject.add("id", "artifact_" + strArtifactFileId, sb);
            EmbeddedObject.add("disabled", "true", sb);
            EmbeddedObject.add("size", String.valueOf(length), sb);
            EmbeddedObject.add("value", strDisplayValue, sb);
            EmbeddedObject.add("style", ARTIFACT_HTML_STYLE, sb);

            sb.append("/>");
        }

        return sb;
    }

    public static StringBuffer getEmbeddedHtml(StringBuilder metadataPickerArtifactValue, StringBuffer sb)
    {
        if (null == sb)
        {
            sb = new StringBuffer();
        }
        
        // Unlike the other overload, this one has no emptiness check and always appends; the
        // argument must be non-null because toString is called on it.
        String strDisplayValue = "Metadata"; // doesn't need a bundle here
        // This always gives a size of 8.
        int length = strDisplayValue.length();

        sb.append(" <input ");
        EmbeddedObject.add("class", ARTIFACT_CSS_CLASS, sb);
        EmbeddedObject.add("id", "metadataArtifact_" + metadataPickerArtifactValue.toString(), sb);
        EmbeddedObject.add("disabled", "true", sb);
        EmbeddedObject.add("size", String.valueOf(length), sb);
        EmbeddedObject.add("value", strDisplayValue, sb);
        EmbeddedObject.add("style", ARTIFACT_HTML_STYLE, sb);

        sb.append("/>");

        return sb;
    }
}
