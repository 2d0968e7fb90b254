/*
 * Calls the YunGameApi requests against CloudServer in the order a session needs them, and parses
 * each answer with the beans' fromJson or parse: login, the region list, pings of each region's
 * addresses, the fastest region, a port, and the game config. setUp resets the app's statics so
 * state from an earlier test does not change the requests. Failure is checked through
 * Response.isSuccessful and its printed sCode. The A/B group is chosen through the cloud.ab system
 * property.
 */
package com.galtenor.yungame.weiduan.utils;

import android.content.Context;

import com.galtenor.yungame.MainLoop;
import com.galtenor.yungame.weiduan.ab.AbTestManager;
import com.galtenor.yungame.weiduan.ab.AbTestUnit;
import com.galtenor.yungame.weiduan.beans.network.FastRegion;
import com.galtenor.yungame.weiduan.beans.network.IpRegions;
import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.network.Region;
import com.galtenor.yungame.weiduan.beans.network.RemoteConfig;
import com.galtenor.yungame.weiduan.beans.network.YunGame;
import com.galtenor.yungame.weiduan.beans.network.YunGameAccount;
import com.galtenor.yungame.weiduan.beans.request.PingResult;
import com.galtenor.yungame.weiduan.beans.request.PortRequest;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.work.LatencyTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cloud API calls as the presenters make them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YunGameApiTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        context = RuntimeEnvironment.getApplication();
        MainLoop.resetAppStatics();
    }

    @Test
    public void loginParsesIntoAccount() {
        Response<String> response = YunGameApi.login(context);
        assertTrue(response.toString(), response.isSuccessful());
        YunGameAccount account = YunGameAccount.fromJson(response.data());
        // The account's uuid is the device's Android id.
        assertEquals(YunGameUtils.getAndroidId(context), account.getUuid());
        assertTrue(account.getRid() > 0);
        // Either of the server's two regions is accepted.
        assertTrue(account.getRegionId() == 1 || account.getRegionId() == 2);
    }

    @Test
    public void regionsPingPortAndConfigParseIntoBeans() {
        IpRegions regions = IpRegions.fromJson(YunGameApi.getAllIp(context).data());
        assertEquals(2, regions.getRegions().size());
        Map<Integer, List<NetworkLatency>> pings = new HashMap<>();
        for (Region region : regions.getRegions()) {
            List<NetworkLatency> latencies = new ArrayList<>();
            for (String ip : region.getIps()) {
                // Each address is pinged with the region's ping count and timeout, and the result
                // is read right after execute. pings maps each region id to its latencies.
                latencies.add(new LatencyTask(ip, region.getRegion(), region.getPingTimes(), region.getPingTimeout())
                        .execute().getResult().data());
            }
            pings.put(region.getRegion(), latencies);
        }
        // A ping to the local host is expected to stay well under 400.
        assertTrue(pings.get(1).get(0).getPings().get(0) < 400);

        // getCalcuPing turns the latencies per region into the request data; the fastest address
        // comes back as the local host.
        FastRegion fast = FastRegion.fromJson(YunGameApi.firstsetRegion(context, PingResult.getCalcuPing(pings)).data());
        assertEquals("127.0.0.1", fast.getFastIp());

        PortRequest request = new PortRequest();
        request.setPingIp(fast.getFastIp());
        request.setPingRegId(fast.getFastRegionId());
        request.setUuid("u1");
        request.setWidth(1280);
        request.setHeight(720);
        // The port answer carries the address and port, echoes the requested width of 1280, and
        // holds a new token that is not empty.
        YunGame game = YunGame.fromJson(YunGameApi.getPort(context, request.toMap()).data());
        assertEquals("127.0.0.1", game.getIp());
        assertEquals(12345, game.getPort());
        assertEquals(1280, game.getWidth());
        assertFalse(game.getNewToken().isEmpty());

        RemoteConfig config = RemoteConfig.parse(YunGameApi.getGameConf(context).data());
        assertEquals(context.getPackageName(), config.getRealPackageName());
        assertEquals(30, config.getVideoFps());
    }

    @Test
    public void failingCodeBecomesFailedResponse() {
        PortRequest request = new PortRequest();
        request.setPingIp("127.0.0.1");
        // Region 9 is neither of the two regions the server lists, so the answer carries
        // sCode=3002 and isSuccessful is false.
        request.setPingRegId(9);
        request.setUuid("u1");
        Response<String> response = YunGameApi.getPort(context, request.toMap());
        assertFalse(response.isSuccessful());
        assertTrue(response.toString(), response.toString().contains("sCode=3002"));
    }

    @Test
    public void abListPicksGroup() {
        // Cleared in finally, so a failing assertion does not leave S2 set for later tests.
        System.setProperty("cloud.ab", "S2");
        try {
            AbTestManager manager = AbTestManager.getInstance(context);
            // Once the group is fetched, the S2 behavior is current, the S1 behavior is not, and
            // the branch list prints as [S2].
            manager.queryServerFixAbGroup();
            assertTrue(manager.isCurrentBehavior(AbTestUnit.BEHAVIOR_S2_720P_ENCODING));
            assertFalse(manager.isCurrentBehavior(AbTestUnit.BEHAVIOR_S1_1080P_ENCODING));
            assertEquals("[S2]", manager.getBranchNameListStr());
        } finally {
            System.clearProperty("cloud.ab");
        }
    }
}
