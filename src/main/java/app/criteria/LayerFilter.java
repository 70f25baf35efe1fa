package app.criteria;

/**
 * Common base type of the filters that turn selected values into criteria.
 */
public abstract class LayerFilter {
}
