/*
 * Receives the result of setAliasAndTags.
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the JPush push SDK's alias/tag callback (not served; this app has no push server).
 * Code 0 means success.
 */
public interface TagAliasCallback {

    void gotResult(int responseCode, String alias, Set<String> tags);
}
