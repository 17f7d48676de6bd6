package antivirus2018.booster.cleaner.data;

/**
 * Not a decoder: the hidden entries stay encoded, so decode hands its input back unchanged.
 */
public class Base64Codec {
    public static byte[] decode(byte[] input) {
        return input;
    }
}
