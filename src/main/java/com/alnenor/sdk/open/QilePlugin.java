/*
 * Connects a Unity game to the YXOCenter SDK through one lazily created instance. init stores the
 * Activity and registers a listener whose callbacks log results, forward a successful login to
 * CallbackCenterUnity, and turn a logout into either a logout report or a fresh login. login, pay
 * and sendExtraData turn game-side flags or JSON into SDK calls on the stored Activity. The
 * isSdkLogout and isSwitching flags are shared between login and the logout callback, and they
 * decide which path runs. init must run before any method that hands _activity to the SDK.
 */
package com.alnenor.sdk.open;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.alnenor.sdk.game.CallbackCenterUnity;
import com.alnenor.sdk.game.QileApkInfoHelper;
import com.alnenor.sdk.game.UserInfoManager;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Callback;
import com.minolia.overseas.data.PurchaseInfo;
import com.minolia.overseas.data.RoleInfo;

import org.json.JSONObject;

public class QilePlugin
{
    /**
     * Creates the instance on the first call; the second null check inside the lock stops two
     * threads that both saw null from building two instances.
     */
    public static QilePlugin inst() {
        if (qileSDK == null) {
            synchronized (_lock) {
                if (qileSDK == null) {
                    qileSDK = new QilePlugin();
                }
            }
        }
        return qileSDK;
    }

    private static QilePlugin qileSDK;

    private static final Object _lock = new Object();

    /**
     * Set only by init and null before it; login, pay, sendExtraData and the logout callback all
     * pass it to the SDK.
     */
    private Activity _activity;

    public Activity getActivity() {
        return _activity;
    }

    public void init(Activity activity) {
        _activity = activity;
        QileApkInfoHelper.getMetaData("app_name");


        // In every callback of this listener, code 1000 counts as success and any other code as
        // failure.
        YXOCenter.getInstance().init(activity,  new SDKListener(){
            @Callback(event = 1)
            public void onInit(int code) {
                if(code == 1000){//初始化成功
                    log("初始化成功");
                }else{
                    log("地瓜初始化失败："+code);
                }

            }

            @Callback(event = 2)
            public void onLogin(int code, String data) {
                log("客户端登录："+code+"  "+data);
                if(code == 1000){//登录成功
                    log("客户端登录token： "+data);
                    CallbackCenterUnity.loginSuccess("1000",data);
                }else{//登录失败
                    log("地瓜客户端登录失败："+data);

                }

            }

            @Callback(event = 3)
            public void onLogout(int code) {
                if(code == 1000){
                    log("登出成功");
                    // isSwitching is set only by login(true): the logout was the first half of an
                    // account switch, so a fresh SDK login follows instead of a logout report.
                    if(isSwitching){
                        isSwitching = false;
                        YXOCenter.getInstance().login(_activity);
                    }else{
                        // Set here so the next login call, whatever its isSwitch argument, goes
                        // straight to an SDK login instead of reusing or clearing cached user
                        // data.
                        isSdkLogout = true;
                        UserInfoManager.inst().setUserInfo(null,null);
                        CallbackCenterUnity.finishSuccess("0");
                        CallbackCenterUnity.Logout();
                        showToast("注销成功");
                    }


                }else{
                    // A failed logout ends the switch request, so a later logout is reported.
                    isSwitching = false;
                }
            }

            @Callback(event = 4)
            public void onPurchase(int code, String data) {
                // Both branches only log, so no purchase result reaches Unity from this callback.
                if(code == 1000){
                    log("Pay Success");
                }else{
                    log("Pay Failed: "+data);
                }

            }
        });
        initQkNotifiers();


    }
    
    public void log(String msg)
    {
        Log.i("qilesdk",msg);
    }

    private void initQkNotifiers() {

    }

    private void showToast(String msg) {

    }


    public String getPlatId()
    {
        return "3000";
    }
    public void adaption()
    {
        
    }
    /**
     * Set by a successful logout that was not part of a switch, and cleared by the next login
     * call.
     */
    private boolean isSdkLogout = false;
    /**
     * Set by login(true) just before the SDK logout, and cleared by the logout callback whether
     * the logout succeeds or fails.
     */
    private boolean isSwitching = false;
    /**
     * isSdkLogout wins over isSwitch, so a switch request right after a logout becomes a plain SDK
     * login.
     */
    public void login(boolean isSwitch) {

        if(isSdkLogout){
            isSdkLogout = false;
            YXOCenter.getInstance().login(_activity);
        }else{
            // Traced switch: login(true) clears the cached user and sets isSwitching, then the SDK
            // logs out. onLogout(1000) clears the flag and calls the SDK login, and onLogin(1000)
            // reports the new token to Unity.
            if(isSwitch) {
                UserInfoManager.inst().setUserInfo(null,null);
                isSwitching = true;
                YXOCenter.getInstance().logout(_activity);
            }else{
                // A fresh SDK login happens only when both uid and token are null. If either one
                // is set, the cached pair is reported as it is, even with the other still null.
                if(UserInfoManager.inst().getUid() == null && UserInfoManager.inst().getToken()==null) {

                    YXOCenter.getInstance().login(_activity);
                }else{
                    CallbackCenterUnity.loginSuccess(UserInfoManager.inst().getUid(), UserInfoManager.inst().getToken());
                }
            }


        }
    }
    public void swtichLogin()
    {
        log("swtichLogin");
    }

    public void pay(JSONObject cpData)
    {
        // Every key read below is required. A missing orderid, productid, itemname, money or
        // extrdata, or a money value that is not a number, throws and ends in the Toast, and no
        // purchase starts.
        try {
            PurchaseInfo purchaseInfo = new PurchaseInfo();
            purchaseInfo.setOrderId(cpData.getString("orderid"));//游戏订单号
            purchaseInfo.setProductId(cpData.getString("productid"));//商品id
            purchaseInfo.setProductName(cpData.getString("itemname"));//商品名
            purchaseInfo.setProductPrice(cpData.getDouble("money"));//价格
            // The currency is fixed whatever the input holds, so money 30 becomes a price of 30.0
            // TWD.
            purchaseInfo.setCurrency("TWD");//新台币
            purchaseInfo.setExt(cpData.getString("extrdata"));//Extra
            log("支付" + purchaseInfo);
            YXOCenter.getInstance().purchase(_activity, purchaseInfo);

        }catch (Exception e){
            Toast.makeText(getActivity(),"参数不正确,extdata不能为空", Toast.LENGTH_SHORT).show();
        }

    }
    public void checkPrevent(int platErrorType)
    {

    }

    public void exchangeAccount()
    {

    }

    public void onFinish(int finish)
    {
        // Only finish value 4 acts: it kills the current process at once, without normal Activity
        // teardown, while 2 and every other value do nothing.
        if (finish == 2);
        else if (finish == 4)
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void userCenter()
    {

    }
    public void sendExtraData(JSONObject jsonObject) {
        // Every key read below must be present. The first absent one throws, the exception is only
        // printed, and no role info or event is sent.
        try {
            String uid = jsonObject.getString("uid");//渠道账号ID

            String roleid = jsonObject.getString("roleid");//游戏内RoleID
            String serverid = jsonObject.getString("zoneid");//游戏内分区id
            String servername = jsonObject.getString("zonename");//游戏内分区名
            String rolename = jsonObject.getString("nickname");//游戏内Nickname
            String rolelevel = jsonObject.getString("level");//游戏内角色等级
            String rolecombat = jsonObject.getString("vipLevel");//游戏内角色战力
            long gem = jsonObject.getLong("gem");//蓝钻等级
            String logincount = jsonObject.getString("logincount");//登录次数
            String onlinetime = jsonObject.getString("onlinetime");//在线时间
            String paymoney = jsonObject.getString("paymoney");//已成功充值金额
            String ce = jsonObject.getString("ce");
            String herolevel = jsonObject.getString("herolevel");
            String totalstars = jsonObject.getString("totalstars");
            String leagueuid = jsonObject.getString("leagueuid");
            String leaguename = jsonObject.getString("leaguename");
            long rolecreatetime = jsonObject.getLong("rolecreatetime");
            String brolecreate = jsonObject.getString("brolecreate");
            int stattype = jsonObject.getInt("stattype");
            int roletype = 0;
            int signdays = jsonObject.getInt("signday");
            // Maps stattype to the roletype given to RoleInfo: 1 and 3 give 2, 2 gives 1, 4 gives
            // 3, 5 gives 4, and any other stattype keeps 0.
            if(stattype == 1 ||stattype == 3){
                log("进入游戏");
                roletype = 2;

            }else if(stattype == 2){
                log("创建角色");

                roletype = 1 ;

            }else if(stattype == 4){
                log("升级");

                roletype = 3 ;

            }else if(stattype == 5){
                log("退出游戏");

                roletype = 4 ;

            }

            // This is built for every stattype. A level or vipLevel that Integer.parseInt rejects
            // therefore aborts the call through the catch, even for types 6 to 11, which never
            // submit it.
            RoleInfo roleInfo = new RoleInfo(roletype,serverid , servername,roleid, rolename,  Integer.parseInt(rolelevel),  Integer.parseInt(rolecombat), "");
            String vipName, eventid;
            // Types 1 to 5 submit the role info and return, so they never fire a custom event.
            // Types 6 and 7 fire one only for the listed values and otherwise return, and 10 and
            // 11 always fire. Any other type empties both strings, so the final check skips the
            // event.
            switch (stattype)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    YXOCenter.getInstance().submitRoleInfo(_activity,roleInfo);
                    log(roletype + " " +serverid+ " " +servername+ " " +roleid+ " " + rolename+ " " + Integer.parseInt(rolelevel)+ " " + Integer.parseInt(rolecombat));
                    return;
                case 6: //VipUpgrade
                    // Matching is on exact text, so vipLevel "5" fires the VIP5 event, while "05"
                    // or "6" returns without sending anything.
                    switch (rolecombat)
                    {
                        case "1": eventid = "ptgk1d"; vipName = "VIP1"; break;
                        case "5": eventid = "50wj0l"; vipName = "VIP5"; break;
                        case "7": eventid = "nhpm1e"; vipName = "VIP7"; break;
                        case "10": eventid = "h0xuva"; vipName = "VIP10"; break;
                        case "12": eventid = "cmq5nb"; vipName = "VIP12"; break;
                        case "17": eventid = "94vzzp"; vipName = "VIP17"; break;
                        default: return;
                    }
                    break;
                case 7: //SignGift
                    switch (signdays)
                    {
                        case 3: eventid = "6atkyo"; vipName = "Login_3days"; break;
                        case 5: eventid = "2wjv1o"; vipName = "Login_5days"; break;
                        case 7: eventid = "aa43od"; vipName = "Login_7days"; break;
                        case 15: eventid = "og7ahw"; vipName = "Login_15days"; break;
                        case 30: eventid = "c0ra7g"; vipName = "Login_30days"; break;
                        default: return;
                    }
                    break;
                case 10://加入联盟
                    eventid = "1v2ha5"; vipName = "Joinin_party";
                    break;
                case 11://新手教程
                    eventid = "friylu"; vipName = "tutorial_complete";
                    break;
                default:
                    eventid = "";vipName="";
                    break;
            }
            if(!vipName.equals("")&&!eventid.equals(""))
                YXOCenter.getInstance().customEvent(eventid,vipName);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads "method" and an optional "params" object, which stays null when absent. Only
     * "gaincgamecoin" is recognised; any other method, an absent "method" key or any exception
     * yields an empty string.
     */
    public String invokeMethod(JSONObject methodInfo)
    {
        try {
            String method = methodInfo.getString("method");
            JSONObject jsonObject = null;
            if (methodInfo.has("params")){
                jsonObject = methodInfo.getJSONObject("params");
            }

            if ("gaincgamecoin".equals(method)) {
                return gainGameCoin(jsonObject);
            }
        }catch (Exception e){

        }


        return "";
    }
    /**
     * Returns "1" without reading its argument, so invokeMethod gives "1" for that method whatever
     * params hold.
     */
    public String gainGameCoin(JSONObject jsonObject)
    {

        return "1";
    }

}
