/*
 * Reads MIFARE Classic cards over Android NFC and turns each accepted tag into a message for the
 * remote servers, with optional sound and listener feedback. The NFC reader callback forwards each
 * tag to the main-thread handler. There onDetectTag checks the work status and settings, records
 * the current tag and snapshots the settings. The card I/O then runs on the dedicated "cit rfid"
 * HandlerThread. Results come back to the main thread for sending, sounds and
 * NewTagOperationListener calls. readBlock, readSector and writeBlock use the same worker thread,
 * so start() must run before any of them or before a tag arrives, and resume()/pause() turn tag
 * delivery on and off.
 */
package com.elmeno.nquire350main.device;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;

import com.elmeno.nquire350main.CitRuntimeParams;
import com.elmeno.nquire350main.ICitFunction;
import com.elmeno.nquire350main.ICitRfidFunction;
import com.elmeno.nquire350main.R;
import com.elmeno.nquire350main.utils.CommonUtils;
import com.elmeno.nquire350main.utils.NquireLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CitRfid implements ICitRfidFunction {
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Tag of the last accepted card, or null. Set only by onDetectTag on the main thread; read and
     * write jobs copy it at call time, so a job already queued keeps the card it was queued for.
     */
    private MifareClassic currMifareClass = null;

    private CitRuntimeParams citRuntimeParams = null;
    private ICitFunction citFunction = null;

    /**
     * Worker thread and its handler for all blocking card I/O, created by start() and cleared by
     * stop(); the main-thread handler carries results, sounds and listener calls.
     */
    private HandlerThread citRfidThread = null;
    private Handler citRfidThdHandler = null;
    private Handler citMainThdHandler = null;

    // NFC
    private PendingIntent nfcPendingIntent = null;
    private Context mContext = null;
    private NfcAdapter nfcAdapter = null;
    private Activity mActivity = null;


    // New Tag operation listener
    private NewTagOperationListener newTagOperationListener = null;

    // 声音提示
    private SoundPool mSoundPool = null;
    /**
     * Sample IDs returned by SoundPool.load; playPromptSound picks one of them to play.
     */
    private int mStartSound, mEndSound, mErrorSound;

    private enum PromptSound {
        SOUND_START,
        SOUND_END,
        SOUND_ERROR
    }

    /**
     * Builds the main-thread handler, looks up the NFC adapter (logged and left null when the
     * device has none, which turns resume and pause into no-ops) and loads the three prompt sounds
     * into a single-stream pool.
     */
    public CitRfid(@NonNull Activity activity, @NonNull ICitFunction citFunction, @NonNull CitRuntimeParams citRuntimeParams, PendingIntent _nfcPendingIntent) {
        this.citRuntimeParams = citRuntimeParams;
        this.citFunction = citFunction;

        citMainThdHandler = new Handler(Looper.getMainLooper());

        mContext = activity;
        mActivity = activity;
        nfcPendingIntent = _nfcPendingIntent;

        nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (nfcAdapter == null) {
            NquireLog.e("no NFC adapter exists");
        }
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        mStartSound = mSoundPool.load(mContext, R.raw.start, 1);
        mEndSound = mSoundPool.load(mContext, R.raw.end, 1);
        mErrorSound = mSoundPool.load(mContext, R.raw.error, 1);
    }

    /**
     * Calls stop() first, so a repeated start replaces the old worker thread instead of leaving it
     * running.
     */
    public boolean start() {
        stop();

        citRfidThread = new HandlerThread("cit rfid");
        citRfidThread.start();
        citRfidThdHandler = new Handler(citRfidThread.getLooper());

        return true;
    }

    /**
     * quitSafely lets messages already due finish, then the thread is dropped; posting work after
     * this fails until start() is called again.
     */
    public boolean stop() {
        if (citRfidThread != null) {
            citRfidThread.quitSafely();
            citRfidThread = null;
            citRfidThdHandler = null;
        }

        return true;
    }

    /**
     * Needs both the adapter and the pending intent. Reader mode is limited to NFC-A and turns off
     * the platform beep, so the only audible feedback comes from this class's own SoundPool.
     */
    public void resume() {
        if (nfcAdapter != null && nfcPendingIntent != null) {
            nfcAdapter.enableForegroundDispatch(mActivity, nfcPendingIntent, null, null);
            nfcAdapter.enableReaderMode(mActivity, new NfcAdapter.ReaderCallback() {
                        @Override
                        public void onTagDiscovered(Tag tag) {
                            // Logs process, thread and user IDs, which show that this callback
                            // runs off the main thread; that is why the tag is posted to the main
                            // handler before onDetectTag touches shared state.
                            NquireLog.d(LOG_TAG, "onTagDiscovered " + "pid:" + Process.myPid() + " tid:" + Process.myTid() + " uid:" + Process.myUid());
                            if (tag != null) {
                                // 转发到CIT主线程
                                runOnCitMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDetectTag(tag);
                                    }
                                });
                            }
                        }
                    }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    null);
        }
    }

    /**
     * Undoes resume(): reader mode and foreground dispatch are turned off for the activity.
     */
    public void pause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(mActivity);
            nfcAdapter.disableForegroundDispatch(mActivity);
        }
    }

    public void setNewTagOperationListener(NewTagOperationListener listener) {
        newTagOperationListener = listener;
    }

    @Override
    public boolean isCurrTag(String cardNum) {
        return currMifareClass != null && cardNum != null ?
                cardNum.equalsIgnoreCase(CommonUtils.ByteArrayToHexString(currMifareClass.getTag().getId())) : false;
    }


    @Override
    public void readBlock(int sector, int block_in_sector, String keyA, @NonNull IReadCallback readCallback) {
        // Taken now, on the caller's thread, so a tag change before the job runs does not redirect
        // it.
        MifareClassic mifareClassic = currMifareClass;

        runOnCitRfidThread(new Runnable() {
            @Override
            public void run() {
                int readRet = 1;
                byte[][] retBytesArray = null;

                try {
                    // When any of these checks fails, readRet keeps its starting value of 1 and
                    // the callback gets no data.
                    if (mifareClassic != null && sector >= 0 && keyA != null && !keyA.isEmpty()) {
                        byte[] keyABytes = CommonUtils.hexStringToBytes(keyA);
                        if (keyABytes == null) {
                            readRet = 2;
                        } else if (sector >= mifareClassic.getSectorCount()) {
                            readRet = 3;
                        } else if (block_in_sector >= 0) {
                            if (block_in_sector >= mifareClassic.getBlockCountInSector(sector)) {
                                readRet = 4;
                            } else {
                                try {
                                    mifareClassic.connect();
                                    if (mifareClassic.authenticateSectorWithKeyA(sector, keyABytes)) {
                                        // Absolute block number is the sector's first block plus
                                        // the offset; on a 1K card sector 2 starts at block 8, so
                                        // block_in_sector 1 reads block 9.
                                        byte[] readBytes = mifareClassic.readBlock(mifareClassic.sectorToBlock(sector) + block_in_sector);
                                        // Any length other than 16 leaves readRet at 1 with no
                                        // data.
                                        if (readBytes.length == 16) {
                                            retBytesArray = new byte[1][];
                                            retBytesArray[0] = readBytes;
                                            readRet = 0;
                                        }
                                    }
                                } catch (Exception e) {
                                    retBytesArray = null;
                                    e.printStackTrace();
                                } finally {
                                    // close the tech
                                    try {
                                        // Every path that connected closes again here, so the next
                                        // job can connect on its own.
                                        mifareClassic.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            try {
                                mifareClassic.connect();
                                if (mifareClassic.authenticateSectorWithKeyA(sector, keyABytes)) {
                                    // The sector's last block, the trailer holding keys and access
                                    // bits, is skipped: a 4-block sector returns blocks 0 to 2.
                                    int readblockCount = mifareClassic.getBlockCountInSector(sector) - 1;
                                    retBytesArray = new byte[readblockCount][];
                                    boolean hasError = false;
                                    int firstReadBlock = mifareClassic.sectorToBlock(sector);

                                    for (int i = 0; i < readblockCount; i++) {
                                        byte[] readBytes = mifareClassic.readBlock(firstReadBlock + i);
                                        if (readBytes.length == 16) {
                                            retBytesArray[i] = readBytes;
                                        } else {
                                            // One short block cancels the whole sector result
                                            // instead of returning a partial array.
                                            hasError = true;
                                            break;
                                        }
                                    }

                                    if (hasError) {
                                        retBytesArray = null;
                                    } else {
                                        readRet = 0;
                                    }
                                }
                            } catch (Exception e) {
                                retBytesArray = null;
                                e.printStackTrace();
                            } finally {
                                // close the tech
                                try {
                                    mifareClassic.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    readRet = 1;
                    retBytesArray = null;
                } finally {
                    // Runs on every path, so the callback is always called exactly once, on the
                    // worker thread, with null data unless readRet is 0.
                    readCallback.onRead(sector, block_in_sector, readRet, retBytesArray);
                }
            }
        });
    }

    @Override
    public void readSector(int sector, String keyA, @NonNull IReadCallback readCallback) {
        // A block index of -1 selects readBlock's whole-sector branch.
        readBlock(sector, -1, keyA, readCallback);
    }

    @Override
    public void writeBlock(int sector, int block_in_sector, String keyA, byte[] data, IWriteCallback writeCallback) {
        MifareClassic mifareClassic = currMifareClass;
        // Copied on the caller's thread, so the caller may reuse its array once this method
        // returns.
        byte[] writeBytes = data == null ? null : Arrays.copyOf(data, data.length);

        runOnCitRfidThread(new Runnable() {
            @Override
            public void run() {
                int writeRet = 1;

                try {
                    if (mifareClassic != null && sector >= 0 && block_in_sector >= 0 && keyA != null && !keyA.isEmpty() &&
                            writeBytes != null && writeBytes.length == 16) {
                        byte[] keyABytes = CommonUtils.hexStringToBytes(keyA);
                        if (keyABytes == null) {
                            writeRet = 2;
                        } else if (sector >= mifareClassic.getSectorCount()) {
                            writeRet = 3;
                        } else if (block_in_sector >= mifareClassic.getBlockCountInSector(sector) - 1) {
                            writeRet = 4;
                        } else {
                            try {
                                mifareClassic.connect();
                                if (mifareClassic.authenticateSectorWithKeyA(sector, keyABytes)) {
                                    mifareClassic.writeBlock(mifareClassic.sectorToBlock(sector) + block_in_sector, writeBytes);
                                    // Reached only when authentication passed and writeBlock
                                    // returned without throwing; a rejected key leaves the result
                                    // at 1.
                                    writeRet = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // close the tech
                                try {
                                    mifareClassic.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    writeRet = 1;
                } finally {
                    writeCallback.onWrite(sector, block_in_sector, writeRet);
                }
            }
        });
    }

    /**
     * 处理接收到的新的TAG
     *
     * @param rfidTag 接收到的RFID TAG
     */
    private void onDetectTag(Tag rfidTag) {
        // Runs on the main thread, posted from the reader callback in resume().
        NquireLog.d(LOG_TAG, "onDetectTag " + "pid:" + Process.myPid() + " tid:" + Process.myTid() + " uid:" + Process.myUid());
        // Tags are ignored unless the device is IDLE or in KEYBOARD status, the mode is not "HTTP
        // client", and new-tag detection is enabled; in that case the current tag is left as it
        // was.
        if ((citFunction.getCitWorkStatus() != ICitFunction.NquireWorkStatus.IDLE
                && citFunction.getCitWorkStatus() != ICitFunction.NquireWorkStatus.KEYBOARD)
                || "HTTP client".equals(citRuntimeParams.mode)
                || !citRuntimeParams.isRfidNewTagDetectionEnable()) {
            return;
        }


        // A null tag clears the current card.
        if (rfidTag == null) {
            currMifareClass = null;
        } else {
            // Tags that are not MIFARE Classic make get() return null, which also clears the
            // current card before returning.
            currMifareClass = MifareClassic.get(rfidTag);
            if (currMifareClass == null) {
                return;
            }

            MifareClassic mifareClassic = currMifareClass;
            // Settings are read here on the main thread, so a settings change later does not
            // affect the read already queued.
            final byte[] keyA = citRuntimeParams.getRfidKeyA();
            final CitRuntimeParams.CitRfidSectorBlockInfo[] sectorBlockInfos = citRuntimeParams.getRfidSectorBlockToRead();
            final CitRuntimeParams.CitRfidCardNumFormat cardNumFormat = citRuntimeParams.getRfidCardNumFormat();
            final boolean sendCardNumOnly = citRuntimeParams.sendRfidCardNumOnly();
            final CitRuntimeParams.CitRfidSectorDataFormat sectorDataFormat = citRuntimeParams.getRfidSectorDataFormat();
            final String sectorDataSeperator = citRuntimeParams.getRfidDataSeperator();
            final String remoteMsgPrefix = citRuntimeParams.getRfidRemoteMsgPrefix();

            runOnCitRfidThread(new Runnable() {
                @Override
                public void run() {
                    // Data blocks read so far, in the order of the configured list.
                    List<MifareClassicBlock> readblockList = new ArrayList<>(); // 读取到的块数字
                    boolean isReadOk = true; // 标识是否读取OK

                    // With card-number-only mode or no configured blocks, the card is never
                    // connected and the list stays empty.
                    if (!sendCardNumOnly && sectorBlockInfos != null && sectorBlockInfos.length > 0) {
                        try {
                            mifareClassic.connect();

                            for (CitRuntimeParams.CitRfidSectorBlockInfo info : sectorBlockInfos) {
                                // Entries with a negative sector or block are skipped without
                                // failing the read.
                                if (info.sector < 0 || info.block < 0) {
                                    continue;
                                }

                                // 有KeyA时进行认证
                                if (keyA != null && !mifareClassic.authenticateSectorWithKeyA(info.sector, keyA)) {
                                    // Reached when a KeyA is set and the card rejects it for this
                                    // sector; with no key configured the block is read without
                                    // authenticating. Either failure ends the loop, so later
                                    // entries are not tried.
                                    onSectorAccessDenied();  // 访问被拒绝，播放声音
                                    isReadOk = false;
                                    break;
                                }

                                // Sector-relative index turned into an absolute block number, as
                                // in readBlock.
                                int firstBlock = mifareClassic.sectorToBlock(info.sector);
                                int blockToRead = firstBlock + info.block;

                                byte[] dataBytes = mifareClassic.readBlock(blockToRead);
                                // A null or short block is treated like a refused sector.
                                if (dataBytes == null || dataBytes.length != 16) {
                                    onSectorAccessDenied();  // 访问被拒绝，播放声音
                                    isReadOk = false;
                                    break;
                                } else {
                                    // Each block is kept with the entry that asked for it.
                                    readblockList.add(new MifareClassicBlock(info, dataBytes));
                                }
                            }
                        } catch (TagLostException e) {
                            // Removing the card mid-read plays the error sound and notifies the
                            // listener; other exceptions only fail the read, with no sound.
                            onTagLost();  // Tag Lost
                            isReadOk = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            isReadOk = false;
                        } finally {
                            // close the tech
                            try {
                                mifareClassic.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // False after a TagLostException or another exception, so a card read only
                    // in part is not sent.
                    if (isReadOk) {
                        // When the list is empty the message holds only the prefix and card
                        // number.
                        byte[] msgBytes = getMifareClassicRemoteMsg(remoteMsgPrefix, rfidTag.getId(), cardNumFormat, readblockList, sectorDataFormat, sectorDataSeperator);
                        sendToRemoteServers(msgBytes);
                        // The success sound and listener call are queued after the send, on the
                        // same main-thread handler.
                        onNewTagRemoteMsgSend();
                    }
                }
            });
        }
    }

    /**
     * Builds prefix, card number and then, only when blocks were read, the separator and each
     * block encoded in the chosen format, with separators between blocks and none after the last.
     */
    private byte[] getMifareClassicRemoteMsg(String rfidRemoteMsgPrefix, byte[] cardNum, CitRuntimeParams.CitRfidCardNumFormat cardNumFormat, List<MifareClassicBlock> readblockList, CitRuntimeParams.CitRfidSectorDataFormat sectorDataFormat, String dataSeperator) {
        boolean isReadOkAndHasData = readblockList != null && readblockList.size() > 0;

        // Capacity estimate: character counts times 3 per byte, plus 80 bytes per 16-byte block (5
        // per byte, room for "\x" escapes). Prefix "RF", 4-byte ID and separator "," give
        // (2+8+1)*3 = 33; two blocks add 160, so 193.
        int msgBufLen = (rfidRemoteMsgPrefix.length() + cardNum.length * 2 + dataSeperator.length()) * 3;
        if (isReadOkAndHasData) {
            msgBufLen += readblockList.size() * 16 * 5;
        }

        // The estimate is fixed at allocation; put() beyond it throws BufferOverflowException.
        ByteBuffer msgBuf = ByteBuffer.allocate(msgBufLen);

        msgBuf.put(rfidRemoteMsgPrefix.getBytes());

        // HEXADECIAML sends the ID as hex text (4 bytes become 8 characters); BINARY sends the raw
        // ID bytes.
        switch (cardNumFormat) {
            case HEXADECIAML:
                msgBuf.put(CommonUtils.ByteArrayToHexString(cardNum).getBytes());
                break;
            case BINARY:
                msgBuf.put(cardNum);
                break;
        }

        if (isReadOkAndHasData) {
            byte[] dataSeperatorBytes = dataSeperator.getBytes();
            msgBuf.put(dataSeperatorBytes);

            switch (sectorDataFormat) {
                // HEX turns each block into 32 hex characters.
                case HEX:
                    for (int i = 0; i < readblockList.size(); i++) {
                        msgBuf.put(CommonUtils.ByteArrayToHexString(readblockList.get(i).data).getBytes());
                        if (i < readblockList.size() - 1) msgBuf.put(dataSeperatorBytes);
                    }
                    break;
                // HEX_ESCAPES writes each block as 16 escape sequences of 4 characters each.
                case HEX_ESCAPES:
                    for (int i = 0; i < readblockList.size(); i++) {
                        msgBuf.put(ByteArrayToHexEscapesString(readblockList.get(i).data).getBytes());
                        if (i < readblockList.size() - 1) msgBuf.put(dataSeperatorBytes);
                    }
                    break;
                case BINARY:
                    for (int i = 0; i < readblockList.size(); i++) {
                        msgBuf.put(readblockList.get(i).data);
                        if (i < readblockList.size() - 1) msgBuf.put(dataSeperatorBytes);
                    }
                    break;
                // NO_WRAP keeps line breaks out of the output, so each 16-byte block becomes 24
                // Base64 characters.
                case BASE64:
                    for (int i = 0; i < readblockList.size(); i++) {
                        msgBuf.put(android.util.Base64.encode(readblockList.get(i).data, android.util.Base64.NO_WRAP));
                        if (i < readblockList.size() - 1) msgBuf.put(dataSeperatorBytes);
                    }
                    break;
            }
        }

        ((Buffer) msgBuf).flip();

        // After flip() the limit is the number of bytes written, so the copy holds only the
        // message and not the unused capacity.
        byte[] retBytes = new byte[msgBuf.limit()];
        msgBuf.get(retBytes);

        return retBytes;
    }

    /**
     * Writes each byte as "\x" plus two hex digits, except 0x0A, which becomes "\n"; bytes
     * 0x41,0x0A give "\x41\n".
     */
    private String ByteArrayToHexEscapesString(byte[] inarray) {
        StringBuilder retBuilder = new StringBuilder();

        for (int i = 0; i < inarray.length; i++) {
            if (inarray[i] != 0x0A) {
                retBuilder.append("\\x").append(CommonUtils.ByteArrayToHexString(inarray, i, 1));
            } else {
                retBuilder.append("\\n");
            }
        }

        return retBuilder.toString();
    }

    /**
     * Queued on the main thread, which is where the citFunction send call is made.
     */
    private void sendToRemoteServers(byte[] msg) {
        runOnCitMainThread(new Runnable() {
            @Override
            public void run() {
                citFunction.sendMsg2RemoteServers(msg);
            }
        });
    }

    /**
     * The sound is queued again by playPromptSound, so it plays after this runnable returns, i.e.
     * after the listener call.
     */
    private void onNewTagRemoteMsgSend() {
        runOnCitMainThread(new Runnable() {
            @Override
            public void run() {
                playPromptSound(PromptSound.SOUND_END); // 播放声音

                if (newTagOperationListener != null) {
                    newTagOperationListener.onNewTagRemoteMsgSend();
                }
            }
        });
    }

    /**
     * Error sound plus listener notice for a card lost mid-read.
     */
    private void onTagLost() {
        runOnCitMainThread(new Runnable() {
            @Override
            public void run() {
                playPromptSound(PromptSound.SOUND_ERROR); // 播放声音

                if (newTagOperationListener != null) {
                    newTagOperationListener.onTagLost();
                }
            }
        });
    }

    /**
     * Error sound plus listener notice for a refused or unreadable block.
     */
    private void onSectorAccessDenied() {
        runOnCitMainThread(new Runnable() {
            @Override
            public void run() {
                playPromptSound(PromptSound.SOUND_ERROR); // 播放声音

                if (newTagOperationListener != null) {
                    newTagOperationListener.onSectorAccessDenied();
                }
            }
        });
    }

    /**
     * The enable flag is read when the sound runnable runs, not when it was requested. Volume is
     * full on both channels, priority 0, no loop, normal rate.
     */
    private void playPromptSound(PromptSound sound) {
        runOnCitMainThread(new Runnable() {
            @Override
            public void run() {
                if (citRuntimeParams.isRfidPromptSoundEnable()) {  // 播放声音
                    switch (sound) {
                        case SOUND_START:
                            mSoundPool.play(mStartSound, 1, 1, 0, 0, 1f);
                            break;
                        case SOUND_END:
                            mSoundPool.play(mEndSound, 1, 1, 0, 0, 1f);
                            break;
                        case SOUND_ERROR:
                            mSoundPool.play(mErrorSound, 1, 1, 0, 0, 1f);
                            break;
                    }
                }
            }
        });
    }


    /**
     * Every listener, sound and server call goes through this handler, so all of them run on the
     * main thread in posting order.
     */
    private void runOnCitMainThread(Runnable runnable) {
        citMainThdHandler.post(runnable);
    }

    /**
     * Needs the handler from start(); it is null before start() and after stop().
     */
    private void runOnCitRfidThread(Runnable runnable) {
        citRfidThdHandler.post(runnable);
    }

    /**
     * Callbacks are always called on the main thread, one per finished tag: success, refused
     * sector, or lost tag.
     */
    public interface NewTagOperationListener {
        void onNewTagRemoteMsgSend();

        void onSectorAccessDenied();

        void onTagLost();
    }

    /**
     * A configured sector/block entry paired with the 16 bytes read for it.
     */
    private class MifareClassicBlock {
        public CitRuntimeParams.CitRfidSectorBlockInfo info;
        public byte[] data;

        public MifareClassicBlock(CitRuntimeParams.CitRfidSectorBlockInfo i, byte[] d) {
            info = i;
            data = d;
        }
    }
}
