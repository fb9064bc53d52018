// Stand-in for a USB printer's bulk OUT endpoint: a Robolectric shadow of UsbDeviceConnection that
// keeps every byte a bulk transfer sends out, instead of Robolectric's pipe that nobody reads.
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowConexionUsb extends ShadowUsbDeviceConnection {
    /** What reached a bulk OUT endpoint, in order. */
    public static final ByteArrayOutputStream recibido = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Reads from bulk IN endpoints give -1 here, whereas Android fills the buffer; the timeout
        // is ignored.
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return -1;
        }
        synchronized (recibido) {
            recibido.write(buffer, 0, length);
        }
        return length;
    }
}
