package unnamed;

/**
 * The settings under the name PostQueue and GifDecoder use.
 */
final class Settings extends Config {
}
