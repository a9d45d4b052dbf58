/*
 * Lists the handles of the content handlers built into the platform, with a lookup that turns a
 * handle string into its entry and falls back to Unknown.
 */
package blackboard.platform.plugin;

/**
 * Defines the handles that are registered for each of the various content handlers that
 * are installed by default.  Plugin developers may add additional content handlers and these 
 * ones are internally managed by the platform.
 */
public enum ContentHandlerInfo {
  Assignment("resource/x-bb-assignment"),
  Attendance("resource/x-bb-attendance"),
  Audio("resource/x-bb-audio"),
  BasicLTI("resource/x-bb-blti-link"),
  BlankPage("resource/x-bb-blankpage"),
  Blog("resource/x-bb-bloglink"), 
  @Deprecated
  Chat("resource/x-bb-chatlink"),
  ContentFile("resource/x-bb-file"),
  CourseLink("resource/x-bb-courselink"),
  DiscussionBoard("resource/x-bb-forumlink"),
  ExternalLink("resource/x-bb-externallink"),
  Folder("resource/x-bb-folder"),
  Groups("resource/x-bb-grouplink"),
  Image("resource/x-bb-image"),
  IMS("resource/x-plugin-ims"),
  Item("resource/x-bb-document"),
  Journal("resource/x-bb-journallink"),
  LearningUnit("resource/x-bb-lesson"),
  LessonPlan("resource/x-bb-lesson-plan"),
  ModulePage("resource/x-bb-module-page"),
  NLN("resource/x-plugin-nln"),
  RusticiScorm("resource/x-plugin-scormengine"),
  SafeAssign("resource/x-mdb-assignment"),
  ScholarBookmark("resource/x-plugin-scholarbookmark"),
  ScholarStream("resource/x-plugin-scholarstream"),
  Scorm("resource/x-plugin-scorm"),
  SelfAndPeerAssessment("resource/x-bbpi-selfpeer-type1"),
  Survey("resource/x-bb-asmt-survey-link"),
  Syllabus("resource/x-bb-syllabus"),
  Test("resource/x-bb-asmt-test-link"),
  UltraAssignment("resource/x-bb-asmt-agn-link"),
  Tools("resource/x-bb-toollink"),
  /**
   * Fallback entry that fromExternalHandle returns when no handle matches, so the lookup never
   * returns null.
   */
  Unknown(""),
  Video("resource/x-bb-video"),
  Wiki("resource/x-bb-wiki"), 
  @Deprecated
  VirtualClassroom("resource/x-bb-vclink");

  ContentHandlerInfo(String handle)
  {
    _handle = handle;
  }

  public String getHandle()
  {
    return _handle;
  }

  /**
   * Walks values() in declaration order and returns the first entry whose handle equals the
   * argument exactly, case included. For example "resource/x-bb-folder" gives Folder. A null
   * argument matches nothing, because String.equals(null) is false, so it also yields Unknown.
   */
  public static ContentHandlerInfo fromExternalHandle(String externalHandle)
  {
    for (ContentHandlerInfo info : ContentHandlerInfo.values())
    {
      if (info.getHandle().equals(externalHandle))
      {
        return info;
      }
    }
    return Unknown;
  }

  private String _handle;
}
