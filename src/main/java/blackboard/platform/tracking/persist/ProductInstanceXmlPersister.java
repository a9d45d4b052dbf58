package blackboard.platform.tracking.persist;

public interface ProductInstanceXmlPersister
{
}
