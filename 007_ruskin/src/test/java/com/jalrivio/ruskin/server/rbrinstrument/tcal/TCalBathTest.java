package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.server.ServerTestSupport;
import com.jalrivio.ruskin.stubs.instruments.TCalBath;

import org.junit.jupiter.api.Test;

/**
 * The bath server's command handler against the bath and SPRT stand-in on this machine: the
 * connection check the server makes before it adds a bath, then set point, flags, temperatures
 * and duty cycle as its update thread reads them.
 */
class TCalBathTest {

    @Test
    void handlerChecksAndDrivesTheBath() throws Exception {
        ServerTestSupport.setUp();
        TCalBath bath = new TCalBath(0, 0);
        TCalSocketCommandHandler handler = new TCalSocketCommandHandler("localhost", bath.getBathPort(), bath.getSprtPort());
        try {
            assertTrue(handler.isSPRTSocketARealSPRTSocket());
            assertTrue(handler.isBathSocketARealBathSocket());

            handler.setSetPoint(25.5);
            handler.enableCooler(true);
            assertEquals(25.5, handler.retrieveSetPointfromBath(), 1e-9);
            assertTrue(handler.isCoolerEnabled());
            double bathTemperature = handler.retrieveTempfromBath();
            assertTrue(bathTemperature > 20.0 && bathTemperature < 25.5, "warming towards the set point: " + bathTemperature);
            assertEquals(100, handler.retrieveDutyCycleFromBath());
            assertEquals(bathTemperature, handler.retrieveTempfromSPRT() + 0.01, 0.5);
        } finally {
            handler.getBathSocket().close();
            handler.getSPRTSocket().close();
            bath.stop();
        }
    }
}
