/*
 * Declares RFID tag access: checking a tag UID, and reading or writing sector and block data with
 * a key string, with results delivered through callbacks that carry the sector, block and a result
 * code.
 */
package com.elmeno.nquire350main;

public interface ICitRfidFunction {

    boolean isCurrTag(String tagUid);

    interface IReadCallback {
        void onRead(int sector, int block, int readResult, byte[][] data);
    }

    void readBlock(int sector, int block, String aKey, IReadCallback readCallback);
    void readSector(int sector, String aKey, IReadCallback readCallback);

    interface IWriteCallback {
        void onWrite(int sector, int block, int writeResult);
    }

    void writeBlock(int sector, int block, String aKey, byte[] data, IWriteCallback writeCallback);
}
