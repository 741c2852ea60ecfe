/*
 * Runs NetworkController's two IAP requests against a local IapServer that serves files from
 * src/test/resources/iap under a shared key. Each request hands one NetworkResponse to the
 * handler, which queues it. The helpers block up to 20 seconds for that response, so the
 * controller may answer on another thread. The tests check which answers count as success, how the
 * ad, low-order and hub lists are parsed, and the status given for another key, a non-JSON body,
 * the no_promo file and a closed port.
 */
package com.evtetec.data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.IapServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest {
    private static final String KEY = "shared-key";
    private IapServer server;
    /**
     * A blocking queue, so the test thread can wait for responses the controller may deliver from
     * a worker thread.
     */
    private final BlockingQueue<NetworkResponse> results = new LinkedBlockingQueue<NetworkResponse>();
    /**
     * Adds every response to results. results is never cleared, so each helper must take exactly
     * one response before the next request, or later answers would be matched to the wrong call.
     */
    private final NetResultHandler handler = results::add;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, serving the iap resource folder with KEY. stopServer shuts
        // it down after each test.
        server = new IapServer(new File("src/test/resources/iap"), KEY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private NetworkResponse adInfo(String url, String key) throws InterruptedException {
        NetworkController.getInstance().requestIapAdInfoGetTransaction(url, key, handler);
        // poll gives null after 20 seconds with no response, so a missing answer surfaces as a
        // NullPointerException on the next field read instead of a hang.
        return results.poll(20, TimeUnit.SECONDS);
    }

    private NetworkResponse promo(String name) throws InterruptedException {
        NetworkController.getInstance().requestIapPromoGetTransaction(server.url(name), KEY, handler);
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adInfoIsDeliveredOnlyWhenSignedAndParsed() throws Exception {
        NetworkResponse response = adInfo(server.url("ad_info.json"), KEY);
        assertEquals(NetworkController.NET_RES_SUCCESS, response.responseStatus);
        assertEquals(NetworkController.CMD_IAP_AD_INFO, response.cmd);
        // response1 to response3 are untyped, so the test casts them in turn: the ad list, then
        // the low-order list, then the hub-order list.
        List<IAPAdDataModel> ads = (List<IAPAdDataModel>) response.response1;
        assertEquals(2, ads.size());
        IAPAdDataModel ad = ads.get(0);
        // The fields are joined into one string, so one assert checks the first ad's screen, show
        // flag, type, style and display frequency.
        assertEquals("ST_MainMenu_v2 1 banner 2 3", ad.getStrScreen() + " " + ad.getBShow() + " " + ad.getStrType() + " " + ad.getIntStyle() + " " + ad.getIntDisplayFrequency());
        LoWOrderDataModel order = ((List<LoWOrderDataModel>) response.response2).get(0);
        assertEquals("ST_WorldSelect_v2 2", order.getStrScreen() + " " + order.getIntLowOrder());
        LoWHubOrderDataModel hub = ((List<LoWHubOrderDataModel>) response.response3).get(0);
        assertEquals("ST_LevelSelectSandbox 4", hub.getStrScreen() + " " + hub.getIntHubOrder());

        // A different key, or a body that is not JSON, gives status 0. This is asserted as a raw
        // number, not as one of the named constants.
        assertEquals(0, adInfo(server.url("ad_info.json"), "another-key").responseStatus);
        assertEquals(0, adInfo(server.url("not_json.txt"), KEY).responseStatus);
        NetworkResponse noInfo = adInfo(server.url("no_promo.json"), KEY);
        // no_promo.json gives a failure carrying the NET_ERROR_NULL code, unlike the bare 0 of the
        // cases above.
        assertEquals(NetworkController.NET_RES_FAILURE, noInfo.responseStatus);
        assertEquals(NetworkController.NET_ERROR_NULL, noInfo.errorCode);
        // Port 9 on loopback is expected to refuse the connection, which is reported as
        // NET_CONN_FAILURE.
        assertEquals(NetworkController.NET_CONN_FAILURE, adInfo("http://127.0.0.1:9/ad_info.json", KEY).responseStatus);
    }

    @Test
    public void promoIsDeliveredWithItsDates() throws Exception {
        NetworkResponse response = promo("promo.json");
        assertEquals(NetworkController.NET_RES_SUCCESS, response.responseStatus);
        assertEquals(NetworkController.CMD_IAP_PROMO, response.cmd);
        // The promo model arrives in response2. Its start, end and now are the long values served
        // in promo.json.
        IAPPromoDataModel model = (IAPPromoDataModel) response.response2;
        assertEquals(1765000000L, model.getStart());
        assertEquals(1766000000L, model.getEnd());
        assertEquals(1765500000L, model.getNow());

        NetworkResponse without = promo("no_promo.json");
        assertEquals(NetworkController.NET_RES_FAILURE, without.responseStatus);
        assertEquals(NetworkController.NET_ERROR_NULL, without.errorCode);
        // empty.json also fails, but its error code is not checked.
        assertEquals(NetworkController.NET_RES_FAILURE, promo("empty.json").responseStatus);
    }
}
