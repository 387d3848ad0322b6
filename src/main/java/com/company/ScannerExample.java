/*
 * Runs one pass over a scanner module on a serial port. It initialises a TxScanner, registers a
 * link-state callback and a decoded-data callback, and opens the port. If the open succeeds, it
 * prints the versions, starts one decode and waits up to 3 s on a latch that the data callback
 * releases, then stops decoding and closes the port. Deinit runs whether or not the open
 * succeeded. Every result passes through print, which reports a result only when it is -1.
 */
package com.company;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the scanner on the given serial port, prints its version info, waits briefly for one
 * decoded code and closes again.
 * Usage: ScannerExample PORT [BAUDRATE], for instance /dev/ttyUSB0 115200.
 */
public class ScannerExample {

    public static void main(String[] args) throws InterruptedException {
        if(args.length<1) {
            System.err.println("usage: ScannerExample PORT [BAUDRATE]");
            System.exit(2);
        }
        // The baud rate defaults to 115200; a second argument that is not a number makes parseInt
        // throw before anything is opened.
        int uiBaudrate = args.length > 1 ? Integer.parseInt(args[1]) : 115200;
        TxScanner cScanner = new TxScanner();
        // One count is enough: the first decoded code ends the wait in main, and later codes only
        // print.
        CountDownLatch cDecoded = new CountDownLatch(1);

        print("tx_scanner_init", cScanner.tx_scanner_init());
        print("tx_scanner_state_fun_register", cScanner.tx_scanner_state_fun_register(new byte[0], (pParam, ucState) -> {
            System.out.println("link state: " + ucState);
            return 0;
        }));
        print("tx_scanner_get_data_fun_register", cScanner.tx_scanner_get_data_fun_register(new byte[0], (pParam, ucCodeType, pData, iLen) -> {
            System.out.println("code type " + ucCodeType + ": " + new String(pData, 0, iLen, StandardCharsets.UTF_8));
            cDecoded.countDown();
            return 0;
        }));
        if(print("tx_scanner_uart_open " + args[0], cScanner.tx_scanner_uart_open(args[0], uiBaudrate)) == 0) {
            System.out.println("SDK version: " + cScanner.tx_scanner_get_version());
            byte[] pVerInfo = new byte[128];
            // The returned length bounds the string below, so 0 or -1 prints no module info.
            int iLen = print("tx_scanner_get_version_info", cScanner.tx_scanner_get_version_info(pVerInfo, pVerInfo.length));
            if(iLen > 0)
                System.out.println("module version info: " + new String(pVerInfo, 0, iLen, StandardCharsets.UTF_8));
            // If decode_start fails, && skips the wait, so no 3 s pause follows a refused start.
            if(print("tx_scanner_decode_start", cScanner.tx_scanner_decode_start()) == 0 && !cDecoded.await(3, TimeUnit.SECONDS))
                System.out.println("no code within 3 s");
            print("tx_scanner_decode_stop", cScanner.tx_scanner_decode_stop());
            print("tx_scanner_uart_close", cScanner.tx_scanner_uart_close());
        }
        print("tx_scanner_deinit", cScanner.tx_scanner_deinit());
    }

    /** Prints a call's result when it is -1 and hands it back. */
    private static int print(String sCall, int iRet) {
        // Other negative values and all non-negative results pass through silently.
        if(iRet == -1)
            System.out.println(sCall + ": -1");
        return iRet;
    }
}
