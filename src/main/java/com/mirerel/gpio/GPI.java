/*
 * Names the four input pins that GPIOManager polls, each mapped to the number in its sysfs path;
 * changes reach observers tagged with these constants.
 */
package com.mirerel.gpio;

public enum  GPI implements GPIO {
    /**
     * GPI引脚0
     */
    GPI_0(0),
    /**
     * GPI引脚1
     */
    GPI_1(1),
    /**
     * GPI引脚2
     */
    GPI_2(2),
    /**
     * 复位键
     */
    RESET(3);

    private final int value;
    GPI(int value){
        this.value=value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return shell命令时，需要的数字下标值
     */
    public int getPinValue(){
        switch (value){
            case 0:
                return 40;
            case 1:
                return 41;
            case 2:
                return 42;
            default:
                return 95;
        }
    }

    /**
     * Any value other than 0, 1 or 2 maps to RESET.
     */
    public static GPI valueOf(int value) {
        switch (value){
            case 0:
                return GPI_0;
            case 1:
                return GPI_1;
            case 2:
                return GPI_2;
            default:
                return RESET;
        }
    }
}
