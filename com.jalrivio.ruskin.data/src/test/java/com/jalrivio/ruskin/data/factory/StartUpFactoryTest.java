/*
 * Checks that a factory start is refused when the factory sign-in server rejects the stored
 * password. The test points the authentication URL at a FactorySignIn server, stores a password
 * and the authentication flag, and puts master mode on the command line before it runs the
 * start-up check. The command line singleton and the stored password outlive the test, so the
 * finally block resets both and stops the server.
 */
package com.jalrivio.ruskin.data.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrivio.ruskin.common.CommandLine;
import com.jalrivio.ruskin.data.DataTestSupport;
import com.jalrivio.ruskin.data.preferences.PreferenceConstants;
import com.jalrivio.ruskin.stubs.factory.FactorySignIn;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * Factory mode begins behind the factory sign-in: with its stand-in (which refuses), a factory
 * start with a stored password leaves the factory jobs locked.
 */
class StartUpFactoryTest {

    @Test
    void factoryStartIsRefusedBySignIn() throws Exception {
        IPreferenceStore store = DataTestSupport.store();
        FactorySignIn signIn = new FactorySignIn(0);
        try {
            // The URL is built from the port the server reports, so the test needs no fixed port.
            store.setValue(PreferenceConstants.FACTORY_AUTHENTICATION_URL,
                    "http://localhost:" + signIn.getPort() + FactorySignIn.PATH);
            store.setValue(PreferenceConstants.FACTORY_PASSWORD, "secret");
            store.setValue(PreferenceConstants.FACTORY_AUTHENTICATION, true);
            CommandLine.getSingleton().setCurrentCommandLine(new String[] { CommandLine.MASTERMODE });

            StartUpFactory.checkEnableFactory();

            // After the refusal the stored authentication flag is cleared, and the same password
            // no longer validates.
            assertFalse(store.getBoolean(PreferenceConstants.FACTORY_AUTHENTICATION));
            assertFalse(StartUpFactory.validatePassword("secret"));
        } finally {
            // An empty argument array takes master mode off the shared command line again for
            // later tests.
            CommandLine.getSingleton().setCurrentCommandLine(new String[0]);
            store.setToDefault(PreferenceConstants.FACTORY_PASSWORD);
            signIn.stop();
        }
    }
}
