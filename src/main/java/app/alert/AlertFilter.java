/*
 * Holds the set of leak states selected for alert queries and turns it into Criteria. The set
 * starts with NEW, SUSPECTED, TO_BE_LOCATED and LOCATED. toCriteria adds one equality clause on
 * Leak.LeakState.KEY_FIELD when any state is selected, and getStates returns a copy of the
 * selection, or null when it is empty.
 */
package app.alert;

import app.api.Criteria;
import app.api.ErrorLog;
import app.criteria.LayerFilter;
import app.criteria.ValueCriterion;
import app.leak.model.Leak;
import app.leak.model.SqlValued;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertFilter extends LayerFilter {

	private ValueCriterion states;

	public AlertFilter() {
		states = new ValueCriterion(Leak.LeakState.KEY_FIELD);
		states.add(Leak.LeakState.NEW);
		states.add(Leak.LeakState.SUSPECTED);
		states.add(Leak.LeakState.TO_BE_LOCATED);
		states.add(Leak.LeakState.LOCATED);
	}

	public Criteria toCriteria() {
		Criteria criteria = null;
		try {
			criteria = new Criteria();
			if (states.hasValues()) {
				criteria.add(states.toParams());
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
		return criteria;
	}

	/**
	 * Clearing first makes this a replacement, not a merge; calling it with no arguments leaves no
	 * state, so toCriteria then adds no clause.
	 */
	public void setStates(Leak.LeakState... values) {
		try {
			states.clear();
			Arrays.asList(values).forEach(state -> states.add(state));
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	public List<SqlValued> getStates() {
		List<SqlValued> l =null;
		try {
			if (states.hasValues()) {
				l = new ArrayList<>(states.getValues());
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}

		return l;
	}
}
