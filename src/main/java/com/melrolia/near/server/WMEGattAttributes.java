/*
 * Holds the command codes, payload lengths and Bluetooth GATT UUIDs shared by the app's BLE code,
 * plus a table that turns UUID strings into readable names. All members are static: the static
 * block fills the table once when the class loads, and lookup reads it.
 */
package com.melrolia.near.server;

import java.util.HashMap;
import java.util.UUID;

public class WMEGattAttributes {

    public static final int APP_GET_STAT				= 0x01;
    public static final int APP_GET_STAT_LEN 			= 1;

    public static final int APP_SET_STAT				= 0x02;
    public static final int APP_SET_STAT_LEN			= 4;

    public static final int APP_TIME_UPDATE				= 0x03;
    public static final int APP_TIME_UPDATE_LEN			= 7;

    /**
     * APP_UNREAD_MAIL, APP_UNREAD_FB and APP_UNREAD_UPDATE are 0x04, 0x08 and 0x10, each a
     * different single bit, so OR-ing them together loses none of them.
     */
    public static final int APP_UNREAD_MAIL				= 0x04;
    public static final int APP_SET_FRIENDLY_NAME_LEN	= 14;

    public static final int APP_UNREAD_FB				= 0x08;

    public static final int APP_UNREAD_UPDATE			= 0x10;
    public static final int APP_UNREAD_UPDATE_LEN		= 8;

    public static final int DEV_STAT_NOTIF				= 0x01;
    public static final int DEV_TRIG					= 0xFE;

    public static HashMap<String, String> attributes = new HashMap<>();
    /**
     * Standard 16-bit values expanded into the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static UUID SERVICE_DEVICESNAME_ID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    public static UUID NOTIFY_ID = UUID.fromString("f000cc40-0451-4000-b000-000000000000");
    public static UUID SERVICE_DATA_ID = UUID.fromString("f000cc41-0451-4000-b000-000000000000");
    public static UUID SERVICE_CONFIG_DATA_ID = UUID.fromString("f000cc42-0451-4000-b000-000000000000");
    public static UUID SERVICE_PERIOD_DATA_ID = UUID.fromString("f000cc43-0451-4000-b000-000000000000");

    public static UUID UV_REAL_DATA_ID = UUID.fromString("f000cc44-0451-4000-b000-000000000000");
    public static UUID PM25_REAL_DATA_ID = UUID.fromString("f000cc45-0451-4000-b000-000000000000");
    public static UUID NAME_CHARACTERISTIC_ID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    public final static UUID APP_GET_FIREWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");//firmware revision string

    /**
     * The standard descriptor a client writes to turn on notifications or indications for a
     * characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");	

    public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");//oad
    public static final UUID OAD_MODE_ID = UUID.fromString("0000cc43-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION_CODE_ID = UUID.fromString("0000cc42-0000-1000-8000-00805f9b34fb");

    public static final UUID CC_SERVICE_UUID = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");

    static {
        // Keys are lowercase, matching UUID.toString() output. Only eight UUIDs are named here, so
        // SERVICE_CONFIG_DATA_ID, for example, falls through to the default in lookup.
        attributes.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision");
        attributes.put("f000cc40-0451-4000-b000-000000000000", "NOTIFY Service");
        attributes.put("f000cc41-0451-4000-b000-000000000000", "NOTIFY Data");
        attributes.put("f000ffc0-0451-4000-b000-000000000000", "OAD Service");
        attributes.put("f000ccc0-0451-4000-b000-000000000000", "CC Service");
        attributes.put("00002902-0000-1000-8000-00805f9b34fb", "CHARACTERISTIC_CONFIG");
        attributes.put("0000cc42-0000-1000-8000-00805f9b34fb", "VERSION CODE");
        attributes.put("0000cc43-0000-1000-8000-00805f9b34fb", "ENABLE OAD MODE");
    }
    /**
     * Matching is exact and case-sensitive. lookup(APP_GET_FIREWARE_REVISION.toString(), "?")
     * returns "Firmware Revision" because toString lowercases the 2A26, but the uppercase literal
     * would return "?".
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
