package com.dravelor.weatherstation_v.data;

import android.text.format.Time;

/**
 * One stored hour of one channel: the readings the station logged for that hour.
 */
public class History {
	private String deviceAddress;
	private int channel;
	private Time time;
	private float temperature;
	private int humidity;
	private float pressure;

	public History(String deviceAddress, int channel, Time time, float temperature, int humidity, float pressure) {
		this.deviceAddress = deviceAddress;
		this.channel = channel;
		this.time = time;
		this.temperature = temperature;
		this.humidity = humidity;
		this.pressure = pressure;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public int getChannel() {
		return channel;
	}

	public Time getTime() {
		return time;
	}

	public float getTemperature() {
		return temperature;
	}

	public int getHumidity() {
		return humidity;
	}

	public float getPressure() {
		return pressure;
	}

	/**
	 * The reading named by a sensor key ("blews.KEY_TEMPERATURE", "blews.KEY_HUMIDITY" or
	 * "blews.KEY_PRESSURE"); any other key gives Float.MAX_VALUE, which the graph leaves out.
	 */
	public Float getValue(String sensor) {
		if (sensor.equals("blews.KEY_TEMPERATURE")) {
			return temperature;
		} else if (sensor.equals("blews.KEY_HUMIDITY")) {
			return (float) humidity;
		} else if (sensor.equals("blews.KEY_PRESSURE")) {
			return pressure;
		}
		return Float.MAX_VALUE;
	}
}
