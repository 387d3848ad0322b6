/*
 * Drives a barcode scanner attached to a serial port through jSerialComm, using a framed command
 * protocol. Public tx_scanner_* methods build small address-and-value payloads and queue them with
 * _ts_send_cmd_list. A sender thread writes each queued frame after a wake-up byte. The caller
 * then polls ucWaitReplyCmdC until the receive thread, fed by a serial data listener through
 * RecvArray, parses the matching reply frame, stores its payload and clears the wait. Decoded
 * barcodes reach the registered TsDecodeDataCbFun from that receive thread. Callers must run
 * tx_scanner_init before tx_scanner_uart_open and commands, and tx_scanner_deinit stops both
 * threads and closes the port.
 */
package com.company;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * All protocol state lives in instance fields shared by caller threads, the jSerialComm listener
 * callback and the two worker threads that tx_scanner_init creates, so each instance drives one
 * port.
 */
public class TxScanner extends BaseExample{

    private final String TS_VERSION="1.1.0";
    private static final String TS_TAG="[TS] ";
    private final int TS_PRODUCT_TYPE=0;
    private static final boolean SUPPORT_REQUEST_IMAGE=false;
    /**
     * Every command frame, in either direction, starts with these two flag bytes; the receive
     * parser drops leading bytes until both sit at offset zero.
     */
    private static final byte SC_CMD_C_CHA_FLAG0=(byte)0x99;
    private static final byte SC_CMD_C_CHA_FLAG1=(byte)0xDD;
    private static final byte SC_CMD_C_LEN_FLAG=2;
    private static final byte SC_CMD_C_LEN_STATE=1;
    private static final byte SC_CMD_C_LEN_TYPE=1;
    private static final byte SC_CMD_C_LEN_LEN=4;
    private static final byte SC_CMD_C_LEN_CHECK=1;
    /**
     * Command frame layout is flag(2), state(1), type(1), length(4, most significant first),
     * data(n), check(1), so an empty-payload frame is 9 bytes. The length field holds 8+n, the
     * count of every byte before the check byte, which is also the check byte's index.
     */
    private static final byte SC_CMD_C_LEN_MIN=(SC_CMD_C_LEN_FLAG+SC_CMD_C_LEN_STATE+SC_CMD_C_LEN_TYPE+SC_CMD_C_LEN_LEN+SC_CMD_C_LEN_CHECK);
    private static final byte SC_CMD_C_INDEX_FLAG=0;
    private static final byte SC_CMD_C_INDEX_STATE=SC_CMD_C_INDEX_FLAG + SC_CMD_C_LEN_FLAG;
    private static final byte SC_CMD_C_INDEX_TYPE=SC_CMD_C_INDEX_STATE + SC_CMD_C_LEN_STATE;
    private static final byte SC_CMD_C_INDEX_LEN=SC_CMD_C_INDEX_TYPE + SC_CMD_C_LEN_TYPE;
    private static final byte SC_CMD_C_INDEX_DATA=SC_CMD_C_INDEX_LEN + SC_CMD_C_LEN_LEN;
    /**
     * Used only as the offset from the first flag byte to the second flag byte, both when building
     * a frame and when matching one.
     */
    private static final byte SC_CMD_C_INV_INDEX_CHECK=SC_CMD_C_LEN_CHECK;
    private static final byte SC_CMD_C_RESEND_NUM_MAX=(2);
    private static final byte SC_CMD_C_T_ACK = 0x00;
    private static final byte SC_CMD_C_T_NACK = 0x01;
    private static final byte SC_CMD_C_T_PARAM_REQUEST = 0x02;
    private static final byte SC_CMD_C_T_PARAM_SEND = 0x03;
    private static final byte SC_CMD_C_T_START_DECODE =0x04;
    private static final byte SC_CMD_C_T_STOP_DECODE =0x05;
    private static final byte SC_CMD_C_T_DECODE_DATA =0x06;
    private static final byte SC_CMD_C_T_PRODUCT_INFO_REQUEST =0x07;
    private static final byte SC_CMD_C_T_PRODUCT_INFO_SEND =0x08;
    private static final byte SC_CMD_C_T_RESET =0x09;
    private static final byte SC_CMD_C_T_SLEEP =0x0A;
    private static final byte SC_CMD_C_T_WAKEUP =0x0B;
    private static final byte SC_CMD_C_T_EVENT =0x0C;
    private static final byte SC_CMD_C_T_BEEP =0x0D;
    private static final byte SC_CMD_C_T_SETCODE_SW = 14;
    private static final byte SC_CMD_C_T_SCAN_SW = 15;
    private static final byte SC_CMD_C_T_HEARTBEAT = 0x10;
    private static final byte SC_CMD_C_T_START_NOTIME_DECODE=(17);
    private static final byte SC_CMD_C_T_MAX =0x7F;
    /**
     * Marks that no reply is awaited. It shares the value 0x7F with SC_CMD_C_T_MAX, and
     * _sc_cmd_c_send rejects any type at or above that, so no sendable type can collide with it.
     */
    public static final byte SC_CMD_C_WAIT_CMD_NULL =0x7F;
    private static final byte SC_CMD_C_NACK_T_UNKNOWN = 0x00;
    private static final byte SC_CMD_C_NACK_T_SAVE = 0x01;
    private static final byte SC_CMD_C_NACK_T_MAX = 0x02;
    /**
     * Bits of the frame state byte; the setters here only ever OR in the SAVE bit, and only when
     * the caller asks for the value to be saved.
     */
    private static final byte SC_CMD_C_STATE_BIT_SAVE = 1<<0;
    private static final byte SC_CMD_C_STATE_BIT_RESEND = 1<<1;
    private static final byte SC_CMD_C_STATE_BIT_BEEP = 1<<2;

    /**
     * Image-transfer frame layout is flags 0xAA 0xBB, type, state, a four-byte big-endian length,
     * data and an XOR check. Type and state are in the opposite order from the command frame.
     * IT_CMD_MIN_LEN is 9, the 8-byte header plus the check byte.
     */
    private static final byte IT_CMD_FLAG1=(byte)0xAA;
    private static final byte IT_CMD_FLAG2=(byte)0xBB;
    private static final byte IT_CMD_INDEX_FLAG1=0;
    private static final byte IT_CMD_INDEX_FLAG2=(IT_CMD_INDEX_FLAG1+1);
    private static final byte IT_CMD_INDEX_TYPE=(IT_CMD_INDEX_FLAG2+1);
    private static final byte IT_CMD_INDEX_STATE=(IT_CMD_INDEX_TYPE+1);
    private static final byte IT_CMD_INDEX_LEN1=(IT_CMD_INDEX_STATE+1);
    private static final byte IT_CMD_INDEX_LEN2=(IT_CMD_INDEX_LEN1+1);
    private static final byte IT_CMD_INDEX_LEN3=(IT_CMD_INDEX_LEN2+1);
    private static final byte IT_CMD_INDEX_LEN4=(IT_CMD_INDEX_LEN3+1);
    private static final byte IT_CMD_INDEX_DATA=(IT_CMD_INDEX_LEN4+1);
    private static final byte IT_CMD_MIN_LEN=(1+IT_CMD_INDEX_DATA);

    private static final byte IT_CMD_T_ACK =0x00;
    private static final byte IT_CMD_T_NACK =0x01;
    private static final byte IT_CMD_T_SET_TRANSFER_MODE =0x02;
    private static final byte IT_CMD_T_REQUEST_IMAGE =0x03;
    private static final byte IT_CMD_T_SEND_IMAGE =0x04;
    private static final byte IT_CMD_T_DECODE_DATA =0x05;
    private static final byte IT_CMD_T_IMAGE_DECODE_INFO =0x06;
    private static final byte IT_CMD_T_IMAGE_DECODE_SEND =0x07;
    private static final byte IT_CMD_T_IMAGE_DECODE_REPLY =0x08;
    private static final byte IT_CMD_T_PRODUCT_INFO_REQUEST =0x09;
    private static final byte IT_CMD_T_PRODUCT_INFO_SEND =0x0A;
    private static final byte IT_CMD_T_REQUEST_IMAGE_INFO =0x0B;
    private static final byte IT_CMD_T_SEND_IMAGE_INFO =0x0C;
    private static final byte IT_CMD_T_CMD_NULL =0x7F;
    private static final byte IT_CMD_T_MAX =0x7F;
    /**
     * Size of the frame build buffer; _ts_send_cmd_list and _sc_cmd_c_send reject payloads longer
     * than 4096 - 9 = 4087 bytes, so header, data and check always fit.
     */
    private static final int SC_CMD_LEN_MAX=(4096);
    /**
     * Capacity (65536 bytes) of the receive reassembly buffer and of both stored reply-payload
     * buffers.
     */
    private static final int TS_COMM_RX_MAX_LEN = (1024*64);
    /**
     * LED-style state values; tx_scanner_set_light_state and tx_scanner_set_focus_state both
     * reject values at or above DB_LED_S_MAX (3).
     */
    private static final byte DB_LED_S_NORMAL = 0;
    private static final byte DB_LED_S_OFF = 1;
    private static final byte DB_LED_S_ON = 2;
    private static final byte DB_LED_S_MAX = 3;
    private static final byte DB_TRIGGER_M_LEVEL = 0;
    private static final byte DB_TRIGGER_M_PULSE = 1;
    private static final byte DB_TRIGGER_M_CONTINUOUS = 2;
    private static final byte DB_TRIGGER_M_AUTOSENS = 3;

    /**
     * Stay null until registered; the decode callback is invoked on the receive thread, the state
     * callback on the thread that opens the port.
     */
    private TsCommStateCbFun fTsCommStateCbFun= null;
    private TsDecodeDataCbFun fTsDecodeDataCbFun= null;
    /**
     * Passed back unchanged as the first argument of the matching callback; registration replaces
     * the reference rather than copying the contents.
     */
    private byte [] pDecodeDataParam = new byte[128];
    private byte [] pCommStateParam = new byte[128];

    /**
     * Beep codes for tx_scanner_play_beep, which refuses any code at or above MP_BEEP_T_MAX.
     */
    public class MP_BEEP_TYPE_ {
        public final static byte MP_BEEP_T_DEFAULT_PARAM = 0;
        public final static byte MP_BEEP_T_SETUP_FAIL = 1;
        public final static byte MP_BEEP_T_MULTI_SETUP = 2;
        public final static byte MP_BEEP_T_DECODE_SUCC = 3;
        public final static byte MP_BEEP_T_ACC_FAIL = 4;
        public final static byte MP_BEEP_T_FACTORY_PARAM = 5;
        public final static byte MP_BEEP_T_CUSTOMER_USE_0 = 6;
        public final static byte MP_BEEP_T_CUSTOMER_USE_1 = 7;
        public final static byte MP_BEEP_T_NFC_READ_SUCC = 8;
        public final static byte MP_BEEP_T_START_UP = 9;
        public final static byte MP_BEEP_T_SETUP_SUCC = 10;
        public final static byte MP_BEEP_T_SETUP_SUCC_TEMP = 11;
        public final static byte MP_BEEP_T_MAX = 12;


        public MP_BEEP_TYPE_(){}
    }

    /**
     * A queued outgoing command: a private copy of the payload, the count of meaningful bytes (0
     * when the array is a one-byte placeholder), the frame type and the state byte.
     */
    private class UartScanSendList{
        byte[] pData;
        int uiDataLen;
        byte ucType;
        byte ucState;

    }
    private class UartScanSendListIT{
        byte[] pData;
        int uiDataLen;
        byte ucType;
        byte ucState;
    }

    /**
     * Filled by caller threads through _ts_send_cmd_list and drained by TsSendThread one frame per
     * pass; the concurrent queue lets both sides touch it without a lock.
     */
    private final ConcurrentLinkedQueue<UartScanSendList> SendArray = new ConcurrentLinkedQueue<>();     //消息队列
    /**
     * Filled by _ts_send_image_cmd_list; the send loop counts its entries when deciding whether to
     * sleep, but takes frames to write only from SendArray.
     */
    private final LinkedList<UartScanSendListIT> SendArrayIT = new LinkedList<>();     //消息队列
    /**
     * Byte chunks read by the serial listener, consumed in arrival order by the receive thread
     * under a lock on this queue.
     */
    private final ConcurrentLinkedQueue<byte[]> RecvArray = new ConcurrentLinkedQueue<>();

    private TsSendThread cTsSendThread;
    private TsRcvDataProcessThread cTsRcvDataProcessThread;
    /**
     * Payload of the most recently parsed command frame; _ts_wait_reply copies from it once the
     * awaited type has arrived, and the length is reset to 0 each time a wait starts.
     */
    private final byte [] s_ucRxCmdData = new byte [TS_COMM_RX_MAX_LEN];
    private volatile int s_uiRxCmdDataLen=0;
    /**
     * Handshake between a waiting caller and the receive thread: the caller stores the expected
     * type, and the receive thread stores WAIT_CMD_NULL on a match or NACK on a refusal. It is
     * volatile so the polling loop sees the change.
     */
    private volatile byte ucWaitReplyCmdC= SC_CMD_C_WAIT_CMD_NULL;
    /**
     * Reassembly buffer; the first s_uiRxProcessLen bytes are valid. s_ucRxWaitCnt counts
     * consecutive passes in which the frame at the head was still incomplete, and it resets
     * whenever new bytes are appended.
     */
    private final byte [] s_ucRxProcessBuf=new byte [TS_COMM_RX_MAX_LEN];
    private int s_ucRxWaitCnt=0;
    private int s_uiRxProcessLen=0;

    /**
     * Image-transfer counterparts of the wait byte and the stored reply payload, set by _it_manage
     * and polled by image_transfer_cmd_wait_reply.
     */
    private byte ucWaitReplyCmdIT= IT_CMD_T_CMD_NULL;
    private int s_uiRxCmdDataLenIT=0;
    private final byte [] s_ucRxITCmdData = new byte[TS_COMM_RX_MAX_LEN];
    private final boolean TSdebug=false;
    private boolean ts_debug=false;

    private SerialPort comDevice = null;
    private SerialPortEvent comDeviceEvent = null;

    private boolean s_uiInitFinish=false;
    /**
     * Returns -1 on a second call without deinit. Each worker thread starts at once and parks
     * until resumed, then the queues are emptied. This must run before tx_scanner_uart_open,
     * because opening calls into the receive-thread object.
     */
    public final int tx_scanner_init() {
        if(s_uiInitFinish)
            return -1;
        s_uiInitFinish=true;
        cTsSendThread=new TsSendThread("tx thread");
        cTsRcvDataProcessThread=new TsRcvDataProcessThread("rx process thread");
        SendArray.clear();
        RecvArray.clear();
        SendArrayIT.clear();
        return 0;
    }

    /**
     * Flags both threads to leave their loops and wakes them, without joining them, then closes
     * the port. It returns 0 whether or not init had run.
     */
    public final int tx_scanner_deinit() throws InterruptedException {
        if(s_uiInitFinish)
        {
            cTsSendThread.exit();
            cTsRcvDataProcessThread.exit();

            s_uiInitFinish = false;
            tx_scanner_uart_close();
        }
        return 0;
    }

    /**
     * Lists the system port names that jSerialComm reports, in the form tx_scanner_uart_open
     * accepts.
     */
    public final ArrayList<String> tx_scanner_uart_findPorts() {
        ArrayList<String> portNameList = new ArrayList<>();
        SerialPort[] comPorts = SerialPort.getCommPorts();
        for (SerialPort serialPort : comPorts) {
            String portName = serialPort.getSystemPortName();
            portNameList.add(portName);
        }
        return portNameList;
    }
    /**
     * Returns 0 at once if a port is already open. Otherwise it configures 8 data bits, 1 stop
     * bit, no parity and blocking writes, opens the port, queues the connection setup command and
     * installs the data listener. An invalid name or a failed open returns -1.
     */
    public final int tx_scanner_uart_open(String usUartName, int uiBaudrate) throws InterruptedException{

        if(null!=comDevice&&comDevice.isOpen())
            return 0;
        try {
            comDevice = SerialPort.getCommPort(usUartName);
        }
        catch (SerialPortInvalidPortException e) {
            return -1;
        }
        // Line settings are applied before openPort so the port opens with them.
        comDevice.setComPortParameters(uiBaudrate, 8, 1, SerialPort.NO_PARITY);
        comDevice.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        if(!comDevice.isOpen())
        {
            if(comDevice.openPort())
            {
                // Resets receive parsing and queues the setup frame before the listener exists;
                // the send thread writes it once resumed.
                _ts_comm_connect_init();
                serial_port_data_listener();
            }
            else
                return -1;
        }
        return 0;
    }
    /**
     * Returns 0 when there is no port or it is already closed. The reference is dropped only after
     * closePort succeeds, and -1 is returned otherwise, so the object stays usable for a retry.
     */
    public final int tx_scanner_uart_close() throws InterruptedException {
        if(null==comDevice)
        {
            return 0;
        }
        if(comDevice.isOpen())
        {
            if(comDevice.closePort()) {
                comDevice=null;
                return 0;
            }
            else {
                return -1;
            }
        }
        else{
            return 0;
        }
    }
    /**
     * Returns 1 only when a port object exists and reports open, and 0 otherwise.
     */
    public final int tx_scan_get_uart_state() {
        if(null==comDevice) {
            return 0;
        }
        if (comDevice.isOpen())
            return 1;
        else
            return 0;
    }

    /**
     * Writes raw bytes straight to the port, bypassing framing, the send queue and the wake-up
     * byte; it blocks until every byte is accepted or the port closes.
     */
    public final int ts_scan_send(byte[] pBuf, int uiBufLen) throws InterruptedException {
        return _ts_scan_comm_write(pBuf,uiBufLen);
    }

    /**
     * Returns 0 once all bytes are written, and -1 for a closed port, a null buffer or zero
     * length. Data goes out in pieces no larger than the device write buffer; for example 5000
     * bytes with a 4096-byte buffer go as 4096 and then 904.
     */
    private int _ts_scan_comm_write(byte[]pTxBuf,int uiTxLen) throws InterruptedException {
        if (comDevice == null || !comDevice.isOpen())
            return -1;
        int iRet;
        if (null == pTxBuf || 0 == uiTxLen)
            return -1;
        int offset=0;
        int len=0;
        while(uiTxLen>0){
            if(uiTxLen>=comDevice.getDeviceWriteBufferSize())
                len=comDevice.getDeviceWriteBufferSize();
            else len=uiTxLen;
            // Each piece gets its own array, and the inner loop advances the offset within it
            // after partial writes.
            byte[] pSendBuf = new byte[len];
            System.arraycopy(pTxBuf,offset,pSendBuf,0,len);
            int Tmplen=0;
            while(Tmplen<len){
                // A write returning 0 or less is retried after 50 ms at the same offset until each
                // piece is accepted, or -1 is returned once the port has been closed meanwhile.
                iRet=comDevice.writeBytes(pSendBuf, len-Tmplen, Tmplen);
                if(iRet<=0) {
                    Thread.sleep(50);
                    if (comDevice == null || !comDevice.isOpen())
                        return -1;
                    continue;
                }
                Tmplen+=iRet;
            }
            uiTxLen -= len;
            offset+= len;
        }
        return 0;
    }

    /**
     * Wakes the receive thread before reading up to uiRxLen bytes directly into pRxBuf at offset;
     * returns the read count or -1 for a closed port or empty arguments.
     */
    private int _ts_scan_comm_read(byte []pRxBuf,int uiRxLen,int offset){
        if (comDevice == null || !comDevice.isOpen())
            return -1;
        if (null==pRxBuf || 0==uiRxLen)
            return -1;
        cTsRcvDataProcessThread.resume();
        return comDevice.readBytes(pRxBuf,uiRxLen,offset);
    }
    /**
     * Discards pending input by reading one byte at a time until a read returns nothing; it
     * returns silently when the port is not open.
     */
    private void _ts_clean_comm(){
        int len=0;
        byte[]pRxBuf = new byte[2];
        if (comDevice == null || !comDevice.isOpen())
            return ;
        do{
            len=comDevice.readBytes(pRxBuf, 1L);
        }while (len>0);
    }

    /**
     * Reads up to uiRxLen bytes from the port and returns the count, or -1 for empty arguments, a
     * closed port or a count larger than requested.
     */
    private int _ts_rx_uart(byte []pRxBuf,int uiRxLen) {
        int ucDataLen = 0;
        if (null == pRxBuf || 0 == uiRxLen)
            return -1;
        if (comDevice == null || !comDevice.isOpen())
            return -1;

        ucDataLen = comDevice.readBytes(pRxBuf, uiRxLen);
        if (ucDataLen > uiRxLen)
            return -1;
        return ucDataLen;
    }
    public final String tx_scanner_get_version() {
        return TS_VERSION;
    }
    public final int tx_scanner_get_product_type() {
        return TS_PRODUCT_TYPE;
    }
    /**
     * A null callback returns -1 and keeps any earlier registration; otherwise the parameter array
     * and the callback replace the old ones.
     */
    public final int tx_scanner_get_data_fun_register(byte[] pParam, TsDecodeDataCbFun fCbFun) {
        if(fCbFun!=null) {
            pDecodeDataParam = pParam;
            fTsDecodeDataCbFun = fCbFun;
            return 0;
        }
        return -1;
    }
    public final int tx_scanner_state_fun_register(byte[] pParam, TsCommStateCbFun fCbFun) {
        if(fCbFun!=null) {
            pCommStateParam = pParam;
            fTsCommStateCbFun = fCbFun;
            return 0;
        }
        return -1;
    }

    /**
     * Requests the record at address {1,6,0}. The echoed address is stripped from the reply, and
     * the rest is copied truncated to iLen. Returns the copied count, or -1 when queuing fails,
     * the reply times out or is refused, or the reply carries no value bytes.
     */
    public final int tx_scanner_get_version_info(byte[] pVerInfo, int iLen) throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[128];
        int uiDataLen=0;

        ucData[uiDataLen++]= 1;
        ucData[uiDataLen++]= 6;
        ucData[uiDataLen++]= 0;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        if(iRet>iLen)
            iRet=iLen;
        System.arraycopy(ucGetData,0,pVerInfo,0,iRet);
        return iRet;
    }

    /**
     * Same flow as tx_scanner_get_version_info with address {1,6,1} and a 256-byte receive buffer.
     */
    public final int tx_scanner_get_all_product_info(byte[] pProInfo, int iLen) throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[256];
        int uiDataLen=0;
        ucData[uiDataLen++]= 1;
        ucData[uiDataLen++]= 6;
        ucData[uiDataLen++]= 1;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        if(iRet>iLen)
            iRet=iLen;
        System.arraycopy(ucGetData,0,pProInfo,0,iRet);
        return iRet;
    }

    /**
     * Queues an empty START_DECODE frame and waits up to 800 ms for an ACK; returns 0 on ACK and
     * -1 on NACK or timeout. Decoded results arrive later through the decode callback.
     */
    public final int tx_scanner_decode_start() throws InterruptedException {
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_START_DECODE, (byte) 0,null,0))
            return -1;
        return _ts_wait_reply_ack();
    }

    public final int tx_scanner_decode_stop() throws InterruptedException  {
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_STOP_DECODE, (byte) 0,null,0))
            return -1;
        return _ts_wait_reply_ack();
    }

    /**
     * Same as tx_scanner_decode_start but with the START_NOTIME_DECODE frame type.
     */
    public final int tx_scanner_no_time_decode_start() throws InterruptedException {
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_START_NOTIME_DECODE, (byte) 0,null,0))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Payload is the three-byte address {0,16,0} followed by the mode byte as given. A nonzero
     * isSaveParam sets the SAVE state bit, and the method waits for the ACK.
     */
    public final int tx_scanner_set_trigger_mode(byte ucMode, byte isSaveParam) throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(0);
        ucData[uiDataLen++]= ucMode;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }

    /**
     * Requests address {0,16,0}. The first four bytes after the echoed address form the result,
     * most significant first; for example, reply payload {0,16,0,0,0,0,2} yields 2.
     */
    public final int tx_scanner_get_trigger_mode() throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(0);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=((ucGetData[0]<<24) +(ucGetData[1]<<16) +(ucGetData[2]<<8) +ucGetData[3] );
        return uiParam;
    }
    /**
     * Rejects states of 3 or more before building anything, then writes the state byte to address
     * {0,16,21} and waits for the ACK.
     */
    public final int tx_scanner_set_light_state(byte ucLedState, byte isSaveParam) throws InterruptedException  {
        byte[] ucData= new byte[64];
        if(ucLedState>=DB_LED_S_MAX)
            return -1;
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(21);
        ucData[uiDataLen++]= ucLedState;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Reads address {0,16,21} and assembles four value bytes the same way as
     * tx_scanner_get_trigger_mode.
     */
    public final int tx_scanner_get_light_state() throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(21);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=((ucGetData[0]<<24) +(ucGetData[1]<<16) +(ucGetData[2]<<8) +ucGetData[3] );
        return uiParam;
    }

    /**
     * Same bound and flow as tx_scanner_set_light_state, at address {0,16,22}.
     */
    public final int tx_scanner_set_focus_state(byte ucFocusState, byte isSaveParam) throws InterruptedException  {
        byte[] ucData= new byte[64];
        if(ucFocusState>=DB_LED_S_MAX)
            return -1;
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(22);
        ucData[uiDataLen++]= ucFocusState;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Reads address {0,16,22}, combining four value bytes most significant first.
     */
    public final int tx_scanner_get_focus_state() throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(22);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=((ucGetData[0]<<24) +(ucGetData[1]<<16) +(ucGetData[2]<<8) +ucGetData[3] );
        return uiParam;
    }

    /**
     * Address {0,16,30}; the value byte is 1 only when ucEnable is exactly 1, and every other
     * input sends 0.
     */
    public final int tx_scanner_set_en_prefix(byte ucEnable, byte isSaveParam) throws InterruptedException {
        byte[] ucData= new byte[64];
        byte ucState=0;
        int iRet=-1;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;

        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(30);
        if(ucEnable==1)
            ucData[uiDataLen++]= 1;
        else
            ucData[uiDataLen++]= 0;
        iRet= _ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen);
        if(iRet==-1)
            return iRet;
        return _ts_wait_reply_ack();
    }
    /**
     * Reads address {0,16,30} and returns the four-byte value, or -1 on failure.
     */
    public final int tx_scanner_get_en_prefix() throws InterruptedException {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(30);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=((ucGetData[0]<<24) +(ucGetData[1]<<16) +(ucGetData[2]<<8) +ucGetData[3] );
        return uiParam;
    }

    /**
     * Sends address {1,8,0} followed by iLen raw bytes. Unlike the byte setters, the SAVE bit is
     * set only when isSaveParam is exactly 1. The 64-byte buffer leaves room for at most 61 prefix
     * bytes; a longer iLen raises ArrayIndexOutOfBoundsException.
     */
    public final int tx_scanner_set_prefix(byte[] pData, int iLen, byte isSaveParam) throws InterruptedException {
        byte[]ucData= new byte[64];
        byte  ucState=0;
        if(isSaveParam==1)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]=(1);
        ucData[uiDataLen++]=(8);
        ucData[uiDataLen++]=(0);
        for (int i=0;i<iLen;i++)
            ucData[uiDataLen++]=pData[i];
        int iRet=_ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND,ucState,ucData,uiDataLen);
        if(iRet==-1)
            return iRet;
        return _ts_wait_reply_ack();
    }

    /**
     * Requests address {1,8,0} and copies the value bytes after the echo into pData, truncated to
     * iLen. It returns -1 only when queuing or the reply wait fails.
     */
    public final int tx_scanner_get_prefix(byte[] pData, int iLen) throws InterruptedException {
        int iRet=-1;
        byte[] ucData=new byte[64];
        byte[] ucParam =new byte[64];
        byte ucState=0;
        int uiDataLen=0;
        ucData[uiDataLen++]=(1);
        ucData[uiDataLen++]=(8);
        ucData[uiDataLen++]=0;
        iRet=_ts_send_cmd_list(SC_CMD_C_T_PARAM_REQUEST,ucState,ucData,uiDataLen);
        if(iRet==-1)
            return iRet;
        iRet=_ts_wait_reply_param(ucData,uiDataLen,ucParam);
        if(iRet==-1)
            return iRet;
        if(iRet>iLen)
            iRet=iLen;
        System.arraycopy(ucParam,0,pData,0,iRet);
        return iRet;
    }

    /**
     * Same as tx_scanner_set_en_prefix at address {0,16,31}.
     */
    public final int tx_scanner_set_en_suffix(byte ucEnable, byte isSaveParam) throws InterruptedException {
        byte[] ucData= new byte[64];
        byte ucState=0;
        int iRet=-1;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;

        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(31);
        if(ucEnable==1)
            ucData[uiDataLen++]= 1;
        else
            ucData[uiDataLen++]= 0;
        iRet= _ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen);
        if(iRet==-1)
            return iRet;
        return _ts_wait_reply_ack();
    }
    /**
     * Reads address {0,16,31} as a four-byte value.
     */
    public final int tx_scanner_get_en_suffix() throws InterruptedException {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(31);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=((ucGetData[0]<<24) +(ucGetData[1]<<16) +(ucGetData[2]<<8) +ucGetData[3] );
        return uiParam;
    }

    /**
     * Same as tx_scanner_set_prefix at address {1,8,1}, with the same 61-byte limit.
     */
    public final int tx_scanner_set_suffix(byte[] pData, int iLen, byte isSaveParam) throws InterruptedException {
        byte[]ucData= new byte[64];
        byte  ucState=0;
        if(isSaveParam==1)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]=(1);
        ucData[uiDataLen++]=(8);
        ucData[uiDataLen++]=(1);
        for (int i=0;i<iLen;i++)
            ucData[uiDataLen++]=pData[i];
        int iRet=_ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND,ucState,ucData,uiDataLen);
        if(iRet==-1)
            return iRet;
        return _ts_wait_reply_ack();
    }

    /**
     * Same as tx_scanner_get_prefix at address {1,8,1}.
     */
    public final int tx_scanner_get_suffix(byte[] pData, int iLen) throws InterruptedException {
        int iRet=-1;
        byte[] ucData=new byte[64];
        byte[] ucParam =new byte[64];
        byte ucState=0;
        int uiDataLen=0;
        ucData[uiDataLen++]=(1);
        ucData[uiDataLen++]=(8);
        ucData[uiDataLen++]=1;
        iRet=_ts_send_cmd_list(SC_CMD_C_T_PARAM_REQUEST,ucState,ucData,uiDataLen);
        if(iRet==-1)
            return iRet;
        iRet=_ts_wait_reply_param(ucData,uiDataLen,ucParam);
        if(iRet==-1)
            return iRet;
        if(iRet>iLen)
            iRet=iLen;
        System.arraycopy(ucParam,0,pData,0,iRet);
        return iRet;
    }

    /**
     * Address {0,16,1}. A positive time goes as two big-endian bytes (3000 becomes 0x0B 0xB8),
     * zero goes as a single 0 byte, and a negative value returns -1 without sending.
     */
    public final int tx_scanner_set_once_scan_time(short usTimeMs, byte isSaveParam) throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(1);
        if(usTimeMs>0&& usTimeMs<65536) {
            ucData[uiDataLen++] = (byte) ((usTimeMs >> 8) & 0xFF);
            ucData[uiDataLen++] = (byte) (usTimeMs & 0xFF);
        }
        else if(usTimeMs==0) {
            ucData[uiDataLen++] = 0;
        }
        else return -1;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }

    /**
     * Masks each byte before shifting so every byte counts as unsigned; value bytes 00 00 0B B8
     * give 3000.
     */
    public final int tx_scanner_get_once_scan_time() throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(1);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=(((ucGetData[0]&0xFF)<<24) +((ucGetData[1]&0xFF)<<16) +((ucGetData[2]&0xFF)<<8) +(ucGetData[3]&0xFF) );
        return uiParam;
    }
    /**
     * Accepts volumes 0 through 100 inclusive and returns -1 for anything else; address {0,16,16}.
     */
    public final int tx_scanner_set_beep_volume(byte ucVol, byte isSaveParam) throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(16);
        if(ucVol>=0&& ucVol<=100) {
            ucData[uiDataLen++] = ucVol;
        }
        else return -1;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Reads address {0,16,16} as a four-byte value.
     */
    public final int tx_scanner_get_beep_volume() throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(16);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=((ucGetData[0]<<24) +(ucGetData[1]<<16) +(ucGetData[2]<<8) +ucGetData[3] );
        return uiParam;
    }

    /**
     * Writes the type to address {0,16,68} and waits for the ACK. It then queues a HEARTBEAT frame
     * carrying the same payload and state without waiting for a reply, so 0 means only that the
     * parameter write was acknowledged.
     */
    public final int tx_scanner_set_heartbeat_type(byte ucType, byte isSaveParam) throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(68);
        ucData[uiDataLen++]= ucType;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        int iRet = _ts_wait_reply_ack();
        if(iRet==-1)
            return iRet;
        _ts_send_cmd_list(SC_CMD_C_T_HEARTBEAT, ucState,ucData,uiDataLen);
        return 0;
    }
    /**
     * Reads address {0,16,68} as a four-byte value.
     */
    public final int tx_scanner_get_heartbeat_type() throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(68);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        int uiParam=((ucGetData[0]<<24) +(ucGetData[1]<<16) +(ucGetData[2]<<8) +ucGetData[3] );
        return uiParam;
    }

    /**
     * Sends the gap as four big-endian bytes at address {0,16,69}, so 1000 goes as 00 00 03 E8.
     * Negative values return -1, and zero is accepted.
     */
    public final int tx_scanner_set_heartbeat_gap_time(int uiTimeMs, byte isSaveParam) throws InterruptedException {
        byte[] ucData= new byte[64];
        if(uiTimeMs<0||uiTimeMs>Integer.MAX_VALUE)
            return -1;
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(69);
        ucData[uiDataLen++]= (byte) ((uiTimeMs>>24) & (0xFF));
        ucData[uiDataLen++]= (byte) ((uiTimeMs>>16) & (0xFF));
        ucData[uiDataLen++]= (byte) ((uiTimeMs>>8) & (0xFF));
        ucData[uiDataLen++]= (byte) ((uiTimeMs) & (0xFF));
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Builds the value in a long from masked bytes and casts it to int, so a top byte of 0x80 or
     * above comes back negative.
     */
    public final int tx_scanner_get_heartbeat_gap_time() throws InterruptedException {
        byte[] ucData= new byte[128];
        byte[] ucGetData= new byte[128];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(69);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        long iParam=(((ucGetData[0]&0xFFL)<<24) +((ucGetData[1]&0xFFL)<<16) +((ucGetData[2]&0xFFL)<<8) +(ucGetData[3]&0xFFL) );
        return  (int) iParam;
    }

    /**
     * Same encoding as the gap time, at address {0,16,70}, but the time must be at least 1.
     */
    public final int tx_scanner_set_heartbeat_wait_ack_time(int uiTimeMs, byte isSaveParam) throws InterruptedException {
        byte[] ucData= new byte[64];
        if(uiTimeMs<1||uiTimeMs>Integer.MAX_VALUE)
            return -1;
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(70);
        ucData[uiDataLen++]= (byte) ((uiTimeMs>>24) & (0xFF));
        ucData[uiDataLen++]= (byte) ((uiTimeMs>>16) & (0xFF));
        ucData[uiDataLen++]= (byte) ((uiTimeMs>>8) & (0xFF));
        ucData[uiDataLen++]= (byte) ((uiTimeMs) & (0xFF));
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Reads address {0,16,70} with the same unsigned assembly as
     * tx_scanner_get_heartbeat_gap_time.
     */
    public final int tx_scanner_get_heartbeat_wait_ack_time() throws InterruptedException {
        byte[] ucData= new byte[64];
        byte[] ucGetData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]= 16;
        ucData[uiDataLen++]=(70);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte) 0,ucData,uiDataLen))
            return -1;

        int iRet = _ts_wait_reply_param(ucData,uiDataLen,ucGetData);
        if(iRet<1)
            return -1;
        long uiParam=(((ucGetData[0]&0xFFL)<<24) +((ucGetData[1]&0xFFL)<<16) +((ucGetData[2]&0xFFL)<<8) +(ucGetData[3]&0xFFL) );
        return  (int) uiParam;
    }

    /**
     * Queues a RESET frame with payload {32,0,2} and waits up to 800 ms for the ACK.
     */
    public final int tx_scanner_reset() throws InterruptedException  {
        byte[] ucData= new byte[64];
        int uiDataLen=0;
        ucData[uiDataLen++]= 32;
        ucData[uiDataLen++]= 0;
        ucData[uiDataLen++]=(2);
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_RESET, (byte) 0,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Sends one byte, 1 only for ucEnable exactly 1 and 0 otherwise, as a SCAN_SW frame without
     * the SAVE bit, then waits for the ACK.
     */
    public final int tx_scanner_scan_sw(byte ucEnable) throws InterruptedException  {
        byte[] ucData= new byte[64];
        int uiDataLen=0;
        if(ucEnable==1)
            ucData[uiDataLen++]= 1;
        else
            ucData[uiDataLen++]= 0;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_SCAN_SW, (byte) 0,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }
    /**
     * Like tx_scanner_scan_sw with the SETCODE_SW frame type, and with the SAVE bit when
     * isSaveParam is nonzero.
     */
    public final int tx_scanner_cmd_setcode_sw(byte ucEnable, byte isSaveParam) throws InterruptedException  {
        byte[] ucData= new byte[64];
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        int uiDataLen=0;
        if(ucEnable==1)
            ucData[uiDataLen++]= 1;
        else
            ucData[uiDataLen++]= 0;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_SETCODE_SW, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }

    /**
     * Returns -1 without touching the port or the queues.
     */
    public final int tx_scanner_get_image(byte[] pImageData, int uiImageSize) throws InterruptedException  {
        return -1;
    }
    public final int tx_scanner_get_image_info(byte [] pImageData,int usLen ) throws InterruptedException {
        return -1;
    }
    /**
     * Rejects codes at or above MP_BEEP_T_MAX (12), sends the code as a one-byte BEEP payload and
     * waits for the ACK.
     */
    public final int tx_scanner_play_beep(byte ucType) throws InterruptedException  {
        byte[] ucData= new byte[64];
        if(ucType>=MP_BEEP_TYPE_.MP_BEEP_T_MAX)
            return -1;
        byte ucState=0;
        int uiDataLen=0;
        ucData[uiDataLen++]= ucType;
        if(-1==_ts_send_cmd_list(SC_CMD_C_T_BEEP, ucState,ucData,uiDataLen))
            return -1;
        return _ts_wait_reply_ack();
    }

    /**
     * Generic write. ucAddr[0] from 0x08 to 0x0B gets group byte 1, from 0x10 to 0x1F gets group
     * byte 0, and any other value returns -1 unsent. The payload is group, ucAddr[0], ucAddr[1]
     * and the value, so ucAddr {0x10,0x15} with pVal {2} sends {0,0x10,0x15,2}. It waits for the
     * ACK only when ucIsAck is 1; otherwise it returns 0 once queued.
     */
    public final int tx_cmd_set_process( byte[] ucAddr,byte[] pVal,int usValLen,byte isSaveParam,byte ucIsAck) throws InterruptedException  {
        int iRet=-1;
        byte[] ucCmdBuf = new byte[128];
        int uiCmdLen=0;
        if(null==pVal||0==usValLen)
            return -1;
        byte ucState=0;
        if(0!= isSaveParam)
            ucState|= SC_CMD_C_STATE_BIT_SAVE;
        switch(ucAddr[0])
        {
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B: {
                ucCmdBuf[uiCmdLen++] = 1;
            }
            break;
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
            {
                ucCmdBuf[uiCmdLen++] = 0;
            }
            break;
            default:
                return -1;
        }
        ucCmdBuf[uiCmdLen++] = ucAddr[0];
        ucCmdBuf[uiCmdLen++] = ucAddr[1];

        // The three header bytes leave at most 125 value bytes in the 128-byte buffer; longer
        // values are cut to 125.
        if (uiCmdLen+usValLen > 128)
            usValLen =128-uiCmdLen;

        System.arraycopy(pVal,0,ucCmdBuf,uiCmdLen,usValLen);
        uiCmdLen+= usValLen;
        iRet=_ts_send_cmd_list(SC_CMD_C_T_PARAM_SEND,ucState,ucCmdBuf,uiCmdLen);
        if(iRet==-1)
            return iRet;
        if(ucIsAck==1)
            iRet=_ts_wait_reply_ack();
        return iRet;
    }

    /**
     * Generic read. Addresses 0x10 to 0x1F get group byte 0, and every other first byte gets group
     * 1. The reply must echo the three request bytes, which are stripped before the value is used.
     */
    public final int tx_cmd_get_process(byte[] ucAddr, byte[] pInfo, int usInfoLen) throws InterruptedException {
        int iRet=-1;
        byte[] ucCmdBuf = new byte[128];
        int uiCmdLen=0;
        byte[] ucParam =new byte[512];
        byte ucState=0;

        if(null==ucAddr)
            return -1;
        if(null==pInfo||0==usInfoLen)
            return -1;
        switch(ucAddr[0])
        {
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
            {
                ucCmdBuf[uiCmdLen++] = 0;
            }
            break;
            default:
                ucCmdBuf[uiCmdLen++] = 1;
                break;
        }
        ucCmdBuf[uiCmdLen++] = ucAddr[0];
        ucCmdBuf[uiCmdLen++] = ucAddr[1];
        iRet=_ts_send_cmd_list(SC_CMD_C_T_PARAM_REQUEST,ucState,ucCmdBuf,uiCmdLen);
        if(iRet==-1)
            return iRet;
        iRet=_ts_wait_reply_param(ucCmdBuf,uiCmdLen,ucParam);
        if(iRet==-1)
            return iRet;

        if(iRet>usInfoLen)
            iRet=usInfoLen;

        // Group 0 values are written into pInfo in reverse byte order, so big-endian bytes 00 00
        // 03 E8 become E8 03 00 00. This returns 4 regardless of usInfoLen, so pInfo must hold at
        // least four bytes.
        if(ucCmdBuf[0]==0)
        {
            pInfo[0]=ucParam[3];
            pInfo[1]=ucParam[2];
            pInfo[2]=ucParam[1];
            pInfo[3]=ucParam[0];
            iRet=4;
        }
        else
        {
            System.arraycopy( ucParam,0,pInfo,0,iRet);
        }
        return iRet;
    }
    /**
     * XOR of the first iLen bytes; for a command frame this covers everything before the check
     * byte, flags included.
     */
    private byte _sc_xor( byte[] pBuf,int iLen)
    {
        byte ucXor=0;
        for(int i=0;i<iLen;i++)
            ucXor=(byte) (ucXor^pBuf[i]);    //异或校验
        return ucXor;
    }
    /**
     * Continues an XOR from a seed, so a header and data sent separately can share one check byte.
     * A null or empty buffer returns 0, not the seed.
     */
    private byte _it_xor_with_val(byte ucXor, /*__in__*/byte [] pBuf, /*__in__*/int uiLen)
    {
        if(null==pBuf||0==uiLen)
            return 0;
        for(int i=0;i<uiLen;i++)
        {
            ucXor=(byte) (ucXor^pBuf[i]);
        }
        return ucXor;
    }

    /**
     * Packs data into 64-byte packets: byte 0 holds the count (at most 56), bytes 1 to 56 hold
     * data, and byte 62 is 1 when more data follows. For example, 120 bytes become three packets
     * with counts 56, 56 and 8 and continuation bytes 1, 1 and 0. It returns the last write
     * result, stops at the first negative one, and needs an open comDevice.
     */
    private int _ts_comm_send(byte[] pTxBuf, int uiTxLen) {
        int iRet=0;
        byte[] ucSend=new byte[64];
        int offset=0;
        if(null==pTxBuf||0==uiTxLen)
            return -1;
        while(uiTxLen>offset)
        {
            Arrays.fill(ucSend, (byte) 0);
            ucSend[0]= (byte) (Math.min(uiTxLen - offset, 56));
            System.arraycopy(pTxBuf,offset,ucSend,1,ucSend[0]);
            ucSend[57]=0;
            ucSend[58]=0;
            ucSend[59]=0;
            ucSend[60]=0;
            ucSend[61]=0;
            if((uiTxLen-offset)>56)
                ucSend[62]=(1);
            else
                ucSend[62]=0;
            offset+=56;
            iRet=comDevice.writeBytes(ucSend, ucSend.length);
            if(iRet<0) {
                return iRet;
            }
        }

        return iRet;
    }
    /**
     * Resets receive parsing, then queues one PARAM_SEND frame carrying two address-and-value
     * records, {0,16,56,0,0,0,1} and {0,16,35,0,0,0,1}. No reply is awaited, so the scanner's ACK
     * is parsed with no waiter armed.
     */
    private void _ts_comm_connect_init() throws InterruptedException {
        byte[] ucCmdBuf  = new byte[64];
        cTsRcvDataProcessThread.clear();
        byte ucState=0;
        int ucCmdBufLen=0;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 16;
        ucCmdBuf[ucCmdBufLen ++] = 56;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 1;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 16;
        ucCmdBuf[ucCmdBufLen ++] = 35;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 0;
        ucCmdBuf[ucCmdBufLen ++] = 1;
        if(-1==_ts_send_cmd_c_list(SC_CMD_C_T_PARAM_SEND, ucState,ucCmdBuf,ucCmdBufLen))
            return;
    }
    private void _ts_comm_connect_deinit() throws InterruptedException {
    }

    /**
     * Copies the payload into a private array, adds it to SendArrayIT with no state byte set, and
     * wakes the send thread; it returns -1 only for a null buffer with a nonzero length.
     */
    private int _ts_send_image_cmd_list(byte ucType, byte [] pBuf, int iBufLen) {
        int iRet=-1;

        if((0!=iBufLen)&& null==pBuf)
            return iRet;

        byte[] ucSend;
        if(iBufLen==0)
            ucSend=new byte[1];
        else
            ucSend = new byte[iBufLen];
        if(iBufLen > 0)
        {
            System.arraycopy(pBuf, 0, ucSend, 0, iBufLen);
        }

        UartScanSendListIT ptListUnit=new UartScanSendListIT();
        ptListUnit.pData = ucSend.clone();
        ptListUnit.uiDataLen = iBufLen;
        ptListUnit.ucType = ucType;
        SendArrayIT.add(ptListUnit);
        cTsSendThread.resume();
        iRet=0;
        return iRet;
    }

    /**
     * Returns 0 once the frame is queued, before it is written; waiting for the reply is left to
     * the caller. The payload is copied, so the caller may reuse its buffer at once, and an empty
     * payload is stored as a one-byte placeholder with length 0.
     */
    private int _ts_send_cmd_list(byte ucType, byte ucState, byte [] pBuf, int iBufLen) {
        int iRet=-1;

        if((0!=iBufLen)&& null==pBuf)
            return iRet;
        if (iBufLen>(SC_CMD_LEN_MAX-SC_CMD_C_LEN_MIN))
            return iRet;
        byte[] ucSend;
        if(iBufLen==0)
            ucSend=new byte[1];
        else
            ucSend = new byte[iBufLen];
        if(iBufLen > 0)
        {
            System.arraycopy(pBuf, 0, ucSend, 0, iBufLen);
        }

        UartScanSendList ptListUnit=new UartScanSendList();
        ptListUnit.pData = ucSend.clone();
        ptListUnit.uiDataLen = iBufLen;
        ptListUnit.ucType = ucType;
        ptListUnit.ucState = ucState;
        SendArray.add(ptListUnit);
        cTsSendThread.resume();
        iRet=0;
        return iRet;
    }
    private int _ts_send_cmd_c_list(byte ucType, byte ucState, byte [] pBuf, int iBufLen) {
        return _ts_send_cmd_list(ucType,ucState,pBuf,iBufLen);
    }

    /**
     * Runs on the send thread and builds the whole frame in one buffer, rejecting types of 0x7F or
     * above. For example, START_DECODE with no data writes 99 DD 00 04 00 00 00 08 and then the
     * XOR 0x48, nine bytes in all.
     */
    private int _sc_cmd_c_send(byte ucType, byte ucState, byte[] pData, int uiLen) throws InterruptedException {
        int iRet=-1;

        byte[] ucSend = new byte[SC_CMD_LEN_MAX];
        if((0!=uiLen)&& null==pData)
            return iRet;
        if (uiLen>(SC_CMD_LEN_MAX-SC_CMD_C_LEN_MIN))
            return iRet;
        if (ucType>=SC_CMD_C_T_MAX)
            return iRet;

        // SC_CMD_C_LEN_MIN - 1 is 8, so this is the index of the check byte and the value stored
        // in the length field.
        int uiSendLen=SC_CMD_C_LEN_MIN + uiLen - 1 ;
        ucSend[SC_CMD_C_INDEX_FLAG]= SC_CMD_C_CHA_FLAG0;
        ucSend[SC_CMD_C_INDEX_FLAG+SC_CMD_C_INV_INDEX_CHECK]= SC_CMD_C_CHA_FLAG1;
        ucSend[SC_CMD_C_INDEX_STATE]= ucState;
        ucSend[SC_CMD_C_INDEX_TYPE]= ucType;
        ucSend[SC_CMD_C_INDEX_LEN]=(byte)((uiSendLen >> 24) & (0xFF));
        ucSend[SC_CMD_C_INDEX_LEN+1]=(byte)((uiSendLen >> 16) & (0xFF));
        ucSend[SC_CMD_C_INDEX_LEN+2]=(byte)((uiSendLen >> 8) & (0xFF));
        ucSend[SC_CMD_C_INDEX_LEN+3]=(byte)((uiSendLen >> 0) & (0xFF));
        if (0!=uiLen)
            System.arraycopy(pData, 0, ucSend, SC_CMD_C_INDEX_DATA, uiLen);
        // The check byte is stored right after the XORed bytes, and the post-increment makes the
        // written length 9+n.
        byte ucXor = _sc_xor(ucSend,uiSendLen);
        ucSend[uiSendLen++] = ucXor;
        iRet = _ts_scan_comm_write(ucSend, uiSendLen);
        return iRet;
    }
    //发送图片传输命令
    private int image_transfer_cmd_send(byte ucType, /*__in__*/byte[] pData, /*__in__*/int uiLen) throws InterruptedException {
        // Writes an image frame in three calls: the 8-byte header, the data, and a one-byte XOR
        // check running across header and data. The length field holds 8+n. Any failing write
        // returns -1 at once, which can leave a partial frame on the wire.
        int iRet = -1;
        byte[] ucSend = new byte[SC_CMD_LEN_MAX];
        if ((0 != uiLen) && null == pData)
            return iRet;
        if (ucType > IT_CMD_T_MAX)
            return iRet;

        // 构造命令头
        int uiSendLen=IT_CMD_INDEX_DATA + uiLen;
        ucSend[IT_CMD_INDEX_FLAG1] = IT_CMD_FLAG1;
        ucSend[IT_CMD_INDEX_FLAG2] = IT_CMD_FLAG2;
        ucSend[IT_CMD_INDEX_TYPE] = ucType;
        ucSend[IT_CMD_INDEX_STATE] = 0;
        ucSend[IT_CMD_INDEX_LEN1] = (byte) ((uiSendLen >> 24) & 0xFF);
        ucSend[IT_CMD_INDEX_LEN1 + 1] = (byte) ((uiSendLen >> 16) & 0xFF);
        ucSend[IT_CMD_INDEX_LEN1 + 2] = (byte) ((uiSendLen >> 8) & 0xFF);
        ucSend[IT_CMD_INDEX_LEN1 + 3] = (byte) ((uiSendLen >> 0) & 0xFF);

        // 计算校验码
        byte ucCheck = _it_xor_with_val((byte) 0, ucSend, IT_CMD_INDEX_LEN4 + 1);
        iRet = _ts_scan_comm_write(ucSend, IT_CMD_INDEX_LEN4 + 1);
        if (-1 == iRet)
            return iRet;

        // 如果有数据，进行数据校验和传输
        if (uiLen > 0) {
            ucCheck = _it_xor_with_val(ucCheck, pData, uiLen); // 更新校验码
            iRet = _ts_scan_comm_write(pData, uiLen);
            if (-1 == iRet)
                return iRet;
        }

        // 发送校验码
        iRet = _ts_scan_comm_write(new byte[]{ucCheck}, 1);
        if (-1 == iRet)
            return iRet;

        return 0;
    }

    //图片传输指令等待
    private int image_transfer_cmd_wait_reply(byte eWaitType, /*__in__*/byte[] pCmdData, /*__in__*/int uiCmdDataLen,/*__in__*/int uiTimeoutMs) throws InterruptedException {
        // Polls every 5 ms, with the poll count rounded up from the timeout; 100 ms gives 20
        // polls, or 600 when waiting for SEND_IMAGE, whose timeout is scaled by 30. On a match it
        // sleeps one more unit, then returns 0 if no payload was stored or the stored length
        // capped at uiCmdDataLen. A NACK or a timeout returns -1 and clears the wait.
        int WAIT_DELAY_UNIT=5;
        int uiLenTemp=0;
        if((0!=uiCmdDataLen)&& null==pCmdData)
            return -1;
        int uiTimeTemp;
        //使用不同的延时基准用于不同类型的图像传输
        if(eWaitType == IT_CMD_T_SEND_IMAGE) {
            // 发送图像时等待时间为30倍
            uiTimeTemp = (uiTimeoutMs * 30 + WAIT_DELAY_UNIT - 1) / WAIT_DELAY_UNIT;
        } else
            uiTimeTemp = (uiTimeoutMs + WAIT_DELAY_UNIT - 1) / WAIT_DELAY_UNIT;

        // The stored length is cleared before the wait is armed, so a payload left from earlier is
        // not reported as this reply's.
        s_uiRxCmdDataLenIT=0;
        ucWaitReplyCmdIT=eWaitType;
        while( (uiTimeTemp)-- > 0 )
        {
            if(IT_CMD_T_CMD_NULL == ucWaitReplyCmdIT)
            {
                uiLenTemp=0;
                Thread.sleep(WAIT_DELAY_UNIT);
                if(0==s_uiRxCmdDataLenIT) {
                    return 0;
                }
                uiLenTemp=s_uiRxCmdDataLenIT;
                if( uiCmdDataLen < uiLenTemp)
                    uiLenTemp = uiCmdDataLen;
                if(pCmdData!=null) {
                    System.arraycopy(s_ucRxITCmdData, 0, pCmdData, 0, uiLenTemp);
                }
                return uiLenTemp;
            }
            else if(IT_CMD_T_NACK == ucWaitReplyCmdIT)
            {
                ucWaitReplyCmdIT=IT_CMD_T_CMD_NULL;
                return -1;
            }
            else Thread.sleep(WAIT_DELAY_UNIT);
        }
        ucWaitReplyCmdIT=IT_CMD_T_CMD_NULL;
        return -1;
    }

    //等待命令回复
    private int _ts_wait_reply(byte ucWaitType,byte [] pCmdData,int uiCmdDataLen,  int uiTimeoutMs) throws InterruptedException {
        // Polls every 5 ms for ceil(timeout/5) rounds, so 800 ms gives 160 polls. Once the receive
        // thread clears the wait, it returns 0 when no data was requested, otherwise the smaller
        // of the stored and requested lengths. A NACK or timeout returns -1 and disarms the wait
        // so later frames are not matched against it.
        final int WAIT_DELAY_UNIT=5;
        if((0!=uiCmdDataLen)&& null==pCmdData)
            return -1;
        int uiTimeTemp=(uiTimeoutMs+WAIT_DELAY_UNIT-1)/WAIT_DELAY_UNIT;

        // The wait is armed only after the request has been queued; the send thread's 50 ms
        // wake-up pause comes before the frame is written.
        s_uiRxCmdDataLen=0;
        ucWaitReplyCmdC =ucWaitType;
        while(uiTimeTemp-- > 0)
        {
            if(ucWaitReplyCmdC == SC_CMD_C_WAIT_CMD_NULL)
            {
                if(0==uiCmdDataLen) {
                    return 0;
                }
                int uiLenTemp=uiCmdDataLen;
                if(s_uiRxCmdDataLen<uiLenTemp)
                    uiLenTemp=s_uiRxCmdDataLen;
                if(pCmdData!=null) {
                    System.arraycopy(s_ucRxCmdData, 0, pCmdData, 0, uiLenTemp);
                }
                return uiLenTemp;
            }
            else if(SC_CMD_C_T_NACK==ucWaitReplyCmdC) {
                ucWaitReplyCmdC=SC_CMD_C_WAIT_CMD_NULL;
                return -1;
            }
            else Thread.sleep(WAIT_DELAY_UNIT);
        }
        ucWaitReplyCmdC=SC_CMD_C_WAIT_CMD_NULL;
        return -1;
    }
    /**
     * Waits up to 800 ms for an ACK frame; returns 0 on ACK, -1 otherwise.
     */
    private int  _ts_wait_reply_ack() throws InterruptedException {
        return _ts_wait_reply(SC_CMD_C_T_ACK,null,0, 800);
    }
    /**
     * Waits up to 1000 ms for a PARAM_SEND reply of up to 1024 bytes. The reply must begin with
     * the same bytes as the request payload and be longer than it. For example, request {0,16,21}
     * with reply {0,16,21,0,0,0,2} leaves {0,0,0,2} in pParam and returns 4.
     */
    private int _ts_wait_reply_param(byte []pCmdData,int uiCmdDataLen, byte[] pParam) throws InterruptedException {
        byte[] ucGetData = new byte[1024];
        int iRet = -1;
        int uiGetDataLen = 0;
        if((0!=uiCmdDataLen)&& null==pCmdData)
            return -1;
        if(null==pParam)
            return -1;

        iRet = _ts_wait_reply(SC_CMD_C_T_PARAM_SEND,ucGetData,ucGetData.length,1000);
        if(-1==iRet )
            return -1;
        uiGetDataLen=iRet;
        // A reply no longer than the echo carries no value, and is treated the same as a mismatch.
        if(uiGetDataLen<=uiCmdDataLen)
            return -1;
        for(int i=0;i<uiCmdDataLen;i++)
        {
            if(pCmdData[i]!=ucGetData[i])
                return -1;
        }
        uiGetDataLen-=uiCmdDataLen;

        System.arraycopy(ucGetData,uiCmdDataLen,pParam,0,uiGetDataLen);
        return uiGetDataLen;
    }

    /**
     * Returns the index of the first zero byte, or the array length when there is none;
     * {0x41,0x42,0,0x43} gives 2.
     */
    private int strlen(byte [] ucbuf) {
      int i;
        for ( i=0;i<ucbuf.length;i++){
            if (ucbuf[i]==0)
                return i;
        }
        return i;
    }
    /**
     * Returns the first index in str1 where all of str2 matches, or -1; {1,2,3,4} searched for
     * {3,4} gives 2. The scan stops once a candidate start is too late for str2 to fit.
     */
    private int strstr(byte []str1, byte []str2) {
        int len1 = str1.length;
        int len2 = str2.length;
        if (len1 < len2) {
            return -1;
        }
        int i;
        int Index=-1;
        // 大字符串
        for (i = 0; i < len1; i++) {
            // 如果第一个字符匹配
            if (str1[i] == str2[0]) {
                if(i>len1-len2) {
                    return Index;
                }
                int j;
                for (j = i; j < len2 + i; j++) {
                    if (str1[j] != str2[j - i]) {
                        break;
                    }
                }
                if (j < len2 + i) {
                } else {
                    Index=i;
                    return Index;
                }
            }
        }
        return Index;
    }

    /**
     * Registers for data-available events only. Each event runs on the jSerialComm event thread:
     * it reads every currently available byte into a new array, queues it and wakes the receive
     * thread. After registration the state callback, if set, is told 1 on the calling thread.
     */
    private void serial_port_data_listener(){
        comDevice.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                int eventType = event.getEventType();
                switch (eventType) {
                    case SerialPort.LISTENING_EVENT_DATA_AVAILABLE:
                        // An event can fire with nothing pending; the check keeps empty arrays out
                        // of the queue.
                        if(comDevice.bytesAvailable()>0) {
                            byte [] dataReceived = new byte[comDevice.bytesAvailable()];
                            comDevice.readBytes(dataReceived,dataReceived.length);
                            RecvArray.add(dataReceived.clone());
                            cTsRcvDataProcessThread.resume();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        if(fTsCommStateCbFun!=null)
            fTsCommStateCbFun.tx_sanner_comm_state_cb_fun(pCommStateParam, (byte) 1);
    }
    
    /**
     * Starts its thread inside the constructor; suspendFlag and wait/notify on this object park
     * the thread while there is nothing to send.
     */
    class TsSendThread implements Runnable{

        String sThreadName;
        Thread cThread;
        boolean suspendFlag;
        TsSendThread(String ThreadName){
            sThreadName=ThreadName;
            //创建新线程
            cThread=new Thread(this,sThreadName);
            suspendFlag=true;
            cThread.start();
        }


        public volatile boolean exit = false;
        /**
         * Each pass sleeps on the monitor while both queues are empty; otherwise it writes a
         * single zero byte, pauses 50 ms, and sends at most one frame from SendArray. suspend() at
         * the end of the pass makes the next empty pass wait, so a backlog drains about one frame
         * per 50 ms. Interruptions are swallowed and the loop runs until exit is set.
         */
        public void run() {
            int iRet;
            byte[] ucWakeupFlag  ={0};
            while(!exit)
            {
                try {
                    iRet=SendArray.size();
                    int ArrayITSize = SendArrayIT.size();
                    if(0==iRet&&ArrayITSize==0) {
                        synchronized(this){
                            while(suspendFlag)
                                wait();
                        }
                    }
                    else {
                        //发送前，先发送唤醒字节
                        _ts_scan_comm_write(ucWakeupFlag,1);
                        //唤醒延时
                        Thread.sleep(50);
                        if(iRet>0) {
                            UartScanSendList Cursend=SendArray.poll();
                            iRet=_sc_cmd_c_send(Cursend.ucType,Cursend.ucState,Cursend.pData,Cursend.uiDataLen);
                        }
                    }
                }
                catch (InterruptedException ignored){}
                suspend();
            }
        }
        /**
         * Setting the flag before resume means a parked thread wakes and sees exit; a thread
         * inside a sleep or write finishes that step first, and nothing here joins it.
         */
        public void exit() {
            exit = true;
            resume();
        }
        /**
         * Set after every pass without taking the monitor; resume clears it under the monitor
         * before notifying.
         */
        void suspend(){
            suspendFlag=true;
        }
        synchronized
        void resume(){
            suspendFlag=false;
            //唤醒线程
            notify();
        }
    }

    /**
     * Reassembles received bytes into frames and dispatches them, parking on its own monitor when
     * there is nothing to parse.
     */
    private class TsRcvDataProcessThread implements Runnable{

        String sThreadName;
        Thread cThread;
        boolean suspendFlag;
        public volatile boolean exit = false;
        TsRcvDataProcessThread(String ThreadName){
            sThreadName=ThreadName;
            //创建新线程
            cThread=new Thread(this,sThreadName);
            suspendFlag=true;

            cThread.start();

        }


        /**
         * A result of 0 means the buffer is empty, so the thread waits for the listener to resume
         * it. A result of -1 means the head frame is incomplete, so it retries after 10 ms. Any
         * positive result is the count of bytes still buffered, and the loop parses again
         * immediately.
         */
        public void run() {
            int iRet;
            while(!exit)
            {
                try {
                    iRet=_hd_ts_scan_rcv_data_process();
                    if(iRet==0) {
                        synchronized(this){
                            while(suspendFlag)
                                wait();
                        }
                    }
                    else if(-1==iRet)
                        Thread.sleep(10);
                }
                catch (InterruptedException ignored){ }
                suspend();
            }
        }

        public void exit() {
            exit = true;
            resume();
        }

        /**
         * Discards partly assembled bytes and the incomplete-frame counter; chunks still waiting
         * in RecvArray are kept.
         */
        public void clear() {
            s_uiRxProcessLen=0;
            s_ucRxWaitCnt=0;
        }

        void suspend(){
            suspendFlag=true;
        }
        synchronized
        void resume(){
            suspendFlag=false;
            //唤醒线程
            notify();
        }
        /**
         * Moves queued chunks into the buffer, parses at most one frame, and removes consumed or
         * dropped bytes. For a buffer of one stray byte followed by a valid 9-byte frame, the
         * first call drops the stray byte and returns 9, and the second consumes the frame and
         * returns 0.
         */
        private int _hd_ts_scan_rcv_data_process() throws InterruptedException {
            byte []ucArrayRdTemp ;
            int iGiveUpNum=0;
            // 首先获取当前处理缓存的大小，进行缓存并获取数据
            synchronized (RecvArray) {
                // A chunk that would overflow the 64 KiB buffer stays at the head of the queue
                // until parsing frees room.
                while((ucArrayRdTemp=RecvArray.peek())!=null && s_uiRxProcessLen+ucArrayRdTemp.length<=TS_COMM_RX_MAX_LEN){
                    RecvArray.poll();
                    System.arraycopy(ucArrayRdTemp,0,s_ucRxProcessBuf,s_uiRxProcessLen,ucArrayRdTemp.length);
                    //重置等待计数
                    s_ucRxWaitCnt = 0;
                    s_uiRxProcessLen = s_uiRxProcessLen + ucArrayRdTemp.length;
                }
            }
            // 现已获得所有当前数据，看看有没有需要处理的数据
            if(0==s_uiRxProcessLen)
            {
                return s_uiRxProcessLen;
            }
            if(s_uiRxProcessLen>TS_COMM_RX_MAX_LEN)
                s_uiRxProcessLen=TS_COMM_RX_MAX_LEN;

            if(0==iGiveUpNum)
                iGiveUpNum = _sc_cmd_c_process(s_ucRxProcessBuf, s_uiRxProcessLen);

            // A negative result means the head frame is still incomplete. After 30 such passes in
            // a row with no new data (about 300 ms at the 10 ms retry), one byte is dropped so a
            // corrupt length cannot stall parsing.
            if(iGiveUpNum<0) {
                if(++s_ucRxWaitCnt >= 30)
                    iGiveUpNum=1;
            }

            // A result of 0 means no frame starts at offset zero, so one byte is dropped and the
            // search moves on.
            if(0==iGiveUpNum) {
                // 当无法解码任何数据时应该抛弃一个字节
                iGiveUpNum=1;
            }

            // Shifts the remaining bytes to the start of the buffer so the next frame always
            // begins at index 0.
            if(iGiveUpNum>0) {
                int j=0;
                for(int i=iGiveUpNum;i<s_uiRxProcessLen;i++,j++){
                    s_ucRxProcessBuf[j]=s_ucRxProcessBuf[i];
                }
                s_uiRxProcessLen=j;
            }
            else
                return -1;

            return s_uiRxProcessLen;
        }

        /**
         * Parses one image frame at the buffer start. It returns the bytes to drop or consume, 0
         * to have one byte dropped, or -1 to wait for more data. The flag search steps two bytes
         * at a time, so a pair is only seen at an even offset; with {x,y,AA,BB,...} it returns 2
         * so those two bytes are dropped first.
         */
        private int image_transfer_process(byte [] pBuf, int uiLen) {
            // 处理输入参数为空或长度为0的情况
            int iRet = 0;
            int uiInvalidLen = 0; // 无效数据的长度
            int uiCmdDataLen = 0; // 当前需要处理的命令的数据长度
            int uiDataLen = 0; // 数据区域的长度
            int uiCmdLen = 0; // 命令的总长度
            byte ucCalCheck = 0; // 校验码
            byte[] pCmdData = new byte[64]; // 当前待处理命令的起始地址
            byte[] pData = new byte[614400]; // 数据区的起始位置

            if (null == pBuf || 0 == uiLen)
                return 0;

            // 尝试寻找命令头，并标记其到无效数据末尾的长度
            if (uiLen >= 2) {
                for (int i = 0; i < uiLen; i += 2) {
                    if ((i + 2) > uiLen) {
                        uiInvalidLen++;
                        break;
                    } else if (IT_CMD_FLAG1 == pBuf[IT_CMD_INDEX_FLAG1 + i] && IT_CMD_FLAG2 == pBuf[IT_CMD_INDEX_FLAG2 + i]) {
                        break;
                    } else
                        uiInvalidLen += 2;
                }
            }
            // 调整命令起始地址和长度
            pCmdData = Arrays.copyOfRange(pBuf, uiInvalidLen, pBuf.length);
            uiCmdDataLen = uiLen - uiInvalidLen;

            if (uiInvalidLen > 0) {
                iRet = uiInvalidLen;
                return iRet;
            }

            // 确保剩余数据至少能容纳一个完整的命令头
            if (uiCmdDataLen < IT_CMD_MIN_LEN) {
                // Fewer than 9 bytes cannot hold a header and check byte, so more data is awaited.
                iRet = -1;
                return iRet;
            }

            // 根据命令头中的状态和类型字段进行初步判断
            if (0 != pCmdData[IT_CMD_INDEX_STATE]) {
                // Only frames with a zero state byte are accepted; anything else returns 0.
                iRet = 0;
                return iRet;
            }

            // 计算命令长度，并校验其合法性
            uiCmdLen = ((pCmdData[IT_CMD_INDEX_LEN1] & 0xFF) << 24) + ((pCmdData[IT_CMD_INDEX_LEN1 + 1] & 0xFF) << 16) +
                    ((pCmdData[IT_CMD_INDEX_LEN1 + 2] & 0xFF) << 8) + (pCmdData[IT_CMD_INDEX_LEN1 + 3] & 0xFF);

            if (uiCmdLen < IT_CMD_INDEX_DATA) {
                iRet = 0;
                return iRet;
            }

            // The check byte sits at index uiCmdLen, so uiCmdLen+1 bytes must be present before
            // checking.
            if (uiCmdLen >= uiCmdDataLen) {
                iRet = -1;
                return iRet;
            }

            // 校验数据完整性
            ucCalCheck = _it_xor(pCmdData, uiCmdLen);

            // A failed check discards the whole declared frame, uiCmdLen+1 bytes.
            if (ucCalCheck != pCmdData[uiCmdLen]) {
                iRet = (uiCmdLen + 1);
                return iRet;
            }

            // 提取数据区
            uiDataLen = uiCmdLen + 1 - IT_CMD_MIN_LEN; // 剔除命令和校验码的数据长度
            // The data length is uiCmdLen - 8; with no data, pData becomes null and _it_manage
            // copies nothing.
            if (uiDataLen > 0) {
                System.arraycopy(pCmdData, IT_CMD_INDEX_DATA, pData, 0, uiDataLen);
            } else
                pData = null;
            // 处理完整命令
            _it_manage((pCmdData[IT_CMD_INDEX_TYPE]), pData, uiDataLen);

            // uiInvalidLen is 0 at this point, so this is the full frame size including the check
            // byte.
            iRet = uiInvalidLen + uiCmdLen + 1;
            return iRet;
        }

        private byte _it_xor( byte [] pBuf, int uiLen)
        {
            return _it_xor_with_val((byte)0, pBuf, uiLen);
        }

        /**
         * Clears the image wait when the frame type matches it, turns an ACK wait into NACK when a
         * NACK arrives, and stores a non-empty payload for image_transfer_cmd_wait_reply; it
         * always returns 0.
         */
        private int _it_manage(byte ucCmdType, byte [] pData, int uiDataLen) {
            int iRet=0;
            boolean isSendAck = true;
            switch (ucCmdType)
            {
                case IT_CMD_T_ACK:
                case IT_CMD_T_NACK:
                {
                    isSendAck = false;
                }
                break;
            }
            if( (ucCmdType) == (ucWaitReplyCmdIT))
                ucWaitReplyCmdIT =(IT_CMD_T_CMD_NULL);
            else if((IT_CMD_T_ACK == ucWaitReplyCmdIT) && (IT_CMD_T_NACK == ucCmdType) )
                ucWaitReplyCmdIT =(IT_CMD_T_NACK);

            if(uiDataLen!=0) {
                System.arraycopy(pData, 0, s_ucRxITCmdData, 0, uiDataLen);
                s_uiRxCmdDataLenIT = uiDataLen;
            }

            iRet=0;
            return iRet;
        }
        
        //收
        private int _sc_cmd_c_process(byte [] pBuf,int uiLen) {
            // Return contract: a positive count of bytes consumed by a handled frame or skipped
            // after a bad check, 0 when no valid frame starts at offset zero, and -1 when the
            // frame there is still incomplete.
            int iRet=-1;
            byte[] ucCmdFlag=new byte[SC_CMD_C_LEN_FLAG];
            if(null==pBuf||0==uiLen)
                return 0;
            // With fewer than 9 bytes, it waits only if the bytes present match the start of the
            // flag pair: {0x99} returns -1, and {0x12} returns 0.
            if(uiLen<SC_CMD_C_LEN_MIN) {
                int uiCmdLen;
                if(uiLen>SC_CMD_C_LEN_FLAG)
                    uiCmdLen=SC_CMD_C_LEN_FLAG;
                else
                    uiCmdLen=uiLen;
                ucCmdFlag[0]= SC_CMD_C_CHA_FLAG0;
                ucCmdFlag[1]= SC_CMD_C_CHA_FLAG1;
                for(int i=0;i<uiCmdLen;i++)
                {
                    if(pBuf[i]!=ucCmdFlag[i])
                        return 0;
                }
                iRet=-1;
                return iRet;
            }

            if ((pBuf[SC_CMD_C_INDEX_FLAG] != SC_CMD_C_CHA_FLAG0) || (pBuf[SC_CMD_C_INDEX_FLAG + SC_CMD_C_INV_INDEX_CHECK] != SC_CMD_C_CHA_FLAG1))
            {
                iRet=0;
                return iRet;
            }

            int uiCmdLen = (pBuf[SC_CMD_C_INDEX_LEN]&0xFF)<<24 | (pBuf[SC_CMD_C_INDEX_LEN+1]&0xFF)<<16| (pBuf[SC_CMD_C_INDEX_LEN+2]&0xFF)<<8| (pBuf[SC_CMD_C_INDEX_LEN+3]&0xFF);
            // A declared length below 8 cannot even cover the header, so the leading byte is
            // treated as noise.
            if(uiCmdLen<SC_CMD_C_INDEX_DATA) {
                iRet=0;
                return iRet;
            }
            // The frame needs uiCmdLen+1 bytes including the check byte; until they arrive the
            // parser waits.
            if(uiLen<=uiCmdLen) {
                iRet=-1;
                return iRet;
            }

            byte ucCalCheck = _sc_xor(pBuf,uiCmdLen);
            // A bad check skips 9 bytes, the minimum frame size, rather than the declared length,
            // so a corrupted length field cannot swallow valid frames behind it.
            if(ucCalCheck!=pBuf[uiCmdLen]) {
                iRet=SC_CMD_C_LEN_MIN;
                return iRet;
            }

            // _sc_cmd_c_manage as shown always returns 0, so a frame with a valid check is always
            // consumed as uiCmdLen+1 bytes.
            if(_sc_cmd_c_manage( pBuf, uiCmdLen)==0)
                iRet=uiCmdLen+1;
            else iRet=-1;
            return iRet;
        }

        /**
         * Handles decode-data frames, stores the payload of every frame that carries one, and
         * updates the reply wait shared with _ts_wait_reply.
         */
        private int _sc_cmd_c_manage(byte [] pCmdBuf, int uiCmdLen) {
            int iRet=0;
            int uiDataLen=0;
            byte ucState= pCmdBuf[(SC_CMD_C_INDEX_STATE)];
            byte ucType= pCmdBuf[(SC_CMD_C_INDEX_TYPE)];
            uiDataLen = uiCmdLen - SC_CMD_C_INDEX_DATA;
            switch (ucType)
            {
                case SC_CMD_C_T_DECODE_DATA:
                {
                    // The ACK is queued for the send thread before the callback runs, and also for
                    // an empty payload, so the acknowledgement does not depend on the callback.
                    _ts_send_cmd_c_list(SC_CMD_C_T_ACK,(byte)0,null,0);
                    if(uiDataLen<1)
                        break;
                    // The first payload byte is the code type and the rest is the decoded data;
                    // payload {3,'1','2'} gives code type 3 and two data bytes.
                    byte ucCodeType = pCmdBuf[(SC_CMD_C_INDEX_DATA)];
                    byte[] pDecodeData =new byte[(uiDataLen - 1)];
                    System.arraycopy(pCmdBuf,SC_CMD_C_INDEX_DATA + 1, pDecodeData,0, pDecodeData.length);
                    // The callback runs on this receive thread, and no further frames are parsed
                    // or waits cleared until it returns. A tx_scanner_* call made from inside it
                    // that waits for a reply therefore runs out its timeout and returns -1.
                    if(fTsDecodeDataCbFun!=null) {
                        fTsDecodeDataCbFun.tx_sanner_decode_data_cb_fun(pDecodeDataParam,ucCodeType,pDecodeData,pDecodeData.length);
                    }
                }
                break;
                default:
                    break;
            }
            // An empty payload leaves the stored length as it was; the reset at the start of each
            // wait makes such a reply read back as 0 bytes.
            if(uiDataLen!=0) {
                System.arraycopy(pCmdBuf, SC_CMD_C_INDEX_DATA, s_ucRxCmdData, 0, uiDataLen);
                s_uiRxCmdDataLen = uiDataLen;
            }
            // A frame whose type equals the awaited type ends the wait and a NACK fails it; other
            // frames just overwrite the stored payload.
            if( (ucType) == (ucWaitReplyCmdC))
                ucWaitReplyCmdC =(SC_CMD_C_WAIT_CMD_NULL);
            else if((SC_CMD_C_WAIT_CMD_NULL != ucWaitReplyCmdC) && (SC_CMD_C_T_NACK == ucType) )
                ucWaitReplyCmdC =(SC_CMD_C_T_NACK);

            iRet=0;
            return iRet;
        }
    }

    /**
     * Receives the registered parameter array, the code type, the decoded bytes and their count on
     * the receive thread; the return value is ignored.
     */
    public interface TsDecodeDataCbFun
    {
        public int tx_sanner_decode_data_cb_fun(byte[] pParam, byte ucCodeType, byte[] pData, int iLen);
    };
    /**
     * In this class it is called only with state 1, right after the data listener is installed,
     * and its return value is ignored.
     */
    public interface TsCommStateCbFun
    {
        public int tx_sanner_comm_state_cb_fun(byte[] pParam, byte ucState);
    };
}
