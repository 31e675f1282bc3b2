/*
 * Decodes and builds the station's fixed-length characteristic payloads, and defines sentinel
 * result codes plus flag and state enums. Each record class copies one payload into named fields,
 * and a copy method accepts only its exact byte length, so a rejected payload leaves the earlier
 * values in place. CMD_GENERIC_COMMAND and DATA_SETTINGS also serialise their fields back to
 * bytes. The records are inner classes, not static ones, so creating one needs an enclosing
 * instance, for example new WeatherStationData().new DATA_WIND().
 */
package com.dravelor.weatherstation_v.api;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WeatherStationData {
    
    /**
     * Two-byte result codes. NO_DATA and EMPTY are both -1, so a comparison against either one
     * also matches the other.
     */
    public static int BLEWS_RES_2BYTES_UNDER_RANGE = -1000;
    public static int BLEWS_RES_2BYTES_NO_DATA = -1;
    public static int BLEWS_RES_2BYTES_NOT_AVAILABLE = -3;
    public static int BLEWS_RES_2BYTES_OVER_RANGE = -2;
    public static int BLEWS_RES_2BYTES_EMPTY = -1;

    /**
     * One-byte result codes. EMPTY is -1, while NO_DATA, OVER_RANGE and NOT_AVAILABLE sit at 127,
     * 126 and 125, the top of the signed byte range.
     */
    public static int BLEWS_RES_1BYTES_NO_DATA = 127;
    public static int BLEWS_RES_1BYTES_UNDER_RANGE = -100;
    public static int BLEWS_RES_1BYTES_OVER_RANGE = 126;
    public static int BLEWS_RES_1BYTES_NOT_AVAILABLE = 125;
    public static int BLEWS_RES_1BYTES_EMPTY = -1;
    
    /**
     * Raw two-byte markers in array order. NO_DATA, NOT_AVAILABLE and OVER_RANGE share the first
     * byte 0x7F and differ only in the second, and EMPTY has 0xFF in both bytes. The (byte) casts
     * are needed because 0xFF, 0xFE and 0xFD exceed Java's signed byte maximum of 127.
     */
    public static byte[] BLEWS_RES_2BYTES_ARRAY_NO_DATA = {0x7F, (byte) 0xFF};
    public static byte[] BLEWS_RES_2BYTES_ARRAY_NOT_AVAILABLE = {0x7F, (byte) 0xFD};
    public static byte[] BLEWS_RES_2BYTES_ARRAY_OVER_RANGE = {0x7F, (byte) 0xFE};
    public static byte[] BLEWS_RES_2BYTES_ARRAY_EMPTY = {(byte) 0xFF, (byte) 0xFF};
    
    /**
     * Declaration order fixes each constant's ordinal, so inserting a constant shifts the ordinals
     * of every constant after it.
     */
    public static enum ENUM_SENSOR_STATE{
        BLEWSSensorConnected,
        BLEWSSensorRegistered,
        BLEWSSensorDisconnected
    }
    
    public static enum ENUM_SENSOR{
        BLEWSTemperatureHumiditySensor,
        BLEWSPressureSensor,
        BLEWSWindSensor,
        BLEWSRainSensor,
        BLEWSUVSensor,
        BLEWSSolarSensor,
        BLEWSClockSensor,
    }
    
    public static enum ENUM_WEATHER_TYPE{
        BLEWSWeatherPartlyCloudy,
        BLEWSWeatherCloudy,
        BLEWSWeatherRainy,
        BLEWSWeatherSunny,
        BLEWSWeatherSnowy,
        BLEWSWeatherNoData,
    }
    
    /**
     * Each constant is a single bit of one byte. A byte carrying several flags is therefore tested
     * with (flags & c.getValue()) != 0 for each constant c, not through valueOf.
     */
    public static enum ENUM_INDOOR_INFORMATION_TYPE{
        BLEWSDeviceHasIndoorTH       (0x01),
        BLEWSDeviceHasPressure       (0x02),
        BLEWSDeviceHasRFClock        (0x04),
        BLEWSDeviceHas7DayDataLog    (0x08),
        BLEWSDeviceReserved0         (0x10),
        BLEWSDeviceReserved1         (0x20),
        BLEWSDeviceReserved2         (0x40),
        BLEWSMainUnitIsLowBattery    (0x80);
        
        public byte value;
        /**
         * Runs once per constant when the enum class initialises, logging eight lines in all. The
         * cast keeps the low eight bits, so 0x80 is stored as the byte -128.
         */
        private ENUM_INDOOR_INFORMATION_TYPE(int value){
            Log.i("ENUM_INDOOR_INFORMATION_TYPE: ", value + "");
            this.value = (byte) value;
        }
        
        // Returns the current value; the argument is not stored.
        public byte setValue(int v){
            return this.value;
        }
        
        /**
         * Returns the signed byte, so BLEWSMainUnitIsLowBattery gives -128. Mask the result with
         * 0xff before comparing it with the int 0x80.
         */
        public byte getValue(){
            return this.value;
        }
        
        /**
         * Maps one set bit back to its constant. The cases are int literals, so a byte holding
         * 0x80 must be masked with 0xff first; passed as -128, it matches no case. Any value
         * without a case, such as 0 or the combined bits 0x03, falls to default and yields
         * BLEWSDeviceHasIndoorTH, which looks the same as a genuine 0x01.
         */
        public static ENUM_INDOOR_INFORMATION_TYPE valueOf(int v){
            switch(v){
            case 0x01:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHasIndoorTH;
            case 0x02:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHasPressure;
            case 0x04:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHasRFClock;
            case 0x08:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHas7DayDataLog;
            case 0x10:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceReserved0;
            case 0x20:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceReserved1;
            case 0x40:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceReserved2;
            case 0x80:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSMainUnitIsLowBattery;
            default:
                return ENUM_INDOOR_INFORMATION_TYPE.BLEWSDeviceHasIndoorTH;
            }
        }
    }
    
    public static byte[] DATA_ACCESS_CODE={0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    
    /**
     * Holds one raw battery byte and has no copy method. The field is package-private, so only
     * code in this package can set or read it.
     */
    public class DATA_BATTERY_LEVEL{
        byte battery_level;
    }
    
    /**
     * Eight raw bytes with no copy method. The battery, link and registration fields each arrive
     * as a low and a high byte, and this class never combines the two.
     */
    public class DATA_TYPE_0_DEVICE_INFORMATION{
        byte indoor_information;
        byte information_type;
        byte sensor_battery_status_low_byte;
        byte sensor_battery_status_high_byte;
        byte sensor_link_status_low_byte;
        byte sensor_link_status_high_byte;
        byte registered_remote_sensor_low_byte;
        byte registered_remote_sensor_high_byte;
    }
    
    public class CMD_GENERIC_COMMAND{
        byte command;
        byte data_type;
        byte data_number;
        
        /**
         * Serialises the three fields in declaration order. A fresh instance gives {0, 0, 0}
         * because byte fields default to zero, and the fields are package-private, so only code in
         * this package can set them beforehand.
         */
        public byte[] toByte(){
            return new byte[]{
                    command,
                    data_type,
                    data_number
            };
        }
    }
    
    /**
     * One channel's hourly log. A two-byte header (data type and start hour) is followed by five
     * triples of temperature low byte, temperature high byte and humidity, covering the current
     * hour and the four before it, then a sequence number: 2 + 5×3 + 1 = 18 bytes.
     */
    public class DATA_TH_LOG{
        byte data_type;
        byte start_hour;
        byte this_hour_temperature_low_byte;
        byte this_hour_temperature_high_byte;
        byte this_hour_humidity;
        
        byte past_1_hour_temperature_low_byte;
        byte past_1_hour_temperature_high_byte;
        byte past_1_hour_humidity;
        byte past_2_hour_temperature_low_byte;
        byte past_2_hour_temperature_high_byte;
        byte past_2_hour_humidity;
        byte past_3_hour_temperature_low_byte;
        byte past_3_hour_temperature_high_byte;
        byte past_3_hour_humidity;
        byte past_4_hour_temperature_low_byte;
        byte past_4_hour_temperature_high_byte;
        byte past_4_hour_humidity;
        byte sequence_number;
        
        public void copy(byte[] bytes){
            // Copies only an 18-byte payload. Any other length is ignored without error and keeps
            // the earlier values, and null throws NullPointerException on bytes.length.
            if(bytes.length == 18){
                this.data_type = bytes[0];
                this.start_hour = bytes[1];
                this.this_hour_temperature_low_byte = bytes[2];
                this.this_hour_temperature_high_byte = bytes[3];
                this.this_hour_humidity = bytes[4];
                this.past_1_hour_temperature_low_byte = bytes[5];
                this.past_1_hour_temperature_high_byte = bytes[6];
                this.past_1_hour_humidity = bytes[7];
                this.past_2_hour_temperature_low_byte = bytes[8];
                this.past_2_hour_temperature_high_byte = bytes[9];
                this.past_2_hour_humidity = bytes[10];
                this.past_3_hour_temperature_low_byte = bytes[11];
                this.past_3_hour_temperature_high_byte = bytes[12];
                this.past_3_hour_humidity = bytes[13];
                this.past_4_hour_temperature_low_byte = bytes[14];
                this.past_4_hour_temperature_high_byte = bytes[15];
                this.past_4_hour_humidity = bytes[16];
                this.sequence_number = bytes[17];
            }
        }
    }
    
    /**
     * Pressure log: the two-byte header, then eight low/high pressure pairs for the current hour
     * and the past 1 to 7 hours, then a sequence number, giving 2 + 8×2 + 1 = 19 bytes.
     */
    public class DATA_PRESSURE_LOG{
        byte data_type;
        byte start_hour; // 1-hour interval
        
        byte this_hour_pressure_low_byte;
        byte this_hour_pressure_high_byte;
        
        byte past_1_hour_pressure_low_byte;
        byte past_1_hour_pressure_high_byte;
        byte past_2_hour_pressure_low_byte;
        byte past_2_hour_pressure_high_byte;
        byte past_3_hour_pressure_low_byte;
        byte past_3_hour_pressure_high_byte;
        byte past_4_hour_pressure_low_byte;
        byte past_4_hour_pressure_high_byte;
        byte past_5_hour_pressure_low_byte;
        byte past_5_hour_pressure_high_byte;
        byte past_6_hour_pressure_low_byte;
        byte past_6_hour_pressure_high_byte;
        byte past_7_hour_pressure_low_byte;
        byte past_7_hour_pressure_high_byte;
        byte sequence_number;
        
        public void copy(byte[] bytes){
            // Any length other than 19 leaves every field unchanged.
            if(bytes.length == 19){
                this.data_type = bytes[0];
                this.start_hour = bytes[1];
                this.this_hour_pressure_low_byte                         = bytes[2];
                this.this_hour_pressure_high_byte                        = bytes[3];
                this.past_1_hour_pressure_low_byte                       = bytes[4];
                this.past_1_hour_pressure_high_byte                      = bytes[5];
                this.past_2_hour_pressure_low_byte                       = bytes[6];
                this.past_2_hour_pressure_high_byte                      = bytes[7];
                this.past_3_hour_pressure_low_byte                       = bytes[8];
                this.past_3_hour_pressure_high_byte                      = bytes[9];
                this.past_4_hour_pressure_low_byte                       = bytes[10];
                this.past_4_hour_pressure_high_byte                      = bytes[11];
                this.past_5_hour_pressure_low_byte                       = bytes[12];
                this.past_5_hour_pressure_high_byte                      = bytes[13];
                this.past_6_hour_pressure_low_byte                       = bytes[14];
                this.past_6_hour_pressure_high_byte                      = bytes[15];
                this.past_7_hour_pressure_low_byte                       = bytes[16];
                this.past_7_hour_pressure_high_byte                      = bytes[17];
                this.sequence_number                                     = bytes[18];
            }
        }
    }
    
    /**
     * First of two 20-byte packets covering indexes 0 to 3. It holds the temperatures as low/high
     * pairs, the humidities, the two trends, and then humidity max/min pairs that stop at
     * index2_humidity_max. index2_humidity_min and index 3's pair continue at the start of
     * DATA_GENERAL_4_CH_TH_TYPE_1.
     */
    public class DATA_GENERAL_4_CH_TH_TYPE_0{
        
        byte data_type;
        byte index0_temperature_low_byte;
        byte index0_temperature_high_byte;
        byte index1_temperature_low_byte;
        byte index1_temperature_high_byte;
        byte index2_temperature_low_byte;
        byte index2_temperature_high_byte;
        byte index3_temperature_low_byte;
        byte index3_temperature_high_byte;
        byte index0_humidity;
        byte index1_humidity;
        byte index2_humidity;
        byte index3_humidity;
        byte temperature_trend;
        byte humidity_trend;
        byte index0_humidity_max;
        byte index0_humidity_min;
        byte index1_humidity_max;
        byte index1_humidity_min;
        byte index2_humidity_max;
        
        
        public void copy(byte[] bytes){
            // Fields map to bytes 0 to 19 in declaration order; any other length is ignored.
            if(bytes.length == 20){
                this.data_type = bytes[0];
                this.index0_temperature_low_byte = bytes[1];
                this.index0_temperature_high_byte = bytes[2];
                this.index1_temperature_low_byte = bytes[3];
                this.index1_temperature_high_byte = bytes[4];
                this.index2_temperature_low_byte = bytes[5];
                this.index2_temperature_high_byte = bytes[6];
                this.index3_temperature_low_byte = bytes[7];
                this.index3_temperature_high_byte = bytes[8];
                this.index0_humidity = bytes[9];
                this.index1_humidity = bytes[10];
                this.index2_humidity = bytes[11];
                this.index3_humidity = bytes[12];
                this.temperature_trend = bytes[13];
                this.humidity_trend = bytes[14];
                this.index0_humidity_max = bytes[15];
                this.index0_humidity_min = bytes[16];
                this.index1_humidity_max = bytes[17];
                this.index1_humidity_min = bytes[18];
                this.index2_humidity_max = bytes[19];
            }
        }
    }
    
    /**
     * Second packet. It finishes the humidity max/min values left over from TYPE_0, then holds the
     * max and min temperature for each of the four indexes as low/high pairs, for 4 + 16 = 20
     * bytes.
     */
    public class DATA_GENERAL_4_CH_TH_TYPE_1{
        byte data_type;
        byte index2_humidity_min;
        byte index3_humidity_max;
        byte index3_humidity_min;
        
        byte index0_temperature_max_low_byte;
        byte index0_temperature_max_high_byte;
        byte index0_temperature_min_low_byte;
        byte index0_temperature_min_high_byte;
        byte index1_temperature_max_low_byte;
        byte index1_temperature_max_high_byte;
        byte index1_temperature_min_low_byte;
        byte index1_temperature_min_high_byte;
        byte index2_temperature_max_low_byte;
        byte index2_temperature_max_high_byte;
        byte index2_temperature_min_low_byte;
        byte index2_temperature_min_high_byte;
        byte index3_temperature_max_low_byte;
        byte index3_temperature_max_high_byte;
        byte index3_temperature_min_low_byte;
        byte index3_temperature_min_high_byte;
        
        public void copy(byte[] bytes){
            // Both packet types are 20 bytes long, so the length check accepts either payload in
            // either class; only byte 0, stored in data_type, differs between them.
            if(bytes.length == 20){
                this.data_type = bytes[0];
                this.index2_humidity_min = bytes[1];
                this.index3_humidity_max = bytes[2];
                this.index3_humidity_min = bytes[3];
                this.index0_temperature_max_low_byte = bytes[4];
                this.index0_temperature_max_high_byte = bytes[5];
                this.index0_temperature_min_low_byte = bytes[6];
                this.index0_temperature_min_high_byte = bytes[7];
                this.index1_temperature_max_low_byte = bytes[8];
                this.index1_temperature_max_high_byte = bytes[9];
                this.index1_temperature_min_low_byte = bytes[10];
                this.index1_temperature_min_high_byte = bytes[11];
                this.index2_temperature_max_low_byte = bytes[12];
                this.index2_temperature_max_high_byte = bytes[13];
                this.index2_temperature_min_low_byte = bytes[14];
                this.index2_temperature_min_high_byte = bytes[15];
                this.index3_temperature_max_low_byte = bytes[16];
                this.index3_temperature_max_high_byte = bytes[17];
                this.index3_temperature_min_low_byte = bytes[18];
                this.index3_temperature_min_high_byte = bytes[19];
            }
        }
    }
    
    /**
     * Seven bytes: three low/high pairs (pressure, altitude pressure and altitude) and one weather
     * byte, copied only when the payload is exactly seven bytes long.
     */
    public class DATA_PRESSURE{
        byte pressure_low_byte;
        byte pressure_high_byte;
        byte altitude_pressure_low_byte;
        byte altitude_pressure_high_byte;
        byte altitude_low_byte;
        byte altitude_high_byte;
        byte weather;
        
        public void copy(byte[] bytes){
            if(bytes.length == 7){
                this.pressure_low_byte = bytes[0];
                this.pressure_high_byte = bytes[1];
                this.altitude_pressure_low_byte = bytes[2];
                this.altitude_pressure_high_byte = bytes[3];
                this.altitude_low_byte = bytes[4];
                this.altitude_high_byte = bytes[5];
                this.weather = bytes[6];
            }
        }
    }
    
    /**
     * Unlike the other records, decodes each two-byte value into a long instead of keeping the raw
     * bytes.
     */
    public class DATA_WIND{
        long gust_wind_speed;
        long average_wind_speed;
        long gust_wind_direction;
        long average_wind_direction;
        long dominant_direction;
        long wind_chill_temperature;
        long feel_like_temperature;
        public void copy(byte[] bytes){
            
            // seven two-byte values, low byte first like the station's other packets
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // wrap runs before this check, so a wrong-length payload is still ignored but a null
            // one throws NullPointerException. The absolute getShort calls leave the buffer's
            // position untouched.
            if(bytes.length == 14){
                // getShort sign-extends: bytes {0x10, 0x01} give 0x0110 = 272, but {0xFF, 0xFF}
                // give -1, so these fields range from -32768 to 32767.
                this.gust_wind_speed = buffer.getShort(0);
                this.average_wind_speed = buffer.getShort(2);
                this.gust_wind_direction = buffer.getShort(4);
                this.average_wind_direction = buffer.getShort(6);
                // Masking with 0xffff makes only this field unsigned: {0xFF, 0xFF} gives 65535
                // here, where the other six fields would give -1.
                this.dominant_direction = buffer.getShort(8) & 0xffff;
                this.wind_chill_temperature = buffer.getShort(10);
                this.feel_like_temperature = buffer.getShort(12);
            }
        }
    }
    
    /**
     * Station time, moon phase, position, and sun and moon rise/set times in one 20-byte record,
     * read by copy and written back by toBytes.
     */
    public class DATA_SETTINGS{
        byte status;
        byte year;
        byte month;
        byte day;
        byte hour;
        byte minute;
        byte second;
        byte moon_phase;
        long longitude;
        long latitude;
        byte sun_rise_hour;
        byte sun_rise_minute;
        byte sun_set_hour;
        byte sun_set_minute;
        byte moon_rise_hour;
        byte moon_rise_minute;
        byte moon_set_hour;
        byte moon_set_minute;
        
        /** Reads the 20 bytes in the order toBytes writes them; any other length changes nothing. */
        public void copy(byte[] bytes){
            if(bytes.length == 20){
                this.status = bytes[0];
                this.year = bytes[1];
                this.month = bytes[2];
                this.day = bytes[3];
                this.hour = bytes[4];
                this.minute = bytes[5];
                this.second = bytes[6];
                this.moon_phase = bytes[7];
                // Assembled unsigned with the low byte first: bytes 0x34, 0x12 give 0x1234 = 4660,
                // and the result always lies between 0 and 65535.
                this.longitude = (bytes[8] & 0xff) | ((bytes[9] & 0xff) << 8);
                this.latitude = (bytes[10] & 0xff) | ((bytes[11] & 0xff) << 8);
                this.sun_rise_hour = bytes[12];
                this.sun_rise_minute = bytes[13];
                this.sun_set_hour = bytes[14];
                this.sun_set_minute = bytes[15];
                this.moon_rise_hour = bytes[16];
                this.moon_rise_minute = bytes[17];
                this.moon_set_hour = bytes[18];
                this.moon_set_minute = bytes[19];
            }
        }
        
        /**
         * Package-private. Splits longitude and latitude back into a low byte then a high byte, so
         * copy followed by toBytes returns the same 20 bytes. A value above 65535 loses its upper
         * bits: 70000 (0x11170) is written as 0x70, 0x11.
         */
        byte[] toBytes(){
            return new byte[]{
                    this.status,
                    this.year,
                    this.month,
                    this.day,
                    this.hour,
                    this.minute,
                    this.second,
                    this.moon_phase,
                    (byte) this.longitude,
                    (byte) (this.longitude >> 8),
                    (byte) this.latitude,
                    (byte) (this.latitude >> 8),
                    this.sun_rise_hour,
                    this.sun_rise_minute,
                    this.sun_set_hour,
                    this.sun_set_minute,
                    this.moon_rise_hour,
                    this.moon_rise_minute,
                    this.moon_set_hour,
                    this.moon_set_minute,
            };
        }
    }
    
    
}
