/*
 * Reads radio, Wi-Fi, memory, CPU, traffic and package details from Android system services and
 * from /proc/stat, and turns them into plain values or JSON entries. The put* methods take the
 * caller's JSONObject and write one or more numeric-string keys into it only when it is non-null;
 * many also return the value they wrote. The get* methods only return. The one piece of state
 * shared across calls is the install id that getInstallId persists through Preferences, and
 * getDeviceIdentifier falls back to it. The ASU reading that getSignalAsuLevel defaults to 99 is
 * the value getSignalPercent treats as "no reading", and the cellId/pscNumber arguments decide
 * which cells putNeighboringCells and putAllCellInfo write.
 */
package net.bradetec.inea;

import android.Manifest;
import android.support.v4.content.ContextCompat;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and every method is static, so the methods can be called in any order without
 * creating an instance.
 */
public class DeviceInfoCollector {

    /**
     * Maps a dBm reading linearly onto 0..100, clamping at both ends. For example, -75 gives 2 *
     * (-75 + 100) = 50, -100 or lower gives 0, and -50 or higher gives 100.
     */
    public static int getSignalQuality(int dBm) {
        if (dBm <= -100) {
            return 0;
        } else if (dBm >= -50) {
            return 100;
        } else {
            return 2 * (dBm + 100);
        }
    }

    /**
     * Returns -1 when asu is 99 or more, or when reading the network type throws. Otherwise the
     * scale depends on the network type from DeviceEnv.
     */
    public static int getSignalPercent(int asu, Context context) {
        int percent = -1;

        // An ASU of 99 is the default that getSignalAsuLevel returns when it cannot read a value,
        // so it is kept out of the scaling.
        if (asu < 99) {
            try {
                int networkType = DeviceEnv.getNetworkType(context);

                // 13 is LTE, 3 is UMTS
                if (networkType == 13) {
                    // With LTE the ASU is only offset by 3, so asu 40 gives 43 and the result is
                    // not capped at 100.
                    percent = asu + 3;
                } else if (networkType == 3 && asu > 31) {
                    // With UMTS and ASU above 31, the value is scaled over 95 after adding 5. For
                    // example, asu 50 gives round(55 / 95 * 100) = 58.
                    percent = (int) Math.round((asu + 5) / 95.0 * 100.0);
                } else {
                    // Every other case scales 0..31 onto 0..100. For example, asu 15 gives
                    // round(1500 / 31) = 48.
                    percent = (int) Math.round(asu * 100.0 / 31.0);
                }
            } catch (Exception e) {
            }
        }

        return percent;
    }

    /**
     * The signalMethod argument selects the unit. 0 gives raw RSSI in dBm, 1 gives the 0..100
     * linear quality from getSignalQuality, and 2 gives a bucketed 0..100 value. Any other value
     * returns 0. wifiInfo must be non-null for methods 0 to 2.
     */
    public static int putWifiRssi(Context context, WifiInfo wifiInfo, int signalMethod, JSONObject result) {
        int ret = 0;
        if (signalMethod == 0) {
            ret = wifiInfo.getRssi();
        } else if (signalMethod == 1) {
            int rssi = wifiInfo.getRssi();
            ret = DeviceInfoCollector.getSignalQuality(rssi);
        } else if (signalMethod == 2) {
            // calculateSignalLevel with 21 levels returns 0..20, so multiplying by 5 gives 0..100
            // in steps of 5.
            ret = 5 * WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 21);
        }
        // Only the raw dBm form is written, under key 21. Methods 1 and 2 just return their value.
        if (signalMethod == 0 && result != null) {

            try {
                result.put("21", ret);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return ret;
    }

    /**
     * Looks up getLevel by reflection among SignalStrength's public methods and calls it with no
     * arguments. If several methods share the name, the last one that succeeds sets the result. An
     * exception leaves whatever value was set so far, which starts at -1.
     */
    public static int getSignalLevel(SignalStrength signalStrength) {
        Integer level = -1;

        try {
            for (Method method : SignalStrength.class.getMethods()) {
                if (method.getName().equals("getLevel")) {
                    level = (Integer) method.invoke(signalStrength);
                }
            }

        }
        catch (Exception e) {

            e.printStackTrace();

        }
        return level;
    }

    /**
     * Reads the hardware address of the interface named wlan0, compared ignoring case, and formats
     * it as lowercase hex pairs joined by colons. The initial string is returned unchanged when no
     * such interface exists or the lookup throws. An empty string is returned when the interface
     * reports no address.
     */
    public static String getWlanMacAddress() {
        String wifiMac = "02:00:00:00:00:00";

        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface anInterface : networkInterfaces) {
                if (!anInterface.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] hardwareAddress = anInterface.getHardwareAddress();
                if (hardwareAddress == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte b : hardwareAddress) {
                    // %02x prints a negative byte as its unsigned two-digit value, so each byte
                    // adds exactly two hex digits and a colon.
                    buf.append(String.format("%02x", b)+":");
                }

                // Drops the trailing colon, so six bytes give a 17-character string.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }

                wifiMac =  buf.toString();
                break;
            }
        } catch (Exception e) {
        }

        return wifiMac;
    }

    /**
     * Returns the version code as decimal text, or "0" when the package manager cannot find this
     * app's own package.
     */
    public static String getAppVersionCodeText(Context context) {
        final String ERROR_VALUE = "0";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Integer.valueOf(pInfo.versionCode).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return ERROR_VALUE;
        }
    }

    /**
     * On API 23 and above the address comes from the wlan0 interface, so wifiInfo is not read
     * there. Below that, wifiInfo must be non-null, and an empty or null address becomes "".
     */
    public static String getMacAddress(Context context, WifiInfo wifiInfo) {
        String macAddress;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We get MAC address from system.
            macAddress = getWlanMacAddress();
        } else {
            if (!TextUtils.isEmpty(wifiInfo.getMacAddress())) {
                macAddress = wifiInfo.getMacAddress();
            } else {
                macAddress = "";
            }
        }
        return  macAddress;
    }

    /**
     * Picks the identifier in this order. With READ_PHONE_STATE granted and a non-empty device id,
     * it returns md5 of the device id with userId appended, when userId is non-empty. Otherwise it
     * returns md5 of userId alone. Failing both, it returns the persisted install id. For example,
     * granted permission, device id "A" and userId "u" give HashUtils.md5("Au"), while no
     * permission and an empty userId give getInstallId.
     */
    public static String getDeviceIdentifier(Context context, String userId) {
        String fpId = "";

        // The permission is checked before touching TelephonyManager so the device id is read only
        // when the app holds READ_PHONE_STATE.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String imeiDevice = telephonyManager.getDeviceId();

            if (!TextUtils.isEmpty(imeiDevice)) {

                if (!TextUtils.isEmpty(userId)) {
                    fpId = HashUtils.md5(imeiDevice + userId);
                } else {
                    fpId = HashUtils.md5(imeiDevice);
                }

            } else {
                if (!TextUtils.isEmpty(userId)) {
                    fpId = HashUtils.md5(userId);
                } else {
                    fpId = getInstallId(context);
                }
            }
        } else {

            if (!TextUtils.isEmpty(userId)) {
                fpId = HashUtils.md5(userId);
            } else {
                fpId = getInstallId(context);
            }
        }

        return  fpId;
    }

    /**
     * Returns jsonValue, or "" when it is null or empty. When result is non-null and jsonKey is
     * non-empty, it writes that same returned value under jsonKey, so an empty or null value still
     * produces an entry holding "".
     */
    public static String putString(String jsonValue, JSONObject result, String jsonKey) {
        String ret;
        if (!TextUtils.isEmpty(jsonValue)) {
            if (result != null && !TextUtils.isEmpty(jsonKey)) {
                try {
                    result.put(jsonKey, jsonValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ret = jsonValue;
        } else {
            if (result != null && !TextUtils.isEmpty(jsonKey)) {
                try {
                    result.put(jsonKey, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ret = "";
        }
        return ret;
    }

    /**
     * Writes "1" or "0" as a string under key 39 depending on isNetworkRoaming. It writes nothing
     * when result is null or the telephony service is unavailable.
     */
    public static void putRoaming(Context context, JSONObject result) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (result != null) {
            if (telephonyManager != null) {
                try {
                    if (telephonyManager.isNetworkRoaming()) {
                        result.put("39", "1");
                    } else {
                        result.put("39", "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the serving cell under keys 15, 16 and 45 for GSM and CDMA phones only. Other phone
     * types write nothing. The result of getCellLocation is cast according to the reported phone
     * type.
     */
    public static void putCellLocation(final Context context, JSONObject result, int cellId, int pscNumber) {

        int psc = 0;

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // For GSM, key 15 holds the location area code, key 16 the cell id and key 45 the primary
        // scrambling code.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager
                    .getCellLocation();

            if (gsmCellLocation != null) {
                int cid = gsmCellLocation.getCid();
                psc = gsmCellLocation.getPsc();
                if (result != null) {
                    try {
                        result.put("15", gsmCellLocation.getLac());
                        result.put("16", gsmCellLocation.getCid());
                        result.put("45", psc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            // For CDMA, key 15 becomes a text value of base station latitude and longitude
            // separated by a space, and key 16 holds the base station id.
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager
                    .getCellLocation();
            if (cdmaCellLocation != null) {
                int bid = cdmaCellLocation.getBaseStationId();
                if (result != null) {
                    try {
                        result.put("15", cdmaCellLocation.getBaseStationLatitude() + " " + cdmaCellLocation.getBaseStationLongitude());
                        result.put("16", cdmaCellLocation.getBaseStationId());
                        // psc is never assigned in the CDMA branch, so key 45 is always 0 here.
                        result.put("45", psc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void putOsVersion(JSONObject result) {
        if (result != null) {
            try {
                result.put("38", Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void putSignalDbm(JSONObject result, int dbm) {
        if (result != null) {
            try {
                result.put("26", dbm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns CPU busy time as a fraction from 0 to 1, not a percentage, measured across two reads
     * of the first /proc/stat line. The calling thread blocks for the sleep between the reads.
     * Returns 0 on an IOException.
     */
    public static float getCpuUsage() {
        float cpuUsage = 0;

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // That line starts with "cpu" followed by counters. After splitting, token 4 is used
            // as idle, and tokens 1 to 3 and 5 to 8 are summed as busy.
            String[] toks = load.split(" +");  // Split on one or more spaces

            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                // The counters are cumulative since boot, so a delay is needed to get a
                // difference. An interrupted sleep is ignored and the second read happens early.
                Thread.sleep(360);
            } catch (Exception e) {}

            // Rewinds so the second readLine reads the aggregate first line again.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // The result is the busy delta over the total delta. For example, busy 1000 and idle
            // 9000, then busy 1036 and idle 9324, gives 36 / (10360 - 10000) = 0.1.
            cpuUsage = (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return cpuUsage;
    }

    /**
     * Numeric form of the version code, with 0 when the app's own package is not found.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Same reflection pattern as getSignalLevel, but for getDbm. Here the fallback value is 99.
     */
    public static int getSignalDbm(SignalStrength signalStrength) {
        // 99 stays as the result when no matching method is found or the call throws before
        // setting a value.
        Integer dbm = 99;


        try {
            for (Method method : SignalStrength.class.getMethods()) {
                if (method.getName().equals("getDbm")) {
                    dbm = (Integer) method.invoke(signalStrength);
                }
            }

        }
        catch (Exception e) {

            e.printStackTrace();

        }
        return dbm;
    }

    /**
     * Writes used and total RAM in MiB under keys 40 and 41. Below API 16 both stay -1 and are
     * still written.
     */
    @SuppressLint("NewApi")
    public static void putMemoryInfo(Context context, JSONObject result) {
        long ramTotal = -1, ramUsed = -1;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Dividing by 0x100000 (1,048,576) converts bytes to MiB and truncates. For example, a
            // total of 3,221,225,472 bytes with 1,073,741,824 available gives total 3072 and used
            // 2048.
            long ramAvailable = (mi.availMem / 0x100000L);
            ramTotal = (mi.totalMem / 0x100000L);
            ramUsed = ramTotal - ramAvailable;
        }
        if (result != null) {
            try {
                result.put("40", ramUsed);
                result.put("41", ramTotal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans neighbouring cells and writes RSSI, PSC and network type under keys 17, 46 and 200 for
     * every neighbour whose cell id equals cellId or whose PSC equals pscNumber. Because the keys
     * are fixed, a later match overwrites an earlier one, so the last matching neighbour wins.
     */
    public static void putNeighboringCells(Context context, JSONObject result, int cellId, int pscNumber) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        List<NeighboringCellInfo> cellInfoList = tm
                .getNeighboringCellInfo();
        if (cellInfoList != null && !cellInfoList.isEmpty()) {
            for (NeighboringCellInfo cellInfo : cellInfoList) {
                if (result != null && (cellId == cellInfo.getCid() ||
                        pscNumber == cellInfo.getPsc())) {
                    try {
                        result.put("17", cellInfo.getRssi());
                        result.put("46", cellInfo.getPsc());
                        result.put("200", cellInfo.getNetworkType());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes device-wide byte counters since boot under keys 9 to 14. It writes nothing when all
     * four counters are -1, the value TrafficStats returns when counting is unsupported.
     */
    public static void putTrafficStats(JSONObject result) {
        long receivedTotal = TrafficStats.getTotalRxBytes();
        long receivedMobile = TrafficStats.getMobileRxBytes();
        long transmittedTotal = TrafficStats.getTotalTxBytes();
        long transmittedMobile = TrafficStats.getMobileTxBytes();

        if (receivedTotal != -1 || receivedMobile != -1 || transmittedTotal != -1 ||
                transmittedMobile != -1) {

            // Non-mobile traffic is the total minus the mobile part
            long receivedWiFi = receivedTotal - receivedMobile;
            // For example, 5000 bytes received in total with 2000 received over mobile gives 3000
            // non-mobile bytes under key 11.
            long transmittedWiFi = transmittedTotal - transmittedMobile;

            if (result != null) {
                try {
                    result.put("9", receivedTotal);
                    result.put("10", transmittedTotal);
                    result.put("11", receivedWiFi);
                    result.put("12", transmittedWiFi);
                    result.put("13", receivedMobile);
                    result.put("14", transmittedMobile);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the given ASU value under key 27 unchanged. A value of 99 from getSignalAsuLevel is
     * written as-is.
     */
    public static void putSignalAsuLevel(JSONObject result, int asuLevel) {
        if (result != null) {
            try {
                result.put("27", asuLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reflection pattern as getSignalDbm, for getAsuLevel. The 99 default is the value
     * getSignalPercent treats as no reading.
     */
    public static int getSignalAsuLevel(SignalStrength signalStrength) {
        Integer asuLevel = 99;

        try {
            for (Method method : SignalStrength.class.getMethods()) {
                if (method.getName().equals("getAsuLevel")) {
                    asuLevel = (Integer) method.invoke(signalStrength);
                }
            }

        }
        catch (Exception e) {

            e.printStackTrace();

        }
        return asuLevel;
    }

    /**
     * Returns the app's version name, or "-" when the app's own package is not found.
     */
    public static String getAppVersionName(Context context) {
        final String ERROR_VALUE = "-";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return ERROR_VALUE;
        }
    }

    /**
     * Writes the telephony device id under key 1 and returns it. When the device id is empty, both
     * the entry and the return value are "".
     */
    public static String putDeviceId(Context context, JSONObject result) {

        String deviceId;

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getDeviceId())) {
            deviceId = telephonyManager.getDeviceId();
            if (result != null) {
                try {
                    result.put("1", deviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceId = "";
            if (result != null) {
                try {
                    result.put("1", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return deviceId;
    }

    /**
     * Walks every address of every network interface and keeps the last non-loopback IPv4 address
     * found, so with several such addresses the last interface in enumeration order wins. An
     * exception stops the walk and keeps the value found so far.
     */
    public static String putIpAddress(JSONObject result) {
        String ipAddrStat = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        ipAddrStat = inetAddress.getHostAddress();
                    }
                }

            }
        } catch (Exception ex) {
        }

        // Key 24 is written even when no address was found, in which case it holds "".
        if (result != null) {
            try {
                result.put("24", ipAddrStat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ipAddrStat;
    }

    /**
     * Works only on API 17 and above. For each cell whose id equals cellId, or which is the
     * registered cell, it writes the shared keys 18, 19, 20 and 47 plus type-specific keys. When
     * several cells match, later ones overwrite the shared keys, so the last matching cell in the
     * list decides them.
     */
    public static void putAllCellInfo(Context context, JSONObject result, int cellId,
                                      int pscNumber) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            List<CellInfo> cellInfoList = ((TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE)).getAllCellInfo();

            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                for (CellInfo cellInfo : cellInfoList) {
                    // Each cell type is tested with instanceof, and the first matching branch
                    // handles it. A cell of any other type is skipped.
                    if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        if (result != null && (cellId == cellInfoCdma.getCellIdentity().
                                getBasestationId() || cellInfoCdma.isRegistered())) {
                            try {
                                result.put("18", cellInfoCdma.getCellSignalStrength().getDbm());
                                result.put("19", cellInfoCdma.getCellSignalStrength().getAsuLevel());
                                result.put("20", "cdma");
                                // Key 47 holds the text "0" for CDMA and LTE cells, but the
                                // numeric PSC for WCDMA and GSM cells.
                                result.put("47", "0");
                                result.put("201", cellInfoCdma.getCellIdentity().getBasestationId());
                                result.put("202", cellInfoCdma.getCellIdentity().getLatitude() + " " +
                                        cellInfoCdma.getCellIdentity().getLongitude());
                                result.put("203", cellInfoCdma.getCellIdentity().getNetworkId());
                                result.put("204", cellInfoCdma.getCellIdentity().getSystemId());
                                result.put("205", cellInfoCdma.getCellSignalStrength().getCdmaDbm());
                                result.put("206", cellInfoCdma.getCellSignalStrength().getCdmaEcio());
                                result.put("207", cellInfoCdma.getCellSignalStrength().getCdmaLevel());
                                result.put("208", cellInfoCdma.getCellSignalStrength().getEvdoDbm());
                                result.put("209", cellInfoCdma.getCellSignalStrength().getEvdoEcio());
                                result.put("210", cellInfoCdma.getCellSignalStrength().getEvdoLevel());
                                result.put("211", cellInfoCdma.getCellSignalStrength().getEvdoSnr());
                                result.put("212", cellInfoCdma.getCellSignalStrength().getLevel());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                            cellInfo instanceof CellInfoWcdma) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                        if (result != null && (cellId == cellInfoWcdma.getCellIdentity().
                                getCid() || cellInfoWcdma.isRegistered())) {
                            try {
                                result.put("18", cellInfoWcdma.getCellSignalStrength().getDbm());
                                result.put("19", cellInfoWcdma.getCellSignalStrength().
                                        getAsuLevel());
                                result.put("20", "wcdma");
                                result.put("47", cellInfoWcdma.getCellIdentity().getPsc());
                                result.put("213", cellInfoWcdma.getCellIdentity().getCid());
                                result.put("214", cellInfoWcdma.getCellIdentity().getLac());
                                result.put("215", cellInfoWcdma.getCellIdentity().getMcc());
                                result.put("216", cellInfoWcdma.getCellIdentity().getMnc());
                                // Methods that only exist on newer API levels are each wrapped in
                                // their own version check, so their keys are simply absent on
                                // older devices.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    result.put("217", cellInfoWcdma.getCellIdentity().getUarfcn());
                                }
                                result.put("218", cellInfoWcdma.getCellSignalStrength().getLevel());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        if (result != null && (cellId == cellInfoGsm.getCellIdentity().getCid() ||
                                cellInfoGsm.isRegistered())) {

                            try {
                                result.put("18", cellInfoGsm.getCellSignalStrength().getDbm());
                                result.put("19", cellInfoGsm.getCellSignalStrength().getAsuLevel());
                                result.put("20", "gsm");
                                result.put("47", cellInfoGsm.getCellIdentity().getPsc());
                                result.put("219", cellInfoGsm.getCellIdentity().getCid());
                                result.put("220", cellInfoGsm.getCellIdentity().getLac());
                                result.put("221", cellInfoGsm.getCellIdentity().getMcc());
                                result.put("222", cellInfoGsm.getCellIdentity().getMnc());
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    result.put("223", cellInfoGsm.getCellIdentity().getArfcn());
                                    result.put("224", cellInfoGsm.getCellIdentity().getBsic());
                                }
                                result.put("225", cellInfoGsm.getCellSignalStrength().getLevel());
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    result.put("226", cellInfoGsm.getCellSignalStrength().
                                            getTimingAdvance());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        if (result != null && (cellId == cellInfoLte.getCellIdentity().getCi() ||
                                cellInfoLte.isRegistered())) {

                            try {
                                result.put("18", cellInfoLte.getCellSignalStrength().getDbm());
                                result.put("19", cellInfoLte.getCellSignalStrength().getAsuLevel());
                                result.put("20", "lte");
                                result.put("47", "0");
                                result.put("227", cellInfoLte.getCellIdentity().getCi());
                                result.put("228", cellInfoLte.getCellIdentity().getMcc());
                                result.put("229", cellInfoLte.getCellIdentity().getMnc());
                                result.put("230", cellInfoLte.getCellIdentity().getPci());
                                result.put("231", cellInfoLte.getCellIdentity().getTac());
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    result.put("232", cellInfoLte.getCellIdentity().getEarfcn());
                                }
                                result.put("233", cellInfoLte.getCellSignalStrength().getLevel());
                                result.put("234", cellInfoLte.getCellSignalStrength().getTimingAdvance());
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    result.put("235", cellInfoLte.getCellSignalStrength().getCqi());
                                    result.put("236", cellInfoLte.getCellSignalStrength().getRsrp());
                                    result.put("237", cellInfoLte.getCellSignalStrength().getRsrq());
                                    result.put("238", cellInfoLte.getCellSignalStrength().getRssnr());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the network country ISO code when it is non-empty. Otherwise it falls back to the
     * default locale's language code, and then to "unknown".
     */
    public static String getCountryCode(Context context) {

        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String geoTelBasedCountryCode;
        if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
            geoTelBasedCountryCode = tm.getNetworkCountryIso();
        } else {
            if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
                geoTelBasedCountryCode = Locale.getDefault().getLanguage();
            } else {
                geoTelBasedCountryCode = "unknown";
            }
        }

        return geoTelBasedCountryCode;
    }

    /**
     * Writes the subscriber id under key 2 and returns it, using "" for both when it is empty.
     */
    public static String putSubscriberId(Context context, JSONObject result) {
        String subscriberId;

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getSubscriberId())) {
            subscriberId = telephonyManager.getSubscriberId();
            if (result != null) {
                try {
                    result.put("2", subscriberId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            subscriberId = "";
            if (result != null) {
                try {
                    result.put("2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return subscriberId;
    }

    /**
     * Returns the package name from the package manager, or "" when the app's own package is not
     * found.
     */
    public static String getPackageName(Context context) {
        final String ERROR_VALUE = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return ERROR_VALUE;
        }
    }

    /**
     * Writes the SIM operator name under key 3 and returns it, using "" for both when it is empty.
     */
    public static String putSimOperatorName(Context context, JSONObject result) {
        String simOperatorName = "";
        TelephonyManager tm = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSimOperatorName())) {
            simOperatorName = tm.getSimOperatorName();
            if (result != null) {
                try {
                    result.put("3", simOperatorName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            simOperatorName = "";
            if (result != null) {
                try {
                    result.put("3", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        return simOperatorName;
    }

    /**
     * Returns the persisted install id. On the first call, or whenever the stored value is empty,
     * it makes a random UUID and strips the dashes, giving 32 hex characters, then stores it so
     * later calls return the same id.
     */
    public static String getInstallId(Context context) {
        String installId = Preferences.getUniqInstallId(context);
        if (TextUtils.isEmpty(installId)) {
            UUID randomUuid = UUID.randomUUID();
            installId = randomUuid.toString().replaceAll("-", "");
            Preferences.setUniqInstallId(context, installId);
        }
        return  installId;
    }

    /**
     * Writes the SIM operator code under key 4 and returns it, using "" for both when it is empty.
     */
    public static String putSimOperator(Context context, JSONObject result) {
        String simOperator = "";
        TelephonyManager tm = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);

        if (!TextUtils.isEmpty(tm.getSimOperator())) {
            simOperator = tm.getSimOperator();
            if (result != null) {
                try {
                    result.put("4", simOperator);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            simOperator = "";
            if (result != null) {
                try {
                    result.put("4", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return simOperator;
    }

    /**
     * Returns the number of phone slots on API 23 and above, and -1 on older versions.
     */
    public static int getPhoneCount(Context context) {
        int phoneCount = -1;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phoneCount =((TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneCount();
        }
        return phoneCount;
    }

    /**
     * Writes the SIM country ISO code under key 5 and returns it, using "" for both when it is
     * empty.
     */
    public static String putSimCountryIso(Context context, JSONObject result) {
        String simCountryIso = "";
        TelephonyManager tm = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSimCountryIso())) {
            simCountryIso = tm.getSimCountryIso();
            if (result != null) {
                try {
                    result.put("5", simCountryIso);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            simCountryIso = "";
            if (result != null) {
                try {
                    result.put("5", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return simCountryIso;

    }

    /**
     * Writes the network operator name under key 6 and returns it, using "" for both when it is
     * empty.
     */
    public static String putNetworkOperatorName(Context context, JSONObject result) {
        String networkOperatorName = "";
        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkOperatorName())) {
            networkOperatorName = tm.getNetworkOperatorName();
            if (result != null) {
                try {
                    result.put("6", networkOperatorName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            networkOperatorName = "";
            if (result != null) {
                try {
                    result.put("6", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return networkOperatorName;
    }

    /**
     * Writes the network operator code under key 7 and returns it, using "" for both when it is
     * empty.
     */
    public static String putNetworkOperator(Context context, JSONObject result) {
        String networkOperator = "";
        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkOperator())) {
            networkOperator = tm.getNetworkOperator();
            if (result != null) {
                try {
                    result.put("7", networkOperator);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            networkOperator = "";
            if (result != null) {
                try {
                    result.put("7", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return networkOperator;
    }

    /**
     * Writes the network country ISO code under key 8 and returns it, using "" for both when it is
     * empty.
     */
    public static String putNetworkCountryIso(Context context, JSONObject result) {
        String networkCountryIso = "";
        TelephonyManager tm = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
            networkCountryIso = tm.getNetworkCountryIso();
            if (result != null) {
                try {
                    result.put("8", networkCountryIso);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            networkCountryIso = "";
            if (result != null) {
                try {
                    result.put("8", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return networkCountryIso;
    }

    /**
     * Writes the value from DeviceEnv.getAppKey under key 25 when result is non-null.
     */
    public static void putAppKey(Context context, JSONObject result) {

        if (result != null) {
            try {
                result.put("25", DeviceEnv.getAppKey(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums per-UID byte counters since boot for the running processes. Names are compared in lower
     * case against fixed package names, and the totals are written under keys 28 to 35. The
     * returned text holds the same eight totals as labelled lines, but it is built only when
     * result is non-null; otherwise the method returns "".
     */
    public static String collectBrowserTraffic(Context context, JSONObject result) {
        String info = "";

        long totalYoutubeReceived = 0;
        long totalYoutubeSend = 0;
        long totalFacebookReceived = 0;
        long totalFacebookSend = 0;
        long totalBrowserReceived = 0;
        long totalBrowserSend = 0;
        long totalProcessReceived = 0;
        long totalProcessSend = 0;


        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        String[] browserPackages = new String[]{"com.android.browser", "com.dolphin.browser.engine", "com.android.chrome", "mobi.mgeek.TunnyBrowser", "com.dolphin.browser.zero", "org.mozilla.firefox",
                "com.opera.mini.native", "com.opera.browser", "com.opera.mini.native.beta", "com.tencent.ibibo.mtt", "com.uc.browser.en", "com.yandex.browser", "com.ksmobile.cb", "org.mozilla.firefox_beta",
                "com.apusapps.browser", "com.baidu.browser.inter", "com.cloudmosa.puffinFree", "com.mx.browser", "com.ilegendsoft.mercury", "com.sec.android.app.sbrowser"
        };

        // A null or empty process list leaves every total at 0, and zeros are still written.
        if (processes != null && processes.size() > 0) {

            // Counters are per UID, so processes that share a UID add that UID's bytes once.
            Set<Integer> countedUids = new HashSet<>();
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                int uId = processInfo.uid;
                long mRx = TrafficStats.getUidRxBytes(uId);
                long mTx = TrafficStats.getUidTxBytes(uId);
                // A negative counter means the UID's bytes are not available, so that process adds
                // nothing. countedUids applies only to the overall total; the per-package sums
                // below add a UID's bytes once for each matching process.
                if (mRx >= 0 && mTx >= 0 && countedUids.add(uId)) {
                    totalProcessReceived = totalProcessReceived + mRx;
                    totalProcessSend = totalProcessSend + mTx;
                }

                if (processInfo.processName.toLowerCase(Locale.getDefault()).equals("com.google.android.youtube")) {
                    if (mRx >= 0 && mTx >= 0) {
                        // This single-package counter is assigned, not added, so when several
                        // processes match, the last one's UID bytes remain.
                        totalYoutubeReceived = mRx;
                        totalYoutubeSend = mTx;
                    }
                }

                if (processInfo.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.katana")) {
                    if (mRx >= 0 && mTx >= 0) {
                        // Both of the next two package names add into the same pair of totals, so
                        // keys 30 and 31 combine them.
                        totalFacebookReceived = totalFacebookReceived + mRx;
                        totalFacebookSend = totalFacebookSend + mTx;
                    }
                }

                if (processInfo.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.lite")) {
                    if (mRx >= 0 && mTx >= 0) {
                        totalFacebookReceived = totalFacebookReceived + mRx;
                        totalFacebookSend = totalFacebookSend + mTx;
                    }
                }

                // Each listed package name is lowercased before comparing, so a process matches
                // regardless of case. Several matching processes add their UID bytes into keys 32
                // and 33.
                for (String browserPackage : browserPackages) {
                    if (processInfo.processName.toLowerCase(Locale.getDefault()).equals
                            (browserPackage.toLowerCase(Locale.getDefault()))) {

                        if (mRx >= 0 && mTx >= 0) {
                            totalBrowserReceived = totalBrowserReceived + mRx;
                            totalBrowserSend = totalBrowserSend + mTx;
                        }
                    }
                }
            }
        }

        if (result != null) {
            try {
                // Keys 28 to 35 are written in fixed received/sent pairs. For example, one
                // matching browser process whose UID has received 4000 bytes and sent 1000 bytes
                // adds 4000 to key 32 and 1000 to key 33.
                result.put("28", totalYoutubeReceived);
                result.put("29", totalYoutubeSend);
                result.put("30", totalFacebookReceived);
                result.put("31", totalFacebookSend);
                result.put("32", totalBrowserReceived);
                result.put("33", totalBrowserSend);
                result.put("34", totalProcessReceived);
                result.put("35", totalProcessSend);

                info = info + "TOTAL YOUTUBE RECEIVED: " + totalYoutubeReceived + "\n";
                info = info + "TOTAL YOUTUBE SEND: " + totalYoutubeSend + "\n";
                info = info + "TOTAL FACEBOOK RECEIVED: " + totalFacebookReceived + "\n";
                info = info + "TOTAL FACEBOOK SEND: " + totalFacebookSend + "\n";
                info = info + "TOTAL BROWSERS RECEIVED: " + totalBrowserReceived + "\n";
                info = info + "TOTAL BROWSERS SEND: " + totalBrowserSend + "\n";
                info = info + "TOTAL PROCESSES RECEIVED: " + totalProcessReceived + "\n";
                info = info + "TOTAL PROCESSES SEND: " + totalProcessSend + "\n";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  info;
    }


}
