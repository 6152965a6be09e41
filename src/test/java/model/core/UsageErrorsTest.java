/*
 * Starts the program wrongly in three ways and checks that each expected message appears in what
 * it printed.
 */
package model.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import model.Runs;

/** What the program says when it is started wrongly. */
class UsageErrorsTest {

    @Test
    void noArgument() {
        assertTrue(Runs.main().contains("Wrong parameters given. Quitting."));
    }

    @Test
    void missingConfigurationFile() throws Exception {
        // process merges standard error into the returned text, so the message is found on either
        // stream.
        assertTrue(Runs.process("input/no_such_file.cfg").contains("Configuration file not found. Aborting reading."));
    }

    @Test
    void unknownObserverNoObserverAndMissingInitialisationFile() throws Exception {
        // One one-year run yields all three messages: the only observer named is unknown, which
        // leaves the model with none, and the initialisation file does not exist.
        String printed = Runs.main(Runs.copy(Runs.SKYLARK, "Model_observers list_of_strings nonsense",
                "World_initialisationFilename string input/no_such_file.txt", "World_length integer 1").toString());
        assertTrue(printed.contains("Unrecognised model observer: nonsense"));
        assertTrue(printed.contains("Model execution without observer."));
        assertTrue(printed.contains("Initialisation file not found. Aborting reading."));
    }
}
