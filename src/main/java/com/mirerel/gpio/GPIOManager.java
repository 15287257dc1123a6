/*
 * Drives board GPIO lines through sysfs shell commands and turns input changes into observer
 * callbacks. Building the single instance exports every input, output and light pin and sets its
 * direction with root commands, then starts a 50 ms polling task. Each poll reads the four inputs
 * with plain cat commands, compares each with the value last stored, and tells observers of each
 * change on the scheduler thread. release() drops the observers, forgets the instance and stops
 * polling.
 */
package com.mirerel.gpio;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GPIOManager {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set by getInstance() and cleared by release(), so a getInstance() after a release builds and
     * initialises a new manager.
     */
    private static GPIOManager instance;
    // 上次读取到的各输入引脚的值
    private int val_0 = 0;
    private int val_1 = 0;
    private int val_2 = 0;
    private int val_reset = 0;

    /**
     * Read on the scheduler thread and changed by register calls on other threads, or by an
     * observer while it is told; each notification goes over the list as it was when it began.
     */
    private final List<GPIObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Runs only the polling task; runs of one fixed-rate task never overlap, so the stored values
     * are touched by one run at a time.
     */
    private final ScheduledExecutorService scheduler;

    /**
     * All pins are exported and given a direction before polling starts, so the first poll reads
     * exported files; export failures are only logged.
     */
    private GPIOManager() {
        // 使用线程池每50ms轮询一次
        scheduler = Executors.newScheduledThreadPool(3);
        activeGpi(GPI.GPI_0);
        activeGpi(GPI.GPI_1);
        activeGpi(GPI.GPI_2);
        activeGpi(GPI.RESET);
        activeGpo(GPO.GPO_0);
        activeGpo(GPO.GPO_1);
        activeGpo(GPO.GPO_2);
        activeLight(Color.RED);
        activeLight(Color.GREEN);
        activeLight(Color.BLUE);
        startPolling();
    }

    /**
     * The first call runs every export command and blocks until each su process ends.
     */
    public static GPIOManager getInstance() {
        if (instance == null) {
            instance = new GPIOManager();
        }
        return instance;
    }

    /**
     * With a 0 delay the first poll runs at once; a round longer than 50 ms, such as a read
     * waiting out its 3 s timeout, delays the next instead of running beside it.
     */
    private void startPolling() {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Stored values start at 0, the same as LOW, so the first round notifies only for
                // inputs reading HIGH; a failed read also returns LOW.
                int currentValue = getGpioValue(GPI.GPI_0).getValue();
                // The new value is stored before observers are told, so a throwing observer does
                // not get the same change reported again.
                if (currentValue != val_0) {
                    val_0 = currentValue;
                    notifyObservers(GPI.GPI_0, currentValue);
                }
                currentValue = getGpioValue(GPI.GPI_1).getValue();
                if (currentValue != val_1) {
                    val_1 = currentValue;
                    notifyObservers(GPI.GPI_1, currentValue);
                }
                currentValue = getGpioValue(GPI.GPI_2).getValue();
                if (currentValue != val_2) {
                    val_2 = currentValue;
                    notifyObservers(GPI.GPI_2, currentValue);
                }
                currentValue = getGpioValue(GPI.RESET).getValue();
                if (currentValue != val_reset) {
                    val_reset = currentValue;
                    notifyObservers(GPI.RESET, currentValue);
                }
            } catch (Exception e) {
                // Catching keeps the schedule alive, since an exception escaping a
                // scheduleAtFixedRate task stops its later runs; the rest of that round is
                // skipped.
                Log.e(TAG, e.toString());
            }
        }, 0, 50, TimeUnit.MILLISECONDS); // 每50ms轮询一次
    }

    /**
     * 注册观察者。
     *
     * @param observer 观察者实例。
     */
    public void registerObserver(GPIObserver observer) {
        observers.add(observer);
    }

    /**
     * 注销观察者。
     *
     * @param observer 观察者实例。
     */
    public void unregisterObserver(GPIObserver observer) {
        observers.remove(observer);
    }

    /**
     * 注销所有的观察者
     */
    public void unregisterObservers() {
        observers.clear();
    }

    /**
     * 通知所有观察者Gpi状态变化。
     */
    private void notifyObservers(GPI gpi, int value) {
        // Runs on the scheduler thread, so a slow observer delays the next poll.
        for (GPIObserver observer : observers) {
            observer.onGpiValueChanged(gpi, GpioValue.valueOf(value));
        }
    }

    /**
     * 设置Gpo状态
     *
     * @param gpo   输出引脚
     * @param value 待设置的值
     */
    public void setGpoValue(GPO gpo, GpioValue value) {
        // Limits public writes to GPO pins, while setGpioValue accepts any GPIO.
        setGpioValue(gpo, value);
    }

    /**
     * 获取gpio的状态
     *
     * @param gpio 待获取值的引脚
     * @return gpio的状态 高电平或低电平
     */
    public GpioValue getGpioValue(GPIO gpio) {
        // For GPI_0 (pin value 40) this is cat /sys/class/gpio/gpio40/value, run without su.
        String cmd = Constant.CAT.concat(String.valueOf(gpio.getPinValue())).concat(Constant.VALUE);
        GpioValue state = GpioValue.LOW;
        Process process = null;
        try {
            // 使用普通权限的shell命令
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Each line overwrites the state, so the last wins: 0 gives LOW, any other integer
            // HIGH; a non-numeric line throws and keeps the earlier state.
            while ((line = reader.readLine()) != null) {
                state = Integer.parseInt(line) == 0 ? GpioValue.LOW : GpioValue.HIGH;
            }
            // SDK 26及以上等待进程结束时设置超时
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Output is read to its end before waiting, so the process cannot block on a full
                // pipe; the timed wait's result is not used.
                process.waitFor(3, TimeUnit.SECONDS);
            } else {
                process.waitFor();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            // Closes the process's streams, and ends it if the wait gave up.
            if (process != null) {
                process.destroy();
            }
        }
        return state;
    }

    /**
     * 控制灯的状态
     *
     * @param color 要控制的灯，同一时刻只能开一个灯
     */
    public void setLightStatus(Color color) {
        // The other two lines go HIGH before the chosen one goes LOW, so two are never LOW
        // together mid-switch; a null color throws NullPointerException here.
        switch (color) {
            case RED:
                setGpioValue(Color.GREEN, GpioValue.HIGH);
                setGpioValue(Color.BLUE, GpioValue.HIGH);
                setGpioValue(Color.RED, GpioValue.LOW);
                break;
            case GREEN:
                setGpioValue(Color.RED, GpioValue.HIGH);
                setGpioValue(Color.BLUE, GpioValue.HIGH);
                setGpioValue(Color.GREEN, GpioValue.LOW);
                break;
            case BLUE:
                setGpioValue(Color.RED, GpioValue.HIGH);
                setGpioValue(Color.GREEN, GpioValue.HIGH);
                setGpioValue(Color.BLUE, GpioValue.LOW);
                break;
            default:
                setGpioValue(Color.RED, GpioValue.HIGH);
                setGpioValue(Color.BLUE, GpioValue.HIGH);
                setGpioValue(Color.GREEN, GpioValue.HIGH);
                break;
        }
    }

    public void release() {
        unregisterObservers();
        instance = null;
        // shutdown() lets a running poll finish but starts no new one; pins stay exported.
        scheduler.shutdown();
    }

    /**
     * 设置Gpio的状态
     *
     * @param gpio  引脚
     * @param value 待设置的状态值
     */
    void setGpioValue(final GPIO gpio, GpioValue value) {
        // For GPO_0 set HIGH this builds echo 1 > /sys/class/gpio/gpio96/value, run through su by
        // exec().
        String cmd = Constant.ECHO.concat(value == GpioValue.HIGH ? "1" : "0").concat(Constant.GPIO).concat(String.valueOf(gpio.getPinValue())).concat(Constant.VALUE);
        exec(cmd);
    }

    /**
     * 激活（暴露到用户空间）输入引脚
     *
     * @param gpi 输入引脚（对当前开发板而言）
     */
    void activeGpi(GPI gpi) {
        String cmd = Constant.ECHO.concat(String.valueOf(gpi.getPinValue())).concat(Constant.EXPORT);
        // Direction is written only when exec() reports success, which it does whenever su ran,
        // even if the export failed in the shell.
        if (!exec(cmd)) {
            Log.e(TAG, "Gpio active failed: ".concat(gpi.toString()));
        } else {
            cmd = Constant.ECHO.concat(Constant.IN).concat(Constant.GPIO).concat(String.valueOf(gpi.getPinValue())).concat(Constant.DIRECTION);
            if (!exec(cmd)) {
                Log.e(TAG, "Gpio set direction failed: ".concat(gpi.toString()));
            }
        }
    }

    /**
     * 激活（暴露到用户空间）输出引脚
     *
     * @param gpo 输出引脚（对当前开发板而言）
     */
    void activeGpo(GPO gpo) {
        String cmd = Constant.ECHO.concat(String.valueOf(gpo.getPinValue())).concat(Constant.EXPORT);
        if (!exec(cmd)) {
            Log.e(TAG, "Gpio active failed: ".concat(gpo.toString()));
        } else {
            // Same steps as activeGpi but with direction out, so setGpioValue can drive the pin.
            cmd = Constant.ECHO.concat(Constant.OUT).concat(Constant.GPIO).concat(String.valueOf(gpo.getPinValue())).concat(Constant.DIRECTION);
            if (!exec(cmd)) {
                Log.e(TAG, "Gpio set direction failed: ".concat(gpo.toString()));
            }
        }
    }

    /**
     * 激活（暴露到用户空间）灯引脚
     *
     * @param color 灯引脚（对当前开发板而言）
     */
    void activeLight(Color color) {
        String cmd = Constant.ECHO.concat(String.valueOf(color.getPinValue())).concat(Constant.EXPORT);
        if (!exec(cmd)) {
            Log.e(TAG, "Gpio active failed: ".concat(color.toString()));
        } else {
            cmd = Constant.ECHO.concat(Constant.OUT).concat(Constant.GPIO).concat(String.valueOf(color.getPinValue())).concat(Constant.DIRECTION);
            if (!exec(cmd)) {
                Log.e(TAG, "Gpio set direction failed: ".concat(color.toString()));
            }
        }
    }

    /**
     * 执行命令
     *
     * @param cmd 命令
     * @return true/false
     */
    boolean exec(String cmd) {
        // true only means the su process took the command and ended; the command's own result is
        // not checked.
        try {
            // 使用设备的 Root权限
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
            // No newline or exit is written; the command runs only when su reads end of input
            // after close, and the call waits for it, so that successive commands run in order.
            dataOutputStream.writeBytes(cmd);
            dataOutputStream.flush();
            dataOutputStream.close();
            process.waitFor();
            process.destroy();
            // false comes only from an exception while starting su, writing or waiting.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
