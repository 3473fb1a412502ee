package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The trial: past chapter 1 an unbought chapter stops the game and shows PurchaseForm.
 *
 * Ending the MIDlet: PA.quitGame calls notifyDestroyed, which in MicroEmulator goes to
 * Common.notifyDestroyed. That calls System.exit only when the emulator was started with --quit;
 * Headless without it (as Emu.start) starts its Launcher MIDlet instead, so the test JVM lives on
 * and an ended PA shows as MIDlet.destroyed set and the Launcher as the current MIDlet.
 *
 * Each test starts from a fresh PA: the first from Emu.start, the next ones through
 * Common.initMIDlet, the emulator's own restart, with the same in-memory RMS.
 */
public class PurchaseTest {
    private static PA pa;
    /** The music playing as the game walks into chapter 2. */
    private static Player music;

    @Before
    public void freshStart() throws Exception {
        if (pa == null) {
            pa = Emu.start();
        } else {
            endGame();
            RecordStore.deleteRecordStore("pabuy");
            pa = nextStart();
        }
    }

    @Test
    public void quitOnThePurchaseFormEndsTheMIDlet() {
        PurchaseForm form = walkIntoChapterTwo();
        assertEquals("the music is stopped", Player.PREFETCHED, music.getState());

        fire(form, "exitCommand");
        assertEnded(pa);
    }

    @Test
    public void buyingThroughTheStandInFailsAndItsOkEndsTheMIDlet() {
        PurchaseForm form = walkIntoChapterTwo();
        fire(form, "actionCommand");
        Emu.waitFor("the failure form", () -> Emu.current(pa) != form && Emu.current(pa) instanceof PurchaseForm);
        PurchaseForm failed = (PurchaseForm) Emu.current(pa);
        assertEquals(6, (int) Emu.get(failed, "stage"));
        assertEquals(0, pa.unlocked[0]);

        fire(failed, "actionCommand");
        assertEnded(pa);
    }

    @Test
    public void aSendThatGoesThroughUnlocksTheChapterForThisAndTheNextStart() throws Exception {
        List<TextMessage> sent = new ArrayList<>();
        ConnectorAdapter sms = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new DeliveringConnection(name, sent);
            }
        };
        ImplFactory.registerGCF("sms", sms);
        try {
            PurchaseForm form = walkIntoChapterTwo();
            fire(form, "actionCommand");
            Emu.waitFor("the success form", () -> Emu.current(pa) != form && Emu.current(pa) instanceof PurchaseForm);
        } finally {
            ImplFactory.unregistedGCF("sms", sms);
        }
        PurchaseForm thanks = (PurchaseForm) Emu.current(pa);
        assertEquals(4, (int) Emu.get(thanks, "stage"));
        assertEquals(1, sent.size());
        assertEquals("sms://5550100", sent.get(0).getAddress());
        assertTrue(sent.get(0).getPayloadText(), sent.get(0).getPayloadText().endsWith("062"));
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0}, pa.unlocked);

        // OK goes back to the game, which runs on in chapter 2.
        fire(thanks, "actionCommand");
        Emu.waitFor("the game again", () -> Emu.current(pa) == pa.gameScreen);
        Emu.waitFor("walking in stage 2", () -> field("menuState") == 153 && field("stage") == 2);
        // Out to stage 10 and back into stage 2: it does not ask again.
        walk(Emu.RIGHT, 10);
        Emu.waitFor("walking in stage 10", () -> field("menuState") == 153);
        walk(Emu.LEFT, 2);
        Emu.waitFor("walking in stage 2", () -> field("menuState") == 153);
        assertFalse(pa.showPurchase);
        assertSame(pa.gameScreen, Emu.current(pa));

        // The next start reads the purchase back from pabuy.
        endGame();
        PA next = nextStart();
        assertNotSame(pa, next);
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0}, next.unlocked);
        pa = next;
    }

    /**
     * From the main menu: a new game (stage 1, chapter 1), out to stage 10, then into stage 2,
     * the first stage of chapter 2. Neither stage 1 nor stage 10 asks; stage 2 shows the form.
     */
    private static PurchaseForm walkIntoChapterTwo() {
        Emu.newGame(pa.gameScreen);
        assertEquals(1, field("stage"));
        // Next to the west exit of stage 1 (tile 0,6), which leads to stage 10.
        Emu.set(pa.gameScreen, "playerX", 1 * 16 - 192);
        walk(Emu.LEFT, 10);
        Emu.waitFor("walking in stage 10", () -> field("menuState") == 153);
        assertFalse(pa.showPurchase);
        // Next to the west exit of stage 10 (tile 0,2), which leads to stage 2; no random battle.
        Emu.set(pa.gameScreen, "stepCount", 0);
        Emu.set(pa.gameScreen, "playerX", 1 * 16 - 192);
        Emu.set(pa.gameScreen, "playerY", 2 * 16 - 172);
        pa.gameScreen.music = music = musicPlaying();
        Thread frames = pa.shouTi;
        walk(Emu.LEFT, 2);
        Emu.waitFor("the purchase form", () -> Emu.current(pa) instanceof PurchaseForm);
        assertTrue(pa.showPurchase);
        // Play stops: the frame thread ends.
        Emu.waitFor("the frame thread ends", () -> !frames.isAlive());
        PurchaseForm form = (PurchaseForm) Emu.current(pa);
        assertEquals(5, (int) Emu.get(form, "stage"));
        return form;
    }

    private static void walk(int key, int toStage) {
        for (int i = 0; i < 20 && field("stage") != toStage; i++) {
            Emu.press(key);
        }
        assertEquals(toStage, field("stage"));
    }

    private static int field(String name) {
        return (int) Emu.get(pa.gameScreen, name);
    }

    /** Fires a form's command the way the emulator does when its soft key is pressed. */
    private static void fire(PurchaseForm form, String commandField) {
        Command command = Emu.get(form, commandField);
        assertNotNull(commandField, command);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, form);
    }

    private static void assertEnded(PA midlet) {
        Emu.waitFor("the MIDlet ends", () -> destroyed(midlet) && MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(PA.running);
    }

    private static boolean destroyed(MIDlet midlet) {
        try {
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends the current PA if it still runs, and waits for its frame thread. */
    private static void endGame() throws InterruptedException {
        if (!destroyed(pa)) {
            Thread frames = pa.shouTi;
            pa.quitGame();
            if (frames != null) {
                frames.join(30000);
            }
        }
    }

    /** Starts PA again in the same emulator, as its Launcher does. */
    private static PA nextStart() {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emu.waitFor("PA starts again", () -> MIDletBridge.getCurrentMIDlet() instanceof PA
                && MIDletBridge.getCurrentMIDlet() != old
                && Emu.current((PA) MIDletBridge.getCurrentMIDlet()) != null);
        return (PA) MIDletBridge.getCurrentMIDlet();
    }

    /** A music player that reports STARTED until it is stopped. */
    private static Player musicPlaying() {
        int[] state = {Player.STARTED};
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getState":
                            return state[0];
                        case "stop":
                            state[0] = Player.PREFETCHED;
                            return null;
                        case "getMediaTime":
                        case "getDuration":
                        case "setMediaTime":
                            return 0L;
                        default:
                            return null;
                    }
                });
    }

    /** Test-only SMS connection that delivers every message it is given. */
    private static final class DeliveringConnection implements MessageConnection {
        private final String address;
        private final List<TextMessage> sent;

        DeliveringConnection(String address, List<TextMessage> sent) {
            this.address = address;
            this.sent = sent;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            return new TextMessage() {
                private String text;
                private String addr = to;

                public String getPayloadText() {
                    return text;
                }

                public void setPayloadText(String text) {
                    this.text = text;
                }

                public String getAddress() {
                    return addr;
                }

                public void setAddress(String addr) {
                    this.addr = addr;
                }

                public Date getTimestamp() {
                    return null;
                }
            };
        }

        public void send(Message message) {
            sent.add((TextMessage) message);
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() {
            return null;
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }
}
