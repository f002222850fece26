/*
 * Manages the single USB printer connection kept on UsbPrinter: kind 0 lists candidate devices, 1
 * opens one, 2 asks its status and any other kind closes it. Opening stores the connection, the
 * interface and both endpoints on the printer, where the status query and UsbBulkWriter read them
 * back. An open must therefore come before either, and a close clears all four. Opening can ask
 * the user for USB permission and blocks up to 30 seconds for the answer. Each failure calls
 * ErrorReporter.report and then returns null.
 */
package app.peripherals;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import kotlin.collections.MapsKt;

import usb.UsbPrinter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Ref;

/**
 * USB printer job selected by {@code kind}: 0 lists printers, 1 opens one,
 * 2 queries its status, any other kind closes it.
 */
public final class UsbPrinterTask implements kotlin.jvm.functions.Function0 {
   /**
    * Selects the branch in invoke(). Kind 0 returns a list, kind 2 returns a status or null, and the
    * other kinds return null.
    */
   public final int kind;
   /**
    * Shared state holder: kind 1 writes its connection fields, kind 2 reads them and the other
    * kinds clear them.
    */
   public final UsbPrinter printer;

   public UsbPrinterTask(UsbPrinter printer, int kind) {
      super();
      this.kind = kind;
      this.printer = printer;
   }

   @Override
   public final Object invoke() {
      try {
         int kind = this.kind;
         UsbPrinter printer = this.printer;
         Integer status = null;
         switch (kind) {
            case 0:
               {
                  // Each entry maps deviceId (the device name), vendorId, productId and
                  // productName; productName can be null. An empty list means no device qualified.
                  ArrayList list = new ArrayList<>();
                  for (UsbDevice device : ((UsbManager) printer.usbManager).getDeviceList().values()) {
                     // Devices with no interfaces are skipped outright, even those from vendor
                     // 1208.
                     if (device.getInterfaceCount() != 0) {
                        int interfaceCount = device.getInterfaceCount();
                        int hasPrinterClass = 0;
                        // Interface class 7 is the USB printer class.
                        for (int index = 0; index < interfaceCount; index++) {
                           if (device.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                              // The loop keeps scanning after a match; the flag only records
                              // whether any interface has the printer class.
                              hasPrinterClass = 1;
                           }
                        }
                        // Vendor 1208 is listed even without a printer-class interface.
                        if (hasPrinterClass == 0 && device.getVendorId() != 1208) {
                           continue;
                        }
                        kotlin.Pair[] entries = new kotlin.Pair[4];
                        String deviceName = device.getDeviceName();
                        entries[0] = new kotlin.Pair("deviceId", deviceName);
                        Integer vendorId = device.getVendorId();
                        entries[1] = new kotlin.Pair("vendorId", vendorId);
                        Integer productId = device.getProductId();
                        entries[2] = new kotlin.Pair("productId", productId);
                        String productName = device.getProductName();
                        entries[3] = new kotlin.Pair("productName", productName);
                        list.add(MapsKt.mapOf(entries));
                     }
                  }
                  return list;
               }
            case 1:
               {
                  UsbManager manager = (UsbManager) printer.usbManager;
                  // Nothing is done when a connection already exists, so a second open returns
                  // null and keeps the current device; close first to switch devices.
                  if ((UsbDeviceConnection) printer.connection == null) {
                     Collection<UsbDevice> devices = manager.getDeviceList().values();
                     Iterator<UsbDevice> byVendor = devices.iterator();
                     Object found;
                     // First pass: the first device with vendor ID 1208 is picked, whatever its
                     // interfaces.
                     do {
                        if (!byVendor.hasNext()) {
                           found = null;
                           break;
                        }
                        found = byVendor.next();
                     } while (((UsbDevice) found).getVendorId() != 1208);
                     UsbDevice device = (UsbDevice) found;
                     // Without a vendor match, fall back to the first device with a printer-class interface.
                     searchByClass: {
                        if (device == null) {
                           Iterator<UsbDevice> byClass = devices.iterator();
                           while (byClass.hasNext()) {
                              // device is overwritten on each pass. When the labeled break leaves
                              // the block, device is the one that matched; if nothing matches, the
                              // method returns before device is used.
                              device = byClass.next();
                              int interfaceCount = device.getInterfaceCount();
                              for (int index = 0; index < interfaceCount; index++) {
                                 if (device.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                                    break searchByClass;
                                 }
                              }
                           }
                           errors.ErrorReporter.report("no printer-class USB device attached");
                           return null;
                        }
                     }
                     // Permission is asked for only when it is not already held; otherwise the
                     // code goes straight to finding the interface.
                     if (!manager.hasPermission(device)) {
                        // Ask for permission and wait up to 30 seconds for the answer.
                        CountDownLatch latch = new CountDownLatch(1);
                        // granted starts false and is handed to the receiver with the latch. Any
                        // outcome that leaves it false, a timeout included, counts as a denial
                        // below.
                        Ref.BooleanRef granted = new Ref.BooleanRef();
                        receivers.UsbPermissionReceiver receiver = new receivers.UsbPermissionReceiver(granted, latch);
                        IntentFilter filter = new IntentFilter("com.example.pos.USB_PRINTER_PERMISSION");
                        // Before TIRAMISU the two-argument registerReceiver is used, because the
                        // not-exported flag is only defined from that level.
                        int sdk = Build.VERSION.SDK_INT;
                        Activity activity = (Activity) printer.activity;
                        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                           OrderNotifications.registerReceiverNotExported(activity, receiver, filter);
                        } else {
                           activity.registerReceiver(receiver, filter);
                        }
                        // Mutable, since the system fills in the answer. The package keeps the intent
                        // to this app.
                        int flags = sdk >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                        try {
                           // Request code 0 with the same action and package gives the same
                           // PendingIntent on every open.
                           PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0,
                                 new Intent("com.example.pos.USB_PRINTER_PERMISSION").setPackage(activity.getPackageName()), flags);
                           activity.runOnUiThread(new ui.UiAction(printer, device, broadcast, 5));
                           // The wait ends on the answer or after 30 seconds. The outcome is read
                           // from granted.element in both cases.
                           latch.await(30L, TimeUnit.SECONDS);
                        } finally {
                           // The receiver is unregistered in finally, so it is also removed when
                           // await throws InterruptedException.
                           activity.unregisterReceiver(receiver);
                        }
                        if (!granted.element) {
                           errors.ErrorReporter.report("usb permission denied");
                           return null;
                        }
                     }
                     int interfaceCount = device.getInterfaceCount();
                     UsbInterface printerInterface = null;
                     UsbEndpoint outEndpoint = null;
                     UsbEndpoint inEndpoint = null;
                     // Only printer-class interfaces are searched. With several of them, later
                     // matches overwrite the interface and any endpoint found earlier.
                     for (int index = 0; index < interfaceCount; index++) {
                        UsbInterface candidate = device.getInterface(index);
                        if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                           int endpointCount = candidate.getEndpointCount();
                           for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                              UsbEndpoint endpoint = candidate.getEndpoint(endpointIndex);
                              // Direction 0 is host to device, 128 is device to host.
                              if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                 outEndpoint = endpoint;
                              }
                              if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                 inEndpoint = endpoint;
                              }
                           }
                           printerInterface = candidate;
                        }
                     }
                     if (printerInterface != null) {
                        if (outEndpoint != null) {
                           // openDevice returns null when the device cannot be opened, for example
                           // if it was unplugged after permission was granted.
                           UsbDeviceConnection connection = manager.openDevice(device);
                           if (connection != null) {
                              // Passing true lets the claim detach a kernel driver bound to the
                              // interface.
                              if (connection.claimInterface(printerInterface, true)) {
                                 // The four fields are set only after a successful claim, so a
                                 // failed open leaves the printer unopened and the other status
                                 // paths still see it as closed.
                                 printer.connection = connection;
                                 printer.printerInterface = printerInterface;
                                 printer.outEndpoint = outEndpoint;
                                 printer.inEndpoint = inEndpoint;
                                 return null;
                              }
                              // The connection is closed on a failed claim so no opened handle is
                              // left outside the printer's fields.
                              connection.close();
                              errors.ErrorReporter.report("could not claim the printer interface");
                              return null;
                           }
                           errors.ErrorReporter.report("could not open the USB device");
                           return null;
                        }
                        errors.ErrorReporter.report("no bulk OUT endpoint on the printer");
                        return null;
                     }
                     errors.ErrorReporter.report("no printer-class interface on the device");
                     return null;
                  }
                  return null;
               }
            case 2:
               {
                  UsbDeviceConnection connection = (UsbDeviceConnection) printer.connection;
                  if (connection != null) {
                     UsbEndpoint outEndpoint = (UsbEndpoint) printer.outEndpoint;
                     if (outEndpoint != null) {
                        UsbEndpoint inEndpoint = (UsbEndpoint) printer.inEndpoint;
                        // The status query needs the connection and both endpoints, because the
                        // reply comes back on the IN endpoint.
                        if (inEndpoint != null) {
                           // Real-time status request (DLE EOT 1); the first reply byte is the status.
                           byte[] query = {16, 4, 1};
                           byte[] reply = new byte[16];
                           // Up to three rounds: send the 3-byte query, wait 250 ms, then read up
                           // to 16 bytes with a 2000 ms timeout. A read of zero bytes or an error
                           // starts the next round.
                           for (int attempt = 0; attempt < 3; attempt++) {
                              if (connection.bulkTransfer(outEndpoint, query, 3, 5000) < 0) {
                                 errors.ErrorReporter.report("the printer did not accept the status query");
                                 // status is still null here, so a failed send ends the query at
                                 // once with null.
                                 return status;
                              }
                              Thread.sleep(250L);
                              if (connection.bulkTransfer(inEndpoint, reply, 16, 2000) >= 1) {
                                 // The mask turns the signed byte into 0 to 255, so byte -110 is
                                 // returned as 146.
                                 return reply[0] & 0xff;
                              }
                           }
                           errors.ErrorReporter.report("the printer did not answer its status");
                           return status;
                        }
                        errors.ErrorReporter.report("the printer has no status endpoint");
                     } else {
                        errors.ErrorReporter.report("the printer is not open");
                     }
                  } else {
                     errors.ErrorReporter.report("the printer is not open");
                  }
                  return status;
               }
            default:
               {
                  UsbDeviceConnection connection = (UsbDeviceConnection) printer.connection;
                  UsbInterface printerInterface = (UsbInterface) printer.printerInterface;
                  if (connection != null && printerInterface != null) {
                     try {
                        // Releasing can throw if the device is already gone; that is caught so the
                        // close still happens.
                        connection.releaseInterface(printerInterface);
                     } catch (Throwable ignored) {
                        // The connection is closed below either way.
                     }
                  }
                  if (connection != null) {
                     connection.close();
                  }
                  // The fields are cleared even when nothing was open, so closing twice does no
                  // harm and a later open starts fresh.
                  printer.connection = null;
                  printer.printerInterface = null;
                  printer.outEndpoint = null;
                  printer.inEndpoint = null;
                  return null;
               }
         }
      } catch (Throwable undeclared) {
         // rethrow never returns; this only satisfies the throw statement.
         throw rethrow(undeclared);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so any Throwable, checked or not,
      // passes through unwrapped.
      throw (T) thrown;
   }
}
