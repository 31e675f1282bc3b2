/*
 * Holds the Bluetooth GATT UUID strings for the station's standard and custom services and
 * characteristics, and a static table that maps each one to a readable label. The static
 * initializer fills the table once from the public constants, and lookup reads it to turn a UUID
 * string into a name, falling back to a caller-supplied default for any UUID it doesn't know.
 */
package com.dravelor.weatherstation_v.api;

import java.util.HashMap;

/**
 * GATT service and characteristic UUIDs used by the weather station, with readable names.
 */
public class WeatherStationAttributes {
    // Device Information Service
    public static String BLE_SVC_DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Bluetooth SIG characteristics, written as 16-bit IDs inside the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static String BLE_ATTR_FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    public static String BLE_ATTR_HARDWARE_REVISION = "00002a27-0000-1000-8000-00805f9b34fb";
    public static String MANUFACTURER_NAME_CHAR = "00002a29-0000-1000-8000-00805f9b34fb";
    public static String MODEL_NAME_CHAR = "00002a24-0000-1000-8000-00805f9b34fb";
    
    public static String BLE_SVC_BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String BLE_ATTR_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    
    /**
     * The custom service and its characteristics share every UUID group except the first. All
     * constants are lowercase, which matches the output of java.util.UUID.toString().
     */
    public static String BLEWS_SVC_BLE_WEATHER_STATION = "74e7fe00-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_COMMAND = "74e78e03-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_LOGGER_DATA = "74e78e04-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_DEVICE_INFORMATION = "74e78e02-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_INDOOR_AND_CH1_TO_3_TH_DATA = "74e78e10-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA = "74e78e11-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_CH4_TO_7_TH_DATA = "74e78e14-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_CH4_TO_7_EXTRA_TEMPERATURE_DATA = "74e78e15-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_CH8_TO_11_TH_DATA = "74e78e18-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_CH8_TO_11_EXTRA_TEMPERATURE_DATA = "74e78e19-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_PRESSURE_DATA = "74e78e20-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_WIND_DATA = "74e78e24-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_RAINFALL_DATA = "74e78e28-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_SETTINGS_DATA = "74e78e2c-c6a4-11e2-b7a9-0002a5d5c51b";
    public static String BLEWS_ATTR_SOIL_DATA = "74e78e30-c6a4-11e2-b7a9-0002a5d5c51b";

    /**
     * Each of the 22 constants gets one entry. The keys are the strings the constants held at
     * class load, so reassigning one of these non-final fields later leaves the old string as the
     * key.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    static {
        // Device Information Service
        attributes.put(BLE_SVC_DEVICE_INFORMATION, "Device Info Primiary Service");
        attributes.put(BLE_SVC_BATTERY_SERVICE, "Battery level service");
        attributes.put(BLE_ATTR_BATTERY_LEVEL, "Battery level characteristic");
        attributes.put(BLE_ATTR_FIRMWARE_REVISION, "Firmware Revision String characteristic");
        attributes.put(BLE_ATTR_HARDWARE_REVISION, "Hardware Revision String characteristic");
        
        attributes.put(BLEWS_SVC_BLE_WEATHER_STATION, "Primiary Service");
        attributes.put(BLEWS_ATTR_DEVICE_INFORMATION, "Device info");
        attributes.put(BLEWS_ATTR_COMMAND, "Command or Reply");
        attributes.put(BLEWS_ATTR_LOGGER_DATA, "Logger data");
        attributes.put(BLEWS_ATTR_INDOOR_AND_CH1_TO_3_TH_DATA, "INDOOR_AND_CH1_TO_3 Basic TH data");
        attributes.put(BLEWS_ATTR_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA, "INDOOR_AND_CH1_TO_3 Extra temperature");
        attributes.put(BLEWS_ATTR_CH4_TO_7_TH_DATA, "CH4-7 TH");
        attributes.put(BLEWS_ATTR_CH4_TO_7_EXTRA_TEMPERATURE_DATA, "CH4-7 extra temperature");
        attributes.put(BLEWS_ATTR_CH8_TO_11_TH_DATA, "CH8-11 TH data");
        attributes.put(BLEWS_ATTR_CH8_TO_11_EXTRA_TEMPERATURE_DATA, "CH8-11 extra temperature ");
        attributes.put(BLEWS_ATTR_PRESSURE_DATA, "Pressure data");
        attributes.put(BLEWS_ATTR_RAINFALL_DATA, "Rain data");
        // The settings characteristic is labelled "Time data", so lookup returns that label for
        // BLEWS_ATTR_SETTINGS_DATA.
        attributes.put(BLEWS_ATTR_SETTINGS_DATA, "Time data");
        attributes.put(BLEWS_ATTR_WIND_DATA, "Wind data");
        attributes.put(BLEWS_ATTR_SOIL_DATA, "Soil data");
        
        attributes.put(MANUFACTURER_NAME_CHAR, "Manufacturer Name String characteristic");
        attributes.put(MODEL_NAME_CHAR, "Model Number String characteristic");
    }

    /**
     * Uses an exact, case-sensitive string match, so an uppercase form such as "0000180F-..."
     * misses and returns defaultName. A null uuid also gets defaultName, because HashMap allows a
     * null key and none is stored here. defaultName may itself be null.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
