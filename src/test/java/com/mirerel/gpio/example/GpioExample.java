package com.mirerel.gpio.example;

import com.mirerel.gpio.Color;
import com.mirerel.gpio.GPIOManager;
import com.mirerel.gpio.GPO;
import com.mirerel.gpio.GpioValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app using the library does, under Robolectric and the stand-in board of stubs/; not part
 * of the default test run (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class GpioExample {

    @Test
    public void run() throws InterruptedException {
        GPIOManager manager = GPIOManager.getInstance();
        manager.registerObserver((gpi, value) -> System.out.println("input " + gpi + " is " + value));

        manager.setLightStatus(Color.GREEN);
        System.out.println("light GREEN on, RED and BLUE off");
        manager.setGpoValue(GPO.GPO_0, GpioValue.HIGH);
        System.out.println("output GPO_0 set HIGH, reads back " + manager.getGpioValue(GPO.GPO_0));

        // The wait time comes from the system property example.seconds, which defaults to 10.
        int seconds = Integer.getInteger("example.seconds", 10);
        System.out.println("waiting " + seconds + " s for inputs: write 1 or 0 to gpio40/value (GPI_0) in "
                + System.getenv("GPIO_SYSFS"));
        // Multiplying by 1000L keeps the product a long, so a large seconds value does not
        // overflow int.
        Thread.sleep(seconds * 1000L);
        // Releasing stops input polling so nothing keeps running after the test.
        manager.release();
        System.out.println("released");
    }
}
