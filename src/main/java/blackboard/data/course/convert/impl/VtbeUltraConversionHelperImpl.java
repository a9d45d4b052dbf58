/*
 * Converts classic editor HTML into BbML markup, and splits or joins BbML documents.
 * convertEmbeddedData drives the conversion. It wraps the text, moves embedded tags out of tables,
 * then runs the link, image, audio, video and object passes in that order. Each pass scans with
 * one of the static patterns, looks up the referenced resource through the shared util and
 * replaces the tag with a file anchor. parseEmbeddedBbMLData breaks a BbML document into one
 * document per part, and condenseEmbeddedBbMLData joins several parts into one text part. Failures
 * inside the per-tag and per-part loops are logged and added to the shared report under the
 * category and object given at construction, instead of being thrown.
 */
package blackboard.data.course.convert.impl;

import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.data.course.Course;
import blackboard.data.course.convert.UltraConversionCategory;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;
import blackboard.data.course.convert.VtbeUltraConversionUtil;
import blackboard.persist.Id;
import blackboard.platform.contentsystem.data.BbResource;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.data.BbMLFilePart;
import blackboard.platform.rest.data.BbMLMetadata;
import blackboard.platform.rest.data.BbMLPart;
import blackboard.platform.rest.data.BbMLStructure;
import blackboard.platform.rest.data.BbMLTextPart;
import blackboard.platform.rest.data.BbMLUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VtbeUltraConversionHelperImpl extends BaseVtbeUltraConversionHelper
{
  /**
   * Class value that marks an image as a formula; the image pass skips an img tag with this class
   * and the data-mathml attribute.
   */
  private static final String WIRIS_MATHML_CLASS = "WirisFormula";

  protected static final String WIRIS_MATHML_ATTR = "data-mathml";

  /**
   * Matches one table element lazily and across lines, so with nested tables a match ends at the
   * first closing table tag; group 0 holds both the opening and closing tags.
   */
  private static final Pattern TABLE_EMBEDDED_CONTENT_PATTERN =
      Pattern.compile("<table[^>]*>(.*?)</table>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Matches an anchor whose href starts with one of three placeholder prefixes. Group 2 is the
   * opening tag up to the href's closing quote, and group 4 is the path after the prefix. Group 6
   * is the optional data-bbid value, seen only when it directly follows the href. Group 7 runs
   * from '>' to '</a>' and group 8 is the link text.
   */
  private static final Pattern CLASSIC_EMBEDDED_ANCHOR_PATTERN = Pattern
      .compile("((<a[^>]+href\\s*=\\s*['\"](" + "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/"
          + "|" + "@X@EmbeddedFile.location@X@" + "|"
          + "@X@EmbeddedFile.cslocation@X@"
          + ")([^'\"]+)['\"])(\\s+data-bbid\\s*=\\s*['\"]([^'\"]+)['\"])?[^>]*)(>"
          + "(.*?)</a>)",
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Group 1 is the whole src value with its prefix and group 3 the path after the prefix; the
   * audio, video and object patterns use the same numbering. This one matches only the opening img
   * tag and is not DOTALL.
   */
  private static final Pattern CLASSIC_EMBEDDED_IMAGE_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]((" +
      "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/" + "|" +
      "@X@EmbeddedFile.location@X@" + "|"
      + "@X@EmbeddedFile.cslocation@X@" + ")([^'\"]+))['\"][^>]*>",
      Pattern.CASE_INSENSITIVE);

  /**
   * Used with matches(), so the pattern must fit the whole img tag; the class attribute must come
   * before data-mathml for the tag to count as a formula.
   */
  private static final Pattern CLASSIC_EMBEDDED_MATHML_PATTERN = Pattern
      .compile("<img[^>]+class\\s*=\\s*['\"]" + WIRIS_MATHML_CLASS + "['\"][^>]+" + WIRIS_MATHML_ATTR
          + "\\s*=\\s*['\"][^>]+['\"][^>]*>", Pattern.CASE_INSENSITIVE);

  /**
   * Covers the element from its opening tag to the first closing audio tag, across line breaks, so
   * any child elements are replaced along with it.
   */
  private static final Pattern CLASSIC_EMBEDDED_AUDIO_PATTERN = Pattern
      .compile("<audio[^>]+src\\s*=\\s*['\"]((" + "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/"
          + "|" + "@X@EmbeddedFile.location@X@" + "|"
          + "@X@EmbeddedFile.cslocation@X@"
          + ")([^'\"]+))['\"][^>]*>.*?</audio>",
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern CLASSIC_EMBEDDED_VIDEO_PATTERN = Pattern
      .compile("<video[^>]+src\\s*=\\s*['\"]((" + "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/"
          + "|" + "@X@EmbeddedFile.location@X@" + "|"
          + "@X@EmbeddedFile.cslocation@X@"
          + ")([^'\"]+))['\"][^>]*>.*?</video>",
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * The lazy '.*?' lets src appear anywhere after '<object', including in a nested element, and
   * the match runs to the first closing object tag.
   */
  private static final Pattern CLASSIC_EMBEDDED_MEDIA_PATTERN = Pattern
      .compile("<object.*?src\\s*=\\s*['\"](("
          + "@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/" + "|"
          + "@X@EmbeddedFile.location@X@" + "|"
          + "@X@EmbeddedFile.cslocation@X@"
          + ")([^'\"]+))['\"][^>]*>.*?</object>",
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Read only by private document lookups; null when the shorter constructor is used.
   */
  private final Course _course;

  /**
   * Its id goes into log messages, and together with _category it is attached to every report
   * message.
   */
  private final Identifiable _obj;

  private final File _rootPrivateDocPath;

  private final UltraConversionReport _report;

  private final UltraConversionCategory _category;

  private final LogService _logService;

  private final VtbeUltraConversionUtil _util;

  /**
   * Keyed by data-bbid value; an entry supplies both the resource and the display name for a link,
   * skipping the lookup. May be null.
   */
  private Map<String, BbResource> _processedFileAttachments;

  /**
   * Passes null for the course and private document root; those are read only when a matched tag
   * does not contain bbcswebdav.
   */
  public VtbeUltraConversionHelperImpl(Identifiable obj, Map<String, BbResource> processedFileAttachments, UltraConversionReport report,
      UltraConversionCategory category)
  {
    this(null, null, obj, processedFileAttachments, report, category);
  }

  public VtbeUltraConversionHelperImpl(Course course, File rootPrivateDocPath, Identifiable obj, Map<String, BbResource> processedFileAttachments, UltraConversionReport report,
      UltraConversionCategory category)
  {
    _course = course;
    _rootPrivateDocPath = rootPrivateDocPath;
    _obj = obj;
    _report = report;
    _category = category;
    _logService = LogServiceFactory.getInstance();
    _util = VtbeUltraConversionUtil.Factory.getInstance();
    _processedFileAttachments = processedFileAttachments;
  }

  @Override
  public FormattedText convertEmbeddedData(FormattedText vtbeText)
  {
    // Text that already carries BbML metadata is taken as converted and returned as the same
    // object, so a second call does not convert it again.
    if (StringUtil.isEmpty(vtbeText) || BbMLUtil.containsBbMLMetadata(vtbeText.getText()))
    {
      return vtbeText;
    }

    // Wrapping happens first, so every later pass and the change check below see the wrapped text.
    StringBuilder convertedText = _util.checkAndWrapEmbeddedTextContentContainer(vtbeText.getText());
    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    // Table handling runs first so that the tags it moves after each table are converted by the
    // passes that follow.
    convertedVtbeText = handleEmbeddedContentInTable(convertedVtbeText);
    convertedVtbeText = convertEmbeddedLinks(convertedVtbeText);
    convertedVtbeText = convertEmbeddedImages(convertedVtbeText);
    convertedVtbeText = convertEmbeddedAudios(convertedVtbeText);
    convertedVtbeText = convertEmbeddedVideos(convertedVtbeText);
    convertedVtbeText = convertEmbeddedMedia(convertedVtbeText);

    // Metadata with editor version 1 is added only if the converted text has none.
    BbMLMetadata metadata = new BbMLMetadata();
    metadata.setBbMLEditorVersion(1);
    convertedText = BbMLUtil.addBbMLMetadataIfMissing(convertedVtbeText.getText(), metadata);

    convertedText = _util.adhereToBbML(convertedText.toString());

    // The result is always typed HTML whatever the input type was, unlike the per-pass results,
    // which keep the input type.
    convertedVtbeText = new FormattedText(convertedText.toString(), FormattedText.Type.HTML);

    // Any change at all, even from wrapping or sanitizing alone, records one Partial warning for
    // the object; unchanged text records nothing.
    if (!StringUtil.isEqual(vtbeText.getText(), convertedVtbeText.getText()))
    {
      _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.warning.message",
          UltraConversionMessage.UltraConversionStatus.Partial, _category, _obj));
    }

    return convertedVtbeText;
  }

  @Override
  public List<FormattedText> parseEmbeddedBbMLData(FormattedText bbMLData)
  {
    // Returns an empty list, never null, for empty input or input with no parts.
    List<FormattedText> parsedEmbeddedBbMLs = Lists.newArrayList();

    if (StringUtil.isEmpty(bbMLData))
    {
      return parsedEmbeddedBbMLs;
    }

    BbMLStructure structure = new BbMLStructure(bbMLData.getText());
    List<BbMLPart> parts = structure.getParts();

    if (CollectionUtils.isEmpty(parts))
    {
      return parsedEmbeddedBbMLs;
    }

    // The document's metadata is shared by all parts; each part gets it only if its own serialized
    // text lacks metadata.
    BbMLMetadata metadata = structure.getMetadata();

    for (BbMLPart part : parts)
    {
      try
      {
        String contentTag = part.toPersistenceString();
        StringBuilder convertedText = BbMLUtil.addBbMLMetadataIfMissing(contentTag, metadata);

        convertedText = _util.adhereToBbML(convertedText.toString());

        parsedEmbeddedBbMLs.add(new FormattedText(convertedText.toString(), bbMLData.getType()));
      }
      catch (JsonProcessingException e)
      {
        String msg = String.format("Failed to parse BbML part %s for Object with Id %s", part.toString(),
            Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.part.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj));
      }
    }

    return parsedEmbeddedBbMLs;
  }

  @Override
  public FormattedText condenseEmbeddedBbMLData(FormattedText bbMLData)
  {
    if (StringUtil.isEmpty(bbMLData))
    {
      return bbMLData;
    }

    BbMLStructure structure = new BbMLStructure(bbMLData.getText());
    List<BbMLPart> parts = structure.getParts();

    // Zero or one part needs no joining, so the input object itself is returned.
    if (CollectionUtils.isEmpty(parts) || parts.size() == 1)
    {
      return bbMLData;
    }

    boolean firstPart = true;
    StringBuilder condensedText = new StringBuilder();

    for (BbMLPart part : parts)
    {
      // The separator is appended before the try, so a failing part still leaves its separator:
      // parts A, failing B and C give A&nbsp;&nbsp;C.
      if (!firstPart)
      {
        condensedText.append("&nbsp;");
      }

      try
      {
        // Text parts contribute their raw body; every other part is cast to a file part.
        if (part instanceof BbMLTextPart)
        {
          condensedText.append(((BbMLTextPart) part).getBody().getRawText());
        }
        else
        {
          BbMLFilePart filePart = ((BbMLFilePart) part);

          // Clearing the attributes and id mutates part objects of the structure built in this
          // call, before the part is serialized.
          filePart.resetAttributes();
          filePart.setId(null);

          String contentTag = filePart.toPersistenceString();

          condensedText.append(_util.adhereToBbML(contentTag));
        }
      }
      catch (JsonProcessingException e)
      {
        String msg = String.format("Failed to parse BbML part %s for Object with Id %s", part.toString(),
            Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.part.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj));
      }

      firstPart = false;
    }

    // All pieces become the body of one text part, which gets the original document's metadata if
    // missing and keeps the input's type.
    BbMLTextPart textPart = new BbMLTextPart(condensedText.toString());
    BbMLMetadata metadata = structure.getMetadata();

    condensedText = BbMLUtil.addBbMLMetadataIfMissing(textPart.toPersistenceString(), metadata);

    FormattedText condensedEmbeddedBbML = new FormattedText(condensedText.toString(), bbMLData.getType());

    return condensedEmbeddedBbML;
  }

  @Override
  protected FormattedText convertEmbeddedLinks(FormattedText vtbeText)
  {
    // Edits go to this builder while the matcher scans the unchanged input string, so replacements
    // never shift the positions the matcher reads.
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());
    Matcher matcher = CLASSIC_EMBEDDED_ANCHOR_PATTERN.matcher(vtbeText.getText());

    while (matcher.find())
    {
      String embeddedLink = matcher.group(0);

      try
      {
        String resourceId = matcher.group(4);
        Resource resource = null;
        String displayFileName = null;

        String xythosId = matcher.group(6);
        // A data-bbid value lets an already processed attachment supply the resource. With a bbid
        // but no display name from the map, the anchor's link text becomes the display name;
        // without a bbid, displayFileName stays null.
        if (StringUtil.notEmpty(xythosId))
        {
          if (null != _processedFileAttachments)
          {
            BbResource bbResource = _processedFileAttachments.get(xythosId);

            if (null != bbResource)
            {
              resource = bbResource.getResource();
              displayFileName = bbResource.getDisplayName();
            }
          }

          if (StringUtil.isEmpty(displayFileName))
          {
            displayFileName = matcher.group(8);
          }
        }

        // When no attachment matched, the lookup is by path: bbcswebdav anywhere in the whole
        // anchor selects getResource, otherwise getPrivateDocResource with the course and root
        // path.
        if (null == resource)
        {
          resource = StringUtil.contains(embeddedLink, "bbcswebdav")
              ? _util.getResource(resourceId)
              : _util.getPrivateDocResource(_course, _rootPrivateDocPath, resourceId);
        }

        // Folder links are dropped entirely, link text included, and reported as Unavailable
        // rather than Failure.
        if (Resource.Type.FOLDER == resource.getType())
        {
          String msg = String.format(
              "Embedded link %s to a folder is not supported. Removing this Embedded link for Object with Id %s",
              embeddedLink, Id.safeGetExternalString(_obj.getId()));
          _logService.logInfo(msg);
          _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.folder.unavailable",
              UltraConversionMessage.UltraConversionStatus.Unavailable, _category, _obj));
          StringUtil.replace(convertedText, embeddedLink, "");
          continue;
        }

        // The rebuilt anchor keeps the opening tag up to the href, adds the file metadata
        // attribute, and ends with the original link text and closing tag; other attributes,
        // data-bbid among them, are not copied.
        String altText = _util.getAlternativeText(embeddedLink);
        StringBuilder convertedLinkData = new StringBuilder();

        convertedLinkData.append(matcher.group(2));
        convertedLinkData.append(" ").append(
            _util.getFileMetadataAttribute((ResourceFile)resource, altText, displayFileName).toString());
        convertedLinkData.append(matcher.group(7));

        StringUtil.replace(convertedText, embeddedLink, _util.unwrapContent(convertedLinkData.toString()));
      }
      catch (Exception e)
      {
        String msg = String.format("Failed to convert the Embedded Link %s for Object with Id %s", embeddedLink,
            Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.link.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());

    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  @Override
  protected FormattedText convertEmbeddedImages(FormattedText vtbeText)
  {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());
    Matcher matcher = CLASSIC_EMBEDDED_IMAGE_PATTERN.matcher(vtbeText.getText());

    while (matcher.find())
    {
      String embeddedImage = matcher.group(0);

      Matcher mathMLMatcher = CLASSIC_EMBEDDED_MATHML_PATTERN.matcher(embeddedImage);

      // Formula images stay in the text untouched and produce no report message.
      if (mathMLMatcher.matches())
      {
        continue;
      }

      try
      {
        String resourceId = matcher.group(3);
        // The lookup is chosen as for links, but decided by the whole img tag.
        Resource resource = StringUtil.contains(embeddedImage, "bbcswebdav")
            ? _util.getResource(resourceId)
            : _util.getPrivateDocResource(_course, _rootPrivateDocPath, resourceId);
        String altText = _util.getAlternativeText(embeddedImage);
        // The img tag becomes an anchor built from the full src value with the image's alternative
        // text; the audio, video and object passes pass null alt text instead.
        StringBuilder convertedImageData = _util.getAnchorTag(matcher.group(1), altText, (ResourceFile)resource);

        StringUtil.replace(convertedText, embeddedImage, _util.unwrapContent(convertedImageData.toString()));
      }
      catch (Exception e)
      {
        String msg = String.format("Failed to convert the Embedded Image %s for Object with Id %s", embeddedImage,
            Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.image.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());

    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  @Override
  protected FormattedText convertEmbeddedAudios(FormattedText vtbeText)
  {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());
    Matcher matcher = CLASSIC_EMBEDDED_AUDIO_PATTERN.matcher(vtbeText.getText());

    while (matcher.find())
    {
      String embeddedAudio = matcher.group(0);

      try
      {
        String resourceId = matcher.group(3);
        Resource resource = StringUtil.contains(embeddedAudio, "bbcswebdav")
            ? _util.getResource(resourceId)
            : _util.getPrivateDocResource(_course, _rootPrivateDocPath, resourceId);
        // No alternative text is read for audio; the whole element, children included, is replaced
        // by the anchor.
        StringBuilder convertedAudioData = _util.getAnchorTag(matcher.group(1), null, (ResourceFile)resource);

        StringUtil.replace(convertedText, embeddedAudio, _util.unwrapContent(convertedAudioData.toString()));
      }
      catch (Exception e)
      {
        String msg = String.format("Failed to convert the Embedded Audio %s for Object with Id %s", embeddedAudio,
            Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.audio.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());

    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  @Override
  protected FormattedText convertEmbeddedVideos(FormattedText vtbeText)
  {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());
    Matcher matcher = CLASSIC_EMBEDDED_VIDEO_PATTERN.matcher(vtbeText.getText());

    while (matcher.find())
    {
      String embeddedVideo = matcher.group(0);

      try
      {
        // Group 3 is the path after the prefix and group 1 the whole src value, as in the audio
        // pass.
        String resourceId = matcher.group(3);
        Resource resource = StringUtil.contains(embeddedVideo, "bbcswebdav")
            ? _util.getResource(resourceId)
            : _util.getPrivateDocResource(_course, _rootPrivateDocPath, resourceId);
        StringBuilder convertedVideoData = _util.getAnchorTag(matcher.group(1), null, (ResourceFile)resource);

        StringUtil.replace(convertedText, embeddedVideo, _util.unwrapContent(convertedVideoData.toString()));
      }
      catch (Exception e)
      {
        String msg = String.format("Failed to convert the Embedded Video %s for Object with Id %s", embeddedVideo,
            Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.video.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());

    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  @Override
  protected FormattedText convertEmbeddedMedia(FormattedText vtbeText)
  {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());
    Matcher matcher = CLASSIC_EMBEDDED_MEDIA_PATTERN.matcher(vtbeText.getText());

    while (matcher.find())
    {
      String embeddedMedia = matcher.group(0);

      try
      {
        String resourceId = matcher.group(3);
        Resource resource = StringUtil.contains(embeddedMedia, "bbcswebdav")
            ? _util.getResource(resourceId)
            : _util.getPrivateDocResource(_course, _rootPrivateDocPath, resourceId);
        // Only the first src found after '<object' is converted; the whole object element is
        // replaced.
        StringBuilder convertedMediaData = _util.getAnchorTag(matcher.group(1), null, (ResourceFile)resource);

        StringUtil.replace(convertedText, embeddedMedia, _util.unwrapContent(convertedMediaData.toString()));
      }
      catch (Exception e)
      {
        String msg = String.format("Failed to convert the Embedded Media %s for Object with Id %s", embeddedMedia,
            Id.safeGetExternalString(_obj.getId()));
        _logService.logError(msg, e);
        _report.addMessage(new BaseUltraConversionMessage("ultra.convert.embedded.media.failure",
            UltraConversionMessage.UltraConversionStatus.Failure, _category, _obj));
      }
    }

    convertedText = _util.sanitizeContent(convertedText.toString());

    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  private FormattedText handleEmbeddedContentInTable(FormattedText vtbeText)
  {
    StringBuilder convertedText = new StringBuilder(vtbeText.getText());
    // Matching runs on a snapshot, and each table is swapped for its rewritten text in the
    // builder, so later tables are still found in the snapshot.
    Matcher matcher = TABLE_EMBEDDED_CONTENT_PATTERN.matcher(convertedText.toString());

    while (matcher.find())
    {
      String tableData = matcher.group(0);
      StringBuilder convertedTableData = new StringBuilder(tableData);

      // Moves each kind of embedded content out of the table markup to just after the table.
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_ANCHOR_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_IMAGE_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_AUDIO_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_VIDEO_PATTERN, convertedTableData);
      convertedTableData = moveSpecificEmbeddedContentInTable(CLASSIC_EMBEDDED_MEDIA_PATTERN, convertedTableData);

      StringUtil.replace(convertedText, tableData, convertedTableData.toString());
    }

    FormattedText convertedVtbeText = new FormattedText(convertedText.toString(), vtbeText.getType());

    return convertedVtbeText;
  }

  private StringBuilder moveSpecificEmbeddedContentInTable(Pattern pattern, StringBuilder convertedTableData)
  {
    // Matches come from a snapshot, so tags appended by this call are not matched again by the
    // same pattern.
    Matcher matcher = pattern.matcher(convertedTableData.toString());

    while (matcher.find())
    {
      String data = matcher.group(0);

      // Removes the tag from inside the table and appends it after the closing table tag; tags of
      // one kind keep the order in which they were found.
      StringUtil.replace(convertedTableData, data, "");

      convertedTableData.append(data);
    }

    return convertedTableData;
  }
}
