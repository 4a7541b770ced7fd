/*
 * Wraps each server call in a function that picks an address from BizInterface and passes it to
 * the shared HttpHelper instance with a tag, parameters, HttpHead headers and a callback. GET
 * calls without parameters send a fresh empty HashMap. getFaqList and getDevice pass the caller's
 * map through. The two upload functions POST an OTARequest body, and download fetches a
 * caller-given url. Results arrive only through the callback or listener, and none of these
 * functions return a value.
 */
package com.renletra.tronsmart.http.mode

import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.http.APP_CONNECT_LOG
import com.renletra.tronsmart.http.APP_FAQ
import com.renletra.tronsmart.http.APP_FAQ_DEVICE
import com.renletra.tronsmart.http.APP_GET_DEVICE
import com.renletra.tronsmart.http.APP_LANGUAGE
import com.renletra.tronsmart.http.APP_OTA_LOG
import com.renletra.tronsmart.http.APP_UPDATE
import com.renletra.tronsmart.http.UPGRADE
import com.renletra.tronsmart.http.UPGRADE_APOLLO
import com.renletra.tronsmart.http.UPGRADE_APOLLO_AIR
import com.renletra.tronsmart.http.UPGRADE_APOLLO_AIR_PLUSH
import com.renletra.tronsmart.http.UPGRADE_STUDIO
import com.renletra.tronsmart.http.commons.entities.request.OTARequest
import com.renletra.tronsmart.http.commons.entities.response.APPInfo
import com.renletra.tronsmart.http.commons.entities.response.FaqDeviceRes
import com.renletra.tronsmart.http.commons.entities.response.FaqRes
import com.renletra.tronsmart.http.commons.entities.response.LanguageEntity
import com.renletra.tronsmart.http.commons.entities.response.UpgradeInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseArrayInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.download.DownloadListener
import com.renletra.tronsmart.http.proxy.HttpCallBack
import com.renletra.tronsmart.http.proxy.HttpHead
import com.renletra.tronsmart.http.proxy.HttpHelper

/**
 * 获取软件的版本信息
 */
fun getVersionInfo(tag : String, callBack : HttpCallBack<BaseInfo<UpgradeInfo>>){
    HttpHelper.obtain().get(tag,UPGRADE,HashMap(),HttpHead.getHead(),callBack)
}

fun getStudioVersionInfo(tag : String, callBack : HttpCallBack<BaseInfo<UpgradeInfo>>){
    // Each firmware lookup differs only in its constant. The reply type is always BaseInfo of
    // UpgradeInfo, so one callback type serves every model.
    HttpHelper.obtain().get(tag, UPGRADE_STUDIO,HashMap(),HttpHead.getHead(),callBack)
}

fun getApolloVersionInfo(tag: String, callBack: HttpCallBack<BaseInfo<UpgradeInfo>>){
    HttpHelper.obtain().get(tag, UPGRADE_APOLLO,HashMap(),HttpHead.getHead(),callBack)
}
fun getAirVersionInfo(tag: String, callBack: HttpCallBack<BaseInfo<UpgradeInfo>>){
    // The controller's model is read on each call. A value of 1 selects UPGRADE_APOLLO_AIR, and any
    // other value selects UPGRADE_APOLLO_AIR_PLUSH.
    HttpHelper.obtain().get(tag,if(GaiaBleController.instance.model == 1) UPGRADE_APOLLO_AIR else UPGRADE_APOLLO_AIR_PLUSH,HashMap(),HttpHead.getHead(),callBack)
}

fun getLanguageList(tag : String,callBack : HttpCallBack<BaseArrayInfo<LanguageEntity>>){
    HttpHelper.obtain().get(tag,APP_LANGUAGE,HashMap(),HttpHead.getHead(),callBack)
}

fun getAppInfo(tag : String,callBack: HttpCallBack<BaseInfo<APPInfo>>){
    // APP_UPDATE holds the same address as VERSION, but here the reply is parsed as APPInfo, not
    // UpgradeInfo.
    HttpHelper.obtain().get(tag,APP_UPDATE,HashMap(),HttpHead.getHead(),callBack)
}

fun getFaqList(tag : String,params : HashMap<String,String>,callBack: HttpCallBack<BaseInfo<FaqRes>>){
    // params is handed to HttpHelper unchanged. The reply holds one FaqRes, whereas getFaqDevice
    // expects an array of FaqDeviceRes.
    HttpHelper.obtain().get(tag,APP_FAQ,params,HttpHead.getHead(),callBack)
}

fun getFaqDevice(tag : String,callBack: HttpCallBack<BaseArrayInfo<FaqDeviceRes>>){
    HttpHelper.obtain().get(tag,APP_FAQ_DEVICE,HashMap(),HttpHead.getHead(),callBack)
}

fun getDevice(tag : String,params : HashMap<String,String>,callBack : HttpCallBack<BaseInfo<String>>){
    // The reply is a BaseInfo wrapping a plain String, with no structured entity.
    HttpHelper.obtain().get(tag,APP_GET_DEVICE,params,HttpHead.getHead(),callBack)
}

fun uploadOtaInfo(tag : String,params : OTARequest,callBack: HttpCallBack<BaseInfo<String>>){
    // uploadOtaInfo and uploadConnectInfo take the same OTARequest type and differ only in the
    // target, APP_OTA_LOG versus APP_CONNECT_LOG.
    HttpHelper.obtain().post(tag,APP_OTA_LOG,params,HttpHead.getHead(),callBack)
}

fun uploadConnectInfo(tag: String,params : OTARequest,callBack: HttpCallBack<BaseInfo<String>>){
    HttpHelper.obtain().post(tag, APP_CONNECT_LOG,params,HttpHead.getHead(),callBack)
}
fun download(tag: String,url : String,listener: DownloadListener) {
    // url comes from the caller rather than from BizInterface, and progress and the outcome go to
    // listener instead of an HttpCallBack.
    HttpHelper.obtain().download(tag, url, HashMap(), HttpHead.getHead(), listener)
}
