/*
 * Holds the pieces GPIOManager joins into shell commands; for example, ECHO, a pin number and
 * EXPORT give echo 40 > /sys/class/gpio/export.
 */
package com.mirerel.gpio;

public class Constant {
    public static final String TOKEN="token";

    public static final String ETH0="eth0";
    public static final String ECHO = "echo ";
    public static final String CAT = "cat /sys/class/gpio/gpio";
    public static final String EXPORT = " > /sys/class/gpio/export";
    public static final String UNEXPORT=" > /sys/class/gpio/unexport";
    public static final String GPIO=" > /sys/class/gpio/gpio";
    /**
     * Written to a pin's direction file to make it an output or an input.
     */
    public static final String OUT = "out";
    public static final String IN = "in";
    public static final String DIRECTION = "/direction";
    public static final String VALUE = "/value";

}
