/*
 * Runs the summary's share button against a local GraphServer. Each test starts the server, points
 * the default HTTPS socket factory and the Facebook SDK's domain at it, and stops it afterwards. A
 * test registers a user and token on the server, opens a session with that token, runs summary()
 * for one repetition and presses share; graph.posts holds every story the server accepted, so an
 * empty list shows that nothing was published.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.okhttp.HttpsHandler;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import facebookgraph.GraphServer;

/** Sharing the summary on Facebook, against the Graph API stand-in on this machine. */
public class FacebookShareTest extends AppTest {

	GraphServer graph;

	@Before
	public void startGraph() throws Exception {
		graph = new GraphServer();
		// Every HttpsURLConnection opened after this uses the server's client socket factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(graph.clientSocketFactory());
		// A stream handler factory can be set only once per JVM and later calls throw an Error;
		// the Error is ignored because the handler set the first time is the same.
		try {
			// https as an Android device makes it (the JVM's own stack refuses the SDK's GET requests).
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new HttpsHandler() : null);
		} catch (Error alreadySet) {
		}
		// The domain is HOST without its "graph." prefix, followed by the server's port.
		Settings.setFacebookDomain(GraphServer.HOST.substring("graph.".length()) + ":" + graph.port());
	}

	@After
	public void stopGraph() {
		graph.stop();
	}

	/** Leaves what a finished Facebook login leaves: an open session and its cached token. */
	void signIn(String token) {
		// The token expires an hour (3600000 ms) from now and carries publish_actions; the
		// callback is null, so nothing is told when the session opens.
		Session.openActiveSessionWithAccessToken(app(), AccessToken.createFromExistingAccessToken(token,
				new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				Arrays.asList("publish_actions")), null);
	}

	@Test
	public void withoutNetworkNothingIsPosted() throws Exception {
		SummaryActivity summary = summary();
		// With no active network, the share click only shows the turn_on_internet_conn toast.
		shadowOf((ConnectivityManager) summary.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		summary.findViewById(R.id.shareButton).performClick();
		assertEquals(summary.getString(R.string.turn_on_internet_conn), ShadowToast.getTextOfLatestToast());
		assertTrue(graph.posts.isEmpty());
	}

	@Test
	public void signedInSharePostsTheStory() throws Exception {
		// The last argument true lets this token post.
		graph.addUser("token-ana", "1001", "Ana", "Ana Novak", true);
		signIn("token-ana");
		final SummaryActivity summary = summary();
		summary.findViewById(R.id.shareButton).performClick();
		final TextView result = (TextView) summary.findViewById(R.id.shareResult);
		// The post completes asynchronously, and the result text changes to PUBLISHED_ON_FB when
		// it does.
		waitFor(() -> result.getText().toString().equals(summary.getString(R.string.PUBLISHED_ON_FB)));
		assertEquals(1, graph.posts.size());
		Map<String, String> post = graph.posts.get(0);
		assertEquals("Smart Link", post.get("name"));
		assertEquals("Ana has done training with Smart Link!", post.get("caption"));
		// With one repetition of rep(), 125 kg is the value the live test reads, and 200 kg is the
		// peak half force of 400.
		assertTrue(post.get("description"), post.get("description").contains("125 kg of heavy lifting"));
		assertTrue(post.get("description"), post.get("description").contains("maximal load was 200 kg"));
	}

	@Test
	public void failedShareRestoresTheButtonAndPostsNothing() throws Exception {
		// The stand-in refuses the post of a token that was not granted publish_actions.
		graph.addUser("token-bo", "1002", "Bo", "Bo Kern", false);
		signIn("token-bo");
		SummaryActivity summary = summary();
		final Button share = (Button) summary.findViewById(R.id.shareButton);
		// Clearing the text first makes the later assertion show that the failure path sets
		// PUBLISH_ON_FB_WALL again.
		share.setText("");
		share.performClick();
		// The button hides as soon as the share starts.
		assertEquals(View.GONE, share.getVisibility());
		waitFor(() -> share.getVisibility() == View.VISIBLE);
		assertEquals(summary.getString(R.string.PUBLISH_ON_FB_WALL), share.getText().toString());
		assertEquals(View.GONE, summary.findViewById(R.id.shareResult).getVisibility());
		assertTrue(graph.posts.isEmpty());

		// An unknown token: the SDK closes the session and nothing is posted.
		signIn("token-unknown");
		share.performClick();
		// signIn replaced the active session, so this waits on the session opened with the unknown
		// token.
		waitFor(() -> Session.getActiveSession().isClosed());
		assertTrue(graph.posts.isEmpty());
	}
}
