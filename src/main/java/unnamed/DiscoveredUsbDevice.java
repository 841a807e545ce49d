/*
 * Immutable snapshot of one USB device at discovery, with value equality over all eight fields
 * including the permission flag. Two snapshots of the same device therefore differ once permission
 * is granted.
 */
package unnamed;

public final class DiscoveredUsbDevice {
    public final String deviceName;
    public final int vendorId;
    public final int productId;
    public final String manufacturerName;
    public final String productName;
    public final String serialNumber;
    public final int interfaceCount;
    public final boolean hasPermission;

    public DiscoveredUsbDevice(String deviceName, int vendorId, int productId, String manufacturerName,
            String productName, String serialNumber, int interfaceCount, boolean hasPermission) {
        this.deviceName = deviceName;
        this.vendorId = vendorId;
        this.productId = productId;
        this.manufacturerName = manufacturerName;
        this.productName = productName;
        this.serialNumber = serialNumber;
        this.interfaceCount = interfaceCount;
        this.hasPermission = hasPermission;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof DiscoveredUsbDevice)) {
            return false;
        }
        DiscoveredUsbDevice device = (DiscoveredUsbDevice)other;
        // The strings are compared with the null-safe areEqual, so two null manufacturer, product
        // or serial values count as equal; the ints and the boolean use ==.
        if(!RuntimeHelpers.areEqual(this.deviceName, device.deviceName)) {
            return false;
        }
        if(vendorId != device.vendorId) {
            return false;
        }
        if(productId != device.productId) {
            return false;
        }
        if(!RuntimeHelpers.areEqual(manufacturerName, device.manufacturerName)) {
            return false;
        }
        if(!RuntimeHelpers.areEqual(productName, device.productName)) {
            return false;
        }
        if(!RuntimeHelpers.areEqual(serialNumber, device.serialNumber)) {
            return false;
        }
        if(interfaceCount != device.interfaceCount) {
            return false;
        }
        return hasPermission == device.hasPermission;
    }

    @Override
    public final int hashCode() {
        // deviceName is hashed with no null check, so it must be non-null before hashCode is
        // called; each of the other three strings counts as 0 when null.
        int result = deviceName.hashCode() * 31;
        // Each step adds the next field's hash to the running total and multiplies by 31, in field
        // order; e.g. a running value of 2 and a vendorId of 5 give (5 + 2) * 31 = 217.
        result = (Integer.hashCode(vendorId) + result) * 31;
        result = (Integer.hashCode(productId) + result) * 31;
        result = (result + (manufacturerName == null ? 0 : manufacturerName.hashCode())) * 31;
        result = (result + (productName == null ? 0 : productName.hashCode())) * 31;
        result = (result + (serialNumber != null ? serialNumber.hashCode() : 0)) * 31;
        result = (Integer.hashCode(interfaceCount) + result) * 31;
        // The last field is added with no final multiply; Boolean.hashCode gives 1231 for true and
        // 1237 for false.
        return Boolean.hashCode(hasPermission) + result;
    }

    @Override
    public final String toString() {
        return "DiscoveredUsbDevice(deviceName=" + deviceName + ", vendorId=" + vendorId + ", productId=" + productId
                + ", manufacturerName=" + manufacturerName + ", productName=" + productName + ", serialNumber="
                + serialNumber + ", interfaceCount=" + interfaceCount + ", hasPermission=" + hasPermission + ")";
    }
}
