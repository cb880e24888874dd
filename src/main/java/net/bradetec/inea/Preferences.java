/*
 * Persists the app's settings and state as typed key-value pairs in one SharedPreferences file,
 * "myPrefs", with a static getter and setter per key so callers need only a Context. Every setter
 * writes one key through an editor and returns the result of commit(), which writes synchronously
 * and reports whether the write reached storage. Every getter supplies its own default for a key
 * that was never written. Most calls open the file with MODE_MULTI_PROCESS; the keys
 * should_reload_init, privacy_policy_dialog_shown and policy_window use MODE_PRIVATE.
 */
package net.bradetec.inea;

import android.content.Context;
import android.content.SharedPreferences;

/** Class for saving app preferences and app states */
/** Klasa do przechowywania preferencji aplikacji i stanów aplikacji */
public class Preferences {

    /**
     * Returns the string "-1" when no server has been stored, so callers can tell an unset choice
     * from any stored name; setTestsServer is its writer.
     */
    public static String getTestsServer(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("tests_server", "-1");
    }

    /**
     * Stores a multiplier, not milliseconds: ServerTester scales its 3000 ms connect and read
     * timeouts by it, so storing 1.5 gives 4500 ms.
     */
    public static boolean setSocketTimeout(Context context, float t){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("sockettimeout", t);
        return editor.commit();
    }

    /**
     * Writes under MODE_PRIVATE, as its reader getPolicyWindow does; the value reads back as 0
     * until this has been called.
     */
    public static boolean setPolicyWindow(Context context, int p){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("policy_window", p);
        return editor.commit();
    }

    public static boolean setTestsServer(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("tests_server", s);
        return editor.commit();
    }

    /**
     * Pairs with getShouldReloadInit, which reads false for a key never written, so only an
     * explicit true here changes what the reader sees.
     */
    public static boolean setShouldReloadInit(Context context, boolean b){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("should_reload_init", b);
        return editor.commit();
    }

    /**
     * ServerTester casts the product to int, which truncates, so a stored 0.3333 gives 999 ms
     * rather than 1000.
     */
    public static float getSocketTimeout(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getFloat("sockettimeout", 2f);
    }

    /**
     * Stores the string as given; getInitData returns an empty string when none has been stored,
     * so an empty value and a missing one read back the same.
     */
    public static boolean setInitData(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("init_data", s);
        return editor.commit();
    }

    /**
     * Stored under MODE_PRIVATE with getPrivacyPolicyDialogShown as its reader, which yields false
     * until a true is committed here.
     */
    public static boolean setPrivacyPolicyDialogShown(Context context, boolean b){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("privacy_policy_dialog_shown", b);
        return editor.commit();
    }

    /**
     * getApiSort returns 1 when no value has been committed, so 1 is the sort in effect until this
     * is called.
     */
    public static boolean setApiSort(Context context, int i){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("api_sort", i);
        return editor.commit();
    }

    public static String getInitData(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("init_data", "");
    }

    public static boolean setServersData(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("servers_data", s);
        return editor.commit();
    }

    /**
     * Reads back through getProxy, whose default is 0 when the key is absent.
     */
    public static boolean setProxy(Context context, int i){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("proxy", i);
        return editor.commit();
    }

    public static String getServersData(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("servers_data", "");
    }

    /**
     * One of four integer counters under keys prefixed stats_; each has a getter defaulting to 0,
     * and each setter replaces the stored number rather than adding to it.
     */
    public static boolean setStatsBradetec(Context context, int p){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("stats_bradetec", p);
        return editor.commit();
    }

    public static boolean setLogoUrl(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("logourl", s);
        return editor.commit();
    }

    /**
     * Read with MODE_PRIVATE, the same mode its setter uses.
     */
    public static boolean getShouldReloadInit(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return settings.getBoolean("should_reload_init", false);
    }

    public static boolean setStatsStats(Context context, int p){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("stats_stats", p);
        return editor.commit();
    }

    public static boolean setPolicyUrl(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("policyurl", s);
        return editor.commit();
    }

    public static boolean getPrivacyPolicyDialogShown(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return settings.getBoolean("privacy_policy_dialog_shown", false);
    }

    public static boolean setStatsMobile(Context context, int p){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("stats_mobile", p);
        return editor.commit();
    }

    /**
     * Stored and read back as a plain string under the key "key"; getKey yields an empty string
     * when nothing has been written.
     */
    public static boolean setKey(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("key", s);
        return editor.commit();
    }

    /**
     * Opened with MODE_PRIVATE to match setPolicyWindow; both modes address the same "myPrefs"
     * file.
     */
    public static int getPolicyWindow(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return settings.getInt("policy_window", 0);
    }

    public static boolean setStatsSpeedtestPl(Context context, int p){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("stats_speedtestpl", p);
        return editor.commit();
    }

    public static boolean setPostUrl(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("posturl", s);
        return editor.commit();
    }

    public static int getApiSort(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getInt("api_sort", 1);
    }

    /**
     * The key is written with mixed case, UniqInstallID, and must be spelled the same in
     * getUniqInstallId, since SharedPreferences keys are case-sensitive.
     */
    public static boolean setUniqInstallId(Context context, String s){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UniqInstallID", s);
        return editor.commit();
    }

    /**
     * The logourl, policyurl and posturl getters all default to an empty string, so callers must
     * treat empty as absent.
     */
    public static String getLogoUrl(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("logourl", "");
    }

    public static String getPolicyUrl(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("policyurl", "");
    }

    public static int getProxy(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getInt("proxy", 0);
    }

    public static String getKey(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("key", "");
    }

    /**
     * Returns 0 both when the counter was never stored and when 0 was stored; the two cases cannot
     * be told apart.
     */
    public static int getStatsBradetec(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getInt("stats_bradetec", 0);
    }

    public static int getStatsStats(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getInt("stats_stats", 0);
    }

    public static int getStatsMobile(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getInt("stats_mobile", 0);
    }

    public static int getStatsSpeedtestPl(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getInt("stats_speedtestpl", 0);
    }

    public static String getPostUrl(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("posturl", "");
    }

    public static String getUniqInstallId(Context context){
        SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return settings.getString("UniqInstallID", "");
    }
}
