/*
 * Checks the lookup from a GATT UUID string to a display name. Each of the 22 listed constants
 * must map to its exact name. Anything else returns the default the caller passes, including a
 * listed UUID in upper case and null.
 */
package com.dravelor.weatherstation_v.api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The names of the GATT UUIDs. */
public class WeatherStationAttributesTest {
    @Test
    public void lookupNamesEachListedUuidAndDefaultsOtherwise() {
        // Each pair holds a constant and its expected name, compared with equals, so spelling and
        // trailing spaces count, as in "CH8-11 extra temperature ".
        String[][] names = {
                {WeatherStationAttributes.BLE_SVC_DEVICE_INFORMATION, "Device Info Primiary Service"},
                {WeatherStationAttributes.BLE_SVC_BATTERY_SERVICE, "Battery level service"},
                {WeatherStationAttributes.BLE_ATTR_BATTERY_LEVEL, "Battery level characteristic"},
                {WeatherStationAttributes.BLE_ATTR_FIRMWARE_REVISION, "Firmware Revision String characteristic"},
                {WeatherStationAttributes.BLE_ATTR_HARDWARE_REVISION, "Hardware Revision String characteristic"},
                {WeatherStationAttributes.BLEWS_SVC_BLE_WEATHER_STATION, "Primiary Service"},
                {WeatherStationAttributes.BLEWS_ATTR_DEVICE_INFORMATION, "Device info"},
                {WeatherStationAttributes.BLEWS_ATTR_COMMAND, "Command or Reply"},
                {WeatherStationAttributes.BLEWS_ATTR_LOGGER_DATA, "Logger data"},
                {WeatherStationAttributes.BLEWS_ATTR_INDOOR_AND_CH1_TO_3_TH_DATA, "INDOOR_AND_CH1_TO_3 Basic TH data"},
                {WeatherStationAttributes.BLEWS_ATTR_INDOOR_AND_CH1_TO_3_EXTRA_TEMPERATURE_DATA, "INDOOR_AND_CH1_TO_3 Extra temperature"},
                {WeatherStationAttributes.BLEWS_ATTR_CH4_TO_7_TH_DATA, "CH4-7 TH"},
                {WeatherStationAttributes.BLEWS_ATTR_CH4_TO_7_EXTRA_TEMPERATURE_DATA, "CH4-7 extra temperature"},
                {WeatherStationAttributes.BLEWS_ATTR_CH8_TO_11_TH_DATA, "CH8-11 TH data"},
                {WeatherStationAttributes.BLEWS_ATTR_CH8_TO_11_EXTRA_TEMPERATURE_DATA, "CH8-11 extra temperature "},
                {WeatherStationAttributes.BLEWS_ATTR_PRESSURE_DATA, "Pressure data"},
                {WeatherStationAttributes.BLEWS_ATTR_RAINFALL_DATA, "Rain data"},
                {WeatherStationAttributes.BLEWS_ATTR_SETTINGS_DATA, "Time data"},
                {WeatherStationAttributes.BLEWS_ATTR_WIND_DATA, "Wind data"},
                {WeatherStationAttributes.BLEWS_ATTR_SOIL_DATA, "Soil data"},
                {WeatherStationAttributes.MANUFACTURER_NAME_CHAR, "Manufacturer Name String characteristic"},
                {WeatherStationAttributes.MODEL_NAME_CHAR, "Model Number String characteristic"},
        };
        for (String[] name : names) {
            // Passing "unknown" as the default makes a missing entry show up as that string rather
            // than as null.
            assertEquals(name[1], WeatherStationAttributes.lookup(name[0], "unknown"));
        }
        // A well-formed UUID that is not in the table falls back to the default.
        assertEquals("unknown", WeatherStationAttributes.lookup("00002a00-0000-1000-8000-00805f9b34fb", "unknown"));
        // An upper-cased copy of a listed UUID misses, so the match is case-sensitive.
        assertEquals("unknown", WeatherStationAttributes.lookup(WeatherStationAttributes.BLEWS_ATTR_COMMAND.toUpperCase(), "unknown"));
        // Null returns the default rather than throwing.
        assertEquals("unknown", WeatherStationAttributes.lookup(null, "unknown"));
    }
}
