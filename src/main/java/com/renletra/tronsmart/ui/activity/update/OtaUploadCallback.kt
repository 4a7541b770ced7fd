/*
 * Discards the server's reply to a request: both the success handler for a BaseInfo<String> body
 * and the failure handler are empty.
 */
package com.renletra.tronsmart.ui.activity.update

import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack

internal class OtaUploadCallback : HttpCallBack<BaseInfo<String>>() {
    override fun onSuccess(baseInfo: BaseInfo<String>) {
    }

    override fun onFailure(code: Int, msg: String) {
    }
}
