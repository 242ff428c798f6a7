package maa.diyideas.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Keeps lists of objects in the default SharedPreferences, each as one JSON array under its key.
 */
public class TinyDB {
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * The list stored under key, or an empty list when nothing is stored there.
     */
    public <T> ArrayList<T> getListObject(String key, Class<T> mClass) {
        ArrayList<T> objects = gson.fromJson(preferences.getString(key, "[]"),
                TypeToken.getParameterized(ArrayList.class, mClass).getType());
        return objects;
    }

    public void putListObject(String key, ArrayList<?> objArray) {
        preferences.edit().putString(key, gson.toJson(objArray)).apply();
    }
}
