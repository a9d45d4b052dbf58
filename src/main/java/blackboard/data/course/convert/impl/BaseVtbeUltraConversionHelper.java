package blackboard.data.course.convert.impl;

import blackboard.base.FormattedText;

import java.util.List;

/**
 * Converts classic editor text into BbML: the whole text, and each kind of embedded item in its own pass.
 */
public abstract class BaseVtbeUltraConversionHelper
{
  public abstract FormattedText convertEmbeddedData(FormattedText vtbeText);

  public abstract List<FormattedText> parseEmbeddedBbMLData(FormattedText bbMLData);

  public abstract FormattedText condenseEmbeddedBbMLData(FormattedText bbMLData);

  /**
   * Each pass maps one FormattedText to another, so a subclass can chain them in
   * convertEmbeddedData in the order it needs.
   */
  protected abstract FormattedText convertEmbeddedLinks(FormattedText vtbeText);

  protected abstract FormattedText convertEmbeddedImages(FormattedText vtbeText);

  protected abstract FormattedText convertEmbeddedAudios(FormattedText vtbeText);

  protected abstract FormattedText convertEmbeddedVideos(FormattedText vtbeText);

  protected abstract FormattedText convertEmbeddedMedia(FormattedText vtbeText);
}
