package blackboard.platform.rest.data;

import blackboard.base.FormattedText;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

public class BbMLUtil {
    /**
     * The %s is filled with the metadata JSON. The resulting comment must be the first node so it
     * can be found again.
     */
    public static final String BBML_METADATA_CONTAINER = "<!-- %s -->";
    public static final String BBML_ID_ATTRIBUTE = "data-bbid";
    public static final String BBML_DATA_BBFILE_ATTRIBUTE = "data-bbfile";
    public static final String BBML_DATA_BBTYPE_ATTRIBUTE = "data-bbtype";

    /**
     * Returns the {@link blackboard.platform.rest.data.BbMLMetadata} data from within the
     * supplied text.
     *
     * @param content the content to parse
     * @return The {@link blackboard.platform.rest.data.BbMLMetadata} Object; null if no metadata is found or data is malformed.
     */
    public static BbMLMetadata getBbMLMetadata(String content) {
        BbMLMetadata bbMLMetadata = null;
        // Null or empty content yields null without parsing.
        if (StringUtil.notEmpty(content)) {
            Document document = Jsoup.parse(content);

            Comment metadataNode = getBbMLMetadataNode(document);
            if (null != metadataNode) {
                try {
                    bbMLMetadata = BbMLMetadata.fromJSON(metadataNode.getData());
                } catch (IOException e) {
                    // failure to parse, nothing to do here
                }
            }
        }
        return bbMLMetadata;
    }

    /**
     * Checks if the supplied text contains BbML Metadata.
     *
     * @param content the text to check
     * @return true if it does; otherwise false
     */
    public static boolean containsBbMLMetadata(String content) {
        BbMLMetadata metadata = getBbMLMetadata(content);
        return null != metadata;
    }

    /**
     * Checks if the supplied string contains a BbML metadata tag and adds current version to the content if
     * it didn't already
     * @param content a string containing or not already containing a BbML metadata tag
     * @param metadata a {@link blackboard.platform.rest.data.BbMLMetadata} object containing useful metadata, version, etc.
     * @return a string with a BbML metadata tag included
     */
    public static StringBuilder addBbMLMetadataIfMissing(String content, BbMLMetadata metadata) {
        final StringBuilder contentWithBbMLMetadata = new StringBuilder();
        // The metadata is prepended only when content is non-empty, holds no parseable metadata
        // yet, and the metadata is not empty. Otherwise the content is copied as is.
        if (!StringUtil.isEmpty(content) && !containsBbMLMetadata(content) && !BbMLMetadata.isEmpty(metadata)) {
            try {
                contentWithBbMLMetadata.append(String.format(BBML_METADATA_CONTAINER, metadata.toJSON()))
                        .append(content);
            } catch (JsonProcessingException e) {
                //If unable to serialize metadata, ignore errors and make no add
                contentWithBbMLMetadata.append(content);                
            }
        } else {
            contentWithBbMLMetadata.append(content);
        }
        return contentWithBbMLMetadata;
    }

    /**
     * Cleans formatted text while converting it to pure blackboard markup format, a FormattedText object of type HTML.
     * @param originalFormattedText FormattedText object to be converted
     * @return the rest formatted text with pure blackboard markup on HTML type
     */
    public static FormattedText convertToPureBbML(FormattedText originalFormattedText) {
        FormattedText newFormattedText = originalFormattedText;
        if (StringUtil.notEmpty(originalFormattedText)) {
            String originalText = originalFormattedText.getText();
            String newText = handleTextAsPureBlackboardMarkup(originalText, false);
            // A new FormattedText is built only if cleaning changed the text or the type was not
            // HTML. Otherwise the original instance is returned.
            if (!StringUtil.isEqual(originalText, newText) ||
                    !originalFormattedText.getType().equals(FormattedText.Type.HTML)) {
                newFormattedText = new FormattedText(newText, FormattedText.Type.HTML);
            }
        }
        return newFormattedText;
    }

    public static String handleTextAsPureBlackboardMarkup(final String rawText, final boolean validateOnly) {
        return handleTextAsPureBlackboardMarkup(rawText, validateOnly, true);
    }

    /**
     * Takes in text and treats it as bbml. If validateOnly
     * is false, clean the text; otherwise, check if the text matches the whitelist.
     *
     * @param rawText the text to handle
     * @param validateOnly whether to only validate instead of cleaning
     * @param prettyPrint whether the cleaned output is pretty printed
     * @return a string representation
     * @throws IllegalArgumentException thrown when argument is not in whitelist and validate only is true
     */
    public static String handleTextAsPureBlackboardMarkup(final String rawText, final boolean validateOnly, final boolean prettyPrint) {

        // Null and empty input are returned unchanged in both modes, so validation never rejects
        // them.
        if (StringUtil.isEmpty(rawText)) {
            return rawText;
        }
        String safe = rawText;

        Whitelist wl = Whitelist.none();
        // Every key in WHITELIST is allowed as a tag. Attributes are added only for tags whose
        // array is non-empty, since those tags keep none.
        wl.addTags(WHITELIST.keySet().toArray(new String[0]));
        for (Map.Entry<String, String[]> cfg : WHITELIST.entrySet()) {
            if (cfg.getValue().length > 0) {
                wl.addAttributes(cfg.getKey(), cfg.getValue());
            }
        }
        wl.addProtocols("a", "href", "http", "https", "mailto");
        wl.addProtocols("img", "src", "http", "https");
        // Without this, the cleaner would drop relative href and src values.
        wl.preserveRelativeLinks(true);
        Cleaner bbmlCleaner = new Cleaner(wl);

        Document document = Jsoup.parse(safe);
        Document.OutputSettings settings = document.outputSettings().prettyPrint(prettyPrint);
        String safer = null;

        if (validateOnly) {
            if (!bbmlCleaner.isValid(document)) {
                // The cleaned text is computed only so the exception message can show the input
                // next to what cleaning would produce.
                safer = Jsoup.clean(safe, "", wl, settings);
                throw new IllegalArgumentException("Invalid Blackboard Markup found in " + safe + ":::Safer:::" + safer);
            }
        } else {
            safer = Jsoup.clean(safe, "", wl, settings);

            /* keep the existing metadata comment node in front of the cleaned text */
            Comment metadataNode = getBbMLMetadataNode(document);
            if (null != metadataNode) {
                safer = metadataNode.toString() + safer;
            }
        }

        // In validate-only mode a valid input returns null, not the text. Callers use the call
        // only for its exception.
        return safer;
    }
    
    /**
     * Returns the BbML Metadata Comment Node from the supplied {@link Document}.
     *
     * @param doc the Document to parse
     * @return The BbML Metadata node; null if it doesn't exist.
     */
    protected static Comment getBbMLMetadataNode(final Document doc) {
        Comment result = null;
        // Only the very first node is checked. A metadata comment placed after any other node,
        // even whitespace, is not found.
        if (null != doc && doc.childNodeSize() > 0) {
            Node metadataNode = doc.childNode(0);
            if (metadataNode instanceof Comment) {
                result = (Comment) metadataNode;
            }
        }
        return result;
    }

    /**
     * The whitelist for BbML.
     *
     * Map of Elements to Attributes. Format: <Element Name, allowed attribute
     * array>
     */
    public static final Map<String, String[]> WHITELIST = ImmutableMap.<String, String[]>builder()
        .put("a", new String[]{"data-bbfile", "data-bbtype", "data-bbid", "data-mce-href", "href", "rel"})
        .put("br", new String[]{"data-mce-bogus"})
        .put("del", new String[0])
        .put("div", new String[]{"data-bbid"})
        .put("em", new String[0])
        .put("h4", new String[0])
        .put("h5", new String[0])
        .put("h6", new String[0])
        .put("img", new String[]{"align", "alt", "class", "data-mathml", "data-mce-src", "src"})
        .put("li", new String[0])
        .put("ol", new String[]{"data-mce-style", "style"})
        .put("p", new String[0])
        .put("span", new String[]{"data-mce-style", "data-mce-bogus", "style"})
        .put("strong", new String[0])
        .put("sub", new String[0])
        .put("sup", new String[0])
        .put("ul", new String[]{"data-mce-style", "style"})
        .build();
}
