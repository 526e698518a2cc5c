package com.jalrivio.ruskin.server.rbrinstrument.logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.Plugins;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The L1 protocol's checksum rules and date decoding, with their failure paths. */
class RBRUtilitiesTest {

    @BeforeAll
    static void setUp() throws Exception {
        Plugins.start();
    }

    @Test
    void checksumsAcceptAnIntactReplyAndRejectACorruptedOne() {
        // A table reply ends in a char that brings the byte sum to 0xA5.
        char[] table = { 0x10, 0x22, 0x7F, 0 };
        table[3] = (char) ((0xA5 - (0x10 + 0x22 + 0x7F)) & 0xFF);
        assertTrue(RBRUtilities.checksum_check(table));
        table[1]++;
        assertFalse(RBRUtilities.checksum_check(table));

        // A streamed record ends in the plain byte sum of what comes before.
        char[] record = { 'T', 'I', 'M', 0x05, (char) ('T' + 'I' + 'M' + 0x05 & 0xFF) };
        assertTrue(RBRUtilities.checksum_check_SingleByte(record));
        record[3] = 0x06;
        assertFalse(RBRUtilities.checksum_check_SingleByte(record));
    }

    @Test
    void datesDecodeFromTheLoggersTextAndShortTextIsRefused() throws Exception {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(RBRUtilities.convertRBRStringToDate("240229235958"));
        assertTrue(c.get(java.util.Calendar.YEAR) == 2024 && c.get(java.util.Calendar.MONTH) == 1
                && c.get(java.util.Calendar.DAY_OF_MONTH) == 29 && c.get(java.util.Calendar.SECOND) == 58);
        assertThrows(RBRIllegalArgumentException.class, () -> RBRUtilities.convertRBRStringToDate("2402292359"));
        assertThrows(RBRIllegalArgumentException.class, () -> RBRUtilities.convertRBRStringToDate("24xx29235958"));
    }
}
