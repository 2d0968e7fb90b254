/*
 * Assigns the device to A/B test branches (behaviour ids paired with short branch names in
 * AbTestUnit.AB_BRANCH_CUR) and answers which branch a feature should follow, keeping every
 * decision in PrefsStore. A branch comes from one of two sources: a server-fixed group, fetched
 * once by one of the queryServerFixAbGroup methods, or a local random pick made once by
 * randomAssignGroup. getBehavior resolves a behaviour in the order saved selection, then server
 * value, then random pick. It can save the answer so later calls stay stable. loadBehaviorList
 * supplies the candidate branches after dropping those switched off in the app config. The list is
 * shared by the server request, the random pick and isBehaviorEnable.
 */
package com.galtenor.yungame.weiduan.ab;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.network.ServerAb;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.utils.PrefsStore;
import com.galtenor.yungame.weiduan.utils.SdkUtils;
import com.galtenor.yungame.weiduan.utils.YunGameApi;
import com.galtenor.yungame.weiduan.work.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AbTestManager {
    /**
     * Process-wide singleton created lazily by getInstance.
     */
    public static AbTestManager instance;

    /**
     * Application context when one is available, so the singleton does not hold on to the caller's
     * Activity or Service context.
     */
    private final Context context;
    /**
     * Candidate behaviour ids, built lazily once and then reused for the life of the process.
     */
    private volatile ArrayList<Integer> behaviorList;

    private AbTestManager(Context context) {
        this.context = (context == null || context.getApplicationContext() == null) ? context : context.getApplicationContext();
    }

    /**
     * Walks AB_BRANCH_CUR in table order and drops B1, D1 or J1 when their config switch is off.
     * A1 and every other branch are always kept, so the list is never empty.
     */
    private ArrayList<Integer> loadBehaviorList() {
        if(null == behaviorList) {
            ArrayList<Integer> list = new ArrayList<>();
            boolean enableScreen = AbTestUtils.isEnableAndInAbTestList(context, AbTestUtils.ENABLE_SCREEN_QUALITY_AB_TEST);
            boolean enableDataConsume = AbTestUtils.isEnableAndInAbTestList(context, AbTestUtils.ENABLE_MOBILE_DATA_POPUP_AB_TEST);
            boolean enableLowSpeed = AbTestUtils.isEnableAndInAbTestList(context, AbTestUtils.ENABLE_LOW_SPEED_POPUP_AB_TEST);
            for (int i = 0; i < AbTestUnit.AB_BRANCH_CUR.length; i++) {
                int currentBehavior = Integer.parseInt(AbTestUnit.AB_BRANCH_CUR[i][0]);
                if(currentBehavior == AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY && !enableScreen) {
                    continue;
                }
                if(currentBehavior == AbTestUnit.BEHAVIOR_D1_MOBILE_DATA_POPUP && !enableDataConsume) {
                    continue;
                }
                if(currentBehavior == AbTestUnit.BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG && !enableLowSpeed) {
                    continue;
                }
                list.add(currentBehavior);
            }
            behaviorList = list;
        }
        return behaviorList;
    }


    /**
     * The first caller's context is the one kept; contexts passed on later calls are ignored.
     */
    public static AbTestManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AbTestManager.class) {
                if (instance == null) {
                    instance = new AbTestManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Treats F1 as a combined group that also matches B1 and C1. For example,
     * checkSubsetBehavior(5, 1) and checkSubsetBehavior(5, 2) are true. Any other pair matches
     * only when the two ids are equal.
     */
    public boolean checkSubsetBehavior(int expect, int real) {
        boolean result;

        if (expect == AbTestUnit.BEHAVIOR_F1_DYNAMIC_STREAM_SCREEN_QUALITY) {
            if (real == AbTestUnit.BEHAVIOR_B1_SCREEN_QUALITY || real == AbTestUnit.BEHAVIOR_C1_DYNAMIC_STREAM) {
                result = true;
            } else {
                result = expect == real;
            }
        } else {
            result = expect == real;
        }

        return result;
    }

    /**
     * Same as getBehavior(behavior, true), so the first answer is saved and every later call
     * returns it.
     */
    public int getBehavior(int behavior) {
        return getBehavior(behavior, true);
    }

    /**
     * 获取ab测试对应的行为。
     *
     * @param select         是否保存选择。多次获取同一行为，最好是第一次进行保存。
     */
    public int getBehavior(int expectBehavior, boolean select) {
        String keyAndListOuter = "select_ab_test_branch_" + expectBehavior;
        // The value -2 marks a key that has never been written; -1 means "no branch".
        int current = PrefsStore.getInt(context, keyAndListOuter, -2);

        // 分支没被设置过.
        if (current == -2) {
            current = -1;
            // 对于具体场景位置的行为，有用户选定-服务器数值-随机分支组作为权重顺序
            if (expectBehavior >= 0) {
                String key = "server_ab_test_branch_" + expectBehavior;
                current = PrefsStore.getInt(context, key, -2);
                //默认采用随机分组的结果
                if (current == -2) {
                    current = PrefsStore.getInt(context, "random_ab_test_behavior", -1);
                }
            }
            // Saving here stops a later server fetch or random pick from changing the answer for
            // this behaviour.
            if (select) {
                PrefsStore.put(context, keyAndListOuter, current);
            }
        }

        Log.d("lbclda:AbTest", "getBehavior : " + expectBehavior + " current : " + current);
        return current;
    }

    /**
     * Returns the id of the first table row whose name matches exactly, case-sensitive, or -1 if
     * none does.
     */
    public int getBehaviorByBranchName(String name) {
        int result = -1;
        for (int i = 0; i < AbTestUnit.AB_BRANCH_CUR.length; i++) {
            if (AbTestUnit.AB_BRANCH_CUR[i][1].equals(name)) {
                result = Integer.parseInt(AbTestUnit.AB_BRANCH_CUR[i][0]);
                break;
            }
        }
        Log.d("lbclda:AbTest", "getBehaviorByBranchName :" + name + " behavior:" + result);
        return result;
    }

    /**
     * Reverse lookup of getBehaviorByBranchName; unknown ids give "unknown".
     */
    public String getBranchNameByBehavior(int behavior) {
        String result = "unknown";
        for (int i = 0; i < AbTestUnit.AB_BRANCH_CUR.length; i++) {
            if (Integer.parseInt(AbTestUnit.AB_BRANCH_CUR[i][0]) == behavior) {
                result = AbTestUnit.AB_BRANCH_CUR[i][1];
                break;
            }
        }
        Log.d("lbclda:AbTest", "getBranchName : " + behavior + " name:" + result);
        return result;
    }

    /**
     * Lists every branch whose behaviour resolves to itself, without saving any selection. For
     * example, with no server values and a random pick of 3, only behaviour 3 resolves to 3, so
     * the result is "[D1]". A list with no matches becomes "empty".
     */
    public String getBranchNameListStr() {
        String result = PrefsStore.getString(context, "branch_name_list_str", null);
        if (result == null) {
            List<String> branchNameList = new ArrayList<>();
            for (String[] branch : AbTestUnit.AB_BRANCH_CUR) {
                int currentValue = getBehavior(Integer.parseInt(branch[0]), false);
                if (currentValue == Integer.parseInt(branch[0])) {
                    branchNameList.add(branch[1]);
                }
            }
            if (branchNameList.isEmpty()) {
                result = "empty";
            } else {
                result = branchNameList.toString();
            }
        }

        String serverList = PrefsStore.getString(context, "serverAbTestList", null);
        // The result is cached only once a server list is stored, so answers built from the random
        // pick alone are recomputed on each call.
        if (serverList != null && !serverList.isEmpty()) {
            PrefsStore.put(context, "branch_name_list_str", result);
        }
        Log.d("lbclda:AbTest", "getBranchNameListStr : " + result);
        return result;
    }

    /**
     * Checks only whether the branch is a candidate, not whether this device is assigned to it.
     */
    public boolean isBehaviorEnable(int behavior) {
        boolean result;
        result = loadBehaviorList().contains(behavior);
        return result;
    }

    /**
     * 检测当前行为是否为期望命中的行为
     */
    public boolean isCurrentBehavior(int expectBehavior) {
        int curVal = getBehavior(expectBehavior);
        boolean isCurBehavior = checkSubsetBehavior(curVal, expectBehavior);

        return isCurBehavior;
    }

    /**
     * Fetches the server-fixed group at most once. Any non-empty stored list, including the
     * placeholder text, skips the request. The method is synchronized with
     * queryServerFixAbGroupSync, so the two never run at the same time.
     */
    public synchronized void queryServerFixAbGroup() {
        Log.d("lbclda:AbTest", "queryServerFixAbGroup");
        String serverFixList = PrefsStore.getString(context, "serverAbTestList", null);
        if (serverFixList != null && !serverFixList.isEmpty()) {
            Log.d("lbclda:AbTest", "have cache serverAbTestList：" + serverFixList);
        } else {
            ArrayList<Integer> abTestList = loadBehaviorList();
            // Sends the candidate names as a comma-separated list, for example "A1,C1,E1,F1".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < abTestList.size(); i++) {
                sb.append(i == abTestList.size() - 1 ?
                        getBranchNameByBehavior(abTestList.get(i)) :
                        (getBranchNameByBehavior(abTestList.get(i)) + ","));
            }
            Response<String> response = YunGameApi.fetchAbList(context, sb.toString());
            if (response.isSuccessful()) {
                // Every server key is reset to -1 before the new groups are written, so branches
                // missing from the response no longer fall back to the random pick.
                for (String[] branch : AbTestUnit.AB_BRANCH_CUR) {
                    PrefsStore.put(context, "server_ab_test_branch_" + Integer.parseInt(branch[0]), -1);
                }

                ServerAb serverAb = ServerAb.fromJson(response.data());
                // The placeholder keeps the stored list non-empty, so a response with no group
                // still counts as fetched.
                PrefsStore.put(context, "serverAbTestList",
                        serverAb.abGroup == null ? "empty server ab test list" : serverAb.abGroup);
                Log.d("lbclda:AbTest", "serverAbTestList :" + serverAb.abGroup);

                if (serverAb.timeBeforeDownload != 0) {
                    PrefsStore.put(context, "timeBeforeDownload", serverAb.timeBeforeDownload);
                }

                List<String> serverAbList = SdkUtils.splitList(serverAb.abGroup);
                for (String abGroup : serverAbList) {
                    String tmpGroup = abGroup;
                    // Strips the surrounding characters from quoted entries, so "\"B1\"" becomes
                    // B1. Names of two characters or fewer are left as they are.
                    if (tmpGroup.length() > 2 && tmpGroup.contains("\"")) {
                        tmpGroup = tmpGroup.substring(1, tmpGroup.length() - 1);
                    }
                    int behavior = getBehaviorByBranchName(tmpGroup);
                    // Names not in AB_BRANCH_CUR give -1 and are skipped.
                    if (behavior >= 0) {
                        PrefsStore.put(context, "server_ab_test_branch_" + behavior, behavior);
                        Log.d("lbclda:AbTest", "set server ab server_ab_test_branch_" + behavior + ", value:" + behavior);
                    }
                }
                Log.d("lbclda:AbTest", "findServerAbList : " + serverAbList);
            }
        }
    }

    /**
     * Runs queryServerFixAbGroup on BackgroundExecutor so the network call stays off the calling
     * thread.
     */
    public void queryServerFixAbGroupBackground() {
        Log.d("lbclda:AbTest", "queryServerFixAbGroupBg");
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                queryServerFixAbGroup();
            }
        });
    }

    /**
     * Does the same as queryServerFixAbGroup through the raw fetch, blocking the caller. A failed
     * response stores the placeholder, which also stops any further query by either method.
     */
    public synchronized void queryServerFixAbGroupSync() {
        Log.d("lbclda:AbTest", "queryServerFixAbGroupSync");
        String serverFixList = PrefsStore.getString(context, "serverAbTestList", null);
        if (serverFixList != null && !serverFixList.isEmpty()) {
            Log.d("lbclda:AbTest", "have cache serverAbTestList：" + serverFixList);
        } else {
            ArrayList<Integer> abTestList = loadBehaviorList();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < abTestList.size(); i++) {
                sb.append(i == abTestList.size() - 1 ?
                        getBranchNameByBehavior(abTestList.get(i)) :
                        (getBranchNameByBehavior(abTestList.get(i)) + ","));
            }
            Response response = YunGameApi.fetchAbListRaw(context, sb.toString());
            Log.d("lbclda:AbTest", "serverAbList response: " + response);
            if (response.isSuccessful()) {
                for (String[] branch : AbTestUnit.AB_BRANCH_CUR) {
                    PrefsStore.put(context, "server_ab_test_branch_" + Integer.parseInt(branch[0]), -1);
                }

                ServerAb serverAb = ServerAb.fromJson((String) response.data());
                PrefsStore.put(context, "serverAbTestList",
                        serverAb.abGroup == null ? "empty server ab test list" : serverAb.abGroup);
                Log.d("lbclda:AbTest", "serverAbTestList :" + serverAb.abGroup);

                if (serverAb.timeBeforeDownload != 0) {
                    PrefsStore.put(context, "timeBeforeDownload", serverAb.timeBeforeDownload);
                }

                List<String> serverAbList = SdkUtils.splitList(serverAb.abGroup);
                for (String abGroup : serverAbList) {
                    String tmpGroup = abGroup;
                    if (tmpGroup.length() > 2 && tmpGroup.contains("\"")) {
                        tmpGroup = tmpGroup.substring(1, tmpGroup.length() - 1);
                    }
                    int behavior = getBehaviorByBranchName(tmpGroup);
                    if (behavior >= 0) {
                        PrefsStore.put(context, "server_ab_test_branch_" + behavior, behavior);
                        Log.d("lbclda:AbTest", "set server ab server_ab_test_branch_" + behavior + ", value:" + behavior);
                    }
                }
                Log.d("lbclda:AbTest", "findServerAbList : " + serverAbList);
            } else {
                Log.d("lbclda:AbTest", "serverAbList empty ");
                PrefsStore.put(context, "serverAbTestList", "empty server ab test list");
            }
        }
    }

    /**
     * Picks a random candidate once and keeps it. Later calls only log the stored pick.
     */
    public void randomAssignGroup() {
        int behavior = PrefsStore.getInt(context, "random_ab_test_behavior", -1);
        String branchName = PrefsStore.getString(context, "random_ab_test_branch", null);

        if (behavior == -1) {
            ArrayList<Integer> abTestList = loadBehaviorList();
            Log.d("lbclda:AbTest", "enableAbTestList : " + abTestList);

            // Drawing below size*1000 and dividing by 1000 gives an index from 0 to size-1. For
            // example, with 4 candidates a draw of 2999 gives index 2. The candidate list always
            // holds A1, so the size is never zero.
            int intRand = new Random().nextInt(abTestList.size() * 1000) / 1000;
            Log.d("lbclda:AbTest", "random to index : " + intRand);
            behavior = abTestList.get(intRand);
            branchName = getBranchNameByBehavior(behavior);
            PrefsStore.put(context, "random_ab_test_behavior", behavior);
            PrefsStore.put(context, "random_ab_test_branch", branchName);
        }
        Log.d("lbclda:AbTest", "random assign branch is: " + behavior + " : " + branchName);
    }
}
