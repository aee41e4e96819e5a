/*
 * Handles a remote command that reads blocks from the RFID card currently presented. callback
 * validates the command, builds one ReadBlockInfo per requested sector/block and starts the first
 * read. Each read result is posted to a Handler, stored in its ReadBlockInfo, and triggers the
 * next read, so only one read is outstanding at a time. When the list is exhausted,
 * CmdReplyBuilder joins all block data into one reply. A validation failure sends one of the error
 * codes below instead.
 */
package com.elmeno.nquire350main.cmdcallback;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.ICitRfidFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;
import com.elmeno.nquire350main.utils.CommonUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Callback to receive read-mifare cmd from remote server
 *
 */
public class ReadMifareCardCmdCallback implements RemoteCmdThread.ICitCmdCallback {

    /**
     * The error replies share one leading byte and differ only in the digit after it. A read
     * failure uses the same byte followed by "1".
     */
    private static final String NOT_CURR_CARD_REPLY = "\25" + "5";
    private static final String BAD_PARAM_REPLY = "\25" + "4";
    private static final String BAD_CMD_REPLY = "\25" + "7";

    /**
     * One requested read: the sector and block to read, the key, the output format, and the result
     * filled in once the reader answers. readRet stays -1 until a result is recorded.
     */
    private static class ReadBlockInfo{
        public static final byte FORMAT_BIN = 'B';
        public static final byte FORMAT_HEX = 'H';
        public int sector;
        /**
         * -1 to read all blocks in this sector
         */
        public int block;
        public byte format;
        public byte[][] data = null;
        public String keyA;
        public int readRet = -1;

        public ReadBlockInfo(int sector, int block, String keyA, byte format){
            this.sector = sector;
            this.block = block;
            this.format = format;
            this.keyA = keyA;
        }
    }


    private static class CmdReplyBuilder{
        List<ReadBlockInfo> readBlockInfoList = null;
        public CmdReplyBuilder(@NonNull List<ReadBlockInfo> list){
            this.readBlockInfoList = list;
        }
        /**
         * Writes an ACK byte, then each entry's data arrays in list order, each followed by
         * dataSep. Example with separator ",": two 16-byte binary arrays give 1 + 16 + 1 + 16 + 1
         * = 35 bytes; dropping the last separator leaves 34. If any entry has no data, the whole
         * reply becomes the read-error code.
         */
        public byte[] getReply(@NonNull String dataSep){
            byte[] retBuf = null;
            do {
                ByteBuffer cmdBuf = ByteBuffer.allocate(9 * 1024);
                byte[] dataSepBytes = dataSep.getBytes();
                cmdBuf.put((byte)6);// ACK
                for (ReadBlockInfo info : readBlockInfoList) {
                    if (info.data == null) {
                        // This break leaves the for loop, not the do block. The non-null retBuf
                        // then skips the copy below.
                        retBuf = ("\25" + "1").getBytes();// read error
                        break;
                    }
                    switch (info.format) {
                        case ReadBlockInfo.FORMAT_BIN:
                            for (byte[] data : info.data) {
                                cmdBuf.put(data);
                                cmdBuf.put(dataSepBytes);
                            }
                            break;
                        case ReadBlockInfo.FORMAT_HEX:
                            for (byte[] data : info.data) {
                                cmdBuf.put(CommonUtils.ByteArrayToHexString(data).getBytes());
                                cmdBuf.put(dataSepBytes);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (retBuf == null) {
                    // drop the last data separator
                    ((Buffer) cmdBuf).position(cmdBuf.position() - dataSepBytes.length);
                    ((Buffer) cmdBuf).flip(); // switch to read mode
                    // build the return value
                    retBuf = new byte[cmdBuf.limit()];
                    // After flip the limit equals the bytes written, so get copies only the ACK
                    // and the data, not the whole 9 KB capacity.
                    cmdBuf.get(retBuf);
                }
            } while(false);
            return retBuf;
        }
    }

    /**
     * Cursor over the read list, shared by the first call and every reader callback. readIndex
     * starts at -1, getNextRead advances it before returning, and getCurrRead returns null once
     * the cursor passes the end.
     */
    private static class ReadCmdHelp{
        private int readIndex = -1;
        private List<ReadBlockInfo> readList = null;
        private String readCmdReplyDataSep = "";
        public ReadCmdHelp(@NonNull List<ReadBlockInfo> list){
            readList = list;
        }
        /**
         * With three entries and readIndex 2 this returns false, which is when the reply gets
         * built.
         */
        public boolean hasNextRead(){
            return readIndex + 1 < readList.size();
        }
        public ReadBlockInfo getNextRead(){
            ++readIndex;
            return (readIndex<readList.size())?readList.get(readIndex):null;
        }
        public ReadBlockInfo getCurrRead(){
            return (readIndex<readList.size())?readList.get(readIndex):null;
        }

        public void setCmdReplyDataSep(@NonNull String sep){
            this.readCmdReplyDataSep = sep;
        }
        public byte[] getCmdReply(){
            CmdReplyBuilder builder = new CmdReplyBuilder(this.readList);
            return builder.getReply(this.readCmdReplyDataSep);
        }
    }

    /**
     * Created lazily with the no-argument constructor, so it is bound to the looper of the thread
     * that first starts a read here. Every read result is processed on that thread.
     */
    private Handler citMainThreadHandler = null;

    @Override
    public int callback(final ICitFunction citFunction, final CitRuntimeParams citRuntimeParams, byte[] cmd, final RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        int ret = 0;
        do{
            // A well-formed command ends with byte 0x03; its first two bytes are the command
            // itself.
            if(cmd[cmd.length-1]!=0x03){
                // malformed command end
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
                break;
            }
            int colIndex = -1;
            for(int i=0;i<cmd.length;i++){
                if(cmd[i] == ':'){
                    colIndex = i;
                    break;
                }
            }
            if(colIndex < 0){
                // no colon to separate card-nr and read-blocks args
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
                break;
            }
            // The text between the two command bytes and the first colon must hold exactly a card
            // number and a key separated by a comma.
            String[] cmdMainParams = new String(cmd, 2, colIndex-2).split(",");
            if(cmdMainParams.length!=2){
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
                break;
            }
            final String cardNr = cmdMainParams[0];
            final String keyA = cmdMainParams[1];
            // The key must be exactly 12 hexadecimal characters, in either case.
            if(!keyA.matches("^([0-9]|[a-f]|[A-F]){12}$")){
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
                break;
            }

            boolean badReadParam = false;
            final List<ReadBlockInfo> readBlockInfoList = new ArrayList<>();
            // Each request is three bytes after the colon: a sector digit, a block digit or '-'
            // for the whole sector, and format 'B' or 'H'. The loop stops before the terminator.
            // Example: "1-H20B" reads all of sector 1 as hex, then block 0 of sector 2 as binary.
            for(int i=(colIndex+1);i<=(cmd.length-4);i+=3){
                int sector = cmd[i] - '0';
                if(sector < 0){
                    badReadParam = true;
                    break;
                }
                int block = 0;
                if(cmd[i + 1] == '-') {
                    block = -1;
                } else {
                    block = cmd[i + 1] - '0';
                    if (block < 0) {
                        badReadParam = true;
                        break;
                    }
                }
                byte formatParam = cmd[i+2];
                if(formatParam != 'B' && formatParam != 'H'){
                    badReadParam = true;
                    break;
                }
                readBlockInfoList.add(new ReadBlockInfo(sector, block, keyA, formatParam));
            }
            if(badReadParam || readBlockInfoList.size()<=0){
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_PARAM_REPLY));
                break;
            }
            // The card number must match the tag the reader currently sees before any block is
            // read.
            if(!citFunction.getCitRfidFunction().isCurrTag(cardNr)){
                // not current card
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(NOT_CURR_CARD_REPLY));
                break;
            }
            // main thread --> read card
            if(citMainThreadHandler==null) {
                citMainThreadHandler = new Handler();
            }
            final ReadCmdHelp readCmdHelp = new ReadCmdHelp(readBlockInfoList);
            readCmdHelp.setCmdReplyDataSep(citRuntimeParams.getRfidDataSeperator());
            final ICitRfidFunction.IReadCallback readCallback = new ICitRfidFunction.IReadCallback() {
                @Override
                public void onRead(final int sector, final int blockInSector, final int readRet, final byte[][] dataBytesArray){
                    final ICitRfidFunction.IReadCallback self = this;
                    citMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            do{
                                try {
                                    ReadBlockInfo currSchedule = readCmdHelp.getCurrRead();
                                    // Ignores a result that does not match the current request, or
                                    // that arrives after one was already recorded, so stray or
                                    // repeated reader callbacks cannot advance the cursor.
                                    if((currSchedule == null) ||
                                       (currSchedule.sector != sector) ||
                                       (currSchedule.block != blockInSector) ||
                                       (currSchedule.readRet >= 0)){
                                        break;
                                    }
                                    // Data is stored even when readRet reports a failure. A null
                                    // data array later turns the whole reply into the read-error
                                    // code.
                                    currSchedule.data = dataBytesArray;
                                    currSchedule.readRet = readRet;
                                    if(readCmdHelp.hasNextRead()) {
                                        ReadBlockInfo nextRead = readCmdHelp.getNextRead();
                                        citFunction.getCitRfidFunction().readBlock(nextRead.sector, nextRead.block,nextRead.keyA, self);
                                    } else {
                                        // reply to remote server
                                        remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(readCmdHelp.getCmdReply()));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception while recording or chaining sends the
                                    // read-error code instead of a partial reply.
                                    remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer("\25" + "1"));// read error
                                    break;
                                }
                            }while(false);
                        }
                    });
                }
            };
            // Starts the chain with the first entry. Later reads are issued only from the callback
            // above, which passes itself again so the reads run one after another.
            ReadBlockInfo firstRead = readCmdHelp.getNextRead();
            citFunction.getCitRfidFunction().readBlock(firstRead.sector, firstRead.block, firstRead.keyA, readCallback);
        }while (false);
        return ret;
    }
}
