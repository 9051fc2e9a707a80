package standin;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a watch paired with the phone (a device, not rebuilt). It is a Robolectric shadow
 * of play-services-wearable's Wearable, registered in robolectric.properties, for the two calls
 * the app makes: getNodeClient answers with one connected node, this watch, and getMessageClient
 * delivers each message sent to that node, which the watch keeps as "path text" for the tests
 * and the start to read. A message to any other node fails, as it does for a node that is gone.
 */
@Implements(Wearable.class)
public class Watch {
    public static final String ID = "watch-stand-in";
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private static final Node NODE = new Node() {
        public String getId() {
            return ID;
        }

        public String getDisplayName() {
            return "Watch stand-in";
        }

        public boolean isNearby() {
            return true;
        }
    };

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return new NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<List<Node>> getConnectedNodes() {
                return Tasks.forResult(List.of(NODE));
            }

            public Task<Node> getLocalNode() {
                throw new UnsupportedOperationException();
            }

            public Task<String> getCompanionPackageForNode(String node) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<Integer> sendMessage(String node, String path, byte[] data) {
                if (!ID.equals(node)) {
                    return Tasks.forException(new IllegalArgumentException("no node " + node));
                }
                synchronized (received) {
                    received.add(path + " " + new String(data));
                    return Tasks.forResult(received.size());
                }
            }

            public Task<Integer> sendMessage(String node, String path, byte[] data, MessageOptions options) {
                throw new UnsupportedOperationException();
            }

            public Task<Void> addListener(OnMessageReceivedListener listener) {
                throw new UnsupportedOperationException();
            }

            public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
                throw new UnsupportedOperationException();
            }

            public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** The messages the watch has received, oldest first, each as "path text". */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Resetter
    public static void reset() {
        received.clear();
    }
}
