// Stand-in for host pieces that Robolectric lacks: VpnService.Builder's String forms of
// addAddress, addRoute and addDnsServer call InetAddress.parseNumericAddress, which the JVM does
// not have. This shadow does the same work through the InetAddress forms. Its establish() stands
// for the TUN device: as on a phone, null unless the app is the prepared VPN app, else a new
// temporary file that stands for the device. Registered in
// robolectric.properties, for the tests and the start.
package com.example.phoenixnet.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return realBuilder.addAddress(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return realBuilder.addRoute(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return realBuilder.addDnsServer(numeric(address));
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
      return null;
    }
    // This descriptor is a regular empty file, so a read gets end of file at once and written
    // bytes stay in the file, whereas a real TUN descriptor blocks until a packet arrives and
    // sends out whatever is written.
    File device = File.createTempFile("tun", null);
    device.deleteOnExit();
    return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
  }

  /** Like parseNumericAddress: a literal address only, never a name lookup. */
  private static InetAddress numeric(String address) {
    if (!address.matches("[0-9a-fA-F.:]+")) {
      throw new IllegalArgumentException("Not a numeric address: " + address);
    }
    try {
      return InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("Not a numeric address: " + address, e);
    }
  }
}
