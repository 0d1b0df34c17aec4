package unnamed;

/**
 * The type of Packet.header; nothing reads it.
 */
public final class Header {
}
