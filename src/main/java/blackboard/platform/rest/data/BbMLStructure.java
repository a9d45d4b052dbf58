package blackboard.platform.rest.data;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A structural layout of the BbML data inside the field
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class BbMLStructure {
    private BbMLMetadata _metadata; // public access by jackson
    private List<BbMLPart> _parts;  // public access by jackson

    public BbMLStructure() {
    }

    /**
     * Instantiates a new Bb ml structure based on the supplied rawText.
     * @param rawText the text to convert to parts
     */
    public BbMLStructure(String rawText) {
        // Jsoup.parse never returns null for a non-null string, so a null rawText would fail
        // inside the parse call before this check.
        Document document = Jsoup.parse(rawText);
        if (document == null) {
            return; // not much to do here!
        }

         // get the metadata information from the CommentNode and store the BbMLMetadata in a local variable
        Comment metadataNode = BbMLUtil.getBbMLMetadataNode(document);
        BbMLMetadata metadata = null;
        if (null != metadataNode) {
            try {
                metadata = BbMLMetadata.fromJSON(metadataNode.getData());
                if (metadata.getBbMLEditorVersion() == null) {
                    metadata.setBbMLEditorVersion(0);
                }
            } catch (IOException e) {
                // failure to parse, nothing to do here
            }
        }
        // Covers three cases: no leading comment, a comment whose JSON did not parse, and a parse
        // that returned null. Every structure therefore carries metadata with a non-null version.
        if (metadata == null) {
            metadata = new BbMLMetadata();
            metadata.setBbMLEditorVersion(0);
        }
        this._metadata = metadata;

        List<BbMLPart> parts = new ArrayList<>();
        // any special data to handle for different bbml versions can be done here
        switch (metadata.getBbMLEditorVersion()) {
            case 0:
                BbMLTextPart text = new BbMLTextPart(rawText);
                parts.add(text);
                break;
            default:
                Element body = document.body();
                if (body != null) {
                    for (Element child : body.children()) {

                        String nodeName = child.nodeName();
                        // Only anchors with a non-empty data-bbfile attribute become file parts.
                        // Other anchors, and anchors whose file data fails to parse, are kept as
                        // text through their outer HTML, so the anchor tag itself survives.
                        if ("a".equals(nodeName)) {

                            BbMLFilePart filePart = null;
                            try {
                                //If we have data-bbfile, it must be a file tag
                                if (StringUtil.notEmpty(child.attr(BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE))) {
                                    filePart = new BbMLFilePart(child);
                                    parts.add(filePart);
                                }
                            } catch (IOException e) {
                                // Failed to parse file, use as text
                                LogServiceFactory.getInstance().logError("Failed to parse data-bbfile attributes", e);
                            }
                            if (filePart == null) {
                                //It's not really a BbMLFilePart, so save it as text
                                parts.add(new BbMLTextPart(child.toString()));
                            }
                        } else {
                            // This stores the element's inner HTML and its data-bbid. The
                            // element's own tag is replaced by the div that toPersistenceString
                            // writes.
                            parts.add(new BbMLTextPart(child));
                        }
                    }
                }
                break;
        }
        this._parts = parts;
    }

    public BbMLMetadata getMetadata() {
        return _metadata;
    }

    public List<BbMLPart> getParts() {
        return _parts;
    }

    public void setParts(List<BbMLPart> parts) {
        this._parts = parts;
    }

    /**
     * Returns 0 when there is no metadata or no version, so callers never have to unbox a null.
     */
    public int getVersion() {
        Integer ver;
        if (this._metadata == null) {
            ver = 0;
        } else {
            ver = this._metadata.getBbMLEditorVersion();
            if (ver == null) {
                ver = 0;
            }
        }
        return ver;
    }

    /**
     * Creates empty metadata on demand so a version can be set on a structure built by the
     * no-argument constructor.
     */
    public void setVersion(Integer version) {
        if (this._metadata == null) {
            this._metadata = new BbMLMetadata();
        }
        this._metadata.setBbMLEditorVersion(version);
    }

    /**
     * Converts the metadata and parts into a string, usable for db
     *
     * @return the as raw text
     * @throws JsonProcessingException unable to process the metadata into JSON
     */
    @JsonIgnore
    public String getAsRawText() throws JsonProcessingException {
        // An empty string comes back, with no exception, whenever either half is unset.
        if (this._metadata == null || this._parts == null) {
            //Can only work with valid data, return empty if one is missing data
            return "";
        }

        // The metadata comment is written first because getBbMLMetadataNode only recognises a
        // comment that is the document's first child node.
        StringBuilder baseContent = new StringBuilder(String.format(BbMLUtil.BBML_METADATA_CONTAINER, this._metadata.toJSON()));
        for (BbMLPart part : this._parts) {
            baseContent.append(part.toPersistenceString());
        }
        return baseContent.toString();
    }

    /**
     * Validates file parts do not exist. Throws exception if they do.
     */
    public void validateAsNoFile() {
        if (this._parts == null) {
            return;
        }
        // A null parts list passes this check. Only the BbMLFilePart type is rejected.
        for (BbMLPart part : this._parts) {
            if (part instanceof BbMLFilePart) {
                throw new IllegalArgumentException("File part found when not allowed");
            }
        }
    }
}
