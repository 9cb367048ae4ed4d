// Stand-in for the bixolon driver library's TextPrinterBuilder: builds the ESC/POS bytes that print
// one text: ESC @ (initialise), ESC t (code page), the general and text settings in the order given,
// the text encoded in the code page's charset, and LF so the line is printed.
package hr.istratech.bixolon.driver.general;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import hr.istratech.bixolon.driver.command.general.Alignment;
import hr.istratech.bixolon.driver.command.print.CharacterSize;
import hr.istratech.bixolon.driver.command.print.CodePage;
import hr.istratech.bixolon.driver.command.print.DeviceFont;

public class TextPrinterBuilder {

    private static final byte[] INITIALIZE = {0x1B, '@'};
    private static final byte LF = 0x0A;

    private CodePage codePage = CodePage.CP_437_USA;
    private final List<byte[]> sequences = new ArrayList<>();

    private TextPrinterBuilder() {
    }

    public static TextPrinterBuilder aPrinterBuilder() {
        return new TextPrinterBuilder();
    }

    public TextPrinterBuilder withCodePage(CodePage codePage) {
        this.codePage = codePage;
        return this;
    }

    public TextPrinterBuilder withGeneralControlSequence(Alignment alignment) {
        sequences.add(alignment.getCommand());
        return this;
    }

    public TextPrinterBuilder withTextControlSequence(CharacterSize characterSize) {
        sequences.add(characterSize.getCommand());
        return this;
    }

    public TextPrinterBuilder withTextControlSequence(DeviceFont deviceFont) {
        sequences.add(deviceFont.getCommand());
        return this;
    }

    public Printer buildPrinter(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INITIALIZE, 0, INITIALIZE.length);
        byte[] table = codePage.getCommand();
        out.write(table, 0, table.length);
        for (byte[] sequence : sequences) {
            out.write(sequence, 0, sequence.length);
        }
        byte[] encoded = text.getBytes(codePage.getCharset());
        out.write(encoded, 0, encoded.length);
        out.write(LF);
        return new Printer(out.toByteArray());
    }
}
