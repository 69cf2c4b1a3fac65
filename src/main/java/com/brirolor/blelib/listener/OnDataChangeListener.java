/*
 * Declares the callbacks that deliver parsed health data: sleep results, daily and live step
 * totals, heart rate, blood oxygen, blood pressure, sleep data, battery level and water intake.
 * Each arrives as a bean or as plain values.
 */
package com.brirolor.blelib.listener;

import com.brirolor.blelib.bean.BloodOxygenBean;
import com.brirolor.blelib.bean.BloodPressureBean;
import com.brirolor.blelib.bean.DayStepBean;
import com.brirolor.blelib.bean.DrinkWaterBean;
import com.brirolor.blelib.bean.HeartRateBean;
import com.brirolor.blelib.bean.SleepCwmBean;
import com.brirolor.blelib.bean.SleepResultBean;

import java.util.List;

public interface OnDataChangeListener {
    /**
     * Receives the whole list of sleep results in one call, not one result at a time.
     */
    void onSleepResultChange(List<SleepResultBean> sleepResultBeanList);

    void onDayStepChange(DayStepBean dayStepBean);

    /**
     * 实时步数数据
     *
     * @param step     总步数
     * @param distance 里程
     * @param calories 卡路里
     */
    void onRealTimeStepChange(int step, int distance, int calories);

    void onHRChange(HeartRateBean heartRateBean);

    void onBOChange(BloodOxygenBean bloodOxygenBean);

    void onBPChange(BloodPressureBean bloodPressureBean);

    void sleepCwmDataResult(SleepCwmBean sleepCwmBean);

    /**
     * The battery level arrives as a plain int.
     */
    void deviceBattery(int battery);

    void onDrinkWaterChange(DrinkWaterBean drinkWaterBean);

}
