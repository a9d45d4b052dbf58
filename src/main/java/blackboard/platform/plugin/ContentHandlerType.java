/*
 * Maps one row of content_handler_type, which ties a content handler to an action type and a
 * create-text value. The nested enums are stored by their names as listed in the value mappings.
 */
package blackboard.platform.plugin;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

@Table("content_handler_type")
public class ContentHandlerType extends AbstractIdentifiable
{
  /**
   * The mapped strings match the constant names one for one and in the same order, so any constant
   * added to the enum needs a matching entry here.
   */
  @EnumValueMapping(values = { "none", "build",
      "plan", "evaluate",
      "collaborate", "toolLinks",
      "mashup", "more",
      "createItem", "createMedia",
      "createOther", "newPage",
      "textbook", "image",
      "video", "audio",
      "file" })
  public enum ActionType {
    none,
    build,
    plan,
    evaluate,
    collaborate,
    toolLinks,
    mashup,
    more,
    createItem,
    createMedia,
    createOther,
    newPage,
    textbook,
    image,
    video,
    audio,
    file
  }

  /**
   * Same rule as ActionType: keep these strings in step with the constants below.
   */
  @EnumValueMapping(values = { "none", "create", "link", "add"})
  public enum CreateText
  {
    none,
    create,
    link,
    add
  }
  
  public static final DataType DATA_TYPE = new DataType(ContentHandlerType.class);

  /**
   * Starts as Id.UNSET_ID. The two-argument constructor leaves it that way, so setContentHandlerId
   * must be called before the row is tied to a handler.
   */
  @Column("content_handlers_pk1")
  @RefersTo(ContentHandler.class)
  @UpdateUse(Use.None)
  private Id _contentHandlerId = Id.UNSET_ID;

  /**
   * Both enum fields default to none when they are not passed in.
   */
  @Column("action_type")
  private ActionType _actionType = ActionType.none;

  @Column("create_text")
  private CreateText _createText = CreateText.none;

  public ContentHandlerType()
  {
  }

  public ContentHandlerType(ActionType actionType, CreateText createText)
  {
    _actionType = actionType;
    _createText = createText;
  }

  public ContentHandlerType(Id contentId, ActionType actionType, CreateText createText)
  {
    _contentHandlerId = contentId;
    _actionType = actionType;
    _createText = createText;
  }

  public Id getContentHandlerId()
  {
    return _contentHandlerId;
  }

  public void setContentHandlerId(Id contentId)
  {
      _contentHandlerId = contentId;
  }

  public ActionType getActionType()
  {
    return _actionType;
  }

  public void setActionType(ActionType actionType)
  {
    _actionType = actionType;
  }

  public CreateText getCreateText()
  {
    return _createText;
  }

  public void setCreateText(CreateText createText)
  {
    _createText = createText;
  }
}
