/*
 * CodecPolicy subclass that adds nothing and keeps the inherited policy settings.
 */
package app.decoder;

public class DefaultDecoderOptions extends CodecPolicy {
}
