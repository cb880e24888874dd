/*
 * Sets up the application process and holds static state shared by the speed-test screens.
 * attachBaseContext installs MultiDex, and onCreate keeps the application context for
 * getAppContext and sets the default font. The constructor fills every slot of packetBuffers with
 * an empty string. buildPackets then appends text into those slots, producing eleven upload
 * strings whose lengths double from 1024 to 1048576 characters, and clearPackets empties them
 * again. Because buildPackets appends, it must only run on empty slots, so each build needs a
 * clear before the next one. The probingServers and testRunning flags are read by the server list
 * preference to decide whether its dialog may open.
 */
package net.bradetec.inea;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BradeTecApp extends Application {

    /**
     * Set in onCreate, so getAppContext returns null if it is called before the application has
     * been created.
     */
    private static Context appContext;

    public static int appId = 82;

    public static boolean debugLogging = false; // enables diagnostic logging

    /**
     * One slot per level, indexed by the LEVEL constants. The forward reference to LEVEL_MAX
     * compiles because it is a constant inlined at compile time. The slots stay null until the
     * constructor runs.
     */
    public static String[] packetBuffers = new String[BradeTecApp.LEVEL_MAX];

    public static boolean probingServers;
    public static boolean testRunning;

    /**
     * Level n stands for 1024 << n characters, so LEVEL3 means 8192 and LEVEL10 means 1048576.
     */
    public static final int LEVEL0 = 0; // 1K
    public static final int LEVEL1 = 1; // 2K
    public static final int LEVEL2 = 2; // 4K
    public static final int LEVEL3 = 3; // 8K
    public static final int LEVEL4 = 4; // 16K
    public static final int LEVEL5 = 5; // 32K
    public static final int LEVEL6 = 6; // 64K
    public static final int LEVEL7 = 7; // 128K
    public static final int LEVEL8 = 8; // 256K
    public static final int LEVEL9 = 9; // 512K
    public static final int LEVEL10 = 10; // 1024K
    /**
     * The number of levels and the length of packetBuffers, so valid levels are 0 to 10.
     */
    public static final int LEVEL_MAX = 11;

    /**
     * Maps a level to 1024 << level, so LEVEL4 gives 16384, the same length buildPackets gives
     * that packet. A level outside 0 to 10 matches no case and returns 0.
     */
    public static int bufferSizeFor(int level) {
        int size = 0;
        switch (level) {
            case LEVEL0:
                size = 1024;
                break;

            case LEVEL1:
                size = 2048;
                break;

            case LEVEL2:
                size = 4096;
                break;

            case LEVEL3:
                size = 8192;
                break;

            case LEVEL4:
                size = 16384;
                break;

            case LEVEL5:
                size = 32768;
                break;

            case LEVEL6:
                size = 65536;
                break;

            case LEVEL7:
                size = 131072;
                break;

            case LEVEL8:
                size = 262144;
                break;

            case LEVEL9:
                size = 524288;
                break;

            case LEVEL10:
                size = 1048576;
                break;

        }
        return size;
    }

    public static int colorDark = 0xFF121212;
    public static int colorLight = 0xFF41BDF4;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // by the time application code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();


        appContext = getApplicationContext();

        // Views without their own fontPath attribute get this asset font; R.attr.fontPath is the
        // attribute that overrides it for a single view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/exo2-regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

    }
    
    public BradeTecApp() {
        // Empty strings rather than the default nulls, because += on a null String would start
        // each packet with the text "null".
        packetBuffers[0] = "";
        packetBuffers[1] = "";
        packetBuffers[2] = "";
        packetBuffers[3] = "";
        packetBuffers[4] = "";
        packetBuffers[5] = "";
        packetBuffers[6] = "";
        packetBuffers[7] = "";
        packetBuffers[8] = "";
        packetBuffers[9] = "";
        packetBuffers[10] = "";
        // Resets probingServers on each app start. testRunning keeps its default of false.
        probingServers = false;
    }

    public static Context getAppContext() {
        return BradeTecApp.appContext;
    }

    /** Closes a speed-test socket, if one was opened, whatever state an exception left it in. */
    public static void closeSocket(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // closing a broken socket has nothing left to release
        }
    }

    public static int dpToPx(int dp) {
        // Multiplies by the system display density and truncates, so 10 dp at density 2.75 gives
        // 27 px. Resources.getSystem means no context is needed.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Appends to whatever each slot already holds. Running it twice without clearPackets in
     * between leaves every packet longer than bufferSizeFor reports.
     */
    public static void buildPackets() {

        // The 8-character prefix plus 1016 padding characters gives exactly 1024.
        String s = "MOBILEUP";
        int padlen = 1024 - 8;  // less 8 for "MOBILEUP"

        for (int i = 0; i < padlen; i++) {
            s += "1";
        }
        // create 1K packet
        for (int ii = 0; ii < (1); ii++) {
            packetBuffers[LEVEL0] += s;
        }


        // create 2K packet from 2 x 1K
        for (int i = 0; i < 2; i++) {
            // Each level is the previous one twice over, so after these loops level n holds 2^n
            // copies of the 1K block.
            packetBuffers[LEVEL1] += packetBuffers[LEVEL0];
        }

        // create 4K packet from 2x2K
        for (int j = 0; j < 2; j++) {
            packetBuffers[LEVEL2] += packetBuffers[LEVEL1];
        }

        // create 8K packet from 2x4K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL3] += packetBuffers[LEVEL2];
        }

        // create 16K packet from 2x8K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL4] += packetBuffers[LEVEL3];
        }

        // create 32K packet from 2x16K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL5] += packetBuffers[LEVEL4];
        }

        // create 64K packet from 2x32K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL6] += packetBuffers[LEVEL5];
        }

        // create 128K packet from 2x64K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL7] += packetBuffers[LEVEL6];
        }

        // create 256K packet from 2x128K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL8] += packetBuffers[LEVEL7];
        }

        // create 512K packet from 2x256K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL9] += packetBuffers[LEVEL8];
        }

        // create 1024K packet from 2x512K
        for (int i = 0; i < 2; i++) {
            packetBuffers[LEVEL10] += packetBuffers[LEVEL9];
        }

        // replace the last character of each packet with a newline
        packetBuffers[LEVEL0] = packetBuffers[LEVEL0].substring(0,packetBuffers[LEVEL0].length()-1) + "\n";
        // The swap keeps each length unchanged; LEVEL1, for example, stays 2048. It runs only
        // after all the doubling, so the inner copies still end in '1' and only the last character
        // of each packet is a newline. Trimming earlier would place newlines inside the larger
        // packets.
        packetBuffers[LEVEL1] = packetBuffers[LEVEL1].substring(0,packetBuffers[LEVEL1].length()-1) + "\n";
        packetBuffers[LEVEL2] = packetBuffers[LEVEL2].substring(0,packetBuffers[LEVEL2].length()-1) + "\n";
        packetBuffers[LEVEL3] = packetBuffers[LEVEL3].substring(0,packetBuffers[LEVEL3].length()-1) + "\n";
        packetBuffers[LEVEL4] = packetBuffers[LEVEL4].substring(0,packetBuffers[LEVEL4].length()-1) + "\n";
        packetBuffers[LEVEL5] = packetBuffers[LEVEL5].substring(0,packetBuffers[LEVEL5].length()-1) + "\n";
        packetBuffers[LEVEL6] = packetBuffers[LEVEL6].substring(0,packetBuffers[LEVEL6].length()-1) + "\n";
        packetBuffers[LEVEL7] = packetBuffers[LEVEL7].substring(0,packetBuffers[LEVEL7].length()-1) + "\n";
        packetBuffers[LEVEL8] = packetBuffers[LEVEL8].substring(0,packetBuffers[LEVEL8].length()-1) + "\n";
        packetBuffers[LEVEL9] = packetBuffers[LEVEL9].substring(0,packetBuffers[LEVEL9].length()-1) + "\n";
        packetBuffers[LEVEL10] = packetBuffers[LEVEL10].substring(0,packetBuffers[LEVEL10].length()-1) + "\n";

        if (debugLogging) Log.e("socket upload", "socket upload packets created");

    }

    /**
     * Replacing the strings drops the references to them (up to about a million characters for
     * LEVEL10) and leaves the slots empty for the next buildPackets.
     */
    public static void clearPackets() {

        packetBuffers[LEVEL0] = "";
        packetBuffers[LEVEL1] = "";
        packetBuffers[LEVEL2] = "";
        packetBuffers[LEVEL3] = "";
        packetBuffers[LEVEL4] = "";
        packetBuffers[LEVEL5] = "";
        packetBuffers[LEVEL6] = "";
        packetBuffers[LEVEL7] = "";
        packetBuffers[LEVEL8] = "";
        packetBuffers[LEVEL9] = "";
        packetBuffers[LEVEL10] = "";

        if (debugLogging) Log.e("socket upload", "socket upload packets clear");

    }

}
