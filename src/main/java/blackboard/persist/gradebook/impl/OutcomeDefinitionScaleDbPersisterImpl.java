package blackboard.persist.gradebook.impl;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.data.gradebook.impl.OutcomeDefinitionScaleSymbol;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbLoader;
import blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation class for the OutcomeDefinitionScaleDbPersister interface.
 *
 * @see blackboard.persist.gradebook.ext.OutcomeDefinitionScaleDbPersister
 */
@Deprecated
public class OutcomeDefinitionScaleDbPersisterImpl extends NewBaseDbPersister<Identifiable>
		implements OutcomeDefinitionScaleDbPersister {

	@Override
	public void persist(OutcomeDefinitionScale outcomeDefinitionScale)
			throws ValidationException, PersistenceException {
		persist(outcomeDefinitionScale, null);
	}

	@Override
	public void persist(OutcomeDefinitionScale outcomeDefinitionScale, Connection con)
			throws ValidationException, PersistenceException {

		// Persist the OutcomeDefinitionScale itself
		super.doPersist(OutcomeDefinitionScaleDbMap.MAP, outcomeDefinitionScale, con);

		// Reload the scale to get the symbols currently stored for it
		OutcomeDefinitionScaleDbLoader scaleLoader =
				(OutcomeDefinitionScaleDbLoader) _pm.getLoader("OutcomeDefinitionScaleDbLoader");
		// The scale is saved first so it has an id, then reloaded to see which symbols the
		// database already holds for it.
		OutcomeDefinitionScale scaleWithOldSymbols = scaleLoader.loadById(outcomeDefinitionScale.getId(), con);
		OutcomeDefinitionScaleSymbol[] oldSymbols = scaleWithOldSymbols.getSymbols();

		// Maintain mapping between symbol names (specific to each scale) and their respective database IDs.
		Set<Id> symbolIdsToRemove = new HashSet<Id>();
		// Old symbols are matched to new ones by symbol text; if two old symbols share the same
		// text, the later one's id wins.
		Map<String, Id> nameToId = new HashMap<String, Id>();
		// Every old symbol starts on the removal list and comes off it only when a new symbol
		// reuses its id.
		if (oldSymbols != null) {
			for (OutcomeDefinitionScaleSymbol sym : oldSymbols) {
				if (sym !=null) {
					symbolIdsToRemove.add(sym.getId());
					nameToId.put(sym.getSymbol(), sym.getId());
				}
			}
		}


		OutcomeDefinitionScaleSymbol[] symbols = outcomeDefinitionScale.getSymbols();
		for (int i=0; i<symbols.length; i++) {

			Id mappedId = nameToId.get(symbols[i].getSymbol());
			// Reusing the stored id makes the save below update that row instead of inserting a
			// duplicate symbol.
			if (mappedId != null && mappedId.isSet()) {
				symbols[i].setId(mappedId);
			}
			symbolIdsToRemove.remove(symbols[i].getId());

			// Update with parent scale Id if it differs
			if (!symbols[i].getScaleId().equals(outcomeDefinitionScale.getId())) {
				// Symbols are moved onto this scale, including ones copied from another scale or
				// not yet linked to one.
				symbols[i].setScaleId(outcomeDefinitionScale.getId());
			}

			// Persist the scale symbol
			super.doPersist(OutcomeDefinitionScaleSymbolDbMap.MAP, symbols[i], con);
		}

		// Remove all old symbols that are no longer used by the scale
		Iterator<Id> removeIdsItr = symbolIdsToRemove.iterator();
		// Deleting only after all saves means a symbol whose text stayed the same keeps its row,
		// e.g. A and B saved while an old C is removed.
		while (removeIdsItr.hasNext()) {
			Id idToRemove = removeIdsItr.next();
			SimpleDeleteQuery sdq = new SimpleDeleteQuery(OutcomeDefinitionScaleSymbolDbMap.MAP);
			sdq.addWhere("id", idToRemove);
			runQuery(sdq, con);
		}
	}

	@Override
	public void deleteById(Id id) throws KeyNotFoundException, PersistenceException {
		deleteById(id, null);
	}

	@Override
	public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
		// Deletion goes through a stored procedure rather than a plain delete; its handling of the
		// scale's symbols is left to that procedure.
		DeleteProcedureQuery query = new DeleteProcedureQuery(OutcomeDefinitionScaleDbMap.MAP);
		query.addParameter("id", id);
		super.runQuery(query, con);
	}

}
