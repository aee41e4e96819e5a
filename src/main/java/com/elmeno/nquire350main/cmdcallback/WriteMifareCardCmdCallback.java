package com.elmeno.nquire350main.cmdcallback;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.ICitRfidFunction;
import com.elmeno.nquire350main.net.RemoteCmdThread;
import com.elmeno.nquire350main.net.RemoteCmdThreadMgr;
import com.elmeno.nquire350main.utils.CommonUtils;
import com.elmeno.nquire350main.utils.NquireLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*

        ID,TRANSACTION_ID:<Cmd list><0x03>

        Cmd list items:
        K<12 chars key A>
        W<sector><block>B<16 bytes binary data>
        W<sector><block>H<32 chars hex data>

        after all the command is executed, reply the remoteserver with the result
        0x06 ...Successful
        0x15 followed by the result of each command, like K0W1 ...a command is failed
        0x15 5 ...The card is not the current card
        0x15 7 ...Invalid command string.

*/
public class WriteMifareCardCmdCallback implements RemoteCmdThread.ICitCmdCallback {
    private static final String NOT_CURR_CARD_REPLY = "\u00155";
    private static final String BAD_CMD_REPLY = "\u00157";
    private Handler citMainThreadHandler = null;

    interface IWriteCmd{
        public byte CMD_TYPE_SET_KEY = 'K';
        public byte CMD_TYPE_WRITE = 'W';
        public byte getType();
        public int getRet();
    }

    private static class SetKeyACmd implements IWriteCmd{
        public String keyA = null;

        public SetKeyACmd(String keyA) {
            this.keyA = keyA;
        }

        @Override
        public byte getType() {
            return CMD_TYPE_SET_KEY;
        }

        @Override
        public int getRet() {
            return 0;
        }
    }

    private static class WriteBlockCmd implements  IWriteCmd{
        public static final byte FORMAT_BIN = 'B';
        public static final byte FORMAT_HEX = 'H';
        public int sector = 0, block = 0;
        public String keyA = null;
        public byte format = FORMAT_BIN;
        public byte[] data = null;
        public int writeRet = -1;

        public WriteBlockCmd(int sector, int block, String keyA, byte format, byte[] data) {
            this.sector = sector;
            this.block = block;
            this.keyA = keyA;
            this.format = format;
            this.data = data;
        }

        @Override
        public byte getType() {
            return CMD_TYPE_WRITE;
        }

        @Override
        public int getRet() {
            return writeRet;
        }
    }

    private static class WriteCmdHelper{
        private int writeIndex = -1;
        private List<IWriteCmd> writeList = null;

        public WriteCmdHelper(@NonNull List<IWriteCmd> writeList) {
            this.writeList = writeList;
        }

        public boolean hasNextCmd(){
            return (writeIndex + 1) < writeList.size();
        }

        public IWriteCmd getNextCmd(){
            writeIndex++;
            return writeIndex < writeList.size() ? writeList.get(writeIndex) : null;
        }

        public boolean hasNextWriteCmd(){
            for (int i = writeIndex + 1; i < writeList.size(); i++) {
                if (writeList.get(i).getType() == IWriteCmd.CMD_TYPE_WRITE)
                    return true;
            }
            return false;
        }

        public IWriteCmd getCurrCmd(){
            return writeIndex < writeList.size() ? writeList.get(writeIndex) : null;
        }

        private String getReply(){
            StringBuilder replyBuilder = new StringBuilder();
            boolean hasError = false;
            for (IWriteCmd v : writeList){
                if (v.getRet() != 0){
                    hasError = true;
                    replyBuilder.append((char)(v.getType())).append('1');
                }else{
                    replyBuilder.append((char)(v.getType())).append('0');
                }
            }
            String reply;
            if (hasError){
                replyBuilder.insert(0, (char) 0x15);
                reply = replyBuilder.toString();
            }else{
                reply = "\u0006";
            }
            return reply;
        }
    }



    @Override
    public int callback(ICitFunction citFunction, CitRuntimeParams citRuntimeParams, byte[] cmd,  RemoteCmdThreadMgr.RemoteCmdSrc remoteCmdSrc) {
        if (cmd.length < 3 || cmd[cmd.length - 1] != 0x03){
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
            return 0;
        }
        int index = -1;
        for (int i = 0; i < cmd.length; i++) {
            if (cmd[i] == ':'){
                index = i;
                break;
            }
        }
        if (index < 2){
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
            return 0;
        }
        String[] tokens = new String(cmd, 2, index - 2).split(",");
        if (tokens.length != 2){
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
            return 0;
        }

        final String cardNr = tokens[0];
        final String transId = tokens[1];
        int subCmdLen = (cmd.length - index - 2);
        if (subCmdLen <= 0){
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
            return 0;
        }

        final List<IWriteCmd> writeCmdList = parseWriteCmd(cmd, index + 1, cmd.length - 1);
        if (writeCmdList == null || writeCmdList.size() <= 0){
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(BAD_CMD_REPLY));
            return 0;
        }

        if (!citFunction.getCitRfidFunction().isCurrTag(cardNr)){
            remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(NOT_CURR_CARD_REPLY));
            return 0;
        }

        if (citMainThreadHandler == null)
            citMainThreadHandler = new Handler();
        final WriteCmdHelper writeCmdHelper = new WriteCmdHelper(writeCmdList);
        //do a write block operation and obtain it result from async callback, then worry about next write operation
        ICitRfidFunction.IWriteCallback writeCallback = new ICitRfidFunction.IWriteCallback() {
            @Override
            public void onWrite(final int sector, final int blockInSector, final int ret) {
                final ICitRfidFunction.IWriteCallback thisCallback = this;
                citMainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            IWriteCmd writeCmdInHelper = writeCmdHelper.getCurrCmd();
                            if (writeCmdInHelper == null || writeCmdInHelper.getType() != IWriteCmd.CMD_TYPE_WRITE)
                                return;
                            final WriteBlockCmd writeBlockCmd = (WriteBlockCmd) writeCmdInHelper;
                            //update the write result of curr block-write command, if it has not been written yet!
                            if ((writeBlockCmd.writeRet >= 0) || (writeBlockCmd.sector != sector) || (writeBlockCmd.block != blockInSector))
                                return;
                            writeBlockCmd.writeRet = ret;

                            if (!writeCmdHelper.hasNextWriteCmd()) {
                                //all cmds have been written, we can reply the result to remote server and output it, we are done
                                String reply = writeCmdHelper.getReply();
                                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(reply));
                                if (reply.charAt(0) == 0x06)
                                    NquireLog.v("Remote write mifare card> " + transId + ":0");
                                else if (reply.charAt(0) == 0x15)
                                    NquireLog.v("Remote write mifare card> " + transId + ":" + reply.substring(1));
                                return;
                            }

                            IWriteCmd cmd;
                            //find next block-write command
                            do {
                                if (!writeCmdHelper.hasNextCmd())
                                    return;
                                cmd = writeCmdHelper.getNextCmd();
                            } while (cmd.getType() != IWriteCmd.CMD_TYPE_WRITE);

                            WriteBlockCmd writeBlockCmdNext = (WriteBlockCmd) cmd;
                            citFunction.getCitRfidFunction().writeBlock(writeBlockCmdNext.sector, writeBlockCmdNext.block, writeBlockCmdNext.keyA, writeBlockCmdNext.data, thisCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        IWriteCmd writeCmdReal = null;
        //find first block-write command
        do{
            if (writeCmdHelper.hasNextCmd() == false) {
                remoteCmdSrc.reply(citRuntimeParams.formatMsgForRemoteServer(writeCmdHelper.getReply()));
                return 0;
            }
            writeCmdReal = writeCmdHelper.getNextCmd();
        }while(writeCmdReal.getType() != IWriteCmd.CMD_TYPE_WRITE);


        WriteBlockCmd writeBlockCmd = (WriteBlockCmd)writeCmdReal;
        citFunction.getCitRfidFunction().writeBlock(writeBlockCmd.sector, writeBlockCmd.block, writeBlockCmd.keyA, writeBlockCmd.data, writeCallback);
        return 0;
    }

    private List<IWriteCmd> parseWriteCmd(byte[] cmdBytes, int start, int end){
        List<IWriteCmd> writeCmdList = new ArrayList<>();
        String keyA = null;
        byte[] data = null;
        boolean contineOp = true;
        int index = start;
        while (contineOp && index < end){
            switch (cmdBytes[index]) {
                case IWriteCmd.CMD_TYPE_SET_KEY: {
                    if (end - index < 13) {
                        writeCmdList = null;
                        contineOp = false;
                        break;
                    }
                    keyA = new String(cmdBytes, index + 1, 12);
                    writeCmdList.add(new SetKeyACmd(keyA));
                    index += 13;
                }
                break;

                case IWriteCmd.CMD_TYPE_WRITE: {
                    int sector = 0;
                    int block = 0;
                    if (keyA == null) {
                        writeCmdList = null;
                        contineOp = false;
                        break;
                    }

                    if (end - index < 4){
                        writeCmdList = null;
                        contineOp = false;
                        break;
                    }

                    sector = cmdBytes[index + 1] - '0';
                    block = cmdBytes[index + 2] - '0';
                    index += 3;
                    byte format = cmdBytes[index++];
                    if (format == WriteBlockCmd.FORMAT_BIN) {
                        if (end - index < 16) {
                            writeCmdList = null;
                            contineOp = false;
                            break;
                        }
                        data = Arrays.copyOfRange(cmdBytes, index, index + 16);
                        index += 16;
                    }else if (format == WriteBlockCmd.FORMAT_HEX) {
                        if (end - index < 32) {
                            writeCmdList = null;
                            contineOp = false;
                            break;
                        }
                        String dataText = new String(cmdBytes, index, 32);
                        data = CommonUtils.hexStringToBytes(dataText);
                        index += 32;
                    }else {
                        writeCmdList = null;
                        contineOp = false;
                        break;
                    }

                    writeCmdList.add(new WriteBlockCmd(sector, block, keyA, format, data));
                }
                break;

                default:
                    writeCmdList = null;
                    contineOp = false;
                    break;
            }
        }
        return writeCmdList;
    }

}
