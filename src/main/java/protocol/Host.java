package protocol;

/**
 * A node that protocol handlers act for.
 */
public interface Host {
}
