/*
 * Lets GPIOManager build sysfs commands for inputs, outputs and lights alike.
 */
package com.mirerel.gpio;

public interface GPIO {
    /**
     * @return shell命令时，需要的数字下标值
     */
    int getPinValue();
}
