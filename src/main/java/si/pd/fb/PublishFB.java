/*
 * Ties Facebook session state to a share button in a given activity. The constructor creates a
 * UiLifecycleHelper with a status callback and passes it the saved state; after that, each session
 * change shows the button when the session is open and hides it when it is closed. A separate
 * login path opens an active session with UI allowed and fetches the current Graph user once the
 * session opens. If the login fails, it restores the share button and shows toast messages. Both
 * paths share the activity, button and result view given to the constructor.
 */
package si.pd.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import si.brimenix.smartlink.R;

public class PublishFB {
	private final static String TAG = "fbpublish";
	private UiLifecycleHelper uiHelper;
	
	Activity activity;
	Bundle savedInstanceState;
	Button shareButton;
	TextView shareResult;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private boolean pendingPublishReauthorization = false;
	
	
	private static final List<String> PERMISSIONS =  Arrays.asList(new String[] {"publish_actions"});
	
	private GraphUser fbuser;
	
	
	public PublishFB(Bundle savedInstanceState,  Activity _activity, Button _shareButton, TextView _shareResult) {
		activity = _activity;
		this.savedInstanceState = savedInstanceState;
		
		shareButton = _shareButton;
		shareResult = _shareResult;
		
		
		// callback is a field initializer, so it is already assigned when the constructor body
		// runs and the helper never receives null.
		uiHelper = new UiLifecycleHelper(_activity, callback);
		uiHelper.onCreate(savedInstanceState);
		
	}

	  private Session.StatusCallback callback = new Session.StatusCallback() {
	      @Override
	      public void call(Session session,
	              SessionState state, Exception exception) {
	          onSessionStateChange(session, state, exception);
	      }
	  };
	  
	  
	  /**
	   * States that are neither opened nor closed, such as opening, leave the button's visibility
	   * as it was; the session and exception arguments are not used.
	   */
	  private void onSessionStateChange(Session session, SessionState state, 
	    Exception exception) {
		  if(state.isOpened()) { 
			  shareButton.setVisibility(View.VISIBLE);
		  } else if (state.isClosed()) {
			  shareButton.setVisibility(View.INVISIBLE);
		  }		  
	  }
	  
	  
	private void login() {
		// The true argument allows a login dialog to be shown when no cached session can be
		// opened.
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
	
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					  // The me request runs asynchronously, so fbuser stays unset until it
					  // completes, and keeps its old value if the request returns no user.
					  Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									fbuser = user;
								}
							}
					});
				} else if (state == SessionState.OPENING) {
					// do nothing
				} else {
					// A state that is neither open nor opening and has no exception leaves the UI
					// untouched. With an exception, the result text is hidden, the button is reset
					// to its publish label, and two toasts follow: a fixed message, then the
					// exception text.
					if(exception!=null) {
						shareResult.setVisibility(View.GONE);
						shareButton.setVisibility(View.VISIBLE);
						
						
						shareButton.setText(activity.getString(R.string.PUBLISH_ON_FB_WALL));
						Toast.makeText(activity.getApplicationContext(), "Smart Link can't login to your account... Please try again...", Toast.LENGTH_SHORT).show();
						Toast.makeText(activity.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				
			}
		});
		
	}
	
	
	
}
