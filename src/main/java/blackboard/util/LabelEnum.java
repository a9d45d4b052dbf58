package blackboard.util;

import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This Enum class contains the labels for ToC items.
 */
public enum LabelEnum {

   /**
    * Contains <i>INTERACTIVE</i> label string.
    */
   ULTRA_COURSE_TOC_INTERACTIVE_TOOL_LABEL("INTERACTIVE", 
                                           Arrays.asList(ContentHandlerInfo.Folder.getHandle(), 
                                                         ContentHandlerInfo.DiscussionBoard.getHandle()),
                                           Collections.emptyList(),
                                           false),

   /**
    * Contains <i>ROOT</i> label string. This label also supports module pages.
    */
   ULTRA_COURSE_TOC_ROOT_LABEL("ROOT",
                               Arrays.asList("resource/x-bb-bltiplacement",
                                             ContentHandlerInfo.BasicLTI.getHandle(),
                                             ContentHandlerInfo.ContentFile.getHandle(),
                                             ContentHandlerInfo.CourseLink.getHandle(),
                                             ContentHandlerInfo.ExternalLink.getHandle(),
                                             ContentHandlerInfo.Folder.getHandle(),
                                             ContentHandlerInfo.Test.getHandle(),
                                             ContentHandlerInfo.UltraAssignment.getHandle(),
                                             "resource/x-bbgs-partner-cloud"), // Partner content
                               Collections.singletonList("resource/x-bb-bltiplacement"),
                               true),

   /**
    * Contains the <i>INDIRECT</i> label string.
    */
   ULTRA_COURSE_TOC_INDIRECT_LABEL("INDIRECT", 
                                   Collections.singletonList(ContentHandlerInfo.DiscussionBoard.getHandle()),
                                   Collections.emptyList(),
                                   false),
   
   /**
    * Contains the <i>INVALID_TOC</i> label string.
    */
   INVALID_TOC("INVALID_TOC", Collections.emptyList(), Collections.emptyList(), false);
   
   /**
    * The handler lists come from Arrays.asList, singletonList or emptyList, so none can grow, and
    * the getters hand out these same list instances.
    */
   private String _label;
   private List<String> _supportedContentHandlers;
   private List<String> _supportedPrefixContentHandlers;
   private boolean _supportsBbPage;
   
   /**
    * Sets the information for the enum value.
    *
    * @param labelName
    *           The label string of the label.
    * @param supportedContentHandlers
    *           The content handlers it supports.
    * @param supportedPrefixContentHandlers
    *           Supported content handlers using a prefix instead of the full handler.
    * @param supportsBbPage
    *           Whether the label supports module pages.
    */
   private LabelEnum(String labelName,
                     List<String> supportedContentHandlers,
                     List<String> supportedPrefixContentHandlers,
                     boolean supportsBbPage) {
      
      _label = labelName;
      _supportedContentHandlers = supportedContentHandlers;
      _supportedPrefixContentHandlers = supportedPrefixContentHandlers;
      _supportsBbPage = supportsBbPage;
   }
   
   /**
    * Returns the label string of this instance.
    *
    * @return The label string of this instance.
    */
   public String getLabel() {
      
      return _label;
   }
   
   /**
    * Returns a list of the supported content handlers of this instance.
    *
    * @return The supported content handlers.
    */
   public List<String> getSupportedContentHandlers() {
      
      return _supportedContentHandlers;
   }
   
   /**
    * Returns a list of the supported prefix content handlers of this instance.
    *
    * @return The supported prefix content handlers.
    */
   public List<String> getSupportedPrefixContentHandlers() {
      
      // Only ROOT has a prefix entry, and that entry also appears in its full handler list.
      return _supportedPrefixContentHandlers;
   }
   
   /**
    * Returns {@code true} if this label supports module page items and {@code false} otherwise. Module page items
    * are not included in the supported content handlers list.
    *
    * @return {@code true} if module pages are supported and {@code false} otherwise.
    */
   public boolean supportsBbPage() {
      
      // Only ROOT is constructed with this set to true.
      return _supportsBbPage;
   }
   
   @Override
   public String toString() {
      
      // Returns the label string rather than the constant name, so valueOf(toString()) fails for
      // every constant; use getLabelEnumByLabel to go back from a label.
      return _label;
   }

   /**
    * Gets the label enum value corresponding to the label string
    *
    * @param label
    *           The label string to return the enum for.
    * @return The label enum value corresponding to the label string.
    */
   public static LabelEnum getLabelEnumByLabel(String label) {
      
      // A null label maps to INVALID_TOC instead of throwing, so callers always get a non-null
      // value.
      if (null == label) {
         return INVALID_TOC;
      }

      // Matching ignores case: "root", "Root" and "ROOT" all give ULTRA_COURSE_TOC_ROOT_LABEL.
      // Anything unmatched, including "INVALID_TOC" itself, falls to the default and gives
      // INVALID_TOC.
      switch (label.toUpperCase()) {
         case "INTERACTIVE":
            return ULTRA_COURSE_TOC_INTERACTIVE_TOOL_LABEL;
         case "ROOT":
            return ULTRA_COURSE_TOC_ROOT_LABEL;
         case "INDIRECT":
            return ULTRA_COURSE_TOC_INDIRECT_LABEL;
         default:
            return INVALID_TOC;
      }
   }

}
