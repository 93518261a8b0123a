// Stand-in for play-services-wearable (not served by any registry): the link to a paired watch, kept in
// memory. The phone side uses it through Wearable.DataApi/MessageApi/NodeApi and a GoogleApiClient built
// with Wearable.API; the watch side (a host stand-in or a test) pairs a node, reads what the phone sent
// (data items and messages) and sends messages back with sendToPhone.
// The watch app is built into the same APK: its components are declared in a process of their own
// (android:process), and a client or listener service of such a component is the watch's end of the link.
// Its messages go to the phone's listeners and the phone's messages to a paired node go to it, each handed
// over on the main looper as Play services does; the watch sees the phone as the node PHONE_NODE_ID.
package com.google.android.gms.wearable;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WearableLink implements DataApi, MessageApi, NodeApi {

	private static final WearableLink INSTANCE = new WearableLink();

	/** The phone as the watch sees it. */
	public static final String PHONE_NODE_ID = "phone";
	private static final Node PHONE_NODE = new LinkNode(PHONE_NODE_ID, "Phone");

	static final Api.ClientKey<LinkClient> CLIENT_KEY = new Api.ClientKey<>();

	static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API",
			new Api.AbstractClientBuilder<LinkClient, Api.ApiOptions.NoOptions>() {
				@Override
				public LinkClient buildClient(Context context, Looper looper, ClientSettings settings,
						Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
						OnConnectionFailedListener failedListener) {
					return new LinkClient(callbacks, looper);
				}
			}, CLIENT_KEY);

	private final List<Node> nodes = new ArrayList<>();
	private final LinkedHashMap<String, Item> dataItems = new LinkedHashMap<>();
	private final List<Message> sentToWatch = new ArrayList<>();
	private final List<Message> sentToPhone = new ArrayList<>();
	private final List<MessageListener> messageListeners = new ArrayList<>();
	private final List<MessageListener> watchMessageListeners = new ArrayList<>();
	private final List<DataListener> dataListeners = new ArrayList<>();
	private final List<WearableListenerService> services = new ArrayList<>();
	private int nextRequestId = 1;

	public static WearableLink get() {
		return INSTANCE;
	}

	/** True for a Context of the watch: an Activity or Service the manifest runs outside the app's own process. */
	static boolean onWatch(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			String process = null;
			if (context instanceof Activity) process = pm.getActivityInfo(((Activity) context).getComponentName(), 0).processName;
			else if (context instanceof Service) process = pm.getServiceInfo(new ComponentName(context, context.getClass()), 0).processName;
			return process != null && !process.equals(context.getApplicationInfo().processName);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static boolean onWatch(GoogleApiClient client) {
		return onWatch(client.getContext());
	}

	/** The watch's own node: the paired one. */
	private synchronized Node watchNode() {
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	// ---- the watch side ----

	/** Pairs a watch: it shows up in getConnectedNodes and running listener services hear of it. */
	public Node pairNode(String id, String displayName) {
		Node node = new LinkNode(id, displayName);
		List<WearableListenerService> targets;
		synchronized (this) {
			nodes.add(node);
			targets = new ArrayList<>(services);
		}
		for (WearableListenerService service : targets) service.onPeerConnected(onWatch(service) ? PHONE_NODE : node);
		return node;
	}

	public void unpairNode(String id) {
		Node gone = null;
		List<WearableListenerService> targets;
		synchronized (this) {
			for (Node node : nodes) if (node.getId().equals(id)) gone = node;
			if (gone == null) return;
			nodes.remove(gone);
			targets = new ArrayList<>(services);
		}
		for (WearableListenerService service : targets) service.onPeerDisconnected(onWatch(service) ? PHONE_NODE : gone);
	}

	/** A message from the watch to the phone: given to every message listener and listener service. */
	public int sendToPhone(String sourceNodeId, String path, byte[] data) {
		Message message;
		List<MessageListener> listeners;
		List<WearableListenerService> targets;
		synchronized (this) {
			message = new Message(nextRequestId++, sourceNodeId, path, data);
			listeners = new ArrayList<>(messageListeners);
			targets = new ArrayList<>(services);
		}
		for (MessageListener listener : listeners) listener.onMessageReceived(message);
		for (WearableListenerService service : targets) if (!onWatch(service)) service.onMessageReceived(message);
		return message.getRequestId();
	}

	/** Hands a message to one end's listeners and listener services on the main looper. */
	private void deliver(final Message message, final boolean toWatch) {
		final List<MessageListener> listeners = new ArrayList<>(toWatch ? watchMessageListeners : messageListeners);
		final List<WearableListenerService> targets = new ArrayList<>(services);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (MessageListener listener : listeners) listener.onMessageReceived(message);
				for (WearableListenerService service : targets) if (onWatch(service) == toWatch) service.onMessageReceived(message);
			}
		});
	}

	/** The messages the phone sent to the watch since the last call. */
	public synchronized List<MessageEvent> takeMessagesToWatch() {
		List<MessageEvent> messages = new ArrayList<MessageEvent>(sentToWatch);
		sentToWatch.clear();
		return messages;
	}

	/** The messages the watch app sent to the phone since the last call. */
	public synchronized List<MessageEvent> takeMessagesToPhone() {
		List<MessageEvent> messages = new ArrayList<MessageEvent>(sentToPhone);
		sentToPhone.clear();
		return messages;
	}

	/** The data item the phone put at a path, or null. */
	public synchronized DataMap getDataMap(String path) {
		Item item = dataItems.get(path);
		return item == null || item.getData() == null ? null : DataMap.fromByteArray(item.getData());
	}

	public synchronized void reset() {
		nodes.clear();
		dataItems.clear();
		sentToWatch.clear();
		sentToPhone.clear();
		messageListeners.clear();
		watchMessageListeners.clear();
		dataListeners.clear();
	}

	synchronized void addService(WearableListenerService service) {
		services.add(service);
	}

	synchronized void removeService(WearableListenerService service) {
		services.remove(service);
	}

	// ---- DataApi ----

	@Override
	public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
		final Item item = new Item(request.getUri(), request.getData());
		List<DataListener> listeners;
		synchronized (this) {
			dataItems.put(request.getUri().getPath(), item);
			listeners = new ArrayList<>(dataListeners);
		}
		notifyData(listeners, item, DataEvent.TYPE_CHANGED);
		return new Done<DataItemResult>(new DataItemResult() {
			@Override
			public DataItem getDataItem() {
				return item;
			}

			@Override
			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}
		});
	}

	@Override
	public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
		final Item removed;
		List<DataListener> listeners;
		synchronized (this) {
			removed = dataItems.remove(uri.getPath());
			listeners = new ArrayList<>(dataListeners);
		}
		if (removed != null) notifyData(listeners, removed, DataEvent.TYPE_DELETED);
		return new Done<DeleteDataItemsResult>(new DeleteDataItemsResult() {
			@Override
			public int getNumDeleted() {
				return removed == null ? 0 : 1;
			}

			@Override
			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}
		});
	}

	@Override
	public synchronized PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
		dataListeners.add(listener);
		return new Done<>(Status.RESULT_SUCCESS);
	}

	@Override
	public synchronized PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
		dataListeners.remove(listener);
		return new Done<>(Status.RESULT_SUCCESS);
	}

	private void notifyData(List<DataListener> listeners, final Item item, final int type) {
		DataEvent event = new DataEvent() {
			@Override
			public int getType() {
				return type;
			}

			@Override
			public DataItem getDataItem() {
				return item;
			}
		};
		for (DataListener listener : listeners) {
			listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
		}
		List<WearableListenerService> targets;
		synchronized (this) {
			targets = new ArrayList<>(services);
		}
		for (WearableListenerService service : targets) {
			service.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
		}
	}

	// ---- MessageApi ----

	@Override
	public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		final Message message;
		final boolean known;
		boolean fromWatch = onWatch(client);
		synchronized (this) {
			message = new Message(nextRequestId++, nodeId, path, data);
			boolean found = false;
			if (fromWatch) {
				Node self = watchNode();
				known = self != null && PHONE_NODE_ID.equals(nodeId);
				if (known) {
					Message fromSelf = new Message(message.getRequestId(), self.getId(), path, data);
					sentToPhone.add(fromSelf);
					deliver(fromSelf, false);
				}
			} else {
				for (Node node : nodes) if (node.getId().equals(nodeId)) found = true;
				known = found;
				if (known) {
					sentToWatch.add(message);
					deliver(new Message(message.getRequestId(), PHONE_NODE_ID, path, data), true);
				}
			}
		}
		return new Done<SendMessageResult>(new SendMessageResult() {
			@Override
			public int getRequestId() {
				return message.getRequestId();
			}

			@Override
			public Status getStatus() {
				// 4000 is the wearable status for a target node that is not connected
				return known ? Status.RESULT_SUCCESS : new Status(4000);
			}
		});
	}

	@Override
	public synchronized PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
		(onWatch(client) ? watchMessageListeners : messageListeners).add(listener);
		return new Done<>(Status.RESULT_SUCCESS);
	}

	@Override
	public synchronized PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
		messageListeners.remove(listener);
		watchMessageListeners.remove(listener);
		return new Done<>(Status.RESULT_SUCCESS);
	}

	// ---- NodeApi ----

	@Override
	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		final List<Node> connected;
		boolean fromWatch = onWatch(client);
		synchronized (this) {
			connected = fromWatch ? (nodes.isEmpty() ? new ArrayList<Node>() : Collections.singletonList(PHONE_NODE)) : new ArrayList<>(nodes);
		}
		return new Done<GetConnectedNodesResult>(new GetConnectedNodesResult() {
			@Override
			public List<Node> getNodes() {
				return connected;
			}

			@Override
			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}
		});
	}

	// ---- parts ----

	static class LinkNode implements Node {
		private final String id;
		private final String displayName;

		LinkNode(String id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public boolean isNearby() {
			return true;
		}

		@Override
		public String toString() {
			return "Node{" + displayName + ", id=" + id + "}";
		}
	}

	static class Message implements MessageEvent {
		private final int requestId;
		private final String nodeId;
		private final String path;
		private final byte[] data;

		Message(int requestId, String nodeId, String path, byte[] data) {
			this.requestId = requestId;
			this.nodeId = nodeId;
			this.path = path;
			this.data = data;
		}

		@Override
		public int getRequestId() {
			return requestId;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public byte[] getData() {
			return data;
		}

		@Override
		public String getSourceNodeId() {
			return nodeId;
		}
	}

	static class Item implements DataItem {
		private final Uri uri;
		private final byte[] data;

		Item(Uri uri, byte[] data) {
			this.uri = uri;
			this.data = data;
		}

		@Override
		public Uri getUri() {
			return uri;
		}

		@Override
		public byte[] getData() {
			return data;
		}
	}

	/** A result that is already there: callbacks run at once. */
	static class Done<R extends Result> extends PendingResult<R> {
		private final R result;
		private boolean canceled;

		Done(R result) {
			this.result = result;
		}

		@Override
		public R await() {
			return result;
		}

		@Override
		public R await(long time, TimeUnit unit) {
			return result;
		}

		@Override
		public void cancel() {
			canceled = true;
		}

		@Override
		public boolean isCanceled() {
			return canceled;
		}

		@Override
		public void setResultCallback(ResultCallback<? super R> callback) {
			if (!canceled) callback.onResult(result);
		}

		@Override
		public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
			setResultCallback(callback);
		}
	}

	/** The client a GoogleApiClient holds for Wearable.API: it connects at once, with no Play services. */
	static class LinkClient implements Api.Client {
		private final ConnectionCallbacks callbacks;
		private final Looper looper;
		private boolean connected;

		LinkClient(ConnectionCallbacks callbacks, Looper looper) {
			this.callbacks = callbacks;
			this.looper = looper;
		}

		/** Binds at once; the client hears of it on its own looper, as from Play services. */
		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
			connected = true;
			Runnable report = new Runnable() {
				@Override
				public void run() {
					progress.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
					if (callbacks != null) callbacks.onConnected(null);
				}
			};
			if (Looper.myLooper() == looper) report.run();
			else new Handler(looper).post(report);
		}

		@Override
		public void disconnect() {
			connected = false;
		}

		@Override
		public void disconnect(String reason) {
			connected = false;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public int getMinApkVersion() {
			return 0;
		}

		@Override
		public android.content.Intent getSignInIntent() {
			return null;
		}

		@Override
		public IBinder getServiceBrokerBinder() {
			return null;
		}

		@Override
		public String getEndpointPackageName() {
			return "com.google.android.gms";
		}

		@Override
		public String getLastDisconnectMessage() {
			return null;
		}

		@Override
		public Set<Scope> getScopesForConnectionlessNonSignIn() {
			return Collections.emptySet();
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		}

		@Override
		public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
		}

		@Override
		public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
			callbacks.onSignOutComplete();
		}

		@Override
		public boolean providesSignIn() {
			return false;
		}

		@Override
		public boolean requiresAccount() {
			return false;
		}

		@Override
		public boolean requiresGooglePlayServices() {
			return false;
		}

		@Override
		public boolean requiresSignIn() {
			return false;
		}

		@Override
		public Feature[] getAvailableFeatures() {
			return new Feature[0];
		}

		@Override
		public Feature[] getRequiredFeatures() {
			return new Feature[0];
		}
	}
}
