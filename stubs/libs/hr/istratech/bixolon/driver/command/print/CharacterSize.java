// Stand-in for the bixolon driver library's CharacterSize: the ESC/POS character size command
// (GS ! n; high nibble width, low nibble height multiplier minus one).
package hr.istratech.bixolon.driver.command.print;

public enum CharacterSize {
    // Double width and double height.
    LARGE(0x11);

    private final byte n;

    CharacterSize(int n) {
        this.n = (byte) n;
    }

    public byte[] getCommand() {
        return new byte[]{0x1D, '!', n};
    }
}
