/*
 * Holds one completed test as a Serializable record with no setters and turns its fields into
 * display text and a CSV row. Sentinel numbers mark missing values: latency -2, jitter -1,
 * latitude 91, longitude 181 and data totals -1 each render as a dash in the text getters, while
 * toCsvRow writes them raw. connectionCode packs the connection type in its ones digit and a
 * second number in its tens, which the CSV writes as the signal column.
 */
package net.bradetec.inea;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/** A data class for holding info about a test */

public class TestResult implements Serializable{

    private int id;
    private int download;
    private int upload;
    private int latency;
    private int jitter;
    private String date;
    private String networkName;
    private int connectionCode;
    private double lat;
    private double lon;
    private String ip;
    private String isp;
    private boolean useSocket;
    private boolean interfaceMeasurement;
    private String server;
    private long dataReceived;
    private long dataSent;


    public TestResult(int id, int download, int upload, int latency, int jitter, String date, String networkName, int connectionCode, double lat, double lon, String ip, String isp, boolean useSocket, boolean interfaceMeasurement, String server, long dataReceived, long dataSent) {
        this.id = id;
        this.download = download;
        this.upload = upload;
        this.latency = latency;
        this.jitter = jitter;
        this.date = date;
        this.networkName = networkName;
        this.connectionCode = connectionCode;
        this.lat = lat;
        this.lon = lon;
        this.ip = ip;
        this.isp = isp;
        this.useSocket = useSocket;
        this.interfaceMeasurement = interfaceMeasurement;
        this.server = server;
        this.dataReceived = dataReceived;
        this.dataSent = dataSent;
    }

    /**
     * Maps the ones digit of a connection code; 0, 4 to 9, and the negative remainders of negative
     * codes all give unknown.
     */
    private static String connectionTypeName(int type){
        String t = "unknown";
        switch (type){
            case 1: {
                t = "wifi";
                break;
            }case 2: {
                t = "mobile fast";
                break;
            }case 3: {
                t = "mobile slow";
                break;
            }
        }
        return t;
    }

    public int getId() {
        return id;
    }

    public int getDownload() {
        return download;
    }

    public int getUpload() {
        return upload;
    }

    public int getLatency() {
        return latency;
    }

    /**
     * -2 marks a missing latency, while jitter below uses -1.
     */
    public String getLatencyText() {
        return latency==-2?"-":Long.valueOf(latency).toString();
    }

    public String getJitterText() {
        return jitter==-1?"-":Long.valueOf(jitter).toString();
    }

    public String getDate() {
        return date;
    }

    public String getDateHtml() {
        // Moves the last five characters to a small second line, so a 16-character date keeps its
        // first 11 on line one; a date under five characters throws
        // StringIndexOutOfBoundsException.
        String dateTxt = date.substring(0, date.length() - 5) + "<br><small>" + date.substring(date.length() - 5, date.length()) + "</small>";
       return dateTxt;
    }

    public String getNetworkName() {
        return networkName;
    }

    public int getConnectionCode() {
        return connectionCode;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getLatText() {
        // 91 lies outside the valid latitude range of -90 to 90, so no real reading can equal it;
        // 181 plays the same role for longitude.
        return lat!=91?Double.valueOf(lat).toString():"-";
    }

    public String getLonText() {
        return lon!=181?Double.valueOf(lon).toString():"-";
    }

    public String getIp() {
        return ip;
    }

    public String getIsp() {
        return TextUtils.isEmpty(isp)?"-":isp;
    }

    public boolean usesSocket() {
        return useSocket;
    }

    public boolean isInterfaceMeasurement() {
        return interfaceMeasurement;
    }

    public String getServerText() {
        // An empty or null server displays as Auto, while toCsvRow writes the raw value, so an
        // empty name leaves the CSV server column blank.
        return  TextUtils.isEmpty(server)?"Auto":server;
    }

    public String getDataReceivedText(){
        String data;
        if(dataReceived!=-1) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            decimalFormat.setDecimalFormatSymbols(symbols);
            // Converts bytes to MiB with two decimals and a comma: 5242880 bytes gives 5,00.
            data = decimalFormat.format(dataReceived / (1024f * 1024f));
        }else {
            data = "-";
        }
        return data;
    }

    public String getDataSentText(){
        String data;
        if(dataSent!=-1) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            decimalFormat.setDecimalFormatSymbols(symbols);
            data = decimalFormat.format(dataSent / (1024f*1024f));
        }else {
            data = "-";
        }
        return data;
    }

    /**
     * Fields are written raw, so sentinels appear as numbers, not "-". Commas and double quotes
     * are stripped from the network, provider and server names to keep the column count. None of
     * them may be null.
     */
    public String toCsvRow(){
        String csv = "";
        String nn = networkName.replaceAll(",", "");
        nn = nn.replaceAll("\"", "");
        String ispName = isp.replaceAll(",", "").replaceAll("\"", "");
        String serverName = server.replaceAll(",", "").replaceAll("\"", "");
        // A connection code of 32 writes mobile slow and 3; -1 writes unknown and 0, since Java's
        // remainder keeps the sign and integer division truncates toward zero.
        csv = id+","+date+","+download+","+upload+","+latency+","+jitter+","+ip+","+ispName+","
        +nn+","+connectionTypeName(connectionCode%10)+","+connectionCode/10+","+interfaceMeasurement+","
        + (useSocket?"true":"false")+","+serverName+","+lat+","+lon+","+dataReceived+","+dataSent;


        return csv;
    }
}
