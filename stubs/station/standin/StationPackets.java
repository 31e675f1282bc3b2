/*
 * Part of the stand-in weather station (see StandInStation): the packets it sends, encoded from
 * its readings the way WeatherStationBLEService decodes them.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

class StationPackets {
    private static final int HOURS = 168;
    private static final int NO_DATA_2 = 0x7fff;
    private static final int EMPTY_2 = 0xffff;
    private static final int NO_DATA_1 = 127;
    private static final int EMPTY_1 = 0xff;

    /** Device info: type, indoor flags, then registered, linked and low-battery bits of channels 1..16. */
    static byte[] deviceInfo(StandInStation s) {
        int flags = 0x01 | 0x08 | (s.get("pressure") != null ? 0x02 : 0) | (flag(s, "main.low_battery") ? 0x80 : 0);
        int registered = 0, linked = 0, lowBattery = 0;
        for (int channel = 1; channel <= 10; channel++) {
            int bit = 1 << (channel - 1);
            if (flag(s, "ch" + channel + ".registered")) {
                registered |= bit;
                linked |= flag(s, "ch" + channel + ".linked") ? bit : 0;
                lowBattery |= flag(s, "ch" + channel + ".low_battery") ? bit : 0;
            }
        }
        return new byte[]{0, (byte) flags, (byte) registered, (byte) (registered >> 8), (byte) linked, (byte) (linked >> 8),
                (byte) lowBattery, (byte) (lowBattery >> 8)};
    }

    /** The 0x01 then the 0x82 packet of four channels from offset: live, min and max of each. */
    static List<byte[]> temperatureHumidity(StandInStation s, int offset) {
        int[] t = new int[4], tMin = new int[4], tMax = new int[4], h = new int[4], hMin = new int[4], hMax = new int[4];
        for (int i = 0; i < 4; i++) {
            String ch = "ch" + (offset + i);
            boolean present = offset + i == 0 || flag(s, ch + ".registered");
            Float temperature = present ? number(s.get(ch + ".temperature")) : null;
            Float humidity = present ? number(s.get(ch + ".humidity")) : null;
            float[] today = range(history(s, "history." + ch + ".temperature", 24), temperature);
            float[] todayHumidity = range(history(s, "history." + ch + ".humidity", 24), humidity);
            t[i] = temperature == null ? NO_DATA_2 : tenths(temperature);
            tMin[i] = today == null ? NO_DATA_2 : tenths(today[0]);
            tMax[i] = today == null ? NO_DATA_2 : tenths(today[1]);
            h[i] = humidity == null ? NO_DATA_1 : Math.round(humidity);
            hMin[i] = todayHumidity == null ? NO_DATA_1 : Math.round(todayHumidity[0]);
            hMax[i] = todayHumidity == null ? NO_DATA_1 : Math.round(todayHumidity[1]);
        }
        byte[] first = {0x01, lo(t[0]), hi(t[0]), lo(t[1]), hi(t[1]), lo(t[2]), hi(t[2]), lo(t[3]), hi(t[3]),
                (byte) h[0], (byte) h[1], (byte) h[2], (byte) h[3], 0, 0,
                (byte) hMax[0], (byte) hMin[0], (byte) hMax[1], (byte) hMin[1], (byte) hMax[2]};
        byte[] second = {(byte) 0x82, (byte) hMin[2], (byte) hMax[3], (byte) hMin[3],
                lo(tMax[0]), hi(tMax[0]), lo(tMin[0]), hi(tMin[0]), lo(tMax[1]), hi(tMax[1]), lo(tMin[1]), hi(tMin[1]),
                lo(tMax[2]), hi(tMax[2]), lo(tMin[2]), hi(tMin[2]), lo(tMax[3]), hi(tMax[3]), lo(tMin[3]), hi(tMin[3])};
        List<byte[]> packets = new ArrayList<byte[]>();
        packets.add(first);
        packets.add(second);
        return packets;
    }

    /** Pressure and altitude pressure in tenths of hPa, altitude in m, and the weather code. */
    static byte[] pressure(StandInStation s) {
        float hPa = number(s.get("pressure"));
        int altitude = Integer.parseInt(s.get("altitude"));
        int pressure = tenths(hPa);
        int altitudePressure = tenths((float) (hPa + altitude * 0.112));
        return new byte[]{lo(pressure), hi(pressure), lo(altitudePressure), hi(altitudePressure), lo(altitude), hi(altitude),
                (byte) Integer.parseInt(s.get("weather"))};
    }

    /** The seven wind values, in the order the file lists them, two bytes each, low byte first. */
    static byte[] wind(StandInStation s) {
        String[] values = s.get("wind").split(",");
        byte[] packet = new byte[14];
        for (int i = 0; i < 7; i++) {
            int value = Integer.parseInt(values[i].trim());
            packet[2 * i] = lo(value);
            packet[2 * i + 1] = hi(value);
        }
        return packet;
    }

    /**
     * The reply to the history command for a data type (0 main, 16.. channel 1.., 1 pressure) and a
     * span of hours. All packets of a reply carry one sequence number, the ring position of this
     * hour; each packet's start hour is the ring position of its newest hour.
     */
    static List<byte[]> history(StandInStation s, int dataType, int span) {
        boolean pressure = dataType == 1;
        String key = pressure ? "history.pressure" : "history.ch" + (dataType == 0 ? 0 : dataType - 15);
        Float[] first = history(s, pressure ? key : key + ".temperature", span);
        Float[] humidity = pressure ? null : history(s, key + ".humidity", span);
        int perPacket = pressure && Integer.parseInt(s.get("firmware").substring(2, 4)) >= 16 ? 8 : 5;
        int sequence = (int) (System.currentTimeMillis() / 3600000L % HOURS) + 1;
        List<byte[]> packets = new ArrayList<byte[]>();
        for (int k = 0; k * perPacket < span; k++) {
            byte[] packet = new byte[pressure ? 19 : 18];
            packet[0] = (byte) dataType;
            packet[1] = (byte) ((sequence - k * perPacket + HOURS) % HOURS);
            for (int i = 0; i < (pressure ? 8 : 5); i++) {
                int hour = k * perPacket + i;
                Float value = hour < span ? first[hour] : null;
                int raw = value == null ? EMPTY_2 : tenths(value);
                if (pressure) {
                    packet[2 + 2 * i] = lo(raw);
                    packet[3 + 2 * i] = hi(raw);
                } else {
                    packet[2 + 3 * i] = lo(raw);
                    packet[3 + 3 * i] = hi(raw);
                    Float h = hour < span ? humidity[hour] : null;
                    packet[4 + 3 * i] = (byte) (h == null ? EMPTY_1 : Math.round(h));
                }
            }
            packet[packet.length - 1] = (byte) sequence;
            packets.add(packet);
        }
        return packets;
    }

    /** The first hours of a history line, this hour first; hours it lacks are null. */
    private static Float[] history(StandInStation s, String key, int hours) {
        Float[] values = new Float[hours];
        String line = s.get(key);
        if (line != null) {
            String[] items = line.split(",");
            for (int i = 0; i < hours && i < items.length; i++) {
                values[i] = number(items[i].trim());
            }
        }
        return values;
    }

    /** Min and max of the values and the live reading, or null when there is none. */
    private static float[] range(Float[] values, Float live) {
        float[] range = null;
        List<Float> all = new ArrayList<Float>(java.util.Arrays.asList(values));
        all.add(live);
        for (Float value : all) {
            if (value != null) {
                range = range == null ? new float[]{value, value} : new float[]{Math.min(range[0], value), Math.max(range[1], value)};
            }
        }
        return range;
    }

    private static Float number(String text) {
        return text == null || text.equals("invalid") ? null : Float.valueOf(text);
    }

    private static boolean flag(StandInStation s, String key) {
        return Boolean.parseBoolean(s.get(key));
    }

    private static int tenths(float value) {
        return Math.round(value * 10) & 0xffff;
    }

    private static byte lo(int value) {
        return (byte) value;
    }

    private static byte hi(int value) {
        return (byte) (value >> 8);
    }
}
