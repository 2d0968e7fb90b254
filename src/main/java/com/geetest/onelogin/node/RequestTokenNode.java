/*
 * Runs the token-request step of a node chain. handleState reads the previous node's state and
 * either fails the request with an error code, leaves it waiting or starts a request. On the start
 * path, requestToken checks the theme config, pre-token expiry and SIM state, builds an Operator
 * through OperatorFactory, schedules a timeout on the shared thread pool and registers this node
 * as the operator's LoginCallback. After that, onSuccess, onFailure or the timeout task sets the
 * node state and reports through the NodeContext kept in the nodeContext field, and callbacks for
 * a canceled request are dropped.
 */
package com.geetest.onelogin.node;

import android.os.Message;

import com.geetest.onelogin.SdkGlobals;
import com.geetest.onelogin.checker.AdvanceChecker;
import com.geetest.onelogin.checker.NormalChecker;
import com.geetest.onelogin.checker.ThemeType;
import com.geetest.onelogin.checker.TokenPreChecker;
import com.geetest.onelogin.controller.SdkController;
import com.geetest.onelogin.listener.LoginCallback;
import com.geetest.onelogin.listener.TokenListenerManager;
import com.geetest.onelogin.listener.result.TokenResult;
import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.model.NodeContext;
import com.geetest.onelogin.model.NodeId;
import com.geetest.onelogin.model.NodeState;
import com.geetest.onelogin.model.SdkConfig;
import com.geetest.onelogin.operator.Operator;
import com.geetest.onelogin.operator.OperatorFactory;
import com.geetest.onelogin.utils.DebugLog;
import com.geetest.onelogin.utils.Logger;
import com.geetest.onelogin.utils.ThreadPool;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 根据请求 token 的结果切换当前的节点状态：成功，失败
 */
public class RequestTokenNode extends BaseNode implements LoginCallback {

    /**
     * Set by requestToken just before the operator starts; onSuccess and onFailure read it, so
     * they depend on requestToken having run first on this instance.
     */
    private NodeContext nodeContext;
    /**
     * 根据前置节点的状态进行逻辑处理
     * @param nodeState 前置节点任务的状态
     */
    public void handleState(NodeState nodeState, NodeContext nodeContext) {
        // EMPTY is taken to mean register was never called; a state other than these four falls
        // through with no action.
        if (nodeState == NodeState.EMPTY) {
            Logger.error("当前节点: " + NodeId.REQUEST_TOKEN + ", 前置节点状态异常: " + nodeState.name);
            handleUnregistered(nodeContext);
        } else if (nodeState == NodeState.FAILURE) {
            handleFailure(nodeContext);
        } else if (nodeState == NodeState.SUCCESS) {
            requestToken(nodeContext);
        } else if (nodeState == NodeState.RUNNING) {
            Logger.info("当前节点: " + NodeId.REQUEST_TOKEN + ", 前置节点 RUNNING: " + NodeId.OPEN_AUTH);
            // handleRunning fails the request only when the checker reports preGetToken
            // unfinished; otherwise nothing is started or changed here.
            handleRunning(nodeContext);
        }
    }

    private void requestToken(final NodeContext context) {
        this.state = NodeState.RUNNING;
        Logger.debug("RequestTokenNode enter");
        final AuthRequest request = context.getRequest();

        // Checked first, so a missing theme fails with -20490 before any checker or operator is
        // built.
        if (SdkConfig.getInstance().needsThemeConfig() && !SdkGlobals.themeConfigReady) {
            this.state = NodeState.FAILURE;
            context.fail(request,"-20490","oneLoginThemeConfig can't be null");
            return;
        }

        TokenPreChecker tokenPreChecker;
        // Advance theme selects AdvanceChecker and every other theme NormalChecker; handleFailure
        // and handleRunning repeat the same choice.
        if (request.getConfig().getThemeType() == ThemeType.Advance) {
            tokenPreChecker = new AdvanceChecker();
        } else {
            tokenPreChecker = new NormalChecker();
        }

        // 1. 判断token是否失效
        if (isPreTokenExpired(request)) {
            this.state = NodeState.FAILURE;
            context.fail(request,"-20102", tokenPreChecker.buildMessage("pre token is expired"));
            return;
        }

        // 2. 判断传入的 operator 是否 与 当前 simOperator 一致（也就是说用户没有中途切换 sim 卡或切换 sim 卡网络）
        if (tokenPreChecker.isSimChanged(request)) {
            this.state = NodeState.FAILURE;
            context.fail(request,"-20106","Sim is changed while requesting token");
            // Besides failing with -20106, the controller is notified of the SIM change.
            SdkController.getInstance().onSimChanged();
            return;
        }

        final Operator operator = OperatorFactory.createOperator(request);
        // OperatorFactory returns null for an unknown operator type or for an SDK whose checker
        // was not enabled when the factory class loaded.
        if (operator == null) {
            this.state = NodeState.FAILURE;
            context.fail(request,"-20203", "Currently getting operators error: " + request.getOperatorType());
            return;
        }
        TokenListenerManager.getInstance().onTokenRequestStart();
        // 设置当前是否已点击取消 flag 为 false
        request.setCanceled(false);
        // The timed-out flag is also cleared, so a request object reused from an earlier attempt
        // does not keep a stale timeout.
        request.setTimedOut(false);
        // 启动 getToken 超时设置
        markRequesting(request);

        int timeout = SdkConfig.getInstance().getRequestTimeout();
        DebugLog.log("requestToken timeout=" + timeout);
        // The task runs getRequestTimeout milliseconds after this call; with 5000 it fires 5 s
        // later. It does nothing if the request is already completed, and otherwise marks the
        // request timed out and fails it with -20105. The returned future is stored on the
        // request.
        request.setTimeoutTask(ThreadPool.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                if(request.isCompleted()){
                    return;
                }
                request.setTimedOut(true);
                Logger.error("openAuthOrRequest Timeout");
                RequestTokenNode.this.state = NodeState.FAILURE;
                context.fail(request,"-20105","requestToken Time out");
            }
        }, timeout, TimeUnit.MILLISECONDS));
        // Stored before requestToken is called on the operator because its callbacks read this
        // field.
        nodeContext = context;
        operator.setListener(this);
        operator.requestToken();

        Logger.debug("RequestTokenNode leave");
    }

    /**
     * The previous node failed, so this request is failed with -20102 and a checker-built "pre
     * token is invalid" message.
     */
    public void handleFailure(NodeContext nodeContext) {
        this.state = NodeState.FAILURE;
        AuthRequest request = nodeContext.getRequest();
        TokenPreChecker tokenPreChecker;
        if (request.getConfig().getThemeType() == ThemeType.Advance) {
            tokenPreChecker = new AdvanceChecker();
        } else {
            tokenPreChecker = new NormalChecker();
        }
        nodeContext.fail(request,"-20102", tokenPreChecker.buildMessage("pre token is invalid"));
    }

    @Override
    public void onSuccess(AuthRequest request) {
        Logger.debug("RequestTokenNode received onSuccess");

        // A canceled request is ignored without changing the node state or delivering any result.
        if (request.isCanceled()) {
            Logger.debug("request is canceled");
            return;
        }

        this.state = NodeState.SUCCESS;
        TokenListenerManager.getInstance().onTokenRequestSuccess();
        // The chain's handler gets the node id in what and the SUCCESS value in arg1, and the JSON
        // result is delivered afterwards.
        Message message = Message.obtain();
        message.what = NodeId.REQUEST_TOKEN.value;
        message.arg1 = NodeState.SUCCESS.value;
        nodeContext.getHandler().sendMessage(message);
        JSONObject jsonObject = TokenResult.toJson(request);
        nodeContext.deliverResult(request, jsonObject, false);
    }

    /**
     * 请求 token 失败的情况调取
     */
    @Override
    public void onFailure(AuthRequest request, JSONObject jsonObject) {
        if (request.isCanceled()) {
            Logger.debug("request is canceled");
            return;
        }

        // The operator's own JSON error is delivered unchanged; unlike onSuccess, no handler
        // message is sent.
        this.state = NodeState.FAILURE;
        nodeContext.deliverResult(request, jsonObject, false);
    }

    /**
     * 前置节点为空，未调用 register 的情况
     */
    private void handleUnregistered(NodeContext nodeContext) {
        this.state = NodeState.FAILURE;
        // Uses the same -20102 code as the other pre-token failures, with a message telling the
        // caller to register first.
        nodeContext.fail(nodeContext.getRequest(),"-20102","Please call register before calling requestToken");
    }

    /**
     * 已经运行的情况
     */
    private void handleRunning(NodeContext nodeContext) {
        AuthRequest request = nodeContext.getRequest();
        TokenPreChecker tokenPreChecker;
        if (request.getConfig().getThemeType() == ThemeType.Advance) {
            tokenPreChecker = new AdvanceChecker();
        } else {
            tokenPreChecker = new NormalChecker();
        }
        // When preGetToken has finished, this node keeps its current state and does nothing.
        if (!tokenPreChecker.isPreGetTokenFinished()) {
            this.state = NodeState.FAILURE;
            nodeContext.fail(nodeContext.getRequest(),"-20102", "Current preGetToken is not finished");
        }
    }

}
