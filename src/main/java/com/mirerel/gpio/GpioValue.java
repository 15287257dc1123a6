/*
 * Two-level pin state; valueOf(int) turns 0 into LOW and any other number into HIGH.
 */
package com.mirerel.gpio;

public enum GpioValue {
    /**
     * 低电平
     */
    LOW(0),
    /**
     * 高电平
     */
    HIGH(1);

    private final int value;

    GpioValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GpioValue valueOf(int value) {
        switch (value) {
            case 0:
                return LOW;
            default:
                return HIGH;
        }
    }
}
