/*
 * Names the three light pins and maps each to the number GPIOManager puts into sysfs paths;
 * setLightStatus drives the chosen light LOW and the other two HIGH.
 */
package com.mirerel.gpio;

public enum Color implements GPIO {

    /**
     * 红灯
     */
    RED(0),
    /**
     * 绿灯
     */
    GREEN(1),
    /**
     * 蓝灯
     */
    BLUE(2);

    private final int value;

    Color(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return shell命令时，需要的数字下标值
     */
    public int getPinValue() {
        switch (value) {
            case 0:
                return 104;
            case 1:
                return 109;
            default:
                return 110;
        }
    }

    /**
     * Any value other than 0 or 1 maps to BLUE.
     */
    public static Color valueOf(int value) {
        switch (value) {
            case 0:
                return RED;
            case 1:
                return GREEN;
            default:
                return BLUE;
        }
    }
}
