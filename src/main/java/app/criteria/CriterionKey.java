/*
 * Keys under which a criterion's parameters are put in its JSON.
 */
package app.criteria;

public enum CriterionKey {
	VALUES("value"), RANGE("range");

	private String keyName;

	private CriterionKey(String key) {
		this.keyName = key;
	}

	public String key() {
		return keyName;
	}
}
