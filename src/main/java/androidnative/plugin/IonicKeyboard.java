/*
 * Cordova plugin with three actions. "close" hides the soft keyboard from the focused view, "show"
 * toggles it, and "init" installs a layout listener that estimates the keyboard height and streams
 * "S<dp>" or "H" messages over a callback that is kept open. Each action runs on Cordova's thread
 * pool, so execute returns true before the work is done; unknown actions return false. The plugin
 * holds one listener at a time, and init removes the previous one before adding its own.
 */
package androidnative.plugin;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class IonicKeyboard extends CordovaPlugin {

    // The listener of the latest init; a later init replaces it.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
   
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        if ("close".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View v = cordova.getActivity().getCurrentFocus();
                    // Without a focused view there is no window token to hide the keyboard from,
                    // so the call fails.
                    if(v == null)
                        callbackContext.error("No current focus");
                    else {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        callbackContext.success();
                    }
                }
            });
        } 

        else if ("show".equals(action)){
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    // Success is sent as soon as the toggle is requested, not once the keyboard is
                    // visible.
                    callbackContext.success();
                }
            });
        }

        else if ("init".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    final DisplayMetrics dm = new DisplayMetrics();
                    cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The density is captured once per init to convert pixel differences to dp.
                    final float density = dm.density;

                    final View rootView = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
                    // Dropping the previous listener means an earlier init's callback stops
                    // receiving messages.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    // Reports keyboard shown ("S" + height in dp) or hidden ("H") on layout changes
                    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        // The dp value from the previous layout pass, starting at 0 for each new
                        // listener.
                        int previousHeightDiffrence = 0;

                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            rootView.getWindowVisibleDisplayFrame(r);

                            int usableViewHeight = rootView.getRootView().getHeight();
                            // Despite its name, this holds the bottom edge of the visible frame,
                            // not a difference.
                            int heightDifference = r.bottom;

                            // From Lollipop on, the full display height replaces the root view
                            // height as the reference.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                                Point screenSize = new Point();
                                display.getSize(screenSize);
                                usableViewHeight = screenSize.y;
                            }

                            // Pixels hidden below the visible frame, in dp. For example, a 1920 px
                            // screen, a visible bottom of 1080 and density 3 give (1920 - 1080) /
                            // 3 = 280.
                            int dp = (int)((usableViewHeight - heightDifference) / density);

                            // Only heights above 100 dp that differ from the last pass are
                            // reported, so repeated layouts at the same height send nothing. From
                            // the example, "S280" is sent.
                            if ( (dp > 100) && (dp != previousHeightDiffrence) ) {
                                String msg = "S" + Integer.toString(dp);

                                PluginResult result = new PluginResult(PluginResult.Status.OK, msg);
                                // keepCallback lets this one callback receive a message on every
                                // later layout change.
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            }
                            else if( dp != previousHeightDiffrence && previousHeightDiffrence-dp > 100) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK, "H");
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                            }
                            previousHeightDiffrence = dp;
                        }
                    };
                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

                    // An empty OK confirms registration and is kept open so the layout messages
                    // reach the same callback.
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            });
        }

        else {
            // Returning false tells Cordova the action is not handled.
            ret = false;
        }

        return ret;
    }
}
