/*
 * Shows a dialog with share text and a button that copies it to the clipboard. The cached share
 * text appears at once. A coroutine tied to the view lifecycle then fetches version info and
 * replaces the text with a newly composed copy; if the fetch fails, the cached text stays. The
 * companion show() uses a fragment tag so that a second call does not stack another dialog.
 */
package org.videolan.vlc.gui.maccms

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.videolan.vlc.R
import org.videolan.vlc.maccms.LexiaAppUpdate

class LexiaShareFriendDialog : DialogFragment() {

    private lateinit var body: TextView
    /**
     * Starts as DEFAULT_SHARE, is replaced by the cached copy and then by the fetched copy.
     * copyShare falls back to it when the shown text is blank.
     */
    private var shareText: String = DEFAULT_SHARE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is built, or it has no effect.
        setStyle(STYLE_NO_TITLE, R.style.Theme_VLC_PickerDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.lexia_share_friend_dialog, container, false)

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { w ->
            val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            w.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        body = view.findViewById(R.id.share_body)
        shareText = LexiaAppUpdate.cachedShareCopy(requireContext(), DEFAULT_SHARE)
        body.text = shareText
        view.findViewById<ImageButton>(R.id.share_close).setOnClickListener { dismiss() }
        view.findViewById<MaterialButton>(R.id.share_copy).setOnClickListener { copyShare() }
        // The launch is cancelled when the view is destroyed. The isAdded check keeps a late
        // result from writing to a detached fragment.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val info = LexiaAppUpdate.fetchVersion(requireContext())
                val full = LexiaAppUpdate.composeShareCopy(info.shareText, info.apkUrl, DEFAULT_SHARE)
                if (!isAdded) return@launch
                shareText = full
                body.text = full
            } catch (_: Exception) {
                // 拉取失败时保留缓存文案
            }
        }
    }

    private fun copyShare() {
        // The trimmed on-screen text is preferred; shareText is used only when that is blank. The
        // toast below fires only when both are blank.
        val content = body.text?.toString()?.trim().orEmpty().ifBlank { shareText }
        if (content.isBlank()) {
            Toast.makeText(requireContext(), "暂无可复制文案", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("lexia_share", content))
            Toast.makeText(requireContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "复制失败：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val DEFAULT_SHARE =
            "推荐你用乐匣影视看片，资源多、更新快。打开应用商店或官网搜索「乐匣影视」即可安装。"

        fun show(activity: FragmentActivity) {
            // If a fragment with this tag is already registered, the call does nothing.
            if (activity.supportFragmentManager.findFragmentByTag("lexia_share") != null) return
            LexiaShareFriendDialog().show(activity.supportFragmentManager, "lexia_share")
        }
    }
}
