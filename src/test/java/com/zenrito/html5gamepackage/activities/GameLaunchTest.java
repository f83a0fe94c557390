/*
 * Robolectric test that a launch unzips the game into the app's external files directory and loads
 * its index.html with the bridge attached. This is checked first in an XWalkView and then, once
 * useDefaultWebView is set, in the system WebView. For the system WebView it also uses reflection
 * to check that every public KiziJsInterface method carries @JavascriptInterface on the registered
 * object's class.
 */
package com.zenrito.html5gamepackage.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenrito.html5gamepackage.R;
import com.zenrito.html5gamepackage.Start;
import com.zenrito.html5gamepackage.interfaces.KiziJsInterface;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {

    @Before
    public void startAdServer() throws Exception {
        Start.startAdServer();
    }

    @Test
    public void launchUnzipsTheGameAndLoadsItWithTheBridge() throws Exception {
        HTML5GameActivity game = Start.launch().get();
        File index = new File(game.getExternalFilesDir(null), "game/index.html");
        assertTrue(index.isFile());
        assertGameLoaded(game, index);
        assertTrue(Start.gameView(game) instanceof XWalkView);

        // The setting is read at launch, so only the next launch uses the system WebView.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("useDefaultWebView", true).commit();
        game = Start.launch().get();
        assertGameLoaded(game, index);
        assertFalse(Start.gameView(game) instanceof XWalkView);
        // The system WebView lets the page call only the methods that carry its own annotation.
        Object bridge = shadowOf(Start.gameView(game)).getJavascriptInterface("jsinterface");
        for (Method method : KiziJsInterface.class.getMethods()) {
            // getMethod returns the method the object's class resolves to, and method annotations
            // are not inherited, so the annotation has to be on that declaration.
            Method exposed = bridge.getClass().getMethod(method.getName(), method.getParameterTypes());
            assertTrue(method.getName(), exposed.isAnnotationPresent(JavascriptInterface.class));
        }
    }

    private static void assertGameLoaded(HTML5GameActivity game, File index) {
        WebView gameView = Start.gameView(game);
        assertEquals("file://" + index.getPath(), shadowOf(gameView).getLastLoadedUrl());
        assertNotNull(shadowOf(gameView).getJavascriptInterface("jsinterface"));
        // The background image is hidden once the game page is shown.
        assertEquals(View.GONE, game.findViewById(R.id.bgImage).getVisibility());
    }
}
