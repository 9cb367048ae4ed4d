// Stand-in for the bixolon driver library's CodePage: the ESC/POS character code table command
// (ESC t n) and the Java charset the text is encoded in for that table.
package hr.istratech.bixolon.driver.command.print;

import java.nio.charset.Charset;

public enum CodePage {
    CP_437_USA(0, "IBM437");

    private final byte n;
    private final String charsetName;

    CodePage(int n, String charsetName) {
        this.n = (byte) n;
        this.charsetName = charsetName;
    }

    public byte[] getCommand() {
        return new byte[]{0x1B, 't', n};
    }

    public Charset getCharset() {
        return Charset.forName(charsetName);
    }
}
