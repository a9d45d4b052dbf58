package blackboard.data;

import blackboard.platform.api.PublicAPI;

/**
 * The property names common to all BbObjects; each object's own Def interface adds its names.
 */
@PublicAPI
public interface BbObjectDef extends IdentifiableDef
{
}
