/*
 * Plain mutable holder for one day's weather readings, with a getter and a setter per field and no
 * validation or unit conversion, so the code that fills it and the code that reads it must agree
 * on units and code meanings. Unlike CustomizeWatchFaceBean it does not implement Serializable.
 */
package com.brirolor.blelib.bean;

public class DayWeatherBean {
    private int air;//空气质量
    /**
     * Kept as a raw String with no parsing or format check, and it stays null until set.
     */
    private String dataTime;//天气更新时间
    /**
     * This is the only double field, while the other measurements are int or float, so each setter
     * takes exactly its field's type.
     */
    private double grndLevel;//大气压力
    private float humidity;//湿度
    private float rainPop;//降水概率
    /**
     * temp, tempMax and tempMin are separate ints, and nothing enforces tempMin <= temp <=
     * tempMax.
     */
    private int temp;
    private int tempMax;
    private int tempMin;
    private int visibility;//能见度
    /**
     * The int is stored as given, and this class defines no mapping for it.
     */
    private int weatherCode;
    private float windDeg;//风向
    private float windSpeed;//风速

    public int getAir() {
        return air;
    }

    /**
     * Returns null when setDataTime was never called, while the numeric getters return 0 in that
     * case.
     */
    public String getDataTime() {
        return dataTime;
    }

    public double getGrndLevel() {
        return grndLevel;
    }

    public float getHumidity() {
        return humidity;
    }

    public float getRainPop() {
        return rainPop;
    }

    public int getTemp() {
        return temp;
    }

    public int getTempMax() {
        return tempMax;
    }

    public int getTempMin() {
        return tempMin;
    }

    public int getVisibility() {
        return visibility;
    }

    public int getWeatherCode() {
        return weatherCode;
    }

    public float getWindDeg() {
        return windDeg;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public void setAir(int air) {
        this.air = air;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public void setGrndLevel(double grndLevel) {
        this.grndLevel = grndLevel;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setRainPop(float rainPop) {
        this.rainPop = rainPop;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public void setTempMax(int tempMax) {
        this.tempMax = tempMax;
    }

    public void setTempMin(int tempMin) {
        this.tempMin = tempMin;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setWeatherCode(int weatherCode) {
        this.weatherCode = weatherCode;
    }

    public void setWindDeg(float windDeg) {
        this.windDeg = windDeg;
    }

    public void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }
}
