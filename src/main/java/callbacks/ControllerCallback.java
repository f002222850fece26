/*
 * Routes each Dart-side method call to a cash-drawer or USB-printer job, picked first by the kind
 * given at construction and then by the method name. A known method becomes a Function0 job that
 * runs on the target's own executor, and its result or exception goes back to the activity's UI
 * thread through a SuccessNotifier or FailureNotifier. An unknown method is answered as not
 * implemented at once, on the calling thread, and nothing is queued. Kind 13 means the drawer;
 * every other kind is treated as the printer.
 */
package callbacks;

import android.app.Activity;

import app.peripherals.CashBoxController;
import app.peripherals.CashBoxTask;
import app.peripherals.FailureNotifier;
import app.peripherals.SuccessNotifier;
import app.peripherals.UsbBulkWriter;
import app.peripherals.UsbPrinterTask;

import java.util.concurrent.ExecutorService;

import kotlin.jvm.functions.Function0;

import usb.UsbPrinter;

import v3.z;

/**
 * Answers a method channel selected by {@code kind}: 13 is the cash drawer (target a
 * CashBoxController), 14 the USB printer (target a UsbPrinter).
 */
public final class ControllerCallback implements z.Handler {
   /**
    * Fixed for the handler's life; only 13 is tested for, so any other value takes the printer
    * branch and casts target to UsbPrinter.
    */
   public final int kind;
   /**
    * Must match kind: a CashBoxController for 13, otherwise a UsbPrinter, or the cast in
    * onMethodCall throws.
    */
   public final Object target;

   public ControllerCallback(int kind, Object target) {
      super();
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onMethodCall(String method, Object arguments, p4.h_2 result) {
      Function0 task;
      switch (this.kind) {
         case 13:
            {
               CashBoxController controller = (CashBoxController) this.target;
               switch (method) {
                  case "probe":
                     task = new CashBoxTask(0, controller);
                     break;
                  case "open":
                     task = new CashBoxTask(1, controller);
                     break;
                  default:
                     // Returning here matters: without it, submit would run with no task for a
                     // method neither side knows.
                     result.b();
                     return;
               }
               // Answer kind 0 marks drawer answers, so the notifiers report them with the
               // drawer's error code.
               submit(controller.executor, controller.activity, task, result, 0);
               return;
            }
         default:
            {
               UsbPrinter printer = (UsbPrinter) this.target;
               switch (method) {
                  case "list":
                     task = new UsbPrinterTask(printer, 0);
                     break;
                  case "open":
                     task = new UsbPrinterTask(printer, 1);
                     break;
                  case "status":
                     task = new UsbPrinterTask(printer, 2);
                     break;
                  case "close":
                     task = new UsbPrinterTask(printer, 3);
                     break;
                  case "write":
                     // The cast runs here on the calling thread, so "write" needs a byte array
                     // before anything is queued.
                     task = new UsbBulkWriter(printer, (byte[]) arguments);
                     break;
                  default:
                     result.b();
                     return;
               }
               // Printer jobs share one single-thread executor, so they run in the order the calls
               // arrive.
               submit(printer.executor, printer.activity, task, result, 1);
               return;
            }
      }
   }

   // Runs the job off the UI thread and answers on it; answerKind picks the notifiers' error code.
   private static void submit(ExecutorService executor, Activity activity, Function0 task, p4.h_2 result,
         int answerKind) {
      // Only Exception is caught, so a task's Error ends the job without any answer being posted.
      executor.execute(() -> {
         Runnable answer;
         try {
            answer = new SuccessNotifier(result, task.invoke(), answerKind);
         } catch (Exception e) {
            answer = new FailureNotifier(result, e, answerKind);
         }
         // The result is always answered on the UI thread, whichever way the job ended.
         activity.runOnUiThread(answer);
      });
   }
}
