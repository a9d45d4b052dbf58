/*
 * A REST transfer object carrying two lists of single-file entries: attachments to add or keep,
 * and attachments to remove. Both lists stay null until they are set or the first entry is added.
 * The add helpers create the lists lazily. getNewLocalAttachments picks out the entries that
 * report themselves as new. The helper methods are marked JsonIgnore so Jackson does not treat
 * them as properties. The entitlement filtering hook is overridden with an empty body, so this
 * object applies no default field filtering.
 */
package blackboard.platform.rest.file;

import blackboard.platform.rest.content.CoreBaseTORest;
import blackboard.platform.rest.documentation.SelfDocumenting;
import blackboard.platform.rest.util.RawText;
import blackboard.platform.rest.util.SingleFileTORest;
import blackboard.util.CollectionUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileAttachmentsTORest extends CoreBaseTORest
{
  private List<SingleFileTORest> _attachments;
  private List<SingleFileTORest> _attachmentsToRemove;

  public List<SingleFileTORest> getAttachmentsToRemove()
  {
    return _attachmentsToRemove;
  }

  public void setAttachmentsToRemove(List<SingleFileTORest> attachmentsToRemove)
  {
    _attachmentsToRemove = attachmentsToRemove;
  }

  public List<SingleFileTORest> getAttachments()
  {
    return _attachments;
  }

  public void setAttachments(List<SingleFileTORest> attachments)
  {
    _attachments = attachments;
  }

  @JsonIgnore
  public void addAttachment(SingleFileTORest singleFileTORest)
  {
    // Created on first add only, so a caller that calls a getter before any add or set still gets
    // null.
    if (_attachments == null)
    {
      _attachments = new ArrayList<SingleFileTORest>();
    }
    _attachments.add(singleFileTORest);
  }

  @JsonIgnore
  public void addAttachmentToRemove(SingleFileTORest singleFileTORest)
  {
    if (_attachmentsToRemove == null)
    {
      _attachmentsToRemove = new ArrayList<SingleFileTORest>();
    }
    _attachmentsToRemove.add(singleFileTORest);
  }

  @JsonIgnore
  public List<SingleFileTORest> getNewLocalAttachments()
  {
    // Always returns a new list, empty when there are no attachments, keeping the order of
    // _attachments.
    List<SingleFileTORest> newLocalAttachments = new ArrayList<SingleFileTORest>();
    if (CollectionUtils.notEmpty(_attachments))
    {
      for (SingleFileTORest attachment : _attachments)
      {
        if (attachment.isNewAttachment())
        {
          newLocalAttachments.add(attachment);
        }
      }
    }
    return newLocalAttachments;
  }

  @Override
  public void setDefaultEntitlementBasedFiltering(String fieldPrefix, Set<String> inclusionFields, Set<String> exclusionFields, boolean isFilteringCollection)
  {
  }

  /**
   * Every sample type gets one attachment named foo.html with type text/html. The "full" type also
   * gets one removal entry that refers to an existing file by id. Either way any lists already
   * held are replaced.
   */
  @Override
  public SelfDocumenting getSampleObject(String sampleType, Integer intention)
  {
    SingleFileTORest fileToAdd;
    _attachments = new ArrayList<SingleFileTORest>();
    fileToAdd = new SingleFileTORest();
    _attachments.add(fileToAdd);
    fileToAdd.internalSetFileName(new RawText("foo.html"), "text/html");
    fileToAdd.setFileLocation(new RawText("BB%3FBB_mn5p8Cwks2IxZIum3YfMgBk09lCq%2B0Keot1ny4Hl%2BaJ/WDZu7KMttvwhMb2V2Z331glwB1n06QToT18taYXIAK9CKssiIC3JQxoIDt%2BYunh5uCy1un%2B3zWFoSMVVxdsYY2dFMSq4GMA%3D"));
    if ("full".equals(sampleType))
    {
      _attachmentsToRemove = new ArrayList<SingleFileTORest>();
      fileToAdd = new SingleFileTORest();
      fileToAdd.setExistingFileReference("_5_1");
      _attachmentsToRemove.add(fileToAdd);
    }
    return this;
  }
}
