/*
 * Collects SqlValued values for one named field and serialises them as an equality test. Filters
 * add values, check hasValues, then call toParams to get a JsonObject with field, op and the
 * string values under the value key. Values live in a HashSet, so duplicates collapse and output
 * order follows set iteration, not insertion.
 */
package app.criteria;

import app.api.ErrorLog;
import app.api.JsonObject;
import app.leak.model.SqlValued;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValueCriterion extends Attribute {
	private Operator operator;
	private Set<SqlValued> values;

	public ValueCriterion(String name) {
		super(name);
		this.operator = Operator.EQUAL;
		this.values = new HashSet<>();
	}

	public void clear() {
		try {
			values.clear();
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	public void add(SqlValued value) {
		try {
			values.add(value);
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
	}

	/**
	 * Returns null when empty; for HYDRANT and VALVE on Type it yields field "Type", op "=" and
	 * value ["Hydrant","Valve"] in set order.
	 */
	public JsonObject toParams() {
		JsonObject item = null;
		try {
			if (values != null && !values.isEmpty()) {
				item = new JsonObject();
				int i = 0;
				String[] svals = new String[values.size()];
				for (SqlValued v : values) {
					svals[i] = v.sqlValue();
					i++;
				}
				item.put("field", name);
				item.put("op", operator.op());
				item.put(CriterionKey.VALUES.key(), svals);
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
		return item;
	}

	public List<SqlValued> getValues() {
		List<SqlValued> l = null;
		try {
			if (values != null && values.size() > 0) {
				l = new ArrayList<SqlValued>(values.size());
				l.addAll(values);
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
		return l;
	}

	public boolean hasValues() {
		boolean result = false;
		try {
			if (values != null && !values.isEmpty()) {
				result = true;
			}
		} catch (Throwable e) {
			ErrorLog.log(e);
		}
		return result;
	}
}
