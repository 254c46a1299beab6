package selsavan;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;
import static selsavan.Phone.*;

/**
 * Job 11: a level file comes whole from a resource stream that hands it over 100 bytes a read, as
 * a phone's stream may. The emulator and the game run in a loader of their own that gives such
 * streams.
 */
public class LevelLoadTest {
    /**
     * Boots the emulator and the game inside a class loader that defines each application and
     * emulator class itself. The loader also caps every resource read at 100 bytes. Because of
     * this the game's level loading must loop over short reads. After New Game starts level 1, the
     * loaded tile map must match the tail of the level file byte for byte.
     */
    @Test
    public void loadsTheWholeLevelFromShortReads() throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        // Classes are defined here, not by the parent, so that the game's classes belong to this
        // loader and their resource lookups come back through getResourceAsStream below.
        ClassLoader phone = new ClassLoader(system) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    URL url = system.getResource(name.replace('.', '/') + ".class");
                    // Classes from the JDK's runtime image, with the jrt protocol, and names the
                    // system loader cannot find go to the parent as usual.
                    if (url == null || url.getProtocol().equals("jrt")) {
                        return super.loadClass(name, resolve);
                    }
                    // Reads the class bytes from the same place the system loader would use, then
                    // defines them in this loader under the lock for that name taken above.
                    try (InputStream in = url.openStream()) {
                        byte[] code = in.readAllBytes();
                        return defineClass(name, code, 0, code.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }

            public InputStream getResourceAsStream(String name) {
                InputStream in = system.getResourceAsStream(name);
                return in == null ? null : new FilterInputStream(in) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read returns at most 100 bytes, even when the caller asks for more.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        // Code that asks for the context loader gets this loader too.
        Thread.currentThread().setContextClassLoader(phone);
        System.setProperty("java.awt.headless", "true");
        // Started by reflection so that the emulator runs from the copies in this loader rather
        // than from the test's own classes. The record stores are kept in memory.
        phone.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--rms", "memory", "--appclassloader", "system", "selsavan.GameMidlet"});
        Class<?> bridge = phone.loadClass("org.microemu.MIDletBridge");
        // Everything is reached by reflection because these objects are instances of classes from
        // the other loader.
        waitFor("the menu", () -> get(call(bridge, null, "getCurrentMIDlet"), "menuCanvas") != null);
        Object midlet = call(bridge, null, "getCurrentMIDlet");
        Object access = call(phone.loadClass("org.microemu.MIDletAccess"),
                call(bridge, null, "getMIDletAccess", midlet), "getDisplayAccess");
        // Pressing 5 on the menu starts New Game at level 1.
        call(phone.loadClass("org.microemu.DisplayAccess"), access, "keyPressed", KEY_5);
        waitFor("level 1 in play", () -> get(midlet, "playCanvas") != null
                && num(get(midlet, "playCanvas"), "start") == 1);

        // The test's own copy of the file, read whole through the normal loader.
        byte[] file = PlayCanvas.class.getResourceAsStream("/1").readAllBytes();
        byte[][] map = (byte[][]) get(get(midlet, "playCanvas"), "levelMap");
        assertEquals(18, map.length);
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        for (byte[] row : map) {
            tiles.write(row);
        }
        // The 18 map rows are joined and must equal the last 18 × 69 = 1242 bytes of the file, so
        // the map is 18 rows of 69 tiles at the file's end.
        assertArrayEquals(Arrays.copyOfRange(file, file.length - 18 * 69, file.length), tiles.toByteArray());
    }

    /**
     * Finds the first public method, inherited ones included, with the given name and number of
     * arguments, then invokes it on target, which is null for static methods. An
     * IllegalStateException naming the method is thrown when none matches.
     */
    private static Object call(Class<?> owner, Object target, String name, Object... arguments) {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                try {
                    return method.invoke(target, arguments);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(name);
    }
}
