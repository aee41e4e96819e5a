/*
 * Stand-in for a Mifare Classic 1K card and the platform's tag service (the hidden
 * android.nfc.INfcTag) that talks to it: 16 sectors of 4 blocks kept in memory, key A in each
 * sector trailer. It answers transceive as the card does: authenticate with key A (0x60) succeeds
 * only with that sector's key, read (0x30) gives the 16 bytes of a block in the authenticated
 * sector, write (0xA0) stores them there; once removed, every command reports the tag lost.
 * tag() makes the android.nfc.Tag (NfcA with SAK 0x08, MifareClassic) a reader receives. Its
 * technology is marked connected from the start, since Robolectric's BasicTagTechnology.connect
 * does not mark it and MifareClassic checks it.
 */
package com.elmeno.mifarecard;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class MifareClassicCard extends INfcTag.Stub {
    private static final int SECTORS = 16;
    private static final int BLOCKS_PER_SECTOR = 4;

    private final byte[] uid;
    private final byte[][] blocks = new byte[SECTORS * BLOCKS_PER_SECTOR][];
    private int authenticatedSector = -1;
    private volatile boolean present = true;

    /** A card with key A FFFFFFFFFFFF in every sector. */
    public MifareClassicCard(byte[] uid) {
        this(uid, new byte[]{-1, -1, -1, -1, -1, -1});
    }

    public MifareClassicCard(byte[] uid, byte[] keyA) {
        this.uid = uid.clone();
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new byte[16];
            if (i % BLOCKS_PER_SECTOR == BLOCKS_PER_SECTOR - 1) {
                // sector trailer: key A, access bits, key B
                System.arraycopy(keyA, 0, blocks[i], 0, 6);
                blocks[i][6] = (byte) 0xff;
                blocks[i][7] = 0x07;
                blocks[i][8] = (byte) 0x80;
                blocks[i][9] = 0x69;
                Arrays.fill(blocks[i], 10, 16, (byte) 0xff);
            }
        }
    }

    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x04, 0x00});
        Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[]{nfcA, new Bundle()}, 1, 0, this);
        tag.setConnectedTechnology(TagTechnology.MIFARE_CLASSIC);
        return tag;
    }

    public synchronized byte[] block(int index) {
        return blocks[index].clone();
    }

    public synchronized void setBlock(int index, byte[] data) {
        blocks[index] = data.clone();
    }

    /** The card leaves the field. */
    public void remove() {
        present = false;
    }

    @Override
    public synchronized TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        if (!present) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        int block = data.length > 1 ? data[1] & 0xff : -1;
        int sector = block / BLOCKS_PER_SECTOR;
        if (block < 0 || block >= blocks.length) {
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
        switch (data[0]) {
            case 0x60:
                byte[] trailer = blocks[sector * BLOCKS_PER_SECTOR + BLOCKS_PER_SECTOR - 1];
                boolean keyOk = data.length == 12 && Arrays.equals(Arrays.copyOfRange(data, 6, 12), Arrays.copyOf(trailer, 6));
                authenticatedSector = keyOk ? sector : -1;
                return new TransceiveResult(keyOk ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, new byte[0]);
            case 0x30:
                if (sector != authenticatedSector) {
                    return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                }
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, blocks[block].clone());
            case (byte) 0xA0:
                if (sector != authenticatedSector || data.length != 18) {
                    return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                }
                blocks[block] = Arrays.copyOfRange(data, 2, 18);
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
            default:
                return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return present;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int connect(int nativeHandle, int technology) {
        return present ? 0 : -5;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return connect(nativeHandle, TagTechnology.MIFARE_CLASSIC);
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC};
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return false;
    }

    @Override
    public NdefMessage ndefRead(int nativeHandle) {
        return null;
    }

    @Override
    public int ndefWrite(int nativeHandle, NdefMessage msg) {
        return -1;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return -1;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return false;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return -1;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }
}
