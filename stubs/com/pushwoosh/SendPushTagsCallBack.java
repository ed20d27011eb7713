// Stand-in for the push service SDK's callback interface: only the members the app calls.
package com.pushwoosh;

import java.util.Map;

public interface SendPushTagsCallBack {
    void taskStarted();

    void onSentTagsSuccess(Map<String, String> skippedTags);

    void onSentTagsError(Exception error);
}
