/*
 * Checks the wire format used to ask for buses and to read their positions. A request built by
 * RouteCodec must match a fixed byte table. A reply parsed by MessageHeader must yield its type,
 * route, direction and one EconomicRecord per '|'-separated record. A record with too few '#'
 * fields still parses but is marked invalid.
 */
package com.mx.aldador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The binary bus request and the bus-position reply.
 */
@RunWith(RobolectricTestRunner.class)
public class BusProtocolTest {

    @Test
    public void busRequestBytes() {
        String request = RouteCodec.encodeRouteRequest("9774d56d682e549c", 57, 1, new int[]{245}, null, (short) 1,
                new LatLng(21.12549, -101.6867));
        int[] expected = {0x21, 0x39, 0x37, 0x37, 0x34, 0x64, 0x35, 0x36, 0x64, 0x36, 0x38, 0x32, 0x65, 0x35, 0x34,
                0x39, 0x63, 0x21, 0x59, 0x21, 0x4f, 0x7f, 0x31, 0x21, 0x31, 0x74, 0xbe, 0x32, 0x34, 0x35, 0x2c, 0x1e};
        assertEquals(expected.length, request.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("byte " + i, expected[i], request.charAt(i) & 0xFF);
        }
    }

    @Test
    public void busReplyRecords() {
        String record = "1234#850#6#2112000#10168000#90#30#245#1#22#0#U-1234#5#17#24#14#30#05#1#3#0#2024-05-17 14:30:05#0#0";
        // The reply holds two 24-field records and then a trailer after the U+001E separator. The
        // second record differs only by 1240 in place of 1234.
        String reply = "!0004" + record + "|" + record.replace("1234", "1240") + "|\u001e245,1";
        MessageHeader header = new MessageHeader(reply);
        assertEquals(1, header.getType());

        RouteInfo info = header.toRouteInfo();
        // Route 245 and direction 1 are expected from the trailer at the end of the reply.
        assertEquals(245, info.getRouteId());
        assertEquals(1, info.getDirection());
        List<EconomicRecord> buses = info.getVehicles();
        assertEquals(2, buses.size());
        EconomicRecord bus = buses.get(0);
        assertEquals(1234, bus.unitNumber);
        assertEquals(850, bus.distanceMeters);
        // The fourth and fifth fields, 2112000 and 10168000, are expected back as 21.12 and
        // -101.68 degrees.
        assertEquals(21.12, bus.position.latitude, 1e-9);
        assertEquals(-101.68, bus.position.longitude, 1e-9);
        assertEquals(245, bus.heading);
        assertEquals(1, bus.subType);
        assertEquals("U-1234", bus.label);
        // The date-time comes out reformatted, not as it appears in the record.
        assertEquals("05/17/24 14:30:05", bus.dateTime);
        assertEquals(3, bus.occupancy);
        assertEquals("U-1240", buses.get(1).label);
    }

    @Test
    public void recordCutShortIsNotValid() {
        // Only the first 15 of a full record's 24 fields. The label in field 12 is still read, but
        // the record is flagged not valid.
        String record = "1234#850#6#2112000#10168000#90#30#245#1#22#0#U-1234#5#17#24";
        EconomicRecord bus = new MessageHeader("!0004" + record + "|\u001e245,1").toRouteInfo().getVehicles().get(0);
        assertEquals("U-1234", bus.label);
        assertFalse(bus.valid);
    }
}
