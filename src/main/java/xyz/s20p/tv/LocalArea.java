/*
 * Keeps a list of at most five 5-digit ZIP codes in shared preferences, one list per management
 * code, whose first entry is the active ZIP mirrored into "zip_code". Dialogs reached from open
 * and manage add, remove or reorder entries, persist them through save, then run the caller's
 * optional callback. stationCalls turns the saved ZIPs into call signs, which matches tests
 * channel names against.
 */
package xyz.s20p.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalArea {
    private static SharedPreferences prefs(Context c){return c.getSharedPreferences("s20p_tv",Context.MODE_PRIVATE);}
    /**
     * The key is scoped by the trimmed management code, or by the "device" suffix when none is
     * stored.
     */
    private static String key(Context c){String m=prefs(c).getString("management_code","").trim();return "local_zip_list_"+(m.isEmpty()?"device":m);}
    /**
     * Keeps order and drops duplicates and entries that are not exactly five digits. Fallbacks run
     * only on an empty result, and the cached config is read only when the list key was never
     * written, so a list emptied by save stays empty. save makes the first element active (an
     * empty string if there is none) and flags a pending sync.
     */
    static List<String> zips(Context c){LinkedHashSet<String>out=new LinkedHashSet<>();try{JSONArray a=new JSONArray(prefs(c).getString(key(c),"[]"));for(int i=0;i<a.length();i++){String z=a.optString(i);if(z.matches("[0-9]{5}"))out.add(z);}}catch(Exception ignored){}if(out.isEmpty()){String z=prefs(c).getString("zip_code","");if(z.matches("[0-9]{5}"))out.add(z);}if(out.isEmpty()&&!prefs(c).contains(key(c))){try{JSONObject cfg=new JSONObject(prefs(c).getString("last_good_config","{}"));String z=cfg.optString("zip_code","");JSONObject m=cfg.optJSONObject("local_market");if(!z.matches("[0-9]{5}")&&m!=null)z=m.optString("zip_code","");if(z.matches("[0-9]{5}")){out.add(z);prefs(c).edit().putString("zip_code",z).apply();}}catch(Exception ignored){}}return new ArrayList<>(out);}    private static void save(Context c,List<String> z){JSONArray a=new JSONArray();for(String x:z)a.put(x);String active=z.isEmpty()?"":z.get(0);prefs(c).edit().putString(key(c),a.toString()).putString("zip_code",active).putBoolean("zip_sync_pending",true).apply();}
    static void open(Activity a,Runnable show){List<String>z=zips(a);if(z.isEmpty())prompt(a,show);else show.run();}
    static void settings(Activity a){manage(a,null);}
    /**
     * Changing the active ZIP moves it to the front: for [10001, 77002], choosing 77002 gives
     * [77002, 10001], and 77002 becomes active.
     */
    static void manage(Activity a,Runnable show){List<String>z=zips(a);if(z.isEmpty()){prompt(a,show);return;}String[]items={"Add ZIP Code ("+z.size()+"/5)","Remove ZIP Code","Change Active ZIP Code"};new AlertDialog.Builder(a).setTitle("Local Channels - "+prefs(a).getString("zip_code","")).setItems(items,(d,i)->{if(i==0){if(z.size()>=5)Toast.makeText(a,"Five ZIP codes maximum",Toast.LENGTH_SHORT).show();else prompt(a,show);}else if(i==1){String[]x=z.toArray(new String[0]);new AlertDialog.Builder(a).setTitle("Remove ZIP Code").setItems(x,(dd,ii)->{z.remove(ii);save(a,z);if(show!=null)show.run();}).show();}else{String[]x=z.toArray(new String[0]);new AlertDialog.Builder(a).setTitle("Select ZIP Code").setItems(x,(dd,ii)->{String active=z.remove(ii);z.add(0,active);save(a,z);if(show!=null)show.run();}).show();}}).setNegativeButton("Close",null).show();}
    /**
     * The Save handler is attached on show so that invalid input shows an error without closing
     * the dialog. A ZIP that is already saved is re-saved unchanged and does not become active. In
     * stationCalls, only a ZIP equal to local_market.zip_code contributes that market's call
     * signs, and each ZIP starting with "77" adds the same fixed nine.
     */
    private static void prompt(Activity a,Runnable show){EditText e=new EditText(a);e.setSingleLine(true);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});e.setHint("Enter 5-digit ZIP code");AlertDialog d=new AlertDialog.Builder(a).setTitle("Local Channels").setMessage("Enter your ZIP code to see available local stations. Saved ZIP codes stay on this device.").setView(e).setPositiveButton("Save",null).setNegativeButton("Cancel",null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String z=e.getText().toString().trim();if(!z.matches("[0-9]{5}")){e.setError("Enter 5 digits");return;}List<String>all=zips(a);if(!all.contains(z)){if(all.size()>=5){e.setError("Five ZIP codes maximum");return;}all.add(z);}save(a,all);d.dismiss();if(show!=null)show.run();}));d.show();}    static Set<String>stationCalls(Context c){Set<String>out=new HashSet<>();SharedPreferences p=prefs(c);for(String z:zips(c)){try{JSONObject m=new JSONObject(p.getString("last_good_config","{}")).optJSONObject("local_market");if(m!=null&&z.equals(m.optString("zip_code"))){JSONArray a=m.optJSONArray("call_signs");if(a!=null)for(int i=0;i<a.length();i++){String call=a.optString(i).toUpperCase(Locale.US).trim();if(!call.isEmpty())out.add(call);}}}catch(Exception ignored){}if(z.startsWith("77"))Collections.addAll(out,"KPRC","KUHT","KHOU","KTRK","KTXH","KRIV","KIAH","KPXB","KYAZ");}return out;}
    /**
     * Uses containment rather than whole-word matching, so "KPRC2" matches KPRC. With KTXH
     * present, "MY20" or "MY 20 HOUSTON" also match, but "MY 200" fails the word boundary.
     */
    static boolean matches(PlaylistClient.Channel ch,Set<String>calls){String n=ch.name.toUpperCase(Locale.US);for(String call:calls)if(n.contains(call))return true;return calls.contains("KTXH")&&n.matches(".*\\bMY\\s*20(?:\\s+HOUSTON)?\\b.*");}
}
