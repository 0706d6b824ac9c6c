package core;

/**
 * The address family a host listens on; hole punching dials only candidates of the same kind.
 */
public enum AddressKind {
    IP4,
    IP6
}
