import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit: the main menu's right soft key ($exit, view -1) ends the MIDlet. */
public class ExitTest extends GameHarness {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        startToMainMenu();
        assertEquals("Exit", app.common.PharoApp.getRightLabel());
        press(RIGHT_SOFT);
        // No view follows exit, so the wait is on the engine's thread field becoming null.
        waitFor(new Condition() { public boolean holds() throws Exception { return field(app.common.PharoApp.instance, "thread") == null; } });
    }
}
