/*
 * Stand-in for the barcode-scanner module, which is not attached here. It is no firmware: it
 * answers the frames that TxScanner sends as TxScanner expects them answered, and nothing more.
 *
 * It starts socat for a pseudo-terminal pair: HOST, which TxScanner opens as it would
 * /dev/ttyUSB0, and HOST.module, which this program reads and writes with plain file I/O.
 *
 *   java stubs/ScannerStandIn.java HOST VERSION_INFO PRODUCT_INFO [TYPE:CODE ...]
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ScannerStandIn {

    private static final byte SC_CMD_C_CHA_FLAG0=(byte)0x99;
    private static final byte SC_CMD_C_CHA_FLAG1=(byte)0xDD;
    private static final int SC_CMD_C_INDEX_DATA=8;
    private static final int SC_CMD_LEN_MAX=(4096);
    private static final byte SC_CMD_C_T_ACK = 0x00;
    private static final byte SC_CMD_C_T_NACK = 0x01;
    private static final byte SC_CMD_C_T_PARAM_REQUEST = 0x02;
    private static final byte SC_CMD_C_T_PARAM_SEND = 0x03;
    private static final byte SC_CMD_C_T_START_DECODE =0x04;
    private static final byte SC_CMD_C_T_STOP_DECODE =0x05;
    private static final byte SC_CMD_C_T_DECODE_DATA =0x06;
    private static final byte SC_CMD_C_T_RESET =0x09;
    private static final byte SC_CMD_C_T_BEEP =0x0D;
    private static final byte SC_CMD_C_T_SETCODE_SW = 14;
    private static final byte SC_CMD_C_T_SCAN_SW = 15;
    private static final byte SC_CMD_C_T_HEARTBEAT = 0x10;
    private static final byte SC_CMD_C_T_START_NOTIME_DECODE=(17);

    /** Stored parameters by their three address bytes: a number as four bytes, high byte first. */
    private final Map<Integer, byte[]> mParams = new HashMap<>();
    /** The codes still to be decoded, each the code-type byte followed by the code. */
    private final LinkedList<byte[]> lCodes = new LinkedList<>();
    private OutputStream cOut;

    public static void main(String[] args) throws Exception {
        if(args.length<3) {
            System.err.println("usage: java stubs/ScannerStandIn.java HOST VERSION_INFO PRODUCT_INFO [TYPE:CODE ...]");
            System.exit(2);
        }
        String sHost=args[0];
        String sDevice=sHost+".module";
        Process cSocat=new ProcessBuilder("socat","pty,raw,echo=0,link="+sHost,"pty,raw,echo=0,link="+sDevice)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            cSocat.destroy();
            try { cSocat.waitFor(); } catch (InterruptedException ignored) {}
        }));
        for(int i=0;i<100 && !(new File(sHost).exists() && new File(sDevice).exists());i++)
            Thread.sleep(50);
        if(!cSocat.isAlive() || !new File(sDevice).exists()) {
            System.err.println("socat made no pseudo-terminal pair at "+sHost);
            System.exit(1);
        }

        ScannerStandIn cScanner=new ScannerStandIn();
        cScanner.mParams.put(_addr(1,6,0), args[1].getBytes(StandardCharsets.UTF_8));
        cScanner.mParams.put(_addr(1,6,1), args[2].getBytes(StandardCharsets.UTF_8));
        for(int i=3;i<args.length;i++) {
            int iSep=args[i].indexOf(':');
            byte[] pCode=args[i].substring(iSep+1).getBytes(StandardCharsets.UTF_8);
            byte[] pData=new byte[pCode.length+1];
            pData[0]=(byte)Integer.parseInt(args[i].substring(0,iSep));
            System.arraycopy(pCode,0,pData,1,pCode.length);
            cScanner.lCodes.add(pData);
        }
        try (InputStream cIn=new FileInputStream(sDevice); OutputStream cOut=new FileOutputStream(sDevice)) {
            cScanner.cOut=cOut;
            System.out.println("host: "+sHost);
            cScanner.run(cIn);
        }
        System.exit(0);
    }

    private static int _addr(int a0,int a1,int a2) {
        return ((a0&0xFF)<<16)|((a1&0xFF)<<8)|(a2&0xFF);
    }

    private static byte _xor(byte[] pBuf,int iLen) {
        byte ucXor=0;
        for(int i=0;i<iLen;i++)
            ucXor=(byte)(ucXor^pBuf[i]);
        return ucXor;
    }

    /** Reads the byte stream and answers every whole frame in it, until the stream ends. */
    private void run(InputStream cIn) throws Exception {
        byte[] ucBuf=new byte[SC_CMD_LEN_MAX*4];
        int uiLen=0;
        int iRead;
        while((iRead=cIn.read(ucBuf,uiLen,ucBuf.length-uiLen))>0) {
            uiLen+=iRead;
            int iUsed;
            while(uiLen>0 && (iUsed=_process(ucBuf,uiLen))>0) {
                System.arraycopy(ucBuf,iUsed,ucBuf,0,uiLen-iUsed);
                uiLen-=iUsed;
            }
        }
    }

    /**
     * Returns the number of bytes used from the start of pBuf: one for a byte that starts no
     * frame, the whole frame once it has arrived, or 0 while more bytes are needed.
     */
    private int _process(byte[] pBuf,int uiLen) throws Exception {
        if(pBuf[0]!=SC_CMD_C_CHA_FLAG0 || (uiLen>1 && pBuf[1]!=SC_CMD_C_CHA_FLAG1))
            return 1;
        if(uiLen<SC_CMD_C_INDEX_DATA)
            return 0;
        int uiCmdLen=(pBuf[4]&0xFF)<<24 | (pBuf[5]&0xFF)<<16 | (pBuf[6]&0xFF)<<8 | (pBuf[7]&0xFF);
        if(uiCmdLen<SC_CMD_C_INDEX_DATA || uiCmdLen>=SC_CMD_LEN_MAX)
            return 1;
        if(uiLen<=uiCmdLen)
            return 0;
        byte ucState=pBuf[2];
        byte ucType=pBuf[3];
        byte[] pData=new byte[uiCmdLen-SC_CMD_C_INDEX_DATA];
        System.arraycopy(pBuf,SC_CMD_C_INDEX_DATA,pData,0,pData.length);
        StringBuilder sLine=new StringBuilder(String.format("rx type 0x%02X state 0x%02X payload", ucType, ucState));
        for(byte b : pData)
            sLine.append(String.format(" %02X", b));
        if(_xor(pBuf,uiCmdLen)!=pBuf[uiCmdLen]) {
            System.out.println(sLine+" (bad check byte)");
            _send(SC_CMD_C_T_NACK,null);
        }
        else {
            System.out.println(sLine);
            _manage(ucType,pData);
        }
        return uiCmdLen+1;
    }

    private void _manage(byte ucType,byte[] pData) throws Exception {
        switch(ucType) {
            case SC_CMD_C_T_ACK:
                break;
            case SC_CMD_C_T_PARAM_SEND:
                _send(_param_send(pData) ? SC_CMD_C_T_ACK : SC_CMD_C_T_NACK,null);
                break;
            case SC_CMD_C_T_PARAM_REQUEST: {
                byte[] pVal=pData.length==3 ? mParams.get(_addr(pData[0],pData[1],pData[2])) : null;
                if(pVal==null) {
                    _send(SC_CMD_C_T_NACK,null);
                    break;
                }
                byte[] pReply=new byte[3+pVal.length];
                System.arraycopy(pData,0,pReply,0,3);
                System.arraycopy(pVal,0,pReply,3,pVal.length);
                _send(SC_CMD_C_T_PARAM_SEND,pReply);
            }
            break;
            case SC_CMD_C_T_START_DECODE:
            case SC_CMD_C_T_START_NOTIME_DECODE:
                _send(SC_CMD_C_T_ACK,null);
                if(!lCodes.isEmpty())
                    _send(SC_CMD_C_T_DECODE_DATA,lCodes.poll());
                break;
            case SC_CMD_C_T_STOP_DECODE:
            case SC_CMD_C_T_RESET:
            case SC_CMD_C_T_BEEP:
            case SC_CMD_C_T_SETCODE_SW:
            case SC_CMD_C_T_SCAN_SW:
            case SC_CMD_C_T_HEARTBEAT:
                _send(SC_CMD_C_T_ACK,null);
                break;
            default:
                _send(SC_CMD_C_T_NACK,null);
                break;
        }
    }

    /**
     * Stores each entry of a PARAM_SEND payload: three address bytes, then for group 0 a number
     * of at most four bytes, high byte first, and for group 1 the rest of the payload. Nothing is
     * stored when any entry is refused.
     */
    private boolean _param_send(byte[] pData) {
        Map<Integer, byte[]> mNew=new HashMap<>();
        int i=0;
        while(i<pData.length) {
            if(pData.length-i<3)
                return false;
            int iAddr=_addr(pData[i],pData[i+1],pData[i+2]);
            i+=3;
            if(pData[i-3]==0) {
                int uiValLen=Math.min(4,pData.length-i);
                if(uiValLen==0)
                    return false;
                int uiVal=0;
                for(int j=0;j<uiValLen;j++)
                    uiVal=(uiVal<<8)|(pData[i++]&0xFF);
                mNew.put(iAddr,new byte[]{(byte)(uiVal>>24),(byte)(uiVal>>16),(byte)(uiVal>>8),(byte)uiVal});
            }
            else if(pData[i-3]==1) {
                byte[] pVal=new byte[pData.length-i];
                System.arraycopy(pData,i,pVal,0,pVal.length);
                mNew.put(iAddr,pVal);
                i=pData.length;
            }
            else
                return false;
        }
        mParams.putAll(mNew);
        return true;
    }

    /** Sends a frame with state 0: flags, state, type, length 8 + payload, payload, XOR. */
    private void _send(byte ucType,byte[] pData) throws Exception {
        int uiDataLen=pData==null ? 0 : pData.length;
        int uiCmdLen=SC_CMD_C_INDEX_DATA+uiDataLen;
        byte[] ucSend=new byte[uiCmdLen+1];
        ucSend[0]=SC_CMD_C_CHA_FLAG0;
        ucSend[1]=SC_CMD_C_CHA_FLAG1;
        ucSend[2]=0;
        ucSend[3]=ucType;
        ucSend[4]=(byte)(uiCmdLen>>24);
        ucSend[5]=(byte)(uiCmdLen>>16);
        ucSend[6]=(byte)(uiCmdLen>>8);
        ucSend[7]=(byte)uiCmdLen;
        if(uiDataLen>0)
            System.arraycopy(pData,0,ucSend,SC_CMD_C_INDEX_DATA,uiDataLen);
        ucSend[uiCmdLen]=_xor(ucSend,uiCmdLen);
        cOut.write(ucSend);
        cOut.flush();
    }
}
