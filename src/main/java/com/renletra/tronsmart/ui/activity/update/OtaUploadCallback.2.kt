package com.renletra.tronsmart.ui.activity.update

import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack

/**
 * The upload result is ignored; success and failure both do nothing.
 */
class OtaUploadCallback: HttpCallBack<BaseInfo<String>>() {
    override fun onSuccess(result: BaseInfo<String>) {
    }

    override fun onFailure(statusCode: Int, error_msg: String) {
    }

}
