package blackboard.platform.tracking.persist.impl;

public class ProductInstanceActivityXmlDef
{
}
