// Stand-in for the bixolon driver library's Printer: the finished ESC/POS command bytes for one
// piece of text, ready to send to the printer.
package hr.istratech.bixolon.driver.general;

public class Printer {

    private final byte[] command;

    Printer(byte[] command) {
        this.command = command;
    }

    public byte[] getCommand() {
        return command;
    }
}
