package com.elmeno.nquire350main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.elmeno.mifarecard.MifareClassicCard;
import com.elmeno.nquire350main.utils.CommonConst;
import com.elmeno.nquire350main.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mifare cards: reported to the server, and read and written by its commands. */
@RunWith(RobolectricTestRunner.class)
public class CitRfidTest {
    private static final String UID = "04a23b1c";
    private static final String DATA = "00112233445566778899aabbccddeeff";

    private CitHost host;
    private ServerPeer server;
    private MifareClassicCard card;

    @Before
    public void start() throws Exception {
        host = new CitHost().hostPart();
        host.startScreen();
        server = ServerPeer.connect(host, 9101);
        card = new MifareClassicCard(CommonUtils.hexStringToBytes(UID));
        card.setBlock(4, CommonUtils.hexStringToBytes(DATA));
    }

    @After
    public void stop() {
        host.stop();
    }

    private void showCard() {
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(card.tag());
    }

    private void setRfid(String key, String value) throws Exception {
        host.cit.setRfidParam(new JSONObject().put(key, value).toString());
        host.idle();
    }

    @Test
    public void cardIsReportedWithItsConfiguredBlocks() throws Exception {
        showCard();
        assertEquals("MF" + UID + "\n", server.await("\n"));

        setRfid("Sectors to read", "1:0");
        setRfid("Sector data format", "hex");
        showCard();
        assertEquals("MF" + UID + "," + DATA + "\n", server.await("\n"));
    }

    @Test
    public void wrongKeyOrLostCardShowsItsTextAndSendsNothing() throws Exception {
        setRfid("Sectors to read", "1:0");
        setRfid("Access key A", "A0A1A2A3A4A5");
        showCard();
        server.assertNothingFor(300);
        assertEquals("Access denied", host.screenTexts());

        setRfid("Access key A", "FFFFFFFFFFFF");
        card.remove();
        showCard();
        server.assertNothingFor(300);
        host.idle();
        assertEquals("Incomplete scan, show the card again", host.screenTexts());
    }

    @Test
    public void noCardIsTakenInHttpClientModeOrOutsideIdle() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CommonConst.BROADCAST_ACTION_INTO_PROGRAM_MODE));
        host.idle();
        showCard();
        server.assertNothingFor(300);
        server.send("\u001b\u00f8" + UID + ",FFFFFFFFFFFF:10H\u0003");
        assertEquals("\u00155\n", server.await("\n"));

        server.send("\u001b\u00f3");
        server.assertNothingFor(100);
        host.cit.setProtocolParam(new JSONObject().put("Mode", "HTTP client").toString());
        host.idle();
        showCard();
        host.idle();
        assertFalse(host.activity.getCitRfidFunction().isCurrTag(UID));
    }

    @Test
    public void detectionCommandStopsAndRestartsReporting() throws Exception {
        server.send("\u001b\u00fb0");
        server.assertNothingFor(100);
        showCard();
        server.assertNothingFor(300);
        server.send("\u001b\u00fb1");
        server.assertNothingFor(100);
        showCard();
        assertEquals("MF" + UID + "\n", server.await("\n"));
    }

    @Test
    public void readCommandRepliesTheBlocksOfTheCurrentCard() throws Exception {
        showCard();
        server.await("\n");
        server.send("\u001b\u00f8" + UID + ",FFFFFFFFFFFF:10H\u0003");
        assertEquals("\u0006" + DATA + "\n", server.await("\n"));
        server.send("\u001b\u00f8" + UID + ",FFFFFFFFFFFF:1-H\u0003");
        String zeros = "00000000000000000000000000000000";
        assertEquals("\u0006" + DATA + "," + zeros + "," + zeros + "\n", server.await("\n"));

        server.send("\u001b\u00f8" + "01020304,FFFFFFFFFFFF:10H\u0003");
        assertEquals("\u00155\n", server.await("\n"));
        server.send("\u001b\u00f8" + UID + ",FFFFFFFFFFFF:10X\u0003");
        assertEquals("\u00154\n", server.await("\n"));
        server.send("\u001b\u00f8" + UID + ",FFFFFFFFFFFF:10H");
        assertEquals("\u00157\n", server.await("\n"));
    }

    @Test
    public void writeCommandWritesTheBlockOfTheCurrentCard() throws Exception {
        showCard();
        server.await("\n");
        String newData = "ffeeddccbbaa99887766554433221100";
        server.send("\u001b\u00f9" + UID + ",T1:KFFFFFFFFFFFFW12H" + newData + "\u0003");
        assertEquals("\u0006\n", server.await("\n"));
        assertArrayEquals(CommonUtils.hexStringToBytes(newData), card.block(6));
        // a key after the last block write
        server.send("\u001b\u00f9" + UID + ",T2:KFFFFFFFFFFFFW12H" + DATA + "KFFFFFFFFFFFF\u0003");
        assertEquals("\u0006\n", server.await("\n"));
        assertArrayEquals(CommonUtils.hexStringToBytes(DATA), card.block(6));

        server.send("\u001b\u00f9" + UID + ",T3:KA0A1A2A3A4A5W12H" + newData + "\u0003");
        assertEquals("\u0015K0W1\n", server.await("\n"));
        assertArrayEquals(CommonUtils.hexStringToBytes(DATA), card.block(6));
    }
}
