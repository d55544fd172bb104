/*
 * Keeps a running list of relog failure reasons as a JSON array string in the app_shared_prefs
 * preferences, under the key relog_reasons_list. relogResult routes each attempt: a success
 * empties the list and a failure appends its reason. For example, failures with reasons 5 and then
 * 7 store [5,7], and the next success resets the list.
 */
package dc.gpstracker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class counts relog errors
 * 
 *
 */
public class RelogErrorsCounter {
    
    SharedPreferences sharedPreferences;
    
    public RelogErrorsCounter(Context context){
        sharedPreferences = context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);
    }
    
    public void relogResult(boolean success, int reason){
        if(success){
            clearLog();
        }else{
            addToLog(reason);
        }
    }
    
    private void clearLog(){
        sharedPreferences.edit().putString("relog_reasons_list", "").apply();
    }
    
    /**
     * Stored text that does not parse as a JSON array, for example after clearLog, makes the
     * method start a new array, so the list restarts from this reason.
     */
    private void addToLog(int reason){
        JSONArray reasonsArray;
        try {
            reasonsArray = new JSONArray(sharedPreferences.getString("relog_reasons_list", ""));
        } catch (JSONException e) {
            reasonsArray = new JSONArray();
        }
        reasonsArray.put(reason);
        sharedPreferences.edit().putString("relog_reasons_list", reasonsArray.toString()).apply();
    }
}
