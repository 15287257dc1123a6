/*
 * Tests GPIOManager against per-pin files under the folder named by the GPIO_SYSFS environment
 * variable, where each pin N has a gpioN folder holding direction and value files. Each test wipes
 * that folder before asking for the singleton, so the files it reads back must come from that
 * manager's export. Input changes are written straight into value files, and observers are awaited
 * through queues with timeouts. Each test releases the singleton afterward so the next one gets a
 * fresh manager.
 */
package com.mirerel.gpio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs GPIOManager against the stand-in board of stubs/, whose sysfs folder GPIO_SYSFS names.
 */
@RunWith(RobolectricTestRunner.class)
public class GPIOManagerTest {
    /**
     * If GPIO_SYSFS is unset, getenv returns null and the File constructor throws
     * NullPointerException, failing class initialization.
     */
    private static final File SYSFS = new File(System.getenv("GPIO_SYSFS"));

    private GPIOManager manager;

    @Before
    public void setUp() {
        // Deleting first means any direction file found later was written by the manager created
        // on the next line.
        delete(SYSFS);
        manager = GPIOManager.getInstance();
    }

    @After
    public void tearDown() {
        // Releasing lets the following getInstance build a new manager, as the release test checks
        // with assertNotSame.
        GPIOManager.getInstance().release();
    }

    @Test
    public void startExportsEveryPinWithItsDirection() {
        for (GPI gpi : GPI.values()) {
            assertEquals(gpi.toString(), "in", read(gpi, "direction"));
        }
        for (GPO gpo : GPO.values()) {
            assertEquals(gpo.toString(), "out", read(gpo, "direction"));
        }
        for (Color color : Color.values()) {
            assertEquals(color.toString(), "out", read(color, "direction"));
        }
        assertSame(manager, GPIOManager.getInstance());
    }

    @Test
    public void everyObserverIsToldOfEachInputChangeUntilUnregistered() throws Exception {
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        GPIObserver firstObserver = (gpi, value) -> first.add(gpi + " " + value);
        manager.registerObserver(firstObserver);
        manager.registerObserver((gpi, value) -> second.add(gpi + " " + value));
        for (GPI gpi : GPI.values()) {
            write(gpi, "1");
            // Changes reach observers through background polling, so the test waits up to two
            // seconds; a timeout yields null and fails the comparison.
            assertEquals(gpi + " HIGH", first.poll(2, TimeUnit.SECONDS));
            assertEquals(gpi + " HIGH", second.poll(2, TimeUnit.SECONDS));
        }
        manager.unregisterObserver(firstObserver);
        write(GPI.GPI_1, "0");
        assertEquals("GPI_1 LOW", second.poll(2, TimeUnit.SECONDS));
        manager.unregisterObservers();
        write(GPI.GPI_1, "1");
        Thread.sleep(500);
        // An empty LinkedBlockingQueue prints as "[]", so this checks that neither observer heard
        // the last write.
        assertEquals("[] []", first + " " + second);

        // an observer that unregisters itself when told leaves the next one told
        manager.registerObserver(new GPIObserver() {
            @Override
            public void onGpiValueChanged(GPI gpi, GpioValue value) {
                // Removing itself during notification must not stop the observer registered after
                // it from being told.
                manager.unregisterObserver(this);
            }
        });
        manager.registerObserver((gpi, value) -> second.add(gpi + " " + value));
        write(GPI.GPI_1, "0");
        assertEquals("GPI_1 LOW", second.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void setGpoValueWritesOneForHighAndZeroForLow() {
        manager.setGpoValue(GPO.GPO_1, GpioValue.HIGH);
        assertEquals("1", read(GPO.GPO_1, "value"));
        manager.setGpoValue(GPO.GPO_1, GpioValue.LOW);
        assertEquals("0", read(GPO.GPO_1, "value"));
    }

    @Test
    public void getGpioValueIsHighForNonzeroAndLowOtherwise() {
        write(GPI.GPI_2, "5");
        assertEquals(GpioValue.HIGH, manager.getGpioValue(GPI.GPI_2));
        write(GPI.GPI_2, "0");
        assertEquals(GpioValue.LOW, manager.getGpioValue(GPI.GPI_2));
        write(GPI.GPI_2, "high");
        // A value that does not parse as a number, such as "high", is expected to read as LOW,
        // like zero.
        assertEquals(GpioValue.LOW, manager.getGpioValue(GPI.GPI_2));
        // A lambda GPIO with pin 7 has no exported file, and reading it is expected to give LOW
        // rather than throw.
        assertEquals(GpioValue.LOW, manager.getGpioValue(() -> 7));
    }

    @Test
    public void setLightStatusTurnsOnOneLightAtATime() {
        for (Color on : Color.values()) {
            manager.setLightStatus(on);
            for (Color light : Color.values()) {
                // Lights are active-low: with GREEN chosen, GREEN reads "0" while RED and BLUE
                // read "1".
                assertEquals(on + " " + light, light == on ? "0" : "1", read(light, "value"));
            }
        }
    }

    @Test
    public void releaseStopsPollingAndTheNextManagerExportsAgain() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        manager.registerObserver((gpi, value) -> heard.add(gpi + " " + value));
        manager.release();
        Thread.sleep(300); // a poll already running when release() is called may still end
        manager.registerObserver((gpi, value) -> heard.add(gpi + " " + value));
        write(GPI.GPI_0, "1");
        // Neither observer should be told, including the one registered after release.
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));

        delete(SYSFS);
        GPIOManager next = GPIOManager.getInstance();
        assertNotSame(manager, next);
        assertEquals("out", read(Color.BLUE, "direction"));
    }

    @Test
    public void lookUpsMapIndexesToMembersAndPins() {
        assertEquals(GPI.GPI_2, GPI.valueOf(2));
        assertEquals(GPI.RESET, GPI.valueOf(9));
        assertEquals(95, GPI.valueOf(9).getPinValue());
        assertEquals(41, GPI.GPI_1.getPinValue());
        assertEquals(GPO.GPO_1, GPO.valueOf(1));
        // Indexes with no member of their own still map to one: -1 gives GPO_2, 7 gives BLUE, and
        // -3 gives HIGH.
        assertEquals(GPO.GPO_2, GPO.valueOf(-1));
        assertEquals(103, GPO.GPO_2.getPinValue());
        assertEquals(96, GPO.GPO_0.getPinValue());
        assertEquals(Color.GREEN, Color.valueOf(1));
        assertEquals(Color.BLUE, Color.valueOf(7));
        assertEquals(110, Color.BLUE.getPinValue());
        assertEquals(104, Color.RED.getPinValue());
        assertEquals(GpioValue.LOW, GpioValue.valueOf(0));
        assertEquals(GpioValue.HIGH, GpioValue.valueOf(-3));
    }

    private static File file(GPIO gpio, String name) {
        // For example, GPI_1 on pin 41 maps to SYSFS/gpio41/direction.
        return new File(SYSFS, "gpio" + gpio.getPinValue() + "/" + name);
    }

    private static String read(GPIO gpio, String name) {
        try {
            return new String(Files.readAllBytes(file(gpio, name).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // Returning the exception text instead of throwing puts the I/O error into the failed
            // assertion's message.
            return e.toString();
        }
    }

    private static void write(GPIO gpio, String value) {
        try {
            Files.write(file(gpio, "value").toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write ends the test at once rather than leaving the pin unchanged.
            throw new AssertionError(e);
        }
    }

    private static void delete(File file) {
        // listFiles returns null for plain files and missing paths, so deleting an absent folder
        // does nothing. Children go first because File.delete cannot remove a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
