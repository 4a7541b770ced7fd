/*
 * Styles a toolbar view in the screen layout. Every public form, including the top-level and
 * extension functions, maps its arguments onto fill. fill sets the background, the tv_title text,
 * size and colour, and the iv_left and iv_right icons with their clicks. Colour and icon arguments
 * must be resource ids, because fill resolves them through ContextCompat and setImageResource.
 */
package com.renletra.tronsmart.widget

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renletra.tronsmart.R

/**
 * Fills a screen's toolbar: its background colour, the title (tv_title), a primary icon on the left
 * (iv_left) and a secondary one on the right (iv_right), icons and title tinted with one colour.
 *
 * The long form takes 16 arguments; the screens pass them by position, and what each slot does follows
 * from all those calls rather than from the slot names: slot 7 is the background colour, slots 10 and 8
 * the left icon and its click, slots 9 and 11 the right icon and its click, slot 13 the tint. The short
 * forms are the same thing under the names their callers use. Colours are colour resource ids and icons
 * drawable ids; 0 leaves a colour unset and hides an icon.
 */
object ToolbarHelper {

    fun setup(
        supportActionBar: Activity?, toolbar: View?, viewThemeBgColor: Int?, withNavigationIcon: Boolean,
        titleText: String?, titleSize: Int, titleColor: Int, navigationOnClickListener: View.OnClickListener?,
        navigationIcon: Int, actionIcon: Int, actionOnClickListener: View.OnClickListener?, titleRes: Int?,
        viewThemeRes: Int, actionTextColor: Int, actionText: String?, menuListener: Any?
    ) = fill(toolbar, titleColor, titleText, titleRes, titleSize, viewThemeRes, actionIcon, navigationOnClickListener,
        navigationIcon, actionOnClickListener)

    fun setupToolbar(
        supportActionBar: Activity?, toolbar: View?, viewThemeBgColor: Int?, withNavigationIcon: Boolean,
        titleText: String?, titleSize: Int, titleColor: Int, navigationOnClickListener: View.OnClickListener?,
        navigationIcon: Int, actionIcon: Int, actionOnClickListener: View.OnClickListener?, titleRes: Int?,
        viewThemeRes: Int, actionTextColor: Int, actionText: String?, menuListener: Any?
    ) = fill(toolbar, titleColor, titleText, titleRes, titleSize, viewThemeRes, actionIcon, navigationOnClickListener,
        navigationIcon, actionOnClickListener)

    fun initToolbar(
        supportActionBar: Activity?, toolbar: View?, viewThemeBgColor: Int?, withNavigationIcon: Boolean,
        titleText: String?, titleSize: Int, titleColor: Int, navigationOnClickListener: View.OnClickListener?,
        navigationIcon: Int, actionIcon: Int, actionOnClickListener: View.OnClickListener?, titleRes: Int?,
        viewThemeRes: Int, actionTextColor: Int, actionText: String?, menuListener: Any?
    ) = fill(toolbar, titleColor, titleText, titleRes, titleSize, viewThemeRes, actionIcon, navigationOnClickListener,
        navigationIcon, actionOnClickListener)

    fun simpleToolbarConfig(
        supportActionBar: Activity?, toolbar: View?, viewThemeBgColor: Int?, withNavigationIcon: Boolean,
        titleText: String?, titleSize: Int, titleColor: Int, navigationOnClickListener: View.OnClickListener?,
        navigationIcon: Int, actionIcon: Int, actionOnClickListener: View.OnClickListener?, titleRes: Int?,
        viewThemeRes: Int, actionTextColor: Int, actionText: String?, menuListener: Any?
    ) = fill(toolbar, titleColor, titleText, titleRes, titleSize, viewThemeRes, actionIcon, navigationOnClickListener,
        navigationIcon, actionOnClickListener)

    /**
     * titleBackground is the background and titleColor the tint. backIcon and backCallback fill
     * the left slot, the right icon is hidden, and the title text stays as laid out.
     */
    fun setup(
        activity: Activity?, parent: View?, backIcon: Int, backCallback: View.OnClickListener?, titleColor: Int,
        titleBackground: Int
    ) = fill(parent, titleBackground, tint = titleColor, leftIcon = backIcon, leftClick = backCallback)

    /**
     * A null icon_menu hides the right icon. When the right icon shows, it gets no click listener,
     * because onClickListener goes only to the left icon.
     */
    fun setup(
        activity: Activity?, parent: View?, icon_back: Int, icon_menu: Int?, tv_name_color: Int, background_color: Int,
        onClickListener: View.OnClickListener?
    ) = fill(parent, background_color, tint = tv_name_color, leftIcon = icon_back, leftClick = onClickListener,
        rightIcon = icon_menu ?: 0)

    /**
     * rightImgResId fills the left icon slot together with backListener, and the right icon is
     * hidden.
     */
    fun setup(
        activity: Activity?, parent: View?, backListener: View.OnClickListener?, rightImgResId: Int,
        titleTextColorResId: Int, toolbarBgResId: Int
    ) = fill(parent, toolbarBgResId, tint = titleTextColorResId, leftIcon = rightImgResId, leftClick = backListener)

    fun setupToolbar(
        activity: Activity?, toolbar: View?, iconListener: View.OnClickListener?, iconSrc: Int, titleColor: Int,
        backgroundColor: Int
    ) = fill(toolbar, backgroundColor, tint = titleColor, leftIcon = iconSrc, leftClick = iconListener)

    fun initToolbar(
        activity: Activity?, parentView: View?, onMenuItemClickListener: View.OnClickListener?, menuIconResId: Int,
        menuTintColor: Int, bgResId: Int
    ) = fill(parentView, bgResId, tint = menuTintColor, leftIcon = menuIconResId, leftClick = onMenuItemClickListener)

    /**
     * The back icon runs finish() when tapped. For example, setToolbar(activity, bar, { finish()
     * }, a back drawable, R.color.white, 0) keeps the layout's background, turns the title and
     * icon white, and hides the right icon.
     */
    fun setToolbar(activity: Activity?, parent: View?, finish: () -> Unit, iconBack: Int, iconColor: Int, bgColor: Int) =
        fill(parent, bgColor, tint = iconColor, leftIcon = iconBack, leftClick = View.OnClickListener { finish() })

    internal fun fill(
        toolbar: View?, background: Int, titleText: String? = null, titleRes: Int? = null, titleSize: Int = 0,
        tint: Int = 0, leftIcon: Int = 0, leftClick: View.OnClickListener? = null, rightIcon: Int = 0,
        rightClick: View.OnClickListener? = null
    ) {
        // A null toolbar makes every form do nothing.
        toolbar ?: return
        val context = toolbar.context
        // 0 keeps the background from the layout. Any other value must be a colour resource id, or
        // ContextCompat.getColor throws Resources.NotFoundException.
        if (background != 0) toolbar.setBackgroundColor(ContextCompat.getColor(context, background))
        // Resolved once and shared by the title and both icons; it is null when tint is 0, which
        // leaves their current colours.
        val tintColor = if (tint != 0) ContextCompat.getColor(context, tint) else null
        // A toolbar without tv_title skips the title but still gets its icons.
        toolbar.findViewById<TextView>(R.id.tv_title)?.let { title ->
            tintColor?.let { title.setTextColor(it) }
            // The size is in sp, so 18 gives 18sp; the default of 0 keeps the layout's size.
            if (titleSize > 0) title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize.toFloat())
            // titleText wins over titleRes. With neither, the existing title stays, which is what
            // every short form does.
            when {
                titleText != null -> title.text = titleText
                titleRes != null -> title.setText(titleRes)
            }
        }
        // Icons are looked up only inside the toolbar, and a missing view is skipped.
        setIcon(toolbar.findViewById(R.id.iv_left), leftIcon, tintColor, leftClick)
        setIcon(toolbar.findViewById(R.id.iv_right), rightIcon, tintColor, rightClick)
    }

    private fun setIcon(view: ImageView?, icon: Int, tintColor: Int?, click: View.OnClickListener?) {
        view ?: return
        // Hiding returns early, so a click listener set earlier stays on the hidden view.
        if (icon == 0) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        view.setImageResource(icon)
        // With no tint the image keeps any filter applied before.
        tintColor?.let { view.setColorFilter(it) }
        // A null click replaces any earlier listener with none.
        view.setOnClickListener(click)
    }
}

/**
 * Uses the same slot mapping as the long forms in ToolbarHelper, for callers outside it.
 */
fun setupToolbar(
    supportActionBar: Activity?, toolbar: View?, viewThemeBgColor: Int?, withNavigationIcon: Boolean,
    titleText: String?, titleSize: Int, titleColor: Int, navigationOnClickListener: View.OnClickListener?,
    navigationIcon: Int, actionIcon: Int, actionOnClickListener: View.OnClickListener?, titleRes: Int?,
    viewThemeRes: Int, actionTextColor: Int, actionText: String?, menuListener: Any?
) = ToolbarHelper.fill(toolbar, titleColor, titleText, titleRes, titleSize, viewThemeRes, actionIcon,
    navigationOnClickListener, navigationIcon, actionOnClickListener)

/**
 * icon and listener fill the left slot, and the right icon is hidden.
 */
fun Activity.setupToolbar(
    toolbar: View?, icon: Int, listener: View.OnClickListener?, tintColor: Int, backgroundColor: Int
) = ToolbarHelper.fill(toolbar, backgroundColor, tint = tintColor, leftIcon = icon, leftClick = listener)

/**
 * Same slots as the long form: backResId is the right icon, moreResId the left one with
 * backClickListener; icons are tinted white.
 */
fun View.setUp(
    showTitle: Boolean, backClickListener: View.OnClickListener?, backResId: Int = 0, moreResId: Int = 0,
    moreClickListener: View.OnClickListener? = null, toolbarBgColor: Int = 0
) = ToolbarHelper.fill(this, toolbarBgColor, tint = R.color.white, leftIcon = moreResId, leftClick = backClickListener,
    rightIcon = backResId, rightClick = moreClickListener)
