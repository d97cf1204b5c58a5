/*
 * Tests how the library's API classes turn server responses into callbacks and parsed data. The
 * first test sends real requests, which fail, and checks that each ends in its failure callback on
 * the main looper. The other tests feed bodies straight to an API through Lib.respond. APIs that
 * need a signature header get one made by Lib.oth from the API's last one-time key. Each test
 * starts with Lib.init, which replaces the shared InfoManager with a fresh one.
 */
package net.ixvatro.sqmk.android.lib;

import static net.ixvatro.sqmk.android.lib.Lib.oth;
import static net.ixvatro.sqmk.android.lib.Lib.respond;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import net.ixvatro.sqmk.android.lib.api.AppCampDistCd;
import net.ixvatro.sqmk.android.lib.api.AppCampInfo;
import net.ixvatro.sqmk.android.lib.api.AppCampaign;
import net.ixvatro.sqmk.android.lib.api.GetDate;
import net.ixvatro.sqmk.android.lib.api.ResItem;
import net.ixvatro.sqmk.android.lib.api.ResList;
import net.ixvatro.sqmk.android.lib.manager.AppCampaignManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's scheme stays hidden, so calls fail; their responses are given as NetUtils would give them. */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest
{
    /**
     * Parses expected campaign dates in the slashed form the campaign list uses.
     */
    private static final SimpleDateFormat SLASHED = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    @Test
    public void serverCallsEndInTheirFailureCallbacksOnTheUiThread() throws Exception
    {
        Lib.init();
        // Synchronized so that callbacks adding from another thread don't race with the size reads
        // in await.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // Constructing the API starts its request; nothing else is called, yet its callback is
        // awaited below.
        new GetDate((api, success, text, date) -> got.add("date " + success + " " + text), true);
        AppCampaignManager campaigns = new AppCampaignManager();
        AppCampaignManager.OnAppCampaignManagerEventListener listener = (manager, type, handle, error) ->
            got.add("campaign " + type + " " + manager.getSuccess(handle) + " " + (error instanceof NetUtils.GetAsyncHttpException)
                + " " + (Looper.myLooper() == Looper.getMainLooper()));
        // The expected set holds types 1, 2 and 3, one for each of these three calls.
        campaigns.getCampaignInfo(AppCampaignManager.CAMPAIGN_LIST_TYPE_ALL, listener);
        campaigns.apply("c1", "code", listener);
        campaigns.getCampDistCode("c1", listener);
        ResourceManager resources = new ResourceManager(null);
        Lib.Events events = new Lib.Events();
        resources.take("group", events);
        // Four API callbacks plus one resource event; their arrival order is not fixed, which is
        // why both sides are compared as sets.
        Lib.await(() -> got.size() == 4 && events.received == 1);
        assertEquals(new TreeSet<>(Arrays.asList("date false null", "campaign 1 false true true", "campaign 2 false true true",
            "campaign 3 false true true")), new TreeSet<>(got));
        assertNull(events.key);
        // A failed resource request surfaces as ERROR_INVALID_RESPONCE, with a null key and the
        // HTTP exception as the error.
        assertEquals(ResList.ERROR_INVALID_RESPONCE, resources.getErrorCode(events.handle));
        assertTrue(events.error instanceof NetUtils.GetAsyncHttpException);
    }

    @Test
    public void resultCodesDecideSuccessAndMessage() throws Exception
    {
        Lib.init();
        // Each case pairs a body with the expected success, code and message. 0 succeeds with an
        // empty message, and an rmes from the server replaces the built-in text. Known codes get
        // their own text. A non-number result is reported as code 9, and a missing body also gives
        // code 9, with the same text as code 7.
        String[][] cases = {
            { "{result:0}", "true 0 " },
            { "{result:6,rmes:'Back at five'}", "false 6 Back at five" },
            { "{result:6}", "false 6 メンテナンス中です\nしばらくしてからもう一度お試しください" },
            { "{result:9}", "false 9 API エラーです" },
            { "{result:10}", "false 10 セッションエラーです" },
            { "{result:-1}", "false -1 エラーです" },
            { "{result:7}", "false 7 通信に失敗しました" },
            { "{result:'x'}", "false 9 不正な戻り値です" },
            { null, "false 9 通信に失敗しました" },
        };
        for (String[] c : cases)
        {
            List<String> got = new ArrayList<>();
            // The callback prints success, code and message in the same shape as the expected
            // strings.
            AppCampInfo api = new AppCampInfo(0, false, a -> got.add(a.getSuccess() + " " + a.getResCode() + " " + a.getResultMessage()));
            respond(api, c[0], null);
            // The body is the assertion message, so a failing case names itself.
            assertEquals(c[0], Arrays.asList(c[1]), got);
        }
    }

    @Test
    public void campaignListKeepsReadableEntries() throws Exception
    {
        Lib.init();
        List<AppCampInfo.AppCampInfoData> got = new ArrayList<>();
        AppCampInfo api = new AppCampInfo(AppCampaignManager.CAMPAIGN_LIST_TYPE_CURRENT, false, a -> got.addAll(a.getData()));
        // One good entry plus a bare string, 'broken', which is dropped. In the kept entry, an end
        // date that isn't a date and a message whose text is null both become null rather than
        // rejecting the entry.
        respond(api, "{result:0,camp_list:[{campaignid:'c1',campaign_name:'Spring',status:'1',member_type:'2',campaign_type:'3',"
            + "start_date:'2015/04/01 10:00:00',end_date:'soon',msg_1:'a<BR>b',msg_2:'null'},'broken']}", null);
        assertEquals(1, got.size());
        AppCampInfo.AppCampInfoData data = got.get(0);
        assertEquals("c1 Spring 1 2 3", data.campaignId + " " + data.campaignName + " " + data.status + " " + data.memberType + " " + data.campaignType);
        assertEquals(SLASHED.parse("2015/04/01 10:00:00"), data.startDate);
        assertNull(data.endDate);
        // <BR> in a message becomes a newline.
        assertEquals("a\nb", data.msg1);
        assertNull(data.msg2);
        // msg_3 is absent from the body, so it is null too.
        assertNull(data.msg3);
    }

    @Test
    public void signedCampaignAnswersAreRead() throws Exception
    {
        Lib.init();
        List<Object> got = new ArrayList<>();
        // Both constructors start requests whose callbacks are the two awaited here; the two
        // respond calls add two more, for four in all.
        AppCampaign campaign = new AppCampaign("c1", "code", true, got::add);
        AppCampDistCd distribution = new AppCampDistCd("c1", true, got::add);
        Lib.await(() -> got.size() == 2);
        String body = "{result:0,camp_list:[{campaignid:'c1',passcode:'code',status:'1',res_type:'5',return_grp:'g',return_code:'r',"
            + "return_info1:'i1',return_info2:'i2',return_info3:'i3'}]}";
        // The signature uses the API's own one-time key from its last request, so it matches this
        // body.
        respond(campaign, body, oth(campaign, body));
        AppCampaign.AppCampaignData applied = (AppCampaign.AppCampaignData) campaign.getData().get(0);
        assertEquals("c1 code 1 5 g r i1 i2 i3", applied.campaignId + " " + applied.passcode + " " + applied.status + " " + applied.restype + " "
            + applied.returnGrp + " " + applied.returnCode + " " + applied.returnInfo1 + " " + applied.returnInfo2 + " " + applied.returnInfo3);
        // The distribution-code answer has its own fields: dist_campaign_id in place of passcode
        // and the return data.
        body = "{result:0,camp_list:[{campaignid:'c1',dist_campaign_id:'d7',status:'2',return_code:'r'}]}";
        respond(distribution, body, oth(distribution, body));
        AppCampDistCd.AppCampDistCdData code = (AppCampDistCd.AppCampDistCdData) distribution.getData().get(0);
        assertEquals("c1 d7 2 r", code.campaignId + " " + code.distCampaignId + " " + code.status + " " + code.returnCode);
        assertEquals(4, got.size());
    }

    @Test
    public void signedAnswerIsUsedOnlyWhenItsSignatureMatches() throws Exception
    {
        Lib.init();
        // The é makes the UTF-8 body differ from its ? form; legacy signs the replaced body, and
        // the test expects that to be accepted too.
        String body = "{result:0,date:'2015-04-01 10:20:30',rmes:'café'}";
        String legacyBody = body.replace('é', '?');
        for (String sign : new String[] { "good", "legacy", "wrong", "missing" })
        {
            List<String> got = new ArrayList<>();
            GetDate api = new GetDate((a, success, text, date) -> got.add(success + " " + text + " " + date), true);
            // The constructor's own request gives the first callback, so the response under test
            // gives the second, at index 1.
            Lib.await(() -> got.size() == 1);
            // wrong signs a different body and missing sends no header; both are expected to fail.
            String oth = sign.equals("good") ? oth(api, body) : sign.equals("legacy") ? oth(api, legacyBody) : sign.equals("wrong") ? oth(api, "{}") : null;
            respond(api, body, oth);
            // The expected date is printed with Date.toString in the default zone, as the callback
            // prints the parsed date.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-04-01 10:20:30").toString();
            // A signature that doesn't match makes the whole answer fail, even though the body
            // says result 0.
            assertEquals(sign, sign.equals("good") || sign.equals("legacy") ? "true 2015-04-01 10:20:30 " + date : "false null null", got.get(1));
        }
    }

    @Test
    public void resourceListGivesItemsAndItsKeyToTheManager() throws Exception
    {
        Lib.init();
        ResourceManager manager = new ResourceManager(null);
        Lib.Events events = new Lib.Events();
        manager.take("group", events);
        // take's own request fails first, giving received 1 and a handle whose ResList the test
        // then answers.
        Lib.await(() -> events.received == 1);
        ResList list = manager.getResList(events.handle);
        // reskey's 32 hex digits become the 16 key bytes asserted below; errcode -1 still counts
        // as success.
        respond(list, "{result:0,errcode:-1,url:'http://h/',version:'3',reskey:'000102030405060708090a0b0c0d0e0f',"
            + "reslist:[{filename:'a.bin',resurl:'http://h/a.bin'},{filename:'b.bin'}]}", null);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, events.key);
        assertArrayEquals(events.key, manager.getResKey());
        assertEquals(ResList.ERROR_SUCCESS, manager.getErrorCode(events.handle));
        assertEquals("http://h/ 3", list.getUrl() + " " + list.getVersion());
        List<?> items = manager.getItems(events.handle);
        assertEquals("a.bin http://h/a.bin", ((ResItem) items.get(0)).getFilename() + " " + ((ResItem) items.get(0)).getResUrl());
        // A missing resurl gives null, not an error.
        assertEquals("b.bin null", ((ResItem) items.get(1)).getFilename() + " " + ((ResItem) items.get(1)).getResUrl());
        // A server error takes the key away.
        respond(list, "{result:0,errcode:2509,rmes:'Update the app'}", null);
        // received reaches 3: one for the failed first request and one for each respond.
        assertEquals(3, events.received);
        assertNull(events.key);
        assertEquals(ResList.ERROR_VERSION_UP_NEEDED, manager.getErrorCode(events.handle));
        assertEquals("Update the app", list.getRMes());
        // The error answer also empties the item list.
        assertTrue(manager.getItems(events.handle).isEmpty());
    }
}
