/*
 * Pairs one option bit with its description; a validator lists these in getOptions so a caller can
 * combine chosen bits into the mask for useOptions.
 */
package dec;

/**
 * O optiune de validare oferita de un validator: bitul ei din masca data la useOptions
 * si descrierea.
 */
public class Options {
    // bitul optiunii
    private long _bit;
    // descrierea optiunii
    private String _description;

    public Options(long bit, String description) {
        _bit = bit;
        _description = description;
    }

    public long getBit() {
        return _bit;
    }

    public String getDescription() {
        return _description;
    }
}
