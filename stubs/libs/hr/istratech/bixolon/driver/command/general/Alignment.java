// Stand-in for the bixolon driver library's Alignment: the ESC/POS justification command (ESC a n).
package hr.istratech.bixolon.driver.command.general;

public enum Alignment {
    LEFT(0);

    private final byte n;

    Alignment(int n) {
        this.n = (byte) n;
    }

    public byte[] getCommand() {
        return new byte[]{0x1B, 'a', n};
    }
}
