package com.galtenor.yungame.weiduan.ab;

/**
 * Each constant's value must equal its row in AB_BRANCH_CUR, since the stored prefs keys append
 * these numbers; renumbering would orphan values already saved on devices. A1 is 0, and the other
 * constants describe variants measured against it.
 */
public interface AbTestUnit {

    /**
     * A1：默认
     * 对应策略为：默认 0
     */
    public static final int BEHAVIOR_A1_DEFAULT_SCREEN_QUALITY = 0;

    /**
     * B1：手机自适应策略
     * <p>
     * 默认
     * 对应策略为：A1 0
     * <p>
     * b1 手机自适应 1
     */
    public static final int BEHAVIOR_B1_SCREEN_QUALITY = 1;

    /**
     * C1：固定高低清
     * <p>
     * 默认
     * 对应策略为：A1 0
     * <p>
     * c1
     */
    public static final int BEHAVIOR_C1_DYNAMIC_STREAM = 2;

    /**
     * D1:用户消耗流量弹窗
     * <p>
     * 默认
     * 对应策略为：A1 0
     * <p>
     * d1 流量消耗  3
     */
    public static final int BEHAVIOR_D1_MOBILE_DATA_POPUP = 3;

    /**
     * E1:低网速弹窗
     * <p>
     * 默认
     * 对应策略为：A1 0
     * <p>
     * e1 低网速 4
     */
    public static final int BEHAVIOR_E1_LOW_NETWORK_SPEED_POPUP = 4;

    /**
     * F1：区分高低清策略（子集不受影响）
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * b1； 1
     * c1； 2
     * f1； 5
     */
    public static final int BEHAVIOR_F1_DYNAMIC_STREAM_SCREEN_QUALITY = 5;

    /**
     * G1: (游戏轨道)游戏进度大于等于90%后，高速下载
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * g1; 6
     */
    public static final int BEHAVIOR_G1_AFTER_NINETY_HIGH_DOWNLOAD = 6;

    /**
     * H1: (游戏轨道)游戏进度小于90%完全限速，游戏进度大于等于90%后，正常下载
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * h1；7
     */
    public static final int BEHAVIOR_H1_AFTER_NINETY_LIMIT_DOWNLOAD = 7;

    /**
     * I1: (游戏轨道)完全限制下载，游戏进度大于等于90%后，正常下载。
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * i1；8
     */
    public static final int BEHAVIOR_I1_AFTER_NINETY_LIMIT_DOWNLOAD = 8;

    /**
     * J1：(弹窗轨道)完全限制下载，用户关闭低网速弹窗后，正常下载。
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * j1 ；9
     */
    public static final int BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG = 9;

    /**
     * K1：(弹窗轨道)下载中开始游戏前，提示下载速度慢，给出提示。
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * k1 ；10
     */
    public static final int BEHAVIOR_K1_SHOW_BEGIN_DOWNLOAD_TIP = 10;

    /**
     * L1：高速下载 (没有进度限制)
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * L1 ；11
     */
    public static final int BEHAVIOR_L1_HIGH_SPEED_DOWNLOAD = 11;

    /**
     * M1：完全限速，游戏进度大于等于90%后，高速下载。
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * m1 ；12
     */
    public static final int BEHAVIOR_M1_HIGH_DOWNLOAD_AFTER_NINETY = 12;

    /**
     * N1：完全限速，没有进度限制
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * n1 ；13
     */
    public static final int BEHAVIOR_N1_FULL_LIMIT_SPEED_DOWNLOAD = 13;

    /**
     * O1：完全限速，登录后中速
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * o1 ；14
     */
    public static final int BEHAVIOR_O1_DOWNLOAD_AFTER_LOGIN = 14;

    /**
     * O2： 完全限速，进入游戏后，高速下载
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * o2 ；15
     */
    public static final int BEHAVIOR_O2_DOWNLOAD_AFTER_ROLE_CREATED = 15;

    /**
     * O3：完全限速，第一次游戏关闭按钮后，高速下载
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * o3 ；16
     */
    public static final int BEHAVIOR_O3_DOWNLOAD_AFTER_AHA_MOMENT = 16;

    /**
     * P1：完全限速，进入游戏后，弹窗设置速度
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * p1 ；17
     */
    public static final int BEHAVIOR_P1_DIALOG_AFTER_ROLE_CREATED = 17;

    /**
     * P2：完全限速，第一次游戏关闭按钮后，弹窗设置速度
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * p2 ；18
     */
    public static final int BEHAVIOR_P2_DIALOG_AFTER_AHA_MOMENT = 18;

    /**
     * Q1：不展示断线重连弹窗
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * q1 ；19
     */
    public static final int BEHAVIOR_Q1_NOT_SHOW_RESTART_DIALOG = 19;

    /**
     * R1：不展示会员福利区
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * R1 ；20
     */
    public static final int BEHAVIOR_R1_NOT_SHOW_BENEFITS = 20;

    /**
     * S1：1080p编码
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * S1 ；21
     */
    public static final int BEHAVIOR_S1_1080P_ENCODING = 21;

    /**
     * S2：720p编码
     * <p>
     * 默认
     * 对应策略为：A1 0；
     * <p>
     * S2 ；22
     */
    public static final int BEHAVIOR_S2_720P_ENCODING = 22;


    /**
     * Column 0 is the behavior number as a string, column 1 the branch name. Every lookup parses
     * column 0 with Integer.parseInt, so it must stay numeric. Lookups return the first match, so
     * numbers and names should be unique. The row order sets the order of the list sent to the
     * server.
     */
    public static final String[][] AB_BRANCH_CUR = {
            {Integer.toString(BEHAVIOR_A1_DEFAULT_SCREEN_QUALITY), "A1"},
            {Integer.toString(BEHAVIOR_B1_SCREEN_QUALITY), "B1"},
            {Integer.toString(BEHAVIOR_C1_DYNAMIC_STREAM), "C1"},
            {Integer.toString(BEHAVIOR_D1_MOBILE_DATA_POPUP), "D1"},
            {Integer.toString(BEHAVIOR_E1_LOW_NETWORK_SPEED_POPUP), "E1"},
            {Integer.toString(BEHAVIOR_F1_DYNAMIC_STREAM_SCREEN_QUALITY), "F1"},
            {Integer.toString(BEHAVIOR_G1_AFTER_NINETY_HIGH_DOWNLOAD), "G1"},
            {Integer.toString(BEHAVIOR_H1_AFTER_NINETY_LIMIT_DOWNLOAD), "H1"},
            {Integer.toString(BEHAVIOR_I1_AFTER_NINETY_LIMIT_DOWNLOAD), "I1"},
            {Integer.toString(BEHAVIOR_J1_AFTER_LOW_SPEED_DIALOG), "J1"},
            {Integer.toString(BEHAVIOR_K1_SHOW_BEGIN_DOWNLOAD_TIP), "K1"},
            {Integer.toString(BEHAVIOR_L1_HIGH_SPEED_DOWNLOAD), "L1"},
            {Integer.toString(BEHAVIOR_M1_HIGH_DOWNLOAD_AFTER_NINETY), "M1"},
            {Integer.toString(BEHAVIOR_N1_FULL_LIMIT_SPEED_DOWNLOAD), "N1"},
            {Integer.toString(BEHAVIOR_O1_DOWNLOAD_AFTER_LOGIN), "O1"},
            {Integer.toString(BEHAVIOR_O2_DOWNLOAD_AFTER_ROLE_CREATED), "O2"},
            {Integer.toString(BEHAVIOR_O3_DOWNLOAD_AFTER_AHA_MOMENT), "O3"},
            {Integer.toString(BEHAVIOR_P1_DIALOG_AFTER_ROLE_CREATED), "P1"},
            {Integer.toString(BEHAVIOR_P2_DIALOG_AFTER_AHA_MOMENT), "P2"},
            {Integer.toString(BEHAVIOR_Q1_NOT_SHOW_RESTART_DIALOG), "Q1"},
            {Integer.toString(BEHAVIOR_R1_NOT_SHOW_BENEFITS), "R1"},
            {Integer.toString(BEHAVIOR_S1_1080P_ENCODING), "S1"},
            {Integer.toString(BEHAVIOR_S2_720P_ENCODING), "S2"},
    };
}
