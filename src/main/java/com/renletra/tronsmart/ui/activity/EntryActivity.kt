/*
 * Shows the first-run agreement screen. It first asks for Bluetooth and location permissions and
 * closes when the result is false. It then shows agreement text in which the terms and privacy
 * names are links that open HelpActivity. The key_first_open flag in shared_ble_file, which
 * SplashActivity also reads, decides the route: a stored false skips straight to HomeActivity, and
 * the continue button writes that false.
 */
package com.renletra.tronsmart.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.renletra.tronsmart.R
import com.renletra.tronsmart.http.getPrivacy
import com.renletra.tronsmart.http.getTerms
import com.renletra.tronsmart.ui.activity.help.HelpActivity
import com.trello.rxlifecycle2.android.ActivityEvent
import com.renletra.tronsmart.permission.PermissionRequester
import com.renletra.common.base.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_main.*

/** 进入应用 */
class EntryActivity : BaseActivity {

    // btn_continue is the only id passed in the click array, and it is the one id that onClick
    // below reacts to.
    constructor() : super(R.layout.activity_main, intArrayOf(R.id.btn_continue), statusBarColor = 0, immersive = true)

    @SuppressLint("CheckResult")
    override fun initView(){
        // The subscription is bound until DESTROY, so a late permission result is not delivered to
        // a destroyed activity.
        PermissionRequester(this@EntryActivity)
            .request(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .subscribe { granted ->
                if (!granted) finish()
            }
        tv_content.text = buildAgreementText()
        // A transparent highlight stops a tapped link from leaving a coloured background behind
        // it.
        tv_content.highlightColor = getColorCompat(R.color.transparent)
        // Without LinkMovementMethod the TextView passes no taps to the ClickableSpans, so neither
        // link would open.
        tv_content.movementMethod = LinkMovementMethod.getInstance()

        // The default true keeps a fresh install on this screen; only a stored false skips it,
        // even while the permission request is still pending.
        if (!getSharedPreferences("shared_ble_file",Context.MODE_PRIVATE).getBoolean("key_first_open",true)){
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }

    internal fun buildAgreementText(): SpannableString {
        val serviceName = getString(R.string.terms)
        val privacyName = getString(R.string.privacy)

        val agreeRawText = getString(R.string.agree_content, serviceName , privacyName)

        val spannableString = SpannableString(agreeRawText)

        // indexOf takes the first match, so the span needs agree_content to contain the name
        // exactly as getString returned it.
        val serviceNameStart = agreeRawText.indexOf(serviceName)
        val serviceNameEnd = serviceNameStart + serviceName.length

        val privacyNameStart = agreeRawText.indexOf(privacyName)
        val privacyNameEnd = privacyNameStart + privacyName.length

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@EntryActivity, HelpActivity::class.java).apply {
                    putExtra("url",getTerms())
                })
            }

            override fun updateDrawState(ds: TextPaint) {
                // super applies the default link look, such as the underline. Only the colour is
                // replaced after it.
                super.updateDrawState(ds)
                ds.color = getColorCompat(R.color.text_account)

            }
        }, serviceNameStart, serviceNameEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@EntryActivity, HelpActivity::class.java).apply {
                    putExtra("url", getPrivacy())
                })
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = getColorCompat(R.color.text_account)
            }
        }, privacyNameStart, privacyNameEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)


        return spannableString
    }


    // Continue marks first open as done, so later launches skip this screen. Then it finishes so
    // Back cannot return here.
    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id){
            R.id.btn_continue -> {
                getSharedPreferences("shared_ble_file",Context.MODE_PRIVATE).edit().let {
                    it.putBoolean("key_first_open",false)
                    it.apply()
                }
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        }
    }

}
