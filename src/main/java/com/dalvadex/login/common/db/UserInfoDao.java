/*
 * Keeps the accounts signed in on the device as one Gson array under a single SharedPreferences
 * key. Each change reads the whole list with find, edits it in memory and writes it back. The
 * public methods that do this are synchronized on the singleton, so these read-modify-write steps
 * do not interleave. save puts an account at the front, so the list runs newest first, and after a
 * save that uid has exactly one entry.
 */
package com.dalvadex.login.common.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.framework.utils.DHSPUtils;
import com.dh.logsdk.log.Log;
import com.dalvadex.login.common.db.entities.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The login history on the device: a JSON list in SharedPreferences, the latest saved account
 * first. find never returns null.
 */
public final class UserInfoDao {
    private static final UserInfoDao instance = new UserInfoDao();
    private static final String SP_NAME = "dalvadex_users";
    private static final String KEY_USERS = "users";

    private UserInfoDao() {
    }

    public static UserInfoDao getInstance() {
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        return DHSPUtils.getInstance(context).getSharedPreferences(SP_NAME);
    }

    public synchronized List<UserInfo> find(Context context) {
        ArrayList<UserInfo> users = null;
        try {
            // "[]" is the default, so an empty store gives an empty list; corrupt JSON is logged
            // and also gives an empty list.
            users = new Gson().fromJson(preferences(context).getString(KEY_USERS, "[]"),
                    new TypeToken<ArrayList<UserInfo>>() {}.getType());
        } catch (JsonParseException e) {
            Log.e("UserInfoDao find:" + e.toString());
        }
        return users == null ? new ArrayList<UserInfo>() : users;
    }

    private void write(Context context, List<UserInfo> users) {
        // The whole list is serialised again on every change and written with apply(), in the
        // background.
        preferences(context).edit().putString(KEY_USERS, new Gson().toJson(users)).apply();
    }

    /**
     * Saves the account as the latest one, replacing its earlier entry.
     */
    public synchronized boolean save(Context context, UserInfo info) {
        // The uid is the key for removing duplicates, so an entry without one is refused.
        if (info == null || info.getUid() == null) {
            return false;
        }
        List<UserInfo> users = find(context);
        // Every earlier entry with this uid is removed before the new one goes to index 0.
        removeUid(users, info.getUid());
        users.add(0, info);
        write(context, users);
        return true;
    }

    private static boolean removeUid(List<UserInfo> users, String uid) {
        boolean removed = false;
        // Walking backwards keeps the indices that are still to be visited valid when an entry is
        // removed.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (uid.equals(users.get(i).getUid())) {
                users.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public synchronized void delete(Context context, String uid) {
        List<UserInfo> users = find(context);
        // The store is written only when something was actually removed.
        if (uid != null && removeUid(users, uid)) {
            write(context, users);
        }
    }

    public synchronized void deleteAll(Context context) {
        // Removing the key makes the next find fall back to "[]" and return an empty list.
        preferences(context).edit().remove(KEY_USERS).apply();
    }

    public Database getDatabase(Context context) {
        return new Database(context);
    }

    /**
     * Look-up by id over the same store.
     */
    public static final class Database {
        private final Context context;

        Database(Context context) {
            this.context = context;
        }

        public <T> T findById(String id, Class<T> type) {
            for (UserInfo info : getInstance().find(context)) {
                // The first match wins, and type must accept a UserInfo. For example, findById(id,
                // UserInfo.class) returns the entry, while findById(id, String.class) returns
                // null.
                if (info.getUid() != null && info.getUid().equals(id) && type.isInstance(info)) {
                    return type.cast(info);
                }
            }
            return null;
        }
    }
}
