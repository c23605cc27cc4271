/*
 * Builds a plain vertical screen in code with three buttons that open the config center, the
 * share-with-friends dialog and the netdisk search, after first asking the config UI to prewarm
 * before any view exists.
 */
package org.videolan.vlc.gui.maccms

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import org.videolan.vlc.pansou.PanSouSearch

/**
 * 启动页：预热配置中心，并提供配置中心、分享给好友、网盘搜索三个入口。
 */
class LexiaHomeActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LexiaFishConfigUi.prewarmIfNeeded(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 24 dp turned into pixels; at density 2.0 that is 48 px of padding on every side.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        // Local helper: each call appends one button to root, so the buttons stack top to bottom
        // in call order.
        fun button(label: String, onClick: () -> Unit) = root.addView(Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        })
        button("配置中心") { LexiaFishConfigUi.open(this) }
        button("分享给好友") { LexiaShareFriendDialog.show(this) }
        button("网盘搜索") { PanSouSearch.show(this) }
        setContentView(root)
    }
}
