package unnamed;

/**
 * The byte helpers under the name the packet classes use.
 */
final class ByteUtil extends ByteUtils {
}
