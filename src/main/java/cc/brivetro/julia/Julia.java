/*
 * Hosts a web app in a full-window Activity. It builds a black frame holding a keyboard-watching
 * layout with the app's WebView and an optional splash image on top, binds an in-process service,
 * and starts the app through a WebAppStarter once the service is connected. State that must
 * outlive a configuration-change restart (next request code, pending result callbacks, service
 * binder, service connection and current instance) lives in one ArrayValues returned by
 * onRetainNonConfigurationInstance and picked up again in onCreate. Lifecycle and key events are
 * forwarded to the IWebApp, and activity results are routed to per-request callbacks.
 */
package cc.brivetro.julia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.brivetro.julia.InProcService.InProcBinder;
import cc.brivetro.julia.InProcService.InProcService;
import cc.brivetro.julia.utils.ArrayValues;
import cc.brivetro.julia.utils.Image;
import cc.brivetro.julia.utils.KeyValues;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Julia extends Activity 
{

    ///// Static Fields ///////////////////////////////////////////////////////////////////
    static final String _CLS_ = "julia.Julia";
    /**
     * Slot indexes into retained; each matches a position in RETAINED and in defaultRetained.
     */
    static final int xPendingId = 0;
    static final int xPendingActivities = 1;
    static final int xInProcBinder = 2;
    static final int xServiceConnection = 3;
    static final int xJulia = 4;

    /**
     * Asset paths tried in order; the first that loads becomes the splash.
     */
    static final String[] splashPaths = { 
        "splash.png"
        , "images/splash.png"
        , "www/images/splash.png"
    };

    static final String[] RETAINED = { 
        "pendingId"
        , "pendingActivities"
        , "inProcBinder"
        , "serviceConnection"
        , "julia"
    };

    ///// Instance Fields /////////////////////////////////////////////////////////////////
    boolean isRetained;
    /**
     * Shared across restarts caused by configuration changes; writes to the request counter,
     * pending map and binder are made while holding the current instance's lock.
     */
    ArrayValues retained;
    /**
     * Set when the activity hands over its state for a restart, so onDestroy keeps the service
     * bound for the next instance.
     */
    boolean rightAfterConfigurationChanged = false;
    WebAppStarter webAppStarter = null;

    protected ImageView splash;
    protected LinearLayout holder;
    protected FrameLayout frame;
    Interfaces.IWebApp webApp;

    ///// Methods /////////////////////////////////////////////////////////////////////////
    public WebAppStarter webAppStarter()
    {
        return webAppStarter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Should we restore any previous retained state?
        isRetained = true;
        // Non-null only when this instance replaces one destroyed by a configuration change; then
        // the service is already bound and is not bound again.
        retained = (ArrayValues) getLastNonConfigurationInstance();
        if (retained == null) {
            isRetained = false;
            retained = defaultRetained();

            // start InProcService
            startInProcService();
        }
        // The retained connection reports to the instance now showing.
        retained.put(xJulia, this);

        /* Requests a window feature */
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        /* Sets the windows layout parameters */
        final int has_status = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        // Forces the status bar to stay visible.
        getWindow().setFlags(has_status, has_status);

        // Volume keys then adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        makeDefaultView();
        setContentView(frame);

        webAppStarter = makeWebAppStarter();
        // After a restart the service is still bound, so no new connection will report it.
        if (isRetained && inProcBinder() != null)
            webAppStarter.serviceConnected();
    }

    @Override
    protected void onPause() 
    {
        // The web app is paused before the activity and, in onResume, resumed after it.
        webApp.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        webApp.onResume();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        // keep the service bound across configuration changes
        if (!rightAfterConfigurationChanged)
            stopInProcService();

        webApp.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    protected void onServiceConnected()
    {
        // Called through the shared ServiceConnection on first bind; after a restart onCreate
        // makes the same call itself.
        webAppStarter().serviceConnected();
    }

    protected void onServiceDisconnected()
    {
    }

    ///// Methods /////////////////////////////////////////////////////////////////////////
    /**
     Calls the default Activity key handling.
     */
    public boolean superOnKeyDown(int keyCode, KeyEvent event)
    {
        // Bypasses the web app, unlike onKeyDown.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // The web app gets the key first; only keys it does not handle reach the default Activity
        // handling.
        if (webApp.onActivityKeyDown(keyCode, keyEvent))
            return true;

        return superOnKeyDown(keyCode, keyEvent);
    }

    /**
     Starts an activity and delivers its result to the given callback.
     */
    public void startActivityForResult(Interfaces.IActivityResult cb, Intent i) {
        int requestCode;

        synchronized (this) {
            // Takes the next request code from the retained counter, which starts at 1 and
            // survives restarts; the first call uses 1 and leaves 2. The counter and map are
            // updated under one lock so two callers can't get the same code.
            requestCode = (Integer) retained.get(xPendingId);

            retained.put(xPendingId, requestCode + 1);

            pendingActivities().put(requestCode, cb);
        }

        // Started outside the lock; the callback is already registered before any result can
        // arrive.
        startActivityForResult(i, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) 
    {
        super.onActivityResult(requestCode, resultCode, i);

        synchronized (this) {
            // A request code not in the map is logged and ignored.
            Interfaces.IActivityResult cb = pendingActivities().get(requestCode);
            if (cb == null) {
                U.log("julia.Julia.onActivityResult: PANIC. Cannot find requestCode in pendingActivities.");
                return;
            }

            // we could remove the pending request from HashMap since
            // each requestCode is used only once.
            pendingActivities().remove(requestCode);

            // The callback runs while this instance's lock is held.
            cb.onActivityResult(resultCode, i);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() 
    {
        // Marks that a restart is coming so onDestroy does not unbind the service the next
        // instance will use.
        rightAfterConfigurationChanged = true;
        return retained;
    }

    @Override
    public void onConfigurationChanged(Configuration cfg)
    {
        super.onConfigurationChanged(cfg);

        // Tests the KEYBOARDHIDDEN_NO bit to log whether a hardware keyboard is exposed; nothing
        // else reacts to the change here.
        if ((cfg.keyboardHidden & Configuration.KEYBOARDHIDDEN_NO) != 0)
            U.log("julia.Julia.onConfigurationChanged: hardware keyboard SHOWN.");
        else
            U.log("julia.Julia.onConfigurationChanged: hardware keyboard HIDE.");

        U.log("julia.Julia.onConfigurationChanged:\n" + cfg.toString());
    }

    ///// Retained State //////////////////////////////////////////////////////////////////
    protected static ArrayValues defaultRetained()
    {
        // Slot order must match the x* constants. The ServiceConnection is made outside any
        // instance and reports to the one in the julia slot, so after a restart it reaches the new
        // instance and keeps no reference to the old one.
        final ArrayValues retained = new ArrayValues(RETAINED.length);
        // pendingId starts at 1, the binder slot stays null until the service connects, and the
        // julia slot is filled in by onCreate.
        return retained
                .put(xPendingId, 1) // pendingId
                .put(xPendingActivities, new HashMap<Integer, Interfaces.IActivityResult>()) // pendingActivities
                .put(xInProcBinder, null) // inProcBinder
                .put(xServiceConnection
                        , new ServiceConnection() { // connection
                            public void onServiceConnected(ComponentName className
                                    , IBinder service) {
                                // The binder slot is written under the current instance's lock,
                                // the same one startActivityForResult and onActivityResult hold.
                                Julia julia = (Julia) retained.get(xJulia);
                                synchronized (julia) {
                                    retained.put(xInProcBinder, service);
                                }

                                julia.onServiceConnected();
                            }

                            public void onServiceDisconnected(ComponentName className) {
                                Julia julia = (Julia) retained.get(xJulia);
                                synchronized (julia) {
                                    // Clears the binder so inProcBinder() returns null until the
                                    // service reconnects.
                                    retained.put(xInProcBinder, null);
                                }

                                julia.onServiceDisconnected();
                            }
                        })
                .put(xJulia, null); // julia
    }

    HashMap<Integer, Interfaces.IActivityResult> pendingActivities() {
        // Unchecked cast: the slot holds the HashMap put there by defaultRetained.
        return (HashMap<Integer, Interfaces.IActivityResult>) retained.get(xPendingActivities);
    }

    ServiceConnection serviceConnection()
    {
        return (ServiceConnection) retained.get(xServiceConnection);
    }

    public InProcBinder inProcBinder()
    {
        return (InProcBinder) retained.get(xInProcBinder);
    }

    public Interfaces.IWebApp webApp() {
        return webApp;
    }

    ///// Service /////////////////////////////////////////////////////////////////////////
    void startInProcService()
    {
        Intent i = new Intent(this, InProcService.class);
        // Binds through the application context with BIND_AUTO_CREATE, so the service is created
        // if needed and the binding is not tied to this one activity instance.
        getApplicationContext().bindService(i, serviceConnection(), Context.BIND_AUTO_CREATE);
    }

    void stopInProcService()
    {
        // Passes the same retained connection that was bound, which unbindService requires.
        getApplicationContext().unbindService(serviceConnection());
    }

    ///// Java Method Delegates ///////////////////////////////////////////////////////////
    public void delegate(String method, ArrayValues params)
    {
        // A missing method is silently ignored; other failures, including exceptions thrown by the
        // method itself and wrapped in InvocationTargetException, are only printed when logging is
        // on.
        try {
            // Looks up a public method, inherited ones included, whose single parameter is exactly
            // the runtime class of params, so a subclass can add such methods to handle named
            // calls.
            Method m = getClass().getMethod(method, params.getClass());
            m.invoke(this, params);
        }
        catch (IllegalArgumentException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (IllegalAccessException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (InvocationTargetException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (SecurityException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (NoSuchMethodException e) {
            // this is expected
        }
    }

    public void delegate(String method, KeyValues<Integer> params)
    {
        try {
            // Same lookup as the ArrayValues form; with generics erased, any method taking
            // KeyValues matches.
            Method m = getClass().getMethod(method, params.getClass());
            m.invoke(this, params);
        }
        catch (IllegalArgumentException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (IllegalAccessException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (InvocationTargetException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (SecurityException e) {
            if (U.logEnabled()) e.printStackTrace();
        } 
        catch (NoSuchMethodException e) {
            // this is an expected case.
        }
    }

    ///// Default View ////////////////////////////////////////////////////////////////////
    public void hideSplash()
    {
        if (splash != null) {
            splash.setVisibility(View.GONE);
            // Removing the view and clearing the field make repeat calls do nothing.
            frame.removeView(splash);
            splash = null;
        }
    }

    protected void makeSplash()
    {
        splash = null;

        // Leaves splash null when no path loads, so no image is shown and hideSplash does nothing.
        Bitmap bmSplash = Image.firstAssetImage(this, splashPaths);
        if (bmSplash != null) {
            splash = new ImageView(this);
            splash.setBackgroundColor(Color.BLACK);
            splash.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
            splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
            splash.setImageBitmap(bmSplash);
        }
    }

    public void makeDefaultView()
    {
        // screen size
        Display disp = getWindowManager().getDefaultDisplay();
        int w = disp.getWidth();
        int h = disp.getHeight();

        // the layout to hold the main WebView view.
        holder = new SoftKeyboardDetector(this, w, h);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setBackgroundColor(Color.BLACK);
        holder.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT
                , ViewGroup.LayoutParams.FILL_PARENT
                , 0   // 0 means NOT layout_weight at all.
        ));

        // the main WebView
        webApp = makeWebApp();
        // makeWebApp is called here, so webApp exists before setContentView and before any
        // lifecycle forwarding.
        holder.addView(webApp.webView());

        // the layout to hold holder and splash.
        splash = null;
        makeSplash();

        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT
                , ViewGroup.LayoutParams.FILL_PARENT
                , 0
                ));
        frame.addView(holder);
        // Added after holder, so the splash is drawn on top of the WebView until hideSplash
        // removes it.
        if (splash != null)
            frame.addView(splash);
    }

    ///// Overridable Methods /////////////////////////////////////////////////////////////
    protected Interfaces.IWebApp makeWebApp()
    {
        // Subclasses can return their own IWebApp; it is created during onCreate, before
        // makeWebAppStarter runs.
        return new WebApp(this);
    }

    protected WebAppStarter makeWebAppStarter()
    {
        return new WebAppStarter(this);
    }

    ///// SoftKeyboardDetector ////////////////////////////////////////////////////////////
    class SoftKeyboardDetector extends LinearLayout {

        /**
         * Last measured size; 0,0 means no measurement yet.
         */
        int old_w = 0, old_h = 0;
        int screen_w = 0, screen_h = 0;

        public SoftKeyboardDetector(Context ctx, int width, int height) {
            super(ctx);
            screen_w = width;
            screen_h = height;
        }

        @Override
            public void onMeasure(int w, int h) {
                super.onMeasure(w, h);

                int new_w = MeasureSpec.getSize(w);
                int new_h = MeasureSpec.getSize(h);

                // Height change in pixels that counts as the soft keyboard opening or closing;
                // smaller changes are ignored.
                final int K = 60;

                U.log("Julia.SoftKeyboardDetector.onMeasure: old ("  
                        + old_w + ", " + old_h
                        + "), new (" + new_w + ", " + new_h + ")");

                // On a rotation the new width equals the stored screen height: from 480x800, a
                // measure of width 800 swaps the stored size to 800x480 and skips the keyboard
                // check. Otherwise a height rise of more than K, say 500 to 800, means the
                // keyboard closed, and a fall from 800 to 500 means it opened.
                if (old_w == 0 && old_h == 0) { 
                    // first time. nothing to do.
                } else if (screen_h == new_w) { 
                    // rotation happened between portrait (screen_h > screen_w)
                    // and landscape (screen_w > screen_h).
                    screen_h = screen_w;
                    screen_w = new_w;
                } else if (new_h > old_h + K) {
                    U.log("Julia.SoftKeyboardDetector.onMeasure: Keyboard closed.");
                } else if (new_h + K < old_h) {
                    U.log("Julia.SoftKeyboardDetector.onMeasure: Keyboard shown.");
                }

                // Stored on every pass so the next measure compares against the latest size.
                old_w = new_w;
                old_h = new_h;
            }

    }

}
