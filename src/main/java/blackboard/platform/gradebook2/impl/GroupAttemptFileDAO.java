/*
 * Stores each file of a group attempt as two linked records. A content file row holds the name,
 * link name, size and UUID. A group attempt file row points to it by file id and carries the
 * attempt id and file type. Lookups filter attempt file rows by attempt id, and optionally by type
 * and name. persist writes the content file before the link, and deleteById removes the link
 * before the content file.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.ContentFileDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

public final class GroupAttemptFileDAO extends SimpleDAO<GroupAttemptFile>
{
    private GroupAttemptFileDAO()
    {
        super(GroupAttemptFile.class);
    }

    public static GroupAttemptFileDAO get()
    {
        return new GroupAttemptFileDAO();
    }

    public List<GroupAttemptFile> loadByGroupAttemptId(Id groupAttemptId)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria c = q.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        c.add(cb.equal("groupAttemptId", groupAttemptId));
        return getDAOSupport().loadList(q);
    }

    public List<GroupAttemptFile> loadByGroupAttemptIdAndFileType(Id groupAttemptId, AttemptFileType fileType)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria c = q.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        c.add(cb.equal("groupAttemptId", groupAttemptId));
        c.add(cb.equal("fileType", fileType));
        return getDAOSupport().loadList(q);
    }

    public List<GroupAttemptFile> loadByAttemptIdFileTypeAndFileName(Id groupAttemptId, AttemptFileType fileType,
                                                                     String fileName)
    {
        SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
        Criteria c = q.getCriteria();
        CriterionBuilder cb = c.createBuilder();
        // All three filters must match, with the name compared by equality; several rows may share
        // a name, so a list is returned.
        c.add(cb.equal("groupAttemptId", groupAttemptId));
        c.add(cb.equal("fileType", fileType));
        c.add(cb.equal("name", fileName));
        return getDAOSupport().loadList(q);
    }

    @Override
    public void deleteById(Id groupAttemptFileId)
    {
        try
        {
            // The row is read before anything is deleted because its file id is needed to remove
            // the content file afterwards; an unknown id fails here with nothing deleted.
            GroupAttemptFile file = loadById(groupAttemptFileId);
            SimpleDeleteQuery gafQuery = new SimpleDeleteQuery(GroupAttemptFileDbMap.MAP);
            gafQuery.addWhere("id", groupAttemptFileId);
            getDAOSupport().execute(gafQuery);
            // The content file goes through a delete procedure query keyed by the file id taken
            // from the loaded row.
            DeleteProcedureQuery query2 = new DeleteProcedureQuery(ContentFileDbMap.MAP);
            query2.addParameter("id", file.getFileId());
            getDAOSupport().execute(query2);
        }
        catch(KeyNotFoundException e)
        {
            // The error is logged with an empty message and rethrown unchecked, so callers see a
            // PersistenceRuntimeException instead of the checked exception.
            LogServiceFactory.getInstance().logError("", e);
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void persist(GroupAttemptFile file)
    {
        // Each call builds a new content file record from the attempt file's own fields and
        // persists it first, so its generated id exists and can be stored as the attempt file's
        // fileId before that row is written.
        ContentFile contentFile = new ContentFile();
        contentFile.setName(file.getName());
        contentFile.setLinkName(file.getLinkName());
        contentFile.setSize(file.getSize());
        contentFile.getBbAttributes().setString("BbUuid", file.getBbUuid());
        DAOSupport<ContentFile> fileSupport = new DAOSupport<ContentFile>(ContentFileDbMap.MAP);
        fileSupport.persist(contentFile);
        file.setFileId(contentFile.getId());
        // A separate DAOSupport over the attempt file map writes the link row, which now carries
        // the content file id.
        DAOSupport<GroupAttemptFile> gafSupport = new DAOSupport<GroupAttemptFile>(GroupAttemptFileDbMap.MAP);
        gafSupport.persist(file);
    }

}
