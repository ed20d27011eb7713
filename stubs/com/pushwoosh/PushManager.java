// Stand-in for the push service SDK and its server: keeps this device's tags in SharedPreferences of its own.
package com.pushwoosh;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PushManager {
    public static final String TAGS = "push_tags";

    /**
     * Keeps the tags in local preferences, unlike the SDK, which sends them to its server.
     */
    public static void sendTags(Context context, Map<String, Object> tags, SendPushTagsCallBack callBack) {
        callBack.taskStarted();
        SharedPreferences.Editor editor = context.getSharedPreferences(TAGS, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            editor.putString(tag.getKey(), String.valueOf(tag.getValue()));
        }
        if (editor.commit()) {
            callBack.onSentTagsSuccess(new HashMap<String, String>());
        } else {
            callBack.onSentTagsError(new IOException("Tags were not kept"));
        }
    }
}
