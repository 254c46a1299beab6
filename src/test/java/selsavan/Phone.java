package selsavan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import static org.junit.Assert.fail;

/** The MIDlet in MicroEmulator's headless mode, its keypad and its record stores; one a fork. */
final class Phone {
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameMidlet midlet;
    /** How many times the MIDlet told the emulator it is destroyed. */
    static final AtomicInteger destroyed = new AtomicInteger();

    static GameMidlet start() {
        System.setProperty("java.awt.headless", "true");
        Logger.addAppender(event -> {
            if ("notifyDestroyed".equals(event.getMessage())) {
                destroyed.incrementAndGet();
            }
        });
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "selsavan.GameMidlet"});
        waitFor("the menu", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet
                && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).menuCanvas != null);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Holds a key until the game reaches a state, then lets it go. */
    static void hold(int key, String what, BooleanSupplier until) {
        press(key);
        waitFor(what, until);
        release(key);
    }

    /** The menu canvas once it is on the screen and running. */
    static SelsavanCanvas menu() {
        waitFor("the menu", () -> midlet.playCanvas == null && midlet.menuCanvas != null
                && display().getCurrent() == midlet.menuCanvas && num(midlet.menuCanvas, "stopped") == 0);
        return midlet.menuCanvas;
    }

    /** The level in play once its title has gone, other than the one given. */
    static PlayCanvas play(PlayCanvas other) {
        waitFor("a level in play", () -> midlet.playCanvas != null && midlet.playCanvas != other
                && num(midlet.playCanvas, "start") == 1);
        return midlet.playCanvas;
    }

    /** New Game is the menu's first selection. */
    static PlayCanvas newGame() {
        tap(KEY_5);
        return play(null);
    }

    static void standing(PlayCanvas level) {
        waitFor("the player standing", () -> num(level, "status") == 0);
    }

    /** Holding 6 walks over the extra life and the ten crackers; 4 walks back into the exit. */
    static void finish(PlayCanvas level) {
        hold(KEY_6, "the exit open", () -> num(level, "exitOpen") == 1);
        standing(level);
        hold(KEY_4, "the level complete", () -> num(level, "impact") == 1);
    }

    /** Pauses the level in play and picks Back to Menu, which saves the game. */
    static SelsavanCanvas backToMenu() {
        tap(LEFT_SOFT);
        tap(KEY_8);
        tap(KEY_5);
        return menu();
    }

    /** Picks a level in Free Tour, one step left of New Game while no save exists. */
    static void freeTour(int level) {
        tap(KEY_4);
        tap(KEY_5);
        waitFor("free tour", () -> num(midlet.menuCanvas, "screenState") == 6);
        if (level > 5) {
            tap(KEY_6);
        }
        for (int line = 0; line < (level - 1) % 5; line++) {
            tap(KEY_8);
        }
        tap(KEY_5);
    }

    /** Records a time for the first levels, which unlocks them in Free Tour. */
    static void unlock(int levels) throws Exception {
        for (int level = 1; level <= levels; level++) {
            setBest(level, "ABC", 1000);
        }
    }

    static void setBest(int level, String initials, long time) throws Exception {
        RecordStore store = RecordStore.openRecordStore("a", false);
        byte[] data = GameMidlet.encodeRecord(initials, time);
        store.setRecord(level, data, 0, data.length);
        store.closeRecordStore();
    }

    static String best(int level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("a", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(level)));
        store.closeRecordStore();
        return in.readUTF() + " " + in.readLong();
    }

    /** The saved game: startAt, gotIt, level, lives, playTime (8), itemsLeft, collected; null if none. */
    static byte[] save() {
        try {
            RecordStore store = RecordStore.openRecordStore("b", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    static boolean playing(Object owner, String sound) {
        return (Boolean) get(get(owner, sound), "playing");
    }
}
