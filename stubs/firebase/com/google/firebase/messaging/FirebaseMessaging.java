// Stand-in for Firebase Cloud Messaging (not rebuilt): a device token and topic subscriptions kept in memory.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Push messaging stand-in: getToken and subscribeToTopic as the real client offers them. */
public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	/**
	 * Random for each process, unlike Firebase, whose token comes from its servers.
	 */
	private static final String token = UUID.randomUUID().toString();
	static final Set<String> topics = new LinkedHashSet<>();

	public static FirebaseMessaging getInstance() { return instance; }

	public Task<String> getToken() { return Tasks.forResult(token); }

	public Task<Void> subscribeToTopic(String topic) {
		topics.add(topic);
		Log.i("FirebaseMessaging", "subscribed to " + topic);
		return Tasks.forResult(null);
	}

	public Set<String> getTopics() { return topics; }
}
