/*
 * Names the three output pins that GPIOManager exports as outputs and writes through setGpoValue,
 * each mapped to its sysfs pin number.
 */
package com.mirerel.gpio;

public enum  GPO implements GPIO {
    /**
     * GPO引脚0
     */
    GPO_0(0),
    /**
     * GPO引脚1
     */
    GPO_1(1),
    /**
     * GPO引脚2
     */
    GPO_2(2);
    private final int value;
    GPO(int value){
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
                return 96;
            case 1:
                return 97;
            default:
                return 103;

        }
    }

    /**
     * Any value other than 0 or 1 maps to GPO_2.
     */
    public static GPO valueOf(int value) {
        switch (value){
            case 0:
                return GPO_0;
            case 1:
                return GPO_1;
            default:
                return GPO_2;

        }
    }
}
