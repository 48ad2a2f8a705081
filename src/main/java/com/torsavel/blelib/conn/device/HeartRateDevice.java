package com.torsavel.blelib.conn.device;

import java.util.UUID;

/** UUIDs and value parser of the standard Bluetooth Heart Rate profile. */
public class HeartRateDevice {
    public static final UUID SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Reads the bpm from a Heart Rate Measurement value: flags bit 0 clear means an 8-bit value in
     * byte 1, set means a 16-bit little-endian value in bytes 1-2. Returns -1 when the value is too
     * short.
     */
    public static int parseHeartRate(byte[] value) {
        if (value == null || value.length < 2) return -1;
        if ((value[0] & 0x01) == 0) return value[1] & 0xFF;
        if (value.length < 3) return -1;
        return (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
    }
}
