/*
 * Checks two protocol rules without a session or radio: the D-STAR header CRC against the
 * CRC-16/X.25 check value, and that slow-data positions south of the equator and west of Greenwich
 * come out negative.
 */
package com.norlara.bluedvconnect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Rules under the jobs: the D-STAR header CRC, and positions in slow data. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void theHeaderCrcIsCrcCcittAsDstarUsesIt() {
        // 0x906E is the check value of CRC-16/X.25 for "123456789"
        assertEquals(0x906E, utils.crc16DSTAR("123456789".getBytes(), 9));
        // The bounds 2 and 11 enclose just the nine digits between "xx" and "yy", so the same
        // check value shows the third argument is read as an end index.
        assertEquals(0x906E, utils.crc16DSTAR("xx123456789yy".getBytes(), 2, 11));
    }

    @Test
    public void southernAndWesternPositionsAreNegative() {
        slowData slow = new slowData(RuntimeEnvironment.getApplication());
        slow.slowDavid(new byte[]{0x55, 0x2D, 0x16});
        List<byte[]> halves = Peer.slowData("", "$$CRC0000,N0CALL>API705,DSTAR*:!3351.50S/15112.00W>\r");
        for (byte[] half : halves.subList(8, halves.size())) {
            slow.slowDavid(half);
        }
        // 3351.50S is 33 + 51.50/60 = 33.8583 degrees, negated for south; 15112.00W is 151 + 12/60
        // = 151.2000, negated for west.
        assertEquals("-33.8583", status.getGPSlat());
        assertEquals("-151.2000", status.getGPSlon());
    }
}
