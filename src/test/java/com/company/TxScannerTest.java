/*
 * Tests TxScanner end to end against ScannerStandIn, which a BeforeAll step starts once as a child
 * JVM on a pseudo-terminal path unique to this process. The module is started with version info
 * V2.3.1, product info TX-200 SN0042 and two queued codes. Each test gets a fresh TxScanner,
 * initialised before the test and deinitialised after it. Most tests begin with open(), which also
 * waits out the start-up exchange. ScannerStandIn keeps its stored parameters and code queue
 * across tests, so values set in one test stay visible to later ones.
 */
package com.company;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives TxScanner through its public calls over a pseudo-terminal pair to the stand-in scanner
 * of stubs/, started as the README starts it.
 */
class TxScannerTest {

    /**
     * The pid suffix gives each test JVM its own path, so two runs on one machine do not share a
     * pseudo-terminal.
     */
    private static final String HOST = System.getProperty("java.io.tmpdir") + "/ttyTxScannerTest" + ProcessHandle.current().pid();
    private static Process cStandIn;
    private TxScanner cScanner;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The log path is relative, like the stubs/ source path, so the tests must run from the
        // project root.
        cStandIn = startStandIn(HOST, new File("target/standin.log"));
    }

    /**
     * Starts the source file with the running JDK's java and polls the log every 100 ms, up to 300
     * times (30 s), for "host: ". That line is printed only after socat made the pair and the
     * module side is open for reading and writing. Stdout and stderr share the log, so a socat
     * failure message ends up there too.
     */
    private static Process startStandIn(String sHost, File cLog) throws Exception {
        Process cProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScannerStandIn.java", sHost,
                "V2.3.1", "TX-200 SN0042", "1:ABC-123", "2:XYZ-9")
                .redirectErrorStream(true).redirectOutput(cLog).start();
        for (int i = 0; i < 300 && !(cLog.exists() && Files.readString(cLog.toPath()).contains("host: ")); i++)
            Thread.sleep(100);
        assertTrue(Files.readString(cLog.toPath()).contains("host: "), "the stand-in did not start");
        return cProcess;
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // On Unix, destroy ends the process normally, so the shutdown hook in ScannerStandIn runs
        // and stops socat.
        cStandIn.destroy();
        cStandIn.waitFor(10, TimeUnit.SECONDS);
    }

    @BeforeEach
    void init() {
        cScanner = new TxScanner();
        // Every test starts from an initialised instance, which is why the first init in
        // initTwiceThenDeinitAndInitAgain expects -1.
        assertEquals(0, cScanner.tx_scanner_init());
    }

    @AfterEach
    void deinit() throws Exception {
        // The result is not checked, so a test that leaves its port open still ends without
        // failing here.
        cScanner.tx_scanner_deinit();
    }

    /**
     * Opens the port and reads back 0x10,0x23, which the start-up frame sets to 1. The reply also
     * comes after the start-up frame's ACK, so no later call can take that ACK for its own.
     */
    private void open() throws Exception {
        assertEquals(0, cScanner.tx_scanner_uart_open(HOST, 115200));
        byte[] pInfo = new byte[4];
        // Two address bytes reach the module as address 0,0x10,0x23, as rawBytesReachTheModule
        // shows for 0x10,90 and its raw 0,16,90.
        assertEquals(4, cScanner.tx_cmd_get_process(new byte[]{0x10, 0x23}, pInfo, 4));
        assertArrayEquals(new byte[]{1, 0, 0, 0}, pInfo);
    }

    @Test
    void initTwiceThenDeinitAndInitAgain() throws Exception {
        // A second init on an initialised instance gives -1; after deinit, init succeeds again.
        assertEquals(-1, cScanner.tx_scanner_init());
        assertEquals(0, cScanner.tx_scanner_deinit());
        assertEquals(0, cScanner.tx_scanner_init());
    }

    @Test
    void portOpensReportsStateAndCloses() throws Exception {
        // assertSame later checks that the callback receives this exact array object.
        byte[] pParam = {7};
        BlockingQueue<Object> qState = new LinkedBlockingQueue<>();
        assertEquals(0, cScanner.tx_scanner_state_fun_register(pParam, (p, ucState) -> {
            qState.add(p);
            qState.add(ucState);
            return 0;
        }));
        // Only non-null is checked, since which ports are listed depends on the machine.
        assertNotNull(cScanner.tx_scanner_uart_findPorts());
        open();
        assertEquals(1, cScanner.tx_scan_get_uart_state());
        // poll() has no timeout, so the state callback must have run before open() returned.
        assertSame(pParam, qState.poll());
        assertEquals((byte) 1, qState.poll());
        // A second open keeps the open port.
        assertEquals(0, cScanner.tx_scanner_uart_open(HOST, 115200));
        assertEquals(1, cScanner.tx_scan_get_uart_state());
        assertEquals(0, cScanner.tx_scanner_uart_close());
        assertEquals(0, cScanner.tx_scan_get_uart_state());
        open();
        assertEquals(0, cScanner.tx_scanner_uart_close());
        // A path that does not exist gives -1 and leaves the state at 0.
        assertEquals(-1, cScanner.tx_scanner_uart_open("/dev/ttyNoSuchPort", 115200));
        assertEquals(0, cScanner.tx_scan_get_uart_state());
        // A second module that goes away while the port is open, as when it is unplugged: the
        // frame being written fails, and after a close the port opens again.
        Process cGone = startStandIn(HOST + "b", new File("target/standin-b.log"));
        assertEquals(0, cScanner.tx_scanner_uart_open(HOST + "b", 115200));
        cGone.destroy();
        cGone.waitFor(10, TimeUnit.SECONDS);
        // decode_start is the first write after the far end went away, and it is expected to fail
        // with -1.
        assertEquals(-1, cScanner.tx_scanner_decode_start());
        assertEquals(0, cScanner.tx_scanner_uart_close());
        Thread.sleep(200);
        open();
    }

    @Test
    void decodedCodesReachTheCallback() throws Exception {
        byte[] pParam = {9};
        BlockingQueue<Object[]> qCodes = new LinkedBlockingQueue<>();
        // The string is built at once from only the first iLen bytes, which are the code.
        assertEquals(0, cScanner.tx_scanner_get_data_fun_register(pParam, (p, ucCodeType, pData, iLen) -> {
            qCodes.add(new Object[]{p, ucCodeType, new String(pData, 0, iLen, StandardCharsets.UTF_8)});
            return 0;
        }));
        open();
        assertEquals(0, cScanner.tx_scanner_decode_start());
        // Codes arrive in the order given at start-up, one per decode start: type 1 ABC-123 for
        // the timed start, then type 2 XYZ-9 for the untimed one. poll waits up to 2 s, and a null
        // after a timeout fails the assertion.
        assertArrayEquals(new Object[]{pParam, (byte) 1, "ABC-123"}, qCodes.poll(2, TimeUnit.SECONDS));
        assertEquals(0, cScanner.tx_scanner_no_time_decode_start());
        assertArrayEquals(new Object[]{pParam, (byte) 2, "XYZ-9"}, qCodes.poll(2, TimeUnit.SECONDS));
        assertEquals(0, cScanner.tx_scanner_decode_stop());
    }

    @Test
    void moduleIdentityIsWhatTheModuleHolds() throws Exception {
        open();
        byte[] pInfo = new byte[64];
        // The counts are the UTF-8 byte lengths of the start-up strings, 6 and 13. ScannerStandIn
        // holds these at addresses 1,6,0 and 1,6,1.
        assertEquals(6, cScanner.tx_scanner_get_version_info(pInfo, pInfo.length));
        assertEquals("V2.3.1", new String(pInfo, 0, 6, StandardCharsets.UTF_8));
        assertEquals(13, cScanner.tx_scanner_get_all_product_info(pInfo, pInfo.length));
        assertEquals("TX-200 SN0042", new String(pInfo, 0, 13, StandardCharsets.UTF_8));
    }

    @Test
    void eachParameterReadsBackAsSet() throws Exception {
        open();
        byte[] pData = new byte[64];
        // Each get is a separate request sent after its set was acknowledged. The values stay in
        // ScannerStandIn after this test ends.
        assertEquals(0, cScanner.tx_scanner_set_trigger_mode((byte) 2, (byte) 0));
        assertEquals(2, cScanner.tx_scanner_get_trigger_mode());
        assertEquals(0, cScanner.tx_scanner_set_light_state((byte) 2, (byte) 1));
        assertEquals(2, cScanner.tx_scanner_get_light_state());
        assertEquals(0, cScanner.tx_scanner_set_focus_state((byte) 1, (byte) 0));
        assertEquals(1, cScanner.tx_scanner_get_focus_state());
        assertEquals(0, cScanner.tx_scanner_set_en_prefix((byte) 1, (byte) 0));
        assertEquals(1, cScanner.tx_scanner_get_en_prefix());
        assertEquals(0, cScanner.tx_scanner_set_prefix("PRE".getBytes(StandardCharsets.UTF_8), 3, (byte) 0));
        assertEquals(3, cScanner.tx_scanner_get_prefix(pData, pData.length));
        assertEquals("PRE", new String(pData, 0, 3, StandardCharsets.UTF_8));
        assertEquals(0, cScanner.tx_scanner_set_en_suffix((byte) 1, (byte) 0));
        assertEquals(1, cScanner.tx_scanner_get_en_suffix());
        assertEquals(0, cScanner.tx_scanner_set_suffix(new byte[]{'\r', '\n'}, 2, (byte) 0));
        assertEquals(2, cScanner.tx_scanner_get_suffix(pData, pData.length));
        assertArrayEquals(new byte[]{'\r', '\n'}, new byte[]{pData[0], pData[1]});
        assertEquals(0, cScanner.tx_scanner_set_once_scan_time((short) 3000, (byte) 0));
        // 3000 is 0x0BB8, which needs two bytes, so this checks that the high byte survives the
        // round trip; 1000 (0x03E8) below does the same.
        assertEquals(3000, cScanner.tx_scanner_get_once_scan_time());
        assertEquals(0, cScanner.tx_scanner_set_beep_volume((byte) 80, (byte) 0));
        assertEquals(80, cScanner.tx_scanner_get_beep_volume());
        assertEquals(0, cScanner.tx_scanner_set_heartbeat_type((byte) 1, (byte) 0));
        assertEquals(1, cScanner.tx_scanner_get_heartbeat_type());
        assertEquals(0, cScanner.tx_scanner_set_heartbeat_gap_time(1000, (byte) 0));
        assertEquals(1000, cScanner.tx_scanner_get_heartbeat_gap_time());
        assertEquals(0, cScanner.tx_scanner_set_heartbeat_wait_ack_time(300, (byte) 0));
        assertEquals(300, cScanner.tx_scanner_get_heartbeat_wait_ack_time());
    }

    @Test
    void commandsAreAcknowledged() throws Exception {
        open();
        // These are checked only for 0; ScannerStandIn answers each of these command types with an
        // ACK.
        assertEquals(0, cScanner.tx_scanner_scan_sw((byte) 1));
        assertEquals(0, cScanner.tx_scanner_cmd_setcode_sw((byte) 1, (byte) 0));
        assertEquals(0, cScanner.tx_scanner_reset());
        assertEquals(0, cScanner.tx_scanner_play_beep(TxScanner.MP_BEEP_TYPE_.MP_BEEP_T_DECODE_SUCC));
    }

    @Test
    void generalCallsSetAndGetBothGroups() throws Exception {
        open();
        byte[] pInfo = new byte[64];
        // The four bytes 0,0,0x12,0x34 come back reversed as 0x34,0x12,0,0.
        assertEquals(0, cScanner.tx_cmd_set_process(new byte[]{0x10, 0x50}, new byte[]{0, 0, 0x12, 0x34}, 4, (byte) 0, (byte) 1));
        assertEquals(4, cScanner.tx_cmd_get_process(new byte[]{0x10, 0x50}, pInfo, 4));
        assertArrayEquals(new byte[]{0x34, 0x12, 0, 0}, new byte[]{pInfo[0], pInfo[1], pInfo[2], pInfo[3]});
        // Address 0x08,0x01 holds text; the count returned is its length 3, not the 64-byte buffer
        // size.
        assertEquals(0, cScanner.tx_cmd_set_process(new byte[]{0x08, 0x01}, "END".getBytes(StandardCharsets.UTF_8), 3, (byte) 0, (byte) 1));
        assertEquals(3, cScanner.tx_cmd_get_process(new byte[]{0x08, 0x01}, pInfo, pInfo.length));
        assertEquals("END", new String(pInfo, 0, 3, StandardCharsets.UTF_8));
    }

    @Test
    void rawBytesReachTheModule() throws Exception {
        open();
        // PARAM_SEND setting 0,16,90 to 7, framed by hand: flags, state, type, length 12, payload, XOR.
        byte[] pFrame = {(byte) 0x99, (byte) 0xDD, 0, 3, 0, 0, 0, 12, 0, 16, 90, 7, 0};
        for (int i = 0; i < 12; i++)
            pFrame[12] ^= pFrame[i];
        // Reading 0x10,90 back as 7 shows that the unframed bytes reached the module and were
        // stored at 0,16,90.
        assertEquals(0, cScanner.ts_scan_send(pFrame, pFrame.length));
        byte[] pInfo = new byte[4];
        assertEquals(4, cScanner.tx_cmd_get_process(new byte[]{0x10, 90}, pInfo, 4));
        assertArrayEquals(new byte[]{7, 0, 0, 0}, pInfo);
    }

    @Test
    void invalidArgumentsAreRefusedBeforeSending() throws Exception {
        BlockingQueue<Byte> qState = new LinkedBlockingQueue<>();
        // A null param is accepted with a real callback; a null callback is refused with -1.
        assertEquals(0, cScanner.tx_scanner_state_fun_register(null, (p, ucState) -> {
            qState.add(ucState);
            return 0;
        }));
        assertEquals(-1, cScanner.tx_scanner_state_fun_register(null, null));
        assertEquals(-1, cScanner.tx_scanner_get_data_fun_register(null, null));
        open();
        // State 1 shows the port is open, so the -1 results below come from argument checks, not
        // from a closed port.
        assertEquals((byte) 1, qState.poll());
        // Each of these would be acknowledged by the module if it were sent.
        assertEquals(-1, cScanner.tx_scanner_set_light_state((byte) 3, (byte) 0));
        assertEquals(-1, cScanner.tx_scanner_set_focus_state((byte) 3, (byte) 0));
        assertEquals(-1, cScanner.tx_scanner_set_beep_volume((byte) 101, (byte) 0));
        assertEquals(-1, cScanner.tx_scanner_set_once_scan_time((short) -1, (byte) 0));
        assertEquals(-1, cScanner.tx_scanner_play_beep(TxScanner.MP_BEEP_TYPE_.MP_BEEP_T_MAX));
        // First address bytes 0x0C, 0x20 and 0x07 are refused, while 0x10 and 0x08 succeed in
        // generalCallsSetAndGetBothGroups.
        assertEquals(-1, cScanner.tx_cmd_set_process(new byte[]{0x0C, 0}, new byte[]{1}, 1, (byte) 0, (byte) 1));
        assertEquals(-1, cScanner.tx_cmd_set_process(new byte[]{0x20, 0}, new byte[]{1}, 1, (byte) 0, (byte) 1));
        assertEquals(-1, cScanner.tx_cmd_set_process(new byte[]{0x07, 0}, new byte[]{1}, 1, (byte) 0, (byte) 1));
    }

    @Test
    void requestTheModuleRefusesGivesMinusOne() throws Exception {
        open();
        // Nothing is ever stored at this address, so ScannerStandIn answers NACK, and the call
        // returns -1.
        assertEquals(-1, cScanner.tx_cmd_get_process(new byte[]{0x1F, 0x7F}, new byte[4], 4));
    }
}
