// Stand-in for the bixolon driver library's DeviceFont: the ESC/POS character font command (ESC M n).
package hr.istratech.bixolon.driver.command.print;

public enum DeviceFont {
    DEVICE_FONT_B(1);

    private final byte n;

    DeviceFont(int n) {
        this.n = (byte) n;
    }

    public byte[] getCommand() {
        return new byte[]{0x1B, 'M', n};
    }
}
