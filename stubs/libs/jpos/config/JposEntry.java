// Stand-in for JavaPOS's JposEntry: one printer entry of the Bixolon configuration.
package jpos.config;

/**
 * In JavaPOS JposEntry is a property interface; this stub is a fixed-field class.
 */
public class JposEntry {

    private final String logicalName;
    private final int deviceCategory;
    private final String productName;
    private final int deviceBus;
    private final String address;

    public JposEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        this.logicalName = logicalName;
        this.deviceCategory = deviceCategory;
        this.productName = productName;
        this.deviceBus = deviceBus;
        this.address = address;
    }

    public String getLogicalName() {
        return logicalName;
    }

    @Override
    public String toString() {
        return logicalName + " (" + productName + ", category " + deviceCategory + ", bus " + deviceBus
                + ", " + address + ")";
    }
}
