/*
 * Comparison operators; op() gives the symbol ValueCriterion writes under the op key.
 */
package app.criteria;

public enum Operator {
	SMALLER_THAN("<"), SMALL_EQUALS("<="), EQUAL("="), UNEQUAL("!="), BIGGER_TAHN(
			">"), BIG_EQUALS(">=");

	private String symbol;

	private Operator(String symbol) {
		this.symbol = symbol;
	}

	public String op() {
		return symbol;
	}
}
