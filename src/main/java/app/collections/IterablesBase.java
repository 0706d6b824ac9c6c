/*
 * Declares an abstract base class that adds no members of its own.
 */
package app.collections;

public abstract class IterablesBase {
}
