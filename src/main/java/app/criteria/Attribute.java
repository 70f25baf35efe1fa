/*
 * Base for criteria that carry the name of the field they test.
 */
package app.criteria;

public abstract class Attribute {
	protected String name;

	public Attribute(String name) {
		this.name = name;
	}
}
