/*
 * Starts the cloud server, builds a Robolectric activity and a presenter with empty game
 * callbacks, then calls login and waits on MainLoop until the listener reports back. The test
 * passes only if exactly one success callback arrives.
 */
package com.galtenor.yungame.weiduan.presenter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galtenor.yungame.MainLoop;
import com.galtenor.yungame.weiduan.beans.game.YunGameConfiguration;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.http.ResponseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.CloudServer;

/** The login that GamePresenter's start goes through, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YunGamePresenterTest {

    @Test
    public void aSuccessfulLoginReachesTheListenerAsSuccess() throws Exception {
        CloudServer.start();
        MainLoop.resetAppStatics();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Game start and error are left empty because only the login listener's outcome is
        // checked.
        YunGamePresenter presenter = new YunGamePresenter(activity) {
            @Override
            public void onGameStart(YunGameConfiguration config) {
            }

            @Override
            public void onError(String error) {
            }
        };
        // A thread-safe list, so a callback and the polling condition can use it at once.
        final List<String> heard = new CopyOnWriteArrayList<>();
        presenter.login(new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                heard.add("success");
            }

            @Override
            public void onFailure(Response response) {
                heard.add("failure");
            }
        });
        // Either callback ends the wait, so a failure is caught by the assertion rather than by
        // hanging.
        MainLoop.waitFor(new MainLoop.Condition() {
            @Override
            public boolean met() {
                return !heard.isEmpty();
            }
        });
        // One success prints "[success]"; a failure or a repeated callback gives a different
        // string.
        assertEquals("[success]", heard.toString());
    }
}
