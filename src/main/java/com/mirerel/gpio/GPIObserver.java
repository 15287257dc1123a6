package com.mirerel.gpio;

/**
 * 这是IO口观察者接口。
 */
public interface GPIObserver {
    /**
     * 当GPI引脚的状态发生改变时调用此方法。
     *
     * @param gpi 发生状态改变的GPI引脚。
     * @param gpioValue GPI引脚的新状态值。
     */
    void onGpiValueChanged(GPI gpi, GpioValue gpioValue);
}
